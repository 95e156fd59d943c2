/*
 * Converts one interview assertion into a flat export object, leaving each field null unless the
 * assertion supplies a value for it.
 */
package quabedex.base.json.export;

import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.ConditionalAssertion;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.textentities.TextEntity;

public class JsonAssert
{
    private Integer exit;
    private Integer attempts;
    private String condition;
    private String message;
    private String filter;

    public JsonAssert(Assertion assertion, boolean resolve)
    {
        // The exit code is copied only when isTypeScreenout() is true; otherwise exit stays null.
        if(assertion.isTypeScreenout()) exit = assertion.getExitCode();
        int attempts = assertion.getAttempts();
        // Only a positive count other than Integer.MAX_VALUE is kept. For example, 3 is stored,
        // while 0 or Integer.MAX_VALUE leaves attempts null.
        if((attempts > 0) && (attempts != Integer.MAX_VALUE)) this.attempts = attempts;
        ConditionNode cnd = assertion.getCnd();
        if(cnd != null) condition = cnd.getJsonExportString();
        TextEntity msg = assertion.getMsg();
        if(msg != null)
        {
            // text is single value, so remove all newline parts
            String s = msg.getText(resolve).replaceAll("[\\r\\n]+", " ").trim();
            // A message that is blank after trimming stays null rather than "".
            if(s.length() > 0) message = s;
        }
        // Only conditional assertions add a second condition, exported as filter next to
        // condition.
        if(assertion instanceof ConditionalAssertion)
        {
            ConditionNode node = ((ConditionalAssertion) assertion).getCondition();
            if(node != null) filter = node.getJsonExportString();
        }
    }
}
