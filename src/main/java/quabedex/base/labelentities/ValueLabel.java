/*
 * Represents one coded answer in a label group: its numeric code, a text entity keyed by group
 * name and code, and an optional separate export label. Visibility adds a code check to the base
 * filter and restriction logic.
 */
package quabedex.base.labelentities;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.textentries.TextEntity;

public class ValueLabel extends LabelEntity
{
private static final String VL="_vl_";
private int code;
private TextEntity exportLabel;

ValueLabel(int code, String text, LabelEntity parent, InterviewDocument ido, boolean oe)
	{
	super(parent,text);
	type=VALUE;
	this.code=code;
	// With oe set the code becomes the sort id, so code 7 sorts as "7".
	if (oe) sortID=""+code;
	initText(text,ido);
	}

ValueLabel(ValueLabel orig, LabelEntity parent)
	{
	super(parent,orig);
	code=orig.code;
	text=orig.text;
	exportLabel=orig.exportLabel;
	}

@Override
public boolean isValidLabelValue(int code)
	{
	return visible&&this.code==code;
	}

@Override
public String toString()
	{
	String result="";
	result+="("+code+") "+text;
	return result;
	}

@Override
public void createTxt(StringList writer)
	{
	writer.add(code+" "+text);
	}

@Override
public void createGESSScript(StringList result, String prefix)
  {
  result.add(prefix + code + " \"" + ParserTools.removeInvalidChars(getExportLabel().toString()) + "\"");
  }

@Override
public int handleRestrict(ConditionNode condition)
	{
	super.handleRestrict(condition);
	if (!visible) return 0;
	if (condition!=null)
		{
		// The condition must contain this code unless always is set; code 5 stays visible for a
		// condition without 5 only when always is true.
		visible=condition.hasValue(new ValueHolder(code)) || always;
		if (!visible) return 0;
		}
	return 1;
	}

public void copyText(ValueLabel source)
	{
	text=source.text;
	}

public int code()
	{
	return code;
	}

@Override
protected String getTextKey()
	{
	return owner.getGroupName().concat(VL+code);
	}

public void setExportLabel(String text, InterviewDocument ido)
	{
	if (text==null) return;
	exportLabel=ido.createTextEntity("exportlabel."+getTextKey(),text);
	exportLabel.setToLrs(true);
	}

public TextEntity getExportLabel()
  {
  // Falls back to the display text when no export label was set, which createGESSScript relies on;
  // the boolean overload instead returns an empty string.
  return exportLabel==null?text:exportLabel;
  }

public String getExportLabel(boolean defLang)
  {
  if (exportLabel==null) return "";
  String def=defLang?exportLabel.getDefString():exportLabel.toString();
  if (def==null) def="";
  return def;
  }

}
