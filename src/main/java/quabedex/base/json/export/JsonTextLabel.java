/*
 * Exports a TextLabel as a label entity and sets its type to TEXT once the superclass constructor
 * has run.
 */
package quabedex.base.json.export;

import quabedex.base.enums.LABELTYPE;
import quabedex.interview.labelentities.TextLabel;

public class JsonTextLabel extends JsonLabelEntity {

    public JsonTextLabel(TextLabel textLabel, boolean filterHandling) {
        super(textLabel, filterHandling);
        this.type= LABELTYPE.TEXT;
    }

}
