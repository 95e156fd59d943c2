/*
 * Makes a named variable whose only behaviour is a restriction condition built from its tokens;
 * hasValue delegates to it, and it gets no data column.
 */
package quabedex.base.variables.named;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.tokenizer.tokens.Token;

public class RestrictVar extends NamedVariable
{
	private final ConditionNode cnd;

	public RestrictVar(String varname, Token[] tokens, InterviewDocument interview)
	{
		super(varname, interview);
		cnd = new ConditionNode(tokens);
		// The restrict flag is set before init, so init already sees it.
		cnd.setRestrictNode(true);
		cnd.init(interview);

		asciiFormat = null; // prevent colmap
	}

	@Override
	public boolean hasValue(ValueHolder vh)
	{
		return cnd.hasValue(vh);
	}
}
