/*
 * Text entity for text without markers, where the definition, the displayed text and the checksum
 * all come from one stored string and setText simply replaces it.
 */
package quabedex.interview.textentities;

import quabedex.interview.InterviewDocument;

public class SimpleString extends TextEntity
{
  private String myString;

  public SimpleString(String name, String text)
  {
    super(name);
    this.myString=text;
  }

  @Override
  public String getDefString()
  {
    return myString;
  }

  @Override
  public String toString()
  {
    return myString;
  }

  @Override
  public void setText(String str, InterviewDocument interview)
  {
    this.myString = str;
  }
  
  @Override
  public int getChecksum()
  {
    return myString.hashCode();
  }
}
