/*
 * Appends text to a variable's current text on each perform. init accepts only the form name,
 * comma, text and resolves the variable by name.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class AppendTextAction implements IQAction
{
  private Token[] defTokens;

  private TextEntity val;
  private Variable var;

  AppendTextAction(Token[] tokens)
  {
    defTokens = tokens;
  }

  @Override
  public void init(InterviewDocument interview)
  {
    if (this.defTokens == null)
      return;

    Token[] defTokens = this.defTokens;

    if (defTokens.length == 3 && defTokens[1].isComma())
    {
      var = interview.getVariable(this.defTokens[0].getText());
      // The text token becomes a text entity with an empty key. initVar prepares its substitution
      // variables, so toString at perform time reflects current values.
      val = QTextList.create("", this.defTokens[2].getText(), interview);
      val.initVar(interview);
    }

    if (var == null || val == null)
      interview.getApplicationContext().syntaxErrorOnDebug("invalid appendText Command " + Token.getString(this.defTokens));

    this.defTokens = null;
  }

  @Override
  public void perform()
  {
    // Does nothing unless init has set both var and val.
    if (var == null || val == null)
      return;
    // The text is appended, not replaced, so repeated performs keep growing the variable's text.
    String sx = var.getText() + val.toString();
    var.setText(sx);
  }

}
