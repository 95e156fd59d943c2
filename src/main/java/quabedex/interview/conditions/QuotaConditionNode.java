/*
 * Condition node built from text or tokens and parsed by the base class; it changes only the debug
 * initialisation label to quota condition.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class QuotaConditionNode extends ConditionNode
{
    public QuotaConditionNode(final Token[] script)
    {
        super(script);
    }


    public QuotaConditionNode(final String script)
    {
        super(script);
    }


    @Override
    protected String getCheckScriptText()
    {
        return "quota condition:  ";
    }
}
