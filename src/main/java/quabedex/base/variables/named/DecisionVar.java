/*
 * A variable whose value is a condition, evaluated again on each read. It becomes 1.0 when the
 * condition holds and 0.0 otherwise.
 */
package quabedex.base.variables.named;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.tokenizer.tokens.Token;

/*
 * - contains a condition expression that is evaluated on demand.
 */
public class DecisionVar extends NamedVariable
{
  private ConditionNode cnd;
  private boolean       initialised;

  public DecisionVar(String n, Token[] content, InterviewDocument script)
  {
    super(n, script);
    cnd = new ConditionNode(content);
    asciiFormat = null;
    initialised = false;
  }

  @Override
  public void init()
  {
    // The guard binds the condition to the interview only once, however often init is called.
    if (initialised) return;
    initialised = true;
    cnd.init(interview);
  }

  @Override
  public ValueHolder getValue()
  {
    return (new ValueHolder(cnd.fltValue() ? 1.0 : 0.0));
  }
}
