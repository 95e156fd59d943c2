/*
 * Returns 1.0 when the referenced variable is a QuotaVar whose condition() holds, after unwrapping
 * an array access via getVariable(); anything else gives 0.0.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CFitsNode extends CSingleVarFunctionNode
	{
	CFitsNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		Variable qv = var;

		if (var instanceof CVarArrayAccessNode)
			qv = ((CVarArrayAccessNode) var).getVariable();

		if (qv instanceof QuotaVar)
			return new ValueHolder(((QuotaVar) qv).condition() ? 1.0 : 0.0);


		return new ValueHolder(0.0);
		}
	}
