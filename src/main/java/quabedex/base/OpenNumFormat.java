package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import quabedex.base.textentries.TextEntity;

/**
 * Format for open response question for numbers.
 * 
 */
public class OpenNumFormat {
		
	private final String name;
	private final double min, max;
	private final int[] params;
	private final boolean acceptNA;
	private final double naVal;
	
	// numeric formatting
	private final DecimalFormat format;
	private final DecimalFormatSymbols sym;
		
	private final TextEntity msg;
	
	/**
	 * Instantiates a new open response number format.
	 *
	 * @param name Name of format
	 * @param params Properties
	 * @param mnVal Minimum value
	 * @param mxVal Maximum value
	 * @param msg Message
	 * @param acceptNA Whether the 'n/a' value is accepted
	 * @param naVal Value corresponding to 'n/a' (not available)
	 * @param idoc Interview document
	 */
	OpenNumFormat(final String name , final int[] params, final double mnVal, final double mxVal, final String msg, 
			final boolean acceptNA, final double naVal, final InterviewDocument idoc) {
		this.name    = name;
		this.min       = mnVal;  
		this.max       = mxVal;
		// Holds, in order, the min and max digits before the separator, then the min and max
		// decimals. The getters index it directly, so it needs at least four entries.
		this.params    = params; // params={min digits before separator, max digits before separator, min dec, max dec}
		this.acceptNA  = acceptNA;
		this.naVal     = naVal;
		
		// set up decimal format
		String preDec = "", postDec = "";
		// Builds the pattern. For example, params {2,4,1,3} gives "00.0##", and with no required
		// leading digit the integer part is "#".
		for (int i = 0; i < this.params[0]; ++i) preDec += "0";		
		if (preDec.length() == 0) preDec = "#";
		
		if (this.params[3] > 0) {
			postDec = ".";
			
			for (int i = 0; i < this.params[2]; ++i)
				postDec += "0";
			
			for (int i = this.params[2]; i < this.params[3]; ++i)
				postDec += "#";
			
			if (postDec.length() == 1) // no dec added
				postDec = ".#";			
		}
		format = new DecimalFormat(preDec+postDec); 
		
		// US symbols fix the separator to '.', which the regex and Double.parseDouble in isValid
		// rely on whatever the default locale is.
		sym = new DecimalFormatSymbols(Locale.US);
		format.setDecimalFormatSymbols(sym);
		
		this.msg = idoc.createTextEntity(this.name +"_on", msg);
	}

	/**
	 * Gets the name of the format
	 *
	 * @return name
	 */
	public String getName() { return name; }
	
	/**
	 * Gets the message for this format
	 *
	 * @return Message
	 */
	public String message() { return msg.toString(); }
	
	/**
	 * Checks if the input value is a valid value of this format.
	 *
	 * @param s Input value.
	 * @return true, if is valid
	 */
	public boolean isValid(final String s) {
		boolean valid = false;
		
		String outVal;
		
		try {
			// Rounds to the allowed decimals before the range and n/a checks, so those checks
			// compare the formatted value, not the raw input.
			outVal = format.format( (Double.parseDouble(s)) );
		}
		catch (final NumberFormatException nfe) { return valid;	}
		
		// Rejects formatted output that is not plain digits, such as the NaN or infinity symbols.
		if (!outVal.matches("[+-]?\\d+\\.?\\d*")) // plain decimal notation only
			return false;
		
		final boolean neg = outVal.matches("[+-].*");

		final double num = Double.parseDouble(outVal); 
		
		// This is checked before the range, so the n/a value may lie outside min and max.
		if (acceptNA && num == naVal) return true;
		
		if (num < min || num > max) return false;
		else {
			// Digit counts come from the raw input. For "-12.50" that is 3 characters before the
			// separator, minus the sign gives 2, and 2 after.
			final String[] st = s.split ("\\.");
			
			final int preLen  = st[0].length();
			final int postLen = (st.length > 1) ? st[1].length() : 0;
			
			final int netLen = (neg) ? preLen - 1 : preLen;

			if (netLen < getMinPreDecimals() || netLen > getMaxPreDecimals()) return false;
			if (postLen < getMinDecimals() || postLen > getMaxDecimals()) return false;
			
			valid = true;
		}
		return valid;
	}
		
	/**
	 * Gets the value of the input.
	 *
	 * @param s Input String
	 * @return Numeric value
	 */
	public double getValue(final String s) {
		// Accepts a comma as separator, so "3,5" reads as 3.5. An empty string yields 0.
		final String s1 = s.replaceAll(",", ".");
		return (s1.length() == 0) ? 0 : ParserTools.parseDouble(s1);
	}
	
	/**
	 * Raw parameters of this format.
	 *
	 * @return Parameters
	 */
	public int[] getParams() { return params; }
	
	/**
	 * Gets the minimum number of digits after the decimal point for this format.
	 *
	 * @return Minimum number of decimals
	 */
	public int getMinDecimals() { return params[2]; }
	
	/**
	 * Gets the maximum number of digits after the decimal point for this format.
	 *
	 * @return Maximum number of decimals
	 */
	public int getMaxDecimals() { return params[3]; }
	
	/**
	 * Gets the minimum number of digits before the decimal point for this format.
	 *
	 * @return Minimum number of pre-decimal digits
	 */
	public int getMinPreDecimals() { return params[0]; }
	
	/**
	 * Gets the maximum number of digits before the decimal point for this format.
	 *
	 * @return Maximum number of pre-decimal digits
	 */
	public int getMaxPreDecimals() { return params[1]; }
	
	/**
	 * Checks for decimals. 
	 *
	 * @return true if the format allows this value to have decimals
	 */
	public boolean hasDecimals() {
		return params[3] > 0;
	}
	
	/**
	 * Gets the maximum number of digits for this format (length of string).
	 *
	 * @return Maximum digits
	 */
	public int getMaxDigits() {		
		// With 4 digits before the separator, 2 decimals and a negative min, 4+2 plus separator
		// and sign gives 8.
		int d = params[1] + params[3];
		if (hasDecimals()) ++d;
		if (min < 0) ++d;

		if (isAcceptNA())
			return Math.max(d, new DecimalFormat("#0.#").format(naVal).length());
		else
			return d;		
	}
	
	/**
	 * Gets the decimal format of this parser.
	 *
	 * @return Decimal format
	 */
	public DecimalFormat getFormat() { return format; }
	
	/**
	 * Gets the value of input holder, using '.' as decimal separator.
	 *
	 * @param h Value holder
	 * @return String representing the value.
	 */
	public String getValueString(final ValueHolder h) {
		sym.setDecimalSeparator('.');
		return h.isSet() ? format.format(h.val) : "";
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/**
	 * @return the acceptNA
	 */
	public boolean isAcceptNA() {
		return acceptNA;
	}

	/**
	 * @return the naVal
	 */
	public double getNaVal() {
		return naVal;
	}	
}
