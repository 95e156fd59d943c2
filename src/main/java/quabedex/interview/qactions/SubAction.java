/*
 * Base class for actions that own a nested block. init parses every LIST token of the constructor
 * tokens into one QActionList and initialises that list; subclasses then run actionList in
 * perform.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Baseclass fuer alle Aktionen die ein Subscript benoetigen
 * While, repeat, If, ...
 */
abstract class SubAction implements IQAction {

	protected QActionList actionList;
	protected Token[] actionTokens;

	SubAction(Token[] t) {
		actionTokens = t;
	}

	@Override
	public void init(InterviewDocument id) {
		// actionTokens is cleared at the end of init, so repeated calls do nothing.
		if (actionTokens == null)
			return;
		actionList = new QActionList();
		ApplicationContext appContext = id.getApplicationContext();
		// A token that is not a LIST is reported in debug mode, and parsing continues with the
		// next token.
		for(Token t : actionTokens)
			if(t.is(Tok.LIST)) {
				Token[] tlist =t.toArray();
				actionList.parseTokens(tlist, id);
		} else
			appContext.syntaxErrorOnDebug("invalid action command");
		actionList.init(id);
		actionTokens= null;
	}
}
