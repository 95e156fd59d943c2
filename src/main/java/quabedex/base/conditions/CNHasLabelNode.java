/*
 * Evaluates hasLabel(QNAME, LABEL) once, during construction, and stores the boolean that fltValue
 * returns. LABEL must parse as an integer. The question is looked up by the part of QNAME before
 * the first dot. A grid question also needs a numeric suffix that selects its label group, while
 * other labeled questions use their own labels. Each failing step reports a syntax error on debug
 * and leaves the result false.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.questions.GridQ;
import quabedex.base.questions.LabeledQ;
import quabedex.base.questions.Question;
import quabedex.tokenizer.tokens.Token;

public class CNHasLabelNode extends CNValueNode {
  private boolean result = false;
  /**
   * implements hasLabel(QNAME, LABEL)
   * if the question names correspond to multiple questions, the first question is taken
   * @param parent
   * @param tv
   * @param iv
   */
  public CNHasLabelNode(final ConditionNode parent, final Token tv[], InterviewDocument iv) {
    super(parent);
    if (tv.length == 3) {
      if (tv[0].getType() == 2 && tv[1].getType() == 7 && tv[2].getType() == 2) {
        String qname = tv[0].getText();
        int value = 0;
        try {
          value= Integer.parseInt(tv[2].getText());
        } catch(NumberFormatException ex) {
          iv.getApplicationContext().syntaxErrorOnDebug("hasLabel(QNAME, LABEL): LABEL needs to be a number");
          return;
        }
        // Example: "Q1.2" splits into Q1 and index 2, while "Q1" gives a single part, which a grid
        // question rejects.
        String[] qparts = qname.split("\\.");
        String qfirst = qparts[0];
        Question q = iv.getQuestion(qfirst);
        if(q==null) {
          iv.getApplicationContext().syntaxErrorOnDebug("hasLabel() unknown question: "+qfirst);
          return;
        }
        if(q instanceof LabeledQ) {
          LabelGroup lg;
          if(q instanceof GridQ) {
            int index = 0;
            boolean err=false;
            // Exactly two parts are required, so "G.1.2" is also rejected for a grid question.
            if(qparts.length==2) {
              try {
                index = Integer.parseInt(qparts[1]);
              } catch(NumberFormatException ex) {
                err=true;
              }
            } else {
              err=true;
            }
            if(err) {
              iv.getApplicationContext().syntaxErrorOnDebug("hasLabel() invalid question name: "+qname);
              return;
            }
            lg = ((GridQ)q).getGridLabels(index);
          } else {
            lg = ((LabeledQ)q).labels();
          }
          if(lg==null) {
            iv.getApplicationContext().syntaxErrorOnDebug("hasLabel() no labels found at: "+qname);
            return;
          }
          result = lg.hasValueLabel(value);
        } else {
          iv.getApplicationContext().syntaxErrorOnDebug("hasLabel() question has no labels: "+qfirst);
        }
        // Returning here means the generic bad-syntax message below is reached only when the token
        // count or token types do not match.
        return;
      }
    }
    iv.getApplicationContext().syntaxErrorOnDebug("hasLabel(QNAME, LABEL) bad syntax");

  }

  public boolean fltValue() {
    return(result);
  }

}
