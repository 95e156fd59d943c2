package quabedex.interview.helpers;

import java.util.Objects;

import quabedex.base.misc.StringTools;
import quabedex.interview.variables.Variable;

/**
 * Storage/retrieval of doubles with a missing flag.
 * Used for assigning and holding variable values.
 */
public class ValueHolder implements Comparable<ValueHolder> {
	/**
	 * "m" marks a missing value in data strings; toString writes it and loadDataString reads it
	 * back.
	 */
	private static final String missingString = "m";
	private double value;
	private boolean missing;

	public ValueHolder(String dataString) {
		missing = true;
		loadDataString(dataString);
	}

	public ValueHolder(ValueHolder vh) {
		// set() then overwrites both value and flag.
		missing = true;
		set(vh);
	}

	public ValueHolder(double value) {
		missing = false;
		this.value = value;
	}

	// For Kotlin callers, which do not widen Int to Double.
	public ValueHolder(int value) {
		this((double) value);
	}

	/**
	 * Load data from the passed data string and set or unset the missing flag.
	 * @param dataString empty/missing string if missing.
	 */
	public void loadDataString(String dataString) {
		missing = true;
		value = 0;
		// Null, empty, "m" or unparseable text leaves the holder missing with value 0.
		if (!StringTools.nullOrEmpty(dataString) && !dataString.equals(missingString)) {
			try {
				value = Double.parseDouble(dataString);
				missing = false;
			} catch (NumberFormatException ignored) {}
		}
	}

	/**
	 * Copies the value and missing status from another ValueHolder.
	 * @param vh ValueHolder
	 */
	public void set(ValueHolder vh) {
		this.value = vh.value;
		this.missing = vh.isMissing();
	}

	/**
	 * Returns whether the held element is a missing value.
	 * @return boolean
	 */
	public boolean isMissing() {
		return missing;
	}

	private ValueHolder(double value, boolean missing) {
		this.value = value;
		this.missing = missing;
	}

	public static ValueHolder createWithMissing() {
		return new ValueHolder(0.0, true);
	}

	/**
	 * Returns the missing flag
	 * @return boolean
	*/
	public boolean isNotMissing() {
		return !missing;
	}

	/**
	 * Like compareTo(vh) == 0 for non-missing values.
	 *
	 * @param v double
	 * @return boolean
	 */
	public boolean valueIs(double v) {
		return !missing && equalsValue(v);
	}

	private boolean equalsValue(double v) {
		// The tolerance is 0.0001. For example, 1.00005 equals 1.0.
		return Math.abs(value - v) < 0.0001;
	}

	@Override
	public int compareTo(ValueHolder vh) {
		//non-missing before missing
		if (vh == null || vh.isMissing()) return (vh != null && missing) ? 0 : -1;
		if (missing) return 1;
		// Values within the tolerance compare as equal before any exact comparison.
		if (equalsValue(vh.value)) return 0;
		return Double.compare(value, vh.getValue());
	}

	public double getValue() {
		return value;
	}

	/**
	 * Setting a value always clears the missing flag.
	 */
	public void setValue(double value) {
		this.value = value;
		missing = false;
	}

	public void clear() {
		missing = true;
		value = 0;
	}

	public String dataString() {
		return toString();
	}

	@Override
	public int hashCode() {
		// equals allows a tolerance, so equal holders may differ in value: only missing is hashed.
		return Objects.hash(missing);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValueHolder)) return false; //false for vh == null
		ValueHolder vh = (ValueHolder) obj;
		if (vh.missing != missing) return false;
		return equalsValue(vh.value);
	}

	public String toString() {
		return missing ? missingString : Variable.floatToDataFormat.format(value);
	}
}
