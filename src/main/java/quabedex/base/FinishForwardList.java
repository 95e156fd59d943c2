/*
 * Builds forward entities from parsed tokens and picks the first whose condition currently holds.
 */
package quabedex.base;

import java.util.LinkedList;

import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class FinishForwardList {
	
	FinishForwardList(Token[] tokens, InterviewDocument doc) {
		ForwardEntity fe;
		boolean error;
		// Each token must be a type 4 conductor with exactly four children of types 3, 3, 4 and 2,
		// read as URL, text, condition tokens and delay. Any other shape is skipped and reported
		// only in debug mode. The 1-based position i + 1 names the entity's text entries.
		for(int i=0; i<tokens.length; i++) {
			error = false;
			if (tokens[i].getType() == 4) {
				Token[] tokz = ((TokenConductor)tokens[i]).getTokenArray();
				if (tokz.length == 4 && 
					tokz[0].getType() == 3 &&
					tokz[1].getType() == 3 &&
					tokz[2].getType() == 4 &&
					tokz[3].getType() == 2) 
				{
					String url = tokz[0].getText();
					String text = tokz[1].getText();
					Token[] cond = ((TokenConductor)tokz[2]).getTokenArray();
					int delay = ParserTools.parseInt(tokz[3].getText());
					fe = new ForwardEntity(i + 1, url, text, cond, delay, doc);
					list.add(fe);
					
				} else {
					error = true;
				}
			} else {
				error = true;
			}
			if (error) {
				if (doc.getApplicationContext().debug()) {
					doc.getApplicationContext().syntaxError("invalid forward entity");
				}
			}
		}
	}
	
	/**
	 * Must run before getForwardEntity so every condition is bound to the document.
	 */
	public void init(InterviewDocument iDoc) {
		for (ForwardEntity ff: list) {
			ff.init(iDoc);
		}
	}
	
	/**
	 * Returns the first entity in token order whose condition is true, or null if none is.
	 */
	public ForwardEntity getForwardEntity() {
		for (ForwardEntity fe: list) {
			if (fe.isValid()) {
				return fe;
			}
		}
		return null;
	}
	
	private LinkedList<ForwardEntity> list = new LinkedList<ForwardEntity>();
}
