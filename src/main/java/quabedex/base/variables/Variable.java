package quabedex.base.variables;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;

import quabedex.base.InterviewDocument;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapResult;
import quabedex.base.variables.computation.CVarArrayAccessNode;

/**
 * The root of all variables used in the QUABEDEX framework. A variable represents
 * some kind of value and can only be accessed via the methods supplied by this
 * class.
 */

public abstract class Variable
	{

	/**
	 * Locale-independent format for writing floating point values.
	 */
	public static final DecimalFormat floatToDataFormat =
			new DecimalFormat("0.#############", new DecimalFormatSymbols(Locale.US));


	protected InterviewDocument interview;
	protected VARTYPE type;
	/**
	 * Exportable defaults to false until setExportable is called.
	 */
	protected boolean exportable = false;

	protected Variable(InterviewDocument i)
		{
		interview = i;
		// Every variable starts as UNDEFINED until setType is called.
		this.type = VARTYPE.UNDEFINED;
		}

	public enum VARTYPE
		{
		COMPUTE, GROUP, OPENLABEL, QARRAY, TEXTELEMENT, UNDEFINED
		}

	/**
	 * Element access through CVarArrayAccessNode always counts as assignable, whatever the node's
	 * own isAssignable returns.
	 */
	public static boolean isAssignableVar(Variable v)
		{
		if (v == null)
			return false;
		if (v instanceof CVarArrayAccessNode)
			return true;

		return v.isAssignable();
		}

	/**
	 * Element access through CVarArrayAccessNode always counts as an array, whatever the node's
	 * own isArray returns.
	 */
	public static boolean isArray(Variable v)
		{
		if (v == null)
			return false;

		if (v instanceof CVarArrayAccessNode)
			return true;

		return v.isArray();
		}


	/**
	 * Is the variable exportable?
	 */
	public boolean isExportable()
		{
		return exportable;
		}

	public void setExportable(boolean e)
		{
		this.exportable = e;
		}


	/**
	 * Does this {@link Variable} have one of the given values?
	 *
	 * @param values list of values to check.
	 * @return true if one or more values match, else false
	 */
	public boolean hasValues(LinkedList<ValueHolder> values)
		{
		// An empty list returns false.
		for (ValueHolder v : values)
			if (hasValue(v))
				return true;

		return false;
		}


	/**
	 * Has the variable the value supplied by the argument?
	 *
	 * @param val the value to check against the current one.
	 * @return true if the current value equals the given one.
	 */
	public boolean hasValue(ValueHolder val)
		{
		return getValue().equals(val);
		}

	/**
	 * Get value by index. The base implementation returns an empty value.
	 *
	 * @param index the index in the array to access.
	 * @return the value at the index.
	 */
	public ValueHolder getByIndex(int index)
		{
		return new ValueHolder();
		}


	/**
	 * Read the value of the variable. The base implementation returns an empty value.
	 *
	 * @return the current value.
	 */
	public ValueHolder getValue()
		{
		return new ValueHolder();
		}

	/**
	 * Write a value to the variable.
	 *
	 * @param value value to store in the variable
	 */
	public void setValue(ValueHolder value)
		{
		}

	/**
	 * Perform one-time initialisation stuff.
	 */
	public void init()
		{
		}


	/**
	 * Returns the value as text. A fractional part that is zero is dropped.
	 *
	 * @return the value as text.
	 */
	public String getText()
		{
		// For example, "3.0" becomes "3" and "3.50" stays "3.50". Text without a dot is returned
		// as is.
		String t = "" + getValue();
		int dotpos = t.indexOf('.');

		// The text after the dot must parse as a number, otherwise parseDouble throws
		// NumberFormatException.
		boolean removeZeros = (dotpos > -1) && !(Double.parseDouble(t.substring(dotpos + 1)) > 0d);

		return removeZeros ? t.substring(0, dotpos) : t;
		}

	public boolean writeData()
		{
		return true;
		}

	/**
	 * Single variables count as one. CNumNode reports this number.
	 */
	public int getNum()
		{
		return 1;
		}

	public VARTYPE getType()
		{
		return type;
		}

	public void setType(VARTYPE type)
		{
		this.type = type;
		}

	/**
	 * Is the variable an array?
	 *
	 * @return false
	 */
	public boolean isArray()
		{
		return false;
		}

	/**
	 * Is variable a text arrays?
	 *
	 * @return false
	 */
	public boolean isTextArray()
		{
		return false;
		}

	/**
	 * Size of the variable.
	 *
	 * @return for single variables, always 1.
	 */
	public int getSize()
		{
		return 1;
		}

	/**
	 * returns the variable contents of the requested data representation.
	 */
	public ColmapResult getColmapString(int datamode)
		{
		return new ColmapResult(datamode, "fehlt noch!");
		}

	/**
	 * clears the data contents by setting the value to missing.
	 */
	public void clear()
		{
		// Works only where a subclass overrides setValue. Otherwise clear has no effect.
		setValue(ValueHolder.getMissing());
		}

	public String getValueString()
		{
		return null;
		}


	/**
	 * Creates the export include metadata of this variable.
	 *
	 * @param colmap the colmap of this variable
	 * @param infolist one or more values for the info column
	 * @return the metadata, or null by default
	 */
	public GtcIncludeMeta createExportedInc(Colmap colmap, StringList infolist)
		{
		return null;
		}

	public AsciiFormatDescriptor getDefaultAsciiFormat()
		{
		return null;
		}

	public void setText(String text)
		{
		}

	public void setStringValue(String sv)
		{
		}

	/**
	 * Can a value be assigned to this variable?
	 */
	public boolean isAssignable()
		{
		return false;
		}

	public void setTranslatable(boolean t)
		{
		}

	/**
	 * Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most negative
	 * one. A missing value therefore reports a tiny positive maximum.
	 */
	public ValueHolder getMax()
		{
		ValueHolder val = getValue();

		if (val.isMissing())
			val = new ValueHolder(Double.MIN_VALUE);

		return val;
		}

	public ValueHolder getQuotaTarget()
		{
		return ValueHolder.getMissing();
		}

	/**
	 * returns false if min and max differ in state; if min is missing, returns
	 * whether the value is missing; else returns whether the value is set and
	 * lies between min and max (inclusive).
	 */
	public boolean hasValueBetween(ValueHolder min, ValueHolder max)
		{
		if (min.state != max.state)
			return false;

		if (min.isMissing())
			return getValue()
					.isMissing();

		// getValue is evaluated up to three times here, so all three reads must agree.
		return getValue().isSet() && (min.val <= getValue().val) && (getValue().val <= max.val);
		}
	}
