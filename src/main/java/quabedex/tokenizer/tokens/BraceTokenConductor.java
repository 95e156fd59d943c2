/*
 * Parses the contents of a '{' block into a LinkedList of sub-lists until '}' or end of input. A
 * missing '}' ends the block without error.
 */
package quabedex.tokenizer.tokens;

import java.util.LinkedList;

import quabedex.tokenizer.QCharacterStream;

class BraceTokenConductor extends TokenConductor {

	BraceTokenConductor (QCharacterStream stream) throws Exception { super (stream, 6, null); }
	BraceTokenConductor (QCharacterStream p_stream, TokenConductor p_owner) throws Exception { super (p_stream, 6, p_owner); }

	@Override
	protected void perform (QCharacterStream stream) throws Exception {

		char c;
		list = new LinkedList <Token> ();
		
		while (true) {
			c = stream.next();

			if (c == '\uffff' || c == '}') break;
			if (isWhitespaceChar (c)) continue;
			
			switch (c) {
			
			case '(':
				list.add (new TokenConductor (stream, 4, this));
				break;
				
			case '[':
				list.add (new TokenConductor (stream, 5, this));
				break;
			
			case '{':
				list.add (new BraceTokenConductor (stream, this));
				break;

			default:
				// The char goes back so the type-1 list reads it. That list ends at ';', or pushes
				// '}' back so this loop sees it and stops.
				stream.pushback();
				list.add (new TokenConductor (stream, 1, this));
				break;
			}
		}
	}
	
	@Override
	public int getType () {
		return 6;
	}

}
