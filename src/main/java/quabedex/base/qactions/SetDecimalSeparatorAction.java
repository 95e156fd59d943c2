/*
 * Sets the interview's decimal separator. init takes the first token if it is of type 2 or 3, and
 * keeps its text only when it is exactly one character. perform passes that character on, while
 * any other input is reported and makes perform do nothing.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class SetDecimalSeparatorAction implements IQAction {

	private final Token[] defTokens;
	private String s;
	private InterviewDocument interview;

	SetDecimalSeparatorAction(Token[] defTokens, InterviewDocument vs) {
		this.defTokens = defTokens;
	}

	public void perform() {
		if(s!=null){
			interview.setDecimalSeparator(s.charAt(0));;
		}
	}

	public void init(InterviewDocument vs) {
		ApplicationContext ctx = vs.getApplicationContext();
		interview=vs;
		if(defTokens.length>0 && (defTokens[0].getType()==2 ||defTokens[0].getType()==3 )){
			s=defTokens[0].getText();
			// E.g. "," is kept, while "" or ",," is dropped and later reported.
			if(s!=null && s.length()!=1)
				s=null;
		}
		if(s==null){
			ctx.syntaxErrorOnDebug("SetDecimalSeparatorAction: needs exactly one character ("+Token.getString(defTokens)+")");
		}
	}

}
