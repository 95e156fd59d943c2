/*
 * Plain text line in a label group, with its text entity keyed by group name and position.
 */
package quabedex.base.labelentities;

import quabedex.base.InterviewDocument;
import quabedex.base.StringList;

public class TextLabel extends LabelEntity
{

TextLabel(String body, InterviewDocument ido, LabelEntity parent)
	{
	super(parent,body);
	type=TEXT;
	initText(body,ido);
	}

@Override
public void createTxt(StringList writer)
	{
	writer.add(text.toString());
	}

@Override
protected String getTextKey()
	{
	// Example: group Q1 whose textCount is 2 gives key Q1_tl_2; an owner is required.
	return owner.getGroupName()+"_tl_"+owner.textCount();
	}

TextLabel(TextLabel orig, LabelEntity parent)
	{
	super(parent,orig);
	text=orig.text;
	}


public void copyText(TextLabel orig)
	{
	text=orig.text;
	}


public String toString() {
  return text.toString();
}

}
