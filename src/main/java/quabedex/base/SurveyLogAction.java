/*
 * Represents one space-separated interview log line: an id, a running number (lfd), a date, an
 * action type, a numeric code and an optional question. It is either built from fields, which
 * stamps the current date, or parsed from a line, and toString writes the fields back in the same
 * order. A leading // marks the line as deleted, and that marker is kept when the line is written
 * back.
 */
package quabedex.base;

import quabedex.interview.helpers.QDate;
import quabedex.tokenizer.tokens.Token;

public class SurveyLogAction
{

  // type
  public static final int START = 1, CANCEL = 2, RESUME = 3, FINISH = 4, UPLOAD = 5;

  // id: erster Teil des Endcodes
  private String id, lfd;

  private QDate date;

  private int type, code;

  private boolean deleted;

  private String question;

  // a line with fewer than five fields, kept as read
  private String unparsed;

  public SurveyLogAction(String id, String lfd, int type, int code, String question)
  {
    this.id = id;
    this.lfd = lfd;

    this.type = type;
    this.code = code;
    this.question = question;

    if (question == null)
    {
      this.question = "noq";
    }
    date = new QDate();
  }

  public SurveyLogAction(String input)
  {
    if (input.startsWith("//"))
    {
      // Deleted lines are still parsed in full; readers such as SurveyStats skip them through
      // isDeleted.
      deleted = true;
      input = input.substring(2).trim();
    }

    Token[] tokens = Token.split(input, ' ');

    // Expected fields: id lfd date type code [question]. With fewer than five tokens nothing is
    // set: id, lfd, date and question stay null and type stays 0, and toString gives the line back.
    if (tokens.length <= 4)
    {
      unparsed = input;
    }
    else
    {
      // mit 5 statt 6 Elementen
      if (tokens.length == 5)
      {
        // With exactly five tokens, (invalid) is put in front so every field shifts one place: for
        // a b c d e the id becomes (invalid), lfd a, date b, type from c, code from d and question
        // e.
        tokens = Token.split("(invalid) " + input, ' ');
      }

      id = tokens[0].getText();
      lfd = tokens[1].getText();
      date = new QDate(tokens[2].getText());

      // An unknown word leaves type at 0, which toString writes as an empty field.
      switch (tokens[3].getText())
      {
        case "cancel":
          type = SurveyLogAction.CANCEL;
          break;
        case "start":
          type = SurveyLogAction.START;
          break;
        case "resume":
          type = SurveyLogAction.RESUME;
          break;
        case "finish":
          type = SurveyLogAction.FINISH;
          break;
        case "upload":
          type = SurveyLogAction.UPLOAD;
          break;
        default:
          // do nothing
          break;

      }

      code = tokens[4].toInt();

      if (tokens.length > 5)
      {
        question = tokens[5].getText();
      }
      else
      {
        question = "";
      }
    }
  }

  @Override
  public String toString()
  {
    String typeString;
    String info = deleted ? "//" : "";
    if (unparsed != null)
    {
      return info + unparsed;
    }

    switch (type)
    {
      case START:
        typeString = "start";
        break;
      case CANCEL:
        typeString = "cancel";
        break;
      case RESUME:
        typeString = "resume";
        break;
      case FINISH:
        typeString = "finish";
        break;
      case UPLOAD:
        typeString = "upload";
        break;
      default:
        typeString = "";
    }
    // Fields are joined in parsed order with the // marker glued onto the id, so a deleted line
    // round-trips.
    return String.join(" ", info + id, lfd, date.toString(), typeString, String.valueOf(code), question);
  }

  public int getType()
  {
    return type;
  }

  public int getCode()
  {
    return code;
  }

  public String getName()
  {
    return id;
  }

  // Kommunikations ID
  public String getLfd()
  {
    return lfd;
  }

  public String getID()
  {
    return id;
  }

  /**
   * intern relevanter Teil des Endcodes
   * 
   * @return
   */
  public String getQuestion()
  {
    return question;
  }

  public QDate getDate()
  {
    return date;
  }

  public boolean isDeleted()
  {
    return deleted;
  }

  public void setDeleted(boolean value)
  {
    deleted = value;
  }
}
