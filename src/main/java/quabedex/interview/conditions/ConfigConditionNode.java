/*
 * Condition node that differs from the base only in labelling its debug initialisation message as
 * a config condition.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class ConfigConditionNode extends ConditionNode
{
    public ConfigConditionNode(final Token[] defTokens)
    {
        super(defTokens);
    }


    @Override
    protected String getCheckScriptText()
    {
        return "config condition:  ";
    }
}
