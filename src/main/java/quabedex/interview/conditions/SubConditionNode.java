/*
 * Condition node whose init override only delegates to the base, so parsing and its once-only
 * guard are unchanged; its debug label is marked as a sub condition.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

public class SubConditionNode extends ConditionNode
{
    public SubConditionNode(Token[] tokens)
    {
        super(tokens);
    }


    @Override
    public void init(final InterviewDocument page)
    {
        super.init(page);
    }


    @Override
    protected String getCheckScriptText()
    {
        return "... sub condition:  ";
    }
}
