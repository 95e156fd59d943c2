/*
 * Builds value-label entries from either a ValueLabel or a SubstitutionNode. The ValueLabel path
 * also sets a zero-padded display value, an open-input flag and a numeric format copied into a
 * JsonNumFormat.
 */
package quabedex.base.json.export;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.enums.LABELTYPE;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.variables.named.SubstitutionNode;

public class JsonValueLabel extends JsonLabelEntity {

    public JsonValueLabel(ValueLabel valueLabel, Integer precision, boolean filterHandling) {
        super(valueLabel, filterHandling);
        this.type = LABELTYPE.VALUE;
        // For a null label the type is still VALUE, but no value fields are set.
        if (valueLabel==null) return;
        this.labelvalue=valueLabel.code();
        // The code is padded with zeros on the left to the given precision, so code 7 with
        // precision 3 gives "007". A code that is already longer stays unchanged.
        this.displayValue = StringUtils.leftPad(String.valueOf(valueLabel.code()), precision, "0");
        // hasOpen is either true or null, never false.
        this.hasOpen = valueLabel.hasInputField()?true:null;
        this.numFormat = toJson(valueLabel.numFormat());
    }

    public JsonValueLabel(SubstitutionNode node, boolean filterHandling) {
        super(node, filterHandling);
        // This constructor sets no type; only the value is taken from the node.
        if (node==null) return;
        this.labelvalue=node.getValue();
    }

    private static JsonNumFormat toJson(OpenNumFormat f) {
        if (f==null) return null;
        JsonNumFormat jnf = new JsonNumFormat();
        jnf.from = f.getMin();
        jnf.to = f.getMax();
        jnf.minDecimals = f.getMinDecimals();
        jnf.maxDecimals = f.getMaxDecimals();
        jnf.minPreDecimals = f.getMinPreDecimals();
        jnf.maxPreDecimals = f.getMaxPreDecimals();
        // The NA value is exported only when NA is accepted, and otherwise nA is null.
        jnf.nA = f.isAcceptNA()?f.getNaVal():null;
        jnf.validationMessage = f.message();
        return jnf;
    }

}
