/*
 * Export form of a split-column label. It reuses the shared label data, sets type SPLIT and
 * splitcolumn true, and clears the random, always and single flags the base constructor may have
 * set.
 */
package quabedex.base.json.export;

import quabedex.base.enums.LABELTYPE;
import quabedex.interview.labelentities.LabelSplitColumnEntity;

public class JsonLabelSplit extends JsonLabelEntity
{
    public JsonLabelSplit(LabelSplitColumnEntity entity, boolean resolve)
    {
        super(entity, resolve);
        type = LABELTYPE.SPLIT;
        splitcolumn = true;
        isAlways = null;
        isRandom = null;
        isSingle = null;
    }
}
