/*
 * Holds a double with a set or missing state, read from and written as a data string in which
 * missing is "m". Missing values made by getMissing, clear or loadDataString carry val 0.
 */
package quabedex.base;

import java.util.Objects;

import quabedex.base.enums.VARSTATE;
import quabedex.base.misc.StringTools;
import quabedex.base.variables.Variable;

/**
 * This is a simple holder class for the handling
 * of missing values in data
 */
public class ValueHolder implements Comparable<ValueHolder> {

	public double val;
	public VARSTATE state;

	private final static String missingString = "m";

	public ValueHolder() {
		state = VARSTATE.set;
	}

	public ValueHolder(double d) {
		this.state = VARSTATE.set;
		this.val = d;
	}

	public ValueHolder(double d, VARSTATE state) {
		this.val = d;
		this.state = state;
	}

	public ValueHolder(String content) {
		loadDataString(content);
	}

	public ValueHolder(ValueHolder vh) {
		set(vh);
	}

	public static ValueHolder getMissing() {
		return new ValueHolder(0, VARSTATE.missing);
	}

	public void set(ValueHolder vh) {
		this.val = vh.val;
		this.state = vh.state;
	}

	public void loadDataString(String content) {

		this.state = VARSTATE.missing;
		val = 0;

		// Null, empty or "m" give missing directly; text that does not parse, such as "abc", also
		// stays missing with val 0.
		if (StringTools.nullOrEmpty(content) || content.equals(missingString))
			return;

		try {

			val = Double.parseDouble(content);
			state = VARSTATE.set;

		} catch (NumberFormatException nfe) {
			// not a number: the value stays missing
		}
	}

	public boolean isSet() {
		return state == VARSTATE.set;
	}
	
	
	public boolean is(double d) {
		if (!isSet()) return false;	
		return d == val;
	}

	public boolean isMissing() {
		return this.state == VARSTATE.missing;
	}

	@Override
	public int compareTo(ValueHolder other) {

		// Set values order before missing or null ones: set against missing or null gives -1,
		// missing against missing gives 0, missing against null gives -1, and missing against set
		// gives 1 below.
		if (other == null || !other.isSet()) {
			return (other != null && !this.isSet()) ? 0 : -1;
		}

		if (!this.isSet()) {
			return 1;
		}

		if (this.val == other.val)
			return 0;

		if (this.val < other.val)
			return -1;

		return 1;
	}

	/**
	 * Sets that variable back to missing
	 */
	public void clear() {
		this.state = VARSTATE.missing;
		val = 0;
	}

	public String dataString() {
		return toString();
	}

	public String toString() {
		switch (state) {
		case missing: {
			return missingString;
		}

		default:
			return Variable.floatToDataFormat.format(val);
		}
	}
	
	
	@Override
	public boolean equals(Object obj) {
	
		if (!(obj instanceof ValueHolder)) return false;	
	
		ValueHolder vh=(ValueHolder) obj;
		
		if (vh.state != state) return false;
		
		// States must match, then values within 0.001 count as equal, e.g. 2.0 and 2.0004.
		return Math.abs(val-vh.val) < 0.001;
	}
	
	/**
	 * Only the state is hashed, so values equal within the tolerance still share a hash code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(state);
	}
}
