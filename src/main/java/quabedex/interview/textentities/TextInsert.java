package quabedex.interview.textentities;

import quabedex.interview.InterviewDocument;

/**
 * A generated piece of text placed after a node's literal part. init is optional, and isComponent
 * marks inserts that QTextListNode casts to ComponentTextInsert.
 */
public abstract class TextInsert
{
  // den text liefern, für dieses insert
  public abstract String getText();
   
  // zum initialisieren besteht die Möglichkeit
  public void init(InterviewDocument interview)
  {
    
  }
  

  // ob es sich um eine komponente handelt
  public boolean isComponent()
  {
    return false;
  }
}
