/*
 * Boolean variable that yields 1 when its filter condition holds and 0 otherwise. The condition is
 * built from tokens at construction and bound to the interview on the first init call.
 */
package quabedex.interview.variables.named;

import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * represents a decision variable
 */
public class DecisionVar extends NamedVariable
{
	private FilterConditionNode cnd;
	private boolean initialised;
	
	public DecisionVar(String name, Token[] expr, InterviewDocument doc)
	{
		super(name, doc);
		this.cnd = new FilterConditionNode(expr);
		asciiFormat=null;
		initialised=false;
		type=VARTYPE.DECISION;		
	}
	
	@Override
	public void init()
	{
		// Guards against repeated init calls so the condition is bound only once.
		if (initialised)
			return;
		
		initialised=true;
		cnd.init(interview);
	}
	
	@Override
	public ValueHolder getValueHolder()
	{
		// Evaluated on every call, so the result tracks the current answers rather than a cached
		// value.
		double d=cnd.fltValue() ? 1 : 0;
		return new ValueHolder(d);
	}
}
