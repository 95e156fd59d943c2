/*
 * Specialises CCoordNode for the yCoord function by returning that name and false from isX().
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class CYCoordNode extends CCoordNode {

    CYCoordNode(Token[] t, InterviewDocument interview) {
	super(t,interview);
    }

    @Override
    String getFuncName() {
	return "yCoord";
    }

    @Override
    boolean isX() {
	return false;
    }
}
