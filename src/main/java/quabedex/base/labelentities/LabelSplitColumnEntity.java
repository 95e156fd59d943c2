/*
 * Acts as a text-less split-column marker in a label tree: it has no text key, writes nothing and
 * adds no components.
 */
package quabedex.base.labelentities;

import java.util.LinkedList;

import quabedex.base.QComponent;
import quabedex.base.StringList;

public class LabelSplitColumnEntity extends LabelEntity
{

LabelSplitColumnEntity()
    {
    super();
    type=SPLITCOLUMN;
 }

@Override
protected String getTextKey()
    {
    return null;
	}

@Override
public void createTxt(StringList writer)
    {
	}

public void addComponents(LinkedList<QComponent> entries)
	{
	}


}
