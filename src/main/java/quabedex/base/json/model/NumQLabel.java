package quabedex.base.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of a numeric question for the client side gNumQ.create (JSON): an input row with its field name, code, value and format data, a text row, or a column split.
 */
public class NumQLabel implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> labels;
	private boolean input;
	private boolean text;
	private boolean split;
	private String inpType;
	private String name;
	private int labelcode;
	private boolean hasOpen;
	private int labelOpenRows;
	private int labelOpenCols;
	private String openText;
	private boolean hasError;
	private int size;
	private String value;
	private double naVal;
	private boolean hasAbstention;

	/** A row of the numeric question: an input row (labels left and right) or a text row. */
	public NumQLabel(List<String> labels, boolean input, boolean text) {
		this.labels = labels;
		this.input = input;
		this.text = text;
	}

	public NumQLabel(String label, boolean input, boolean text) {
		this(new ArrayList<>(Collections.singletonList(label)), input, text);
	}

	/** The row that starts a new column. */
	public static NumQLabel getSplitColumn() {
		NumQLabel label = new NumQLabel(new ArrayList<String>(), false, false);
		label.split = true;
		return label;
	}

	public void setInpType(String inpType) {
		this.inpType = inpType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabelcode(int labelcode) {
		this.labelcode = labelcode;
	}

	public void setHasOpen(boolean hasOpen) {
		this.hasOpen = hasOpen;
	}

	public void setLabelOpenRows(int labelOpenRows) {
		this.labelOpenRows = labelOpenRows;
	}

	public void setLabelOpenCols(int labelOpenCols) {
		this.labelOpenCols = labelOpenCols;
	}

	public void setOpenText(String openText) {
		this.openText = openText;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setNaVal(double naVal) {
		this.naVal = naVal;
	}

	public void setHasAbstention(boolean hasAbstention) {
		this.hasAbstention = hasAbstention;
	}

}
