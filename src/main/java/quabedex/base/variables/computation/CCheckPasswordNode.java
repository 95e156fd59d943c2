/*
 * Yields 1.0 when the interview accepts the referenced variable's string value as a password,
 * otherwise 0.0.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CCheckPasswordNode extends CSingleVarFunctionNode
	{
	CCheckPasswordNode(Token[] arguments, InterviewDocument iv)
		{
		super(arguments, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		Variable q = this.var;

		// An array access is replaced by the variable its getVariable() returns, and that
		// variable's getValueString is checked.
		if (var instanceof CVarArrayAccessNode)
			q = ((CVarArrayAccessNode) var).getVariable();

		return new ValueHolder(interview.checkPassword(q.getValueString()) ? 1.0 : 0.0);	}
	}
