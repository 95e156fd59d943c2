/*
 * Evaluates nodeexists(NAME), which is true when the routing finds a node under the resolved
 * label. The single token, of type 2 or 3, is wrapped in a QTextList and initialised against the
 * interview during construction. fltValue converts it with toString on each call and looks up that
 * label.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class CNNodeExistsNode extends CNValueNode {

  private TextEntity te;
  private InterviewDocument interview;

  public CNNodeExistsNode(final ConditionNode parent, final Token tv[],
      InterviewDocument interview) {
    super(parent);
    this.interview = interview;
    if (tv.length == 1
        && (tv[0].getType() == 2 ||
            tv[0].getType() == 3)) {
      te = new QTextList("",tv[0].getText(),interview);
      te.initVar(interview);
    } else {
      interview.getApplicationContext().syntaxErrorOnDebug(
          "invalid nodeexists() statement");
    }
  }

 
  public boolean fltValue() {
    String label = te.toString();
    return interview.getRouting().find(label) != null;
  }
}
