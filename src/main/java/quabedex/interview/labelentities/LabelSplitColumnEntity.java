package quabedex.interview.labelentities;

import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.interview.helpers.QComponent;

/**
 * A column break marker inside a group. It has no text and no owner, and deep setRandom skips it.
 */
public class LabelSplitColumnEntity extends LabelEntity
{

  LabelSplitColumnEntity()
  {
    super();
    type = SPLITCOLUMN;
  }

  /**
   * Callers that build keys from this method receive null.
   */
  @Override
  protected String getTextKey()
  {
    return null; // a split column has no text
  }

  @Override
  public void createTxt(StringList txt)
  {
    // do nothing
  }

  @Override
  public void addComponents(LinkedList<QComponent> list)
  {
    // do nothing; a split column has no visible elements
  }
}
