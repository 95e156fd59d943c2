/*
 * Variable defined by a restricting filter condition, whose only behaviour here is that value
 * comparisons delegate to the condition.
 */
package quabedex.interview.variables.named;

import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

public class RestrictVar extends NamedVariable
{
	private final FilterConditionNode cnd;
	
	public RestrictVar(String name, Token[] expr, InterviewDocument doc)
	{
		super(name, doc);
		cnd=new FilterConditionNode(expr);
		// Marked as a restrict node before init, so init sees that mode.
		cnd.setRestrictNode(true);
		cnd.init(doc);
		asciiFormat=null;
		type=VARTYPE.RESTRICT;
	}
	
	@Override
	public boolean valueEqualTo(ValueHolder vh)
	{
		// Equality is decided by whether the condition accepts the value, not by a stored value.
		return cnd.hasValue(vh);
	}
}
