/*
 * Specialises CCoordNode for the xCoord function by returning that name and true from isX().
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class CXCoordNode extends CCoordNode {

    CXCoordNode(Token[] t, InterviewDocument interview) {
	super(t,interview);
    }

    @Override
    String getFuncName() {
	return "xCoord";
    }

    @Override
    boolean isX() {
	return true;
    }
}
