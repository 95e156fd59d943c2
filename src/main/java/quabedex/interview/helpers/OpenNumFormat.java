package quabedex.interview.helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.TextEntity;

/**
 * Parameters for a numeric open question.
 */
public class OpenNumFormat {
	/**
	 * The digit limits are kept as a single array, and getParams() returns that array itself, not
	 * a copy.
	 */
	private final String  name;
	private final double  min;
	private final double  max;
	private final int[]   params;
	private final boolean acceptNA;
	private final double  naVal;
	private final DecimalFormat      format;
	private final DecimalFormatSymbols sym;
	private final TextEntity msg;

	/**
	 * Constructor.
	 *
	 * @param name    name of the question
	 * @param params  int[4] = {[0]min, [1]max pre-decimal, [2]min, [3]max decimals}
	 * @param min     allowed min
	 * @param max     allowed max
	 * @param defText default help
	 * @param acceptNA true: the N/A value is acceptable
	 */
	public OpenNumFormat(String name, int[] params, double min, double max, String defText, boolean acceptNA, double naVal, InterviewDocument doc) {
		super();
		StringBuilder fm;
		StringBuilder fd;
		this.name = name;
		this.min = min;
		this.max = max;
		this.params = params;
		this.acceptNA= acceptNA;
		this.naVal = naVal;
		fm = new StringBuilder();
		// The integer part gets params[0] zeros. For example, params[0]=2 gives "00", so 5 formats
		// as "05".
		for (int i = 0; i < this.params[0]; i++) fm.append("0"); //0 mandatory before decimal point
		// With no minimum pre-decimal digits, "#" makes the integer part optional in the pattern.
		if (fm.length() == 0) fm = new StringBuilder("#");  //no mandatory digit before decimal point
		fd = new StringBuilder();
		// The decimal part gets params[2] zeros, then '#' up to params[3] places. For example,
		// {1,3,1,3} gives "0.0##", and 3.14159 formats as "3.142".
		if (this.params[3] > 0) {
			fd = new StringBuilder(".");             //mandatory, rounded decimals on the left
			for (int i = 0; i < this.params[2]; i++) fd.append("0");
			for (int i = this.params[2]; i < this.params[3]; i++) fd.append("#");
			if (fd.length() == 1) fd = new StringBuilder(".#");   //fallback decimal pattern
		}
		format = new DecimalFormat(fm.toString() + fd.toString());
		// US symbols make the output use '.', which the regex and parseDouble in isValid expect.
		sym = new DecimalFormatSymbols(Locale.US);  //prevent use of comma as decimal separator.
		format.setDecimalFormatSymbols(sym);
		
		// The help text is registered under the question name with the suffix "_on".
		msg = doc.getTextEntities().createTextEntity(this.name + "_on", defText);
	}

	/**
	 * get question name
	 * @return question name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * get question text
	 * @return question text
	 */
	public String message() {
		return this.msg.toString();
	}

	/**
	 * Checks the input text against preset min. and max. values, the min/max number of digits before and after the decimal separator.
	 *
	 * @param in string to check
	 * @return Peforms numerical input parsing with transformation and tests against
	 * min/max limits and number of digits after and before the decimal point.
	 */
	public boolean isValid(String in) {
		//for rounding, using format
		double x;
		String xs;
		boolean neg;
		int prenum = 0;
		int num    = 0;

		// Formatting rounds the parsed number to the pattern's maximum number of decimals.
		try {
			x = Double.parseDouble(in);
			xs = this.format.format(x);
		} catch (NumberFormatException nfe) {
			return false;
		}
		// This rejects formatted output that is not plain digits with an optional sign and point,
		// such as NaN or infinity.
		if (!xs.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)"))
			return false;  //checks for ok format
		neg = in.matches("[+-].*");
		x   = Double.parseDouble(xs); //converted back, now rounded appropriately
		// The N/A code is compared after rounding, so it must survive the pattern's precision.
		if (acceptNA && x == naVal) return true; //the N/A code is ok.
		// Both bounds are inclusive and are tested on the rounded value.
		if (x < this.min || x > this.max) return false;
		// Digit counts come from the raw input, not the rounded text. For example, "12.345" gives
		// prenum 2 and num 3.
		if (in.contains(".")) {
			String[] part = in.split("\\.");
			prenum = part[0].length();
			num = 0;
			// "5." splits into one part, so num stays 0.
			if (part.length > 1) num = part[1].length();
		} else
			prenum = in.length();
		// The sign character is not counted as a pre-decimal digit.
		if (neg) prenum--;
		return prenum >= getMinPreDecimals() && prenum <= getMaxPreDecimals() && num >= getMinDecimals() && num <= getMaxDecimals();
	}

	/**
	 * Converts the provided string into a double for output.
	 *
	 * @param in String to convert.
	 * @return double version of in.
	 */
	public double getValue(String in) {
		// A comma is accepted as the decimal separator. Other unparseable text throws
		// NumberFormatException.
		String cin = in.replaceAll(",", ".");
		if (cin.length() == 0) return 0.0;  //fallback
		return Double.parseDouble(cin);
	}

	/**
	 * Returns an array of helper values.
	 * @return l[]={min preDecs, max preDecs, min Decs, max Decs}
	 */
	public int[] getParams() {
		return this.params;
	}

	/**
	 * Returns the minimum number of decimals required (0 or more).
	 */
	public int getMinDecimals() {
		return this.params[2];
	}

	/**
	 * Returns the maximum number of decimals required (0 or more, if 0 then no decimal point is required/allowed)
	 */
	public int getMaxDecimals() {
		return this.params[3];
	}

	/**
	 * Returns the minimum number of digits BEFORE the decimal point (>=0).
	 */
	public int getMinPreDecimals() {
		return this.params[0];
	}

	/**
	 * Returns the max number of digits BEFORE the decimal point (>=0, if 0, then no digit before the decimal point is required).
	 */
	public int getMaxPreDecimals() {
		return this.params[1];
	}

	/**
	 * Returns whether the answer may contain decimal places.
	 * @return true if so.
	 */
	public boolean hasDecimals() {
		return this.params[3] > 0;
	}

	/**
	 * Max number of digits for the input field.
	 *
	 * (Use min/max values for number ranges.)
	 */
	public int getMaxDigits() {
		int i;
		i = params[1] + params[3]; //actual limits
		if (hasDecimals()) i++;
		if (min < 0) ++i;
		// For example, {1,3,0,2} with a negative min gives 3+2+1 (point)+1 (sign)=7. The result is
		// widened if the N/A code's text is longer.
		return this.isAcceptNA() ? Math.max(i, new DecimalFormat("#0.#").format(this.naVal).length()) : i;
	}

	/**
	 * Returns the DecimalFormat object.
	 *
	 * @return DecimalFormat built from the digit limits.
	 */
	public DecimalFormat getFormat() {
		return this.format;
	}

	/**
	 * Returns the dataString of the ValueHolder for this question.
	 * Produces a double in double-format as a String
	 *
	 * @param v ValueHolder, if !isNotMissing, a zero-length string will be returned.
	 * @return String
	 */
	public String getValueString(ValueHolder v) {
		String ret;
		this.sym.setDecimalSeparator('.');
		// A missing value yields an empty string.
		ret = v.isNotMissing() ? this.format.format(v.getValue()) : "";
		return ret;
	}

	public double getMin() {
		return this.min;
	}

	public double getMax() {
		return this.max;
	}

	/**
	 * True if the N/A value is accepted.
	 * @return true if so
	 */
	public boolean isAcceptNA() {
		return this.acceptNA;
	}

	/**
	 * Returns the number used for the N/A option.
	 * @return double
	 */
	public double getNaVal() {
		return this.naVal;
	}
}
