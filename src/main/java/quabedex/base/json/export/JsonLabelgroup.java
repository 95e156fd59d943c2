/*
 * Exports a label group as a nested list of label forms, recursing into sub-groups. The static
 * toList, used both here and by question exports, turns a group's children into group, value, text
 * or split entries. The group's column length is handed to each value label and is also stored as
 * maxLabelLength. The name of any sort source becomes the sort template.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.LABELTYPE;
import quabedex.base.interfaces.ISortableSource;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.LabelSplitColumnEntity;
import quabedex.interview.labelentities.TextLabel;
import quabedex.interview.labelentities.ValueLabel;

public class JsonLabelgroup extends JsonLabelEntity
{

    protected List<JsonLabelEntity> labelgroup;

    public JsonLabelgroup(LabelGroup labelgroup, boolean resolve)
    {
        super(labelgroup, resolve);
        type = LABELTYPE.GROUP;
        maxLabelLength = labelgroup.colLen();
        this.labelgroup = new LinkedList<>();
        // toList appends to the list it is given, so this fresh list ends up holding only this
        // group's children.
        toList(labelgroup, this.labelgroup, resolve);
        // empty lists are exported as null
        if(this.labelgroup.isEmpty()) this.labelgroup = null;
        ISortableSource sr = labelgroup.getSortSrc();
        if(sr != null)
        {
            sortTemplate = sr.getName();
        }
    }


    // label types: 1 = group, 2 = value label, 3 = text label, 4 = split column
    public static void toList(LabelGroup group, List<JsonLabelEntity> labels, boolean resolve)
    {
        // A null group or a null target list adds nothing.
        if((group == null) || (labels == null)) return;
        List<JsonLabelEntity> list = new LinkedList<>();
        // With resolve, the direct children come from getChildren(false); without it, they come
        // from getList(false, Integer.MAX_VALUE). Both loops map each entry the same way and pass
        // the resolve flag on.
        if(resolve)
            for(LabelEntity e : group.getChildren(false))
            {
                // An entry whose type matches none of the four cases is skipped without any
                // output.
                switch(e.getType())
                {
                    case LabelEntity.GROUP:
                        list.add(new JsonLabelgroup((LabelGroup) e, true));
                        break;
                    case LabelEntity.VALUE:
                    {
                        // The parent group's colLen() is passed to each value label of this group.
                        list.add(new JsonValueLabel((ValueLabel) e, group.colLen(), true));
                        break;
                    }
                    case LabelEntity.TEXT:
                    {
                        list.add(new JsonTextLabel((TextLabel) e, true));
                        break;
                    }
                    case LabelEntity.SPLITCOLUMN:
                        list.add(new JsonLabelSplit((LabelSplitColumnEntity) e, true));
                        break;
                }
            }
        else
            for(LabelEntity e : group.getList(false, Integer.MAX_VALUE))
            {
                switch(e.getType())
                {
                    case LabelEntity.GROUP:
                        list.add(new JsonLabelgroup((LabelGroup) e, false));
                        break;
                    case LabelEntity.VALUE:
                        list.add(new JsonValueLabel((ValueLabel) e, group.colLen(), false));
                        break;
                    case LabelEntity.TEXT:
                        list.add(new JsonTextLabel((TextLabel) e, false));
                        break;
                    case LabelEntity.SPLITCOLUMN:
                        list.add(new JsonLabelSplit((LabelSplitColumnEntity) e, false));
                        break;
                }
            }
        // Entries are collected locally and appended in one step, so anything labels already held
        // stays ahead of them.
        labels.addAll(list);
    }

}
