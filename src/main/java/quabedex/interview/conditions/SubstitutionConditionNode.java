/*
 * Condition node built from tokens; it differs from the base only in its plain condition debug
 * initialisation label.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class SubstitutionConditionNode extends ConditionNode
{
    public SubstitutionConditionNode(final Token[] defTokens)
    {
        super(defTokens);
    }


    @Override
    protected String getCheckScriptText()
    {
        return "condition:  ";
    }
}
