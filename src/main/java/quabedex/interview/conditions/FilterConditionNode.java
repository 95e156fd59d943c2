/*
 * Condition node accepting either text or tokens, which the base class parses; only its debug
 * initialisation label, filter condition, differs from the base.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class FilterConditionNode extends ConditionNode
{
    public FilterConditionNode(final String defText)
    {
        super(defText);
    }


    public FilterConditionNode(final Token[] defTokens)
    {
        super(defTokens);
    }


    @Override
    protected String getCheckScriptText()
    {
        return "filter condition:  ";
    }
}
