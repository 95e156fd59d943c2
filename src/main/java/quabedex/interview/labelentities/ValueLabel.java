/*
 * Pairs an integer answer code with its label text and, optionally, a separate export label. The
 * text key is built from the owning group's name plus "_vl_" plus the code, and the export label's
 * key reuses it with a prefix. The copy constructor shares the source's text and export label
 * objects rather than creating new ones. Visibility comes from handleRestrict, which runs the base
 * filter and restrict checks first and then requires the code to be among the selected values;
 * isValidLabelValue reads that visibility.
 */
package quabedex.interview.labelentities;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;

public class ValueLabel extends LabelEntity
{
  private final static String VL = "_vl_"; // separates the code part of the text key

  private int code;

  private TextEntity exportLabel;

  ValueLabel(int code, String t, LabelEntity cLabel, InterviewDocument document, boolean flag)
  {
    super(cLabel);
    type = VALUE;
    this.code = code;

    // create the sort ID
    if (flag)
    {
      // With the flag set, the sort ID is the code as a decimal string, so code 7 sorts as "7".
      sortID = "" + code;
    }

    initText(t, document);
  }

  /**
   * create a copy of the value label for a new owner
   *
   * @param owner the question
   * @param c     the corresponding label in <code>owner</code>'s label list
   */
  ValueLabel(ValueLabel c, LabelEntity owner)
  {
    super(owner, c);

    this.code = c.code;
    this.text = c.text;
    this.exportLabel = c.exportLabel;
  }

  public void copyText(ValueLabel c)
  {
    text = c.text;
  }

  @Override
  public boolean isValidLabelValue(int i)
  {
    // This depends on handleRestrict having run, since that is where visible is set; a hidden
    // label rejects even its own code.
    return visible && code == i;
  }

  @Override
  public String toString()
  {
    return "(" + code + ") " + text;
  }

  @Override
  public void createTxt(StringList txt)
  {
    txt.add(code + " " + text);
  }

  @Override
  public void createGESSScript(StringList txt, String space)
  {
    txt.add(space + code + " \"" + ParserTools.removeInvalidChars(getExportLabel().toString()) + "\"");
  }

  @Override
  public int handleRestrict(ConditionNode values)
  {
    super.handleRestrict(values);
    if (visible)
    {
      if (values != null)
      {
        // Once the base checks pass, a non-null value set hides the label unless it contains this
        // code, and always overrides that. For example, code 3 with values {1, 2} and always false
        // gives visible false and a result of 0.
        visible = values.hasValue(new ValueHolder(code)) || always; // hasValue(this.code)
        if (!visible)
          return 0;
      }
      return 1;
    }
    else
      return 0;
  }

  /**
   * @return int the code associated with this label
   */
  public int code()
  {
    return code;
  }

  @Override
  protected String getTextKey()
  {
    // For group name "q1" and code 5 the key is "q1_vl_5"; owner must be non-null here.
    return owner.getGroupName().concat(VL + code);
  }

  public void setExportLabel(String s, InterviewDocument itd)
  {
    if (s != null)
    {
      exportLabel = itd.getTextEntities().createTextEntity("exportlabel."+getTextKey(), s);
      exportLabel.setToLrs(true);
    }
  }

  public TextEntity getExportLabel()
  {
    // Falls back to the label text when no export label was set, so createGESSScript always has
    // text to write.
    return (exportLabel == null) ? text : exportLabel;
  }
  
  public String getExportLabel(boolean def)
  {
    // Unlike getExportLabel(), this has no fallback to the label text: an unset export label or a
    // null string both give "".
    if (exportLabel == null)
      return "";
    String ln = def ? exportLabel.getDefString() : exportLabel.toString();
    return (ln != null) ? ln : "";
  }
}
