/*
 * Holds one numeric input field: its name, a validity flag, a value and display text. The value
 * holder is created once and updated in place through set. Text is regenerated from the value by
 * an OpenNumFormat.
 */
package quabedex.interview.helpers;

public class NumQInputEntity {
    public String name;
    private String text;
    public boolean valid;
    public ValueHolder value;

    public NumQInputEntity(String name) {
        this.name = name;
        text = "";
        valid = true;
        value = new ValueHolder(0D);
    }

    public String getName() {
        return name;
    }

    public void setValue(ValueHolder val) {
        value.set(val);
    }

    /**
     * Only a different value is copied and reformatted; an equal value keeps the current text,
     * including text set by setText.
     */
    public void checkValue(ValueHolder val, OpenNumFormat fmt) {
        if (!value.equals(val)) {
            setValue(val);
            text = fmt.getValueString(value);
        }
    }

    /**
     * Always reformats, which overwrites any text set by setText.
     */
    public String getText(OpenNumFormat fmt) {
        text = fmt.getValueString(value);
        return text;
    }

    public void setText(String val) {
        text = val;
    }
}
