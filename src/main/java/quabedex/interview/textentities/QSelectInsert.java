/*
 * Inserts the select menu of a question into a text, or an empty string when no question is set.
 */
package quabedex.interview.textentities;

import quabedex.interview.questions.Question;

public class QSelectInsert extends TextInsert
{
  private Question question;

  public QSelectInsert(Question question)
  {
    this.question=question;
  }

  @Override
  public String getText()
  {
    return question == null ? "" : question.getSelectMenu();
  }
}
