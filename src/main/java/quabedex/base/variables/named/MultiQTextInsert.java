/*
 * Builds an insert string from the checked answers of a multi-answer question. It uses the
 * question's labels and its variable's values, wrapping each checked label in pre and post text.
 * The constructor checks and resolves the seven definition tokens; if any check fails, the fields
 * stay null and a syntax error is reported only in debug mode.
 */
package quabedex.base.variables.named;

import quabedex.base.InterviewDocument;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.questions.LabeledQ;
import quabedex.base.questions.Question;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/* 
 * MTI(Q1, "<li>", "</li>", "<br>")
 * 
 * Creates a string for insertion into code by use of multiq refered to by Q1
 * each checked value gets the pre post treatment and if multiple values were checked
 * the between string is inserted too.
 */
public class MultiQTextInsert extends NamedVariable
{
  private Question  question;
  private Variable  var;
  String            pre;
  String            post;
  String            between;

  public MultiQTextInsert(String n, Token[] content, InterviewDocument script)
  {
    super(n, script);
    boolean success = false;
    // The do-while(false) block lets each failed check break straight to the error report.
    do
    {
      if (content.length != 7)
      {
        break;
      }
      // Only tokens 0, 2, 4 and 6 are read: the question name, then the pre, post and between
      // texts.
      if (!Token.checkTypes(content, 2, 7, 3, 7, 3, 7, 3))
      {
        break;
      }

      question = script.getQuestion(content[0].getText());
      if (question == null)
      {
        break;
      }

      var = script.getVariable(question.getName());
      if (var == null)
      {
        break;
      }

      pre = content[2].getText();
      post = content[4].getText();
      between = content[6].getText();

      success = true;
    }
    while (false);

    if (!success && script.getApplicationContext().debug())
    {
      script.getApplicationContext().syntaxError("invalid multiQTextInsert: " + name);
    }
  }

  @Override
  public String getText()
  {
    StringList sl = new StringList();
    // The question must be a LabeledQ. Labels are scanned in list order, and those whose code the
    // variable holds are kept.
    for (ValueLabel l : ((LabeledQ) question).labels().getValueLabelList())
    {
      int l_val = l.code();
      if (var.hasValue(new ValueHolder(l_val)))
      {
        sl.add(l.text());
      }
    }
    String result = "";
    String[] strings = sl.getStrings();
    if (strings.length > 0)
    {
      // For example, "A" and "B" with "<li>", "</li>" and "<br>" give "<li>A</li><br><li>B</li>";
      // with no matches the result is "".
      for (int i = 0; i < strings.length; i++)
      {
        result += pre;
        result += strings[i];
        result += post;
        if (i < strings.length - 1)
        {
          result += between;
        }
      }
    }

    return result;
  }
}
