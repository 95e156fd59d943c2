package quabedex.interview.helpers;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.computation.ConstStrEntity;
import quabedex.tokenizer.tokens.Token;

public abstract class StrEntity {

	/**
	 * Returns one of two possible entities (variable or const string)  or null if args are invalid.
	 * @param doc InterviewDocument
	 * @param args Token[]
	 * @return StrEntity
	 */
	public static StrEntity getStrEntity(InterviewDocument doc, Token... args) {
		// Null or empty args give null, which callers must handle.
		if (args == null || args.length == 0 ) return null;
		if (args.length == 1) {
			Token t = args[0];
			String text = t.getText();
			// A single quoted token becomes a constant string. Any other single token, or several
			// tokens, is parsed as an expression.
			return t.isQuote() ? new ConstStrEntity(text) : new VarStrEntity(args, doc);
		}
		return new VarStrEntity(args, doc);
	}


	/**
	 * Returns a String describing the (main) content.
	 * @return String
	 */
	public String describe() {
		// By default the description is the declaration.
		return getDeclaration();
	}

	/**
	 * Returns the declaration part, like str("..."), doublevar() or a grouping expression.
	 * @return String
	 */
	public abstract String getDeclaration();
}
