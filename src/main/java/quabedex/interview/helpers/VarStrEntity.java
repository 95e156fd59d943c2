/*
 * Wraps a Variable parsed from tokens by ComputeParser. toString returns that variable's current
 * text, and getDeclaration returns its declaration.
 */
package quabedex.interview.helpers;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

public class VarStrEntity extends StrEntity {
	private final Variable var;

	public VarStrEntity(Token[] args, InterviewDocument doc) {
		var = ComputeParser.parse(args, doc);
	}

	@Override
	public String toString() {
		return var.getText();
	}

	@Override
	public String getDeclaration() {
		return var.getDeclaration();
	}
}
