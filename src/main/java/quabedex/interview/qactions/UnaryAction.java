/*
 * Base class for actions on one assignable variable. The constructor accepts only a single text
 * token as the variable name and reports anything else in debug mode. init looks up that name,
 * stores the result as var, and reports a variable that is missing or not assignable.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.tokenizer.tokens.Token;

/**
 * Baseclass for actions on a single assignable variable
 */
abstract class UnaryAction implements IQAction {

	protected IValueHolderAssignable var;
	protected ApplicationContext appContext;
	private String varname;
	protected String action;

	/**
	 *  action for the UnaryAction  
	 */
	UnaryAction(Token[] t, InterviewDocument id, String action) {
		this.action = action;
		appContext = id.getApplicationContext();
		// "x" is accepted, while "x + 1" leaves varname null, so init returns without setting var.
		if (t.length == 1 && (t[0].isText())) {
			varname = t[0].getText();
			return;
		}
		if (appContext.debug()) {
			String s = "";
			for (Token element : t)
				s += " " + element.getText();
			appContext.syntaxError(this.action + ": invalid parameter " + s.trim());
		}
	}

	@Override
	public void init(InterviewDocument id) {
		if (StringTools.nullOrEmpty(varname))
			return;
		// var is stored even when it is null or not assignable; the error is only reported, so
		// subclasses see the invalid value.
		IValueHolderAssignable nv = (IValueHolderAssignable) id.getVariableWithoutCheck(varname);
		this.var = nv;
		if (nv == null || !nv.isAssignable())
			appContext.syntaxErrorOnDebug(action +": invalid variable: " + varname);
	}
}
