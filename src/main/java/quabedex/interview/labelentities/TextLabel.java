package quabedex.interview.labelentities;

import quabedex.base.StringList;
import quabedex.interview.InterviewDocument;

/**
 * labels that only display a text
 */
public class TextLabel extends LabelEntity
{

  TextLabel(String t, InterviewDocument document, LabelEntity cLabel)
  {
    super(cLabel);
    type = TEXT;
    initText(t, document);
  }

  /**
   * create a copy of the text label for a new owner
   *
   * @param owner the question
   * @param c     the corresponding label in <code>owner</code>'s label list
   */
  TextLabel(TextLabel c, LabelEntity owner)
  {
    // The copy shares c's TextEntity instead of creating a new one.
    super(owner, c);
    this.text = c.text;
  }
  
  public void copyText(TextLabel c)
  {
    text = c.text; 
  }

  @Override
  public void createTxt(StringList txt)
  {
    txt.add(text.toString());
  }

  @Override
  protected String getTextKey()
  {
    // The key depends on the owner's state at call time. Example: group "q1" with textCount 2
    // gives "q1_tl_2". The owner must be non-null.
    return owner.getGroupName() + "_tl_" + owner.textCount();
  }

  @Override
  public String toString()
  {
    return text.toString();
  }
}
