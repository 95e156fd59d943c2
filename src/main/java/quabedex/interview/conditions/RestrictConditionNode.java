/*
 * Condition node built from text or tokens and parsed by the base class; it only changes the debug
 * initialisation label to restriction condition.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class RestrictConditionNode extends ConditionNode
{
    public RestrictConditionNode(final Token[] defTokens)
    {
        super(defTokens);
    }


    public RestrictConditionNode(final String defText)
    {
        super(defText);
    }


    @Override
    protected String getCheckScriptText()
    {
        return "restriction condition:  ";
    }
}
