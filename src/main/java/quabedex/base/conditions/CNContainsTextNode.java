/*
 * Evaluates a containsText condition, which is true when a text-array variable holds a given text.
 * The constructor needs exactly three tokens of the expected types. It resolves the first token as
 * a variable that must be a text array, and the third as a text entity. Any other shape reports a
 * syntax error on debug. fltValue converts the text with toString on every call.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.qarrays.QTextArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.StrEntity;
import quabedex.tokenizer.tokens.Token;

public class CNContainsTextNode extends CNValueNode {

  private QTextArray array;
  private StrEntity text;

  public CNContainsTextNode(final ConditionNode parent, final Token tv[], InterviewDocument iv) {
    super(parent);
    boolean success = false;
    if (tv.length == 3) {
      if ((tv[0].getType() == 2) && (tv[1].getType() == 7)) {
        Variable v = iv.getVariable(tv[0].getText());
        if(v.isTextArray()) {
          array = (QTextArray) v;
        }
        text = ParserTools.getStrEntity(iv, tv[2]);
        success = (array != null) && (text != null);
      }
    }
    if (!success) {
      iv.getApplicationContext()
          .syntaxErrorOnDebug("invalid containsText statement");
    }
  }

  public boolean fltValue() {
     return(array.contains(text.toString()));
  }

}
