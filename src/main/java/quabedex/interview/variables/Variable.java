/*
 * Base type for interview variables that supplies defaults for subclasses to override: reads yield
 * a 0.0 ValueHolder, writes only print a message, and export output is null. Value comparisons
 * (valueEqualTo, valueEqualOneOf, hasValueBetween, getMax, getText) are all built on
 * getValueHolder, so a subclass that overrides only that method gets every one of them. The static
 * helpers isAssignableVar and isArray accept a CVarArrayAccessNode before asking the variable
 * itself.
 */
package quabedex.interview.variables;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;

import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.computation.CVarArrayAccessNode;

public abstract class Variable implements IClearableVariable {
	/**
	 * Shared formatter for data output: US symbols give a dot separator, integral values print
	 * without a point, and at most 13 fraction digits are kept, so 3.0 gives "3" and 2.5 gives
	 * "2.5".
	 */
	public static final DecimalFormat floatToDataFormat = new DecimalFormat(	"0.#############"	,	new DecimalFormatSymbols(Locale.US));
	protected boolean exportable = false;
	protected InterviewDocument interview;
	protected VARTYPE type;
	
	public enum VARTYPE {
		COMPUTE, GROUP,OPENLABEL,QARRAY,
		TEXTELEMENT,UNDEFINED,SINGLE,COUNT,
		TEXT,DURATION,TIME,INT, PRE_QUOTA,QUOTA,
		DECISION, RANDOM,FORMAT,RESTRICT};

	protected Variable(InterviewDocument doc) {
		interview = doc;
		type = VARTYPE.UNDEFINED;
	}
	/**
	 * Null gives false; otherwise the variable must both report isAssignable and implement
	 * IValueHolderAssignable, so a subclass returning true without the interface still fails.
	 */
	public static boolean isAssignableVar(Variable var) {
		if (var == null) {
			return false;
		}
		if (var instanceof CVarArrayAccessNode) {
			return true;
		}
		return var.isAssignable() && var instanceof IValueHolderAssignable;
	}
	public static boolean isArray(Variable var) {
		if (var == null) {
			return false;
		}
		if (var instanceof CVarArrayAccessNode) {
			return true;
		}
		return var.isArray();
	}
	public void clear() {
		System.out.println("clear() on Variable " + getClass().getSimpleName() + " intentionally not clearable");
	}
	public boolean isArray() {
		return false;
	}
	
	public boolean isExportable() {
		return exportable;
	}
	public void setExportable(boolean flag) {
		exportable = flag;
	}
	/**
	 * Stops at the first match; an empty list gives false.
	 */
	public boolean valueEqualOneOf(LinkedList<ValueHolder> theList) {
		for (ValueHolder vh: theList) {
			if (valueEqualTo(vh)) {
				return true;
			}
		}
		return false;
	}
	public boolean valueEqualTo(ValueHolder vh) {
		return getValueHolder().equals(vh);
	}
	public boolean isTextArray() {
		return false;
	}
	public ValueHolder getByIndex(int index) {
		return new ValueHolder(0.0);
	}
	public ValueHolder getValueHolder() {
		return new ValueHolder(0.0);
	}
	
	// only valid for variables that can be assigned values
	
	public void setValueHolder(ValueHolder vh) {
		System.out.println(
			  "setValueHolder() on Variable " 
			+ getClass().getSimpleName() 
			+ " intentionally not valid"
		);
	}
	public ValueHolder getQuotaTarget() {
		return ValueHolder.createWithMissing();
	}
	
	/**
	 * A missing value is mapped to -Double.MAX_VALUE, so it compares below every present value
	 * when taking a maximum.
	 */
	public ValueHolder getMax() {
		ValueHolder vh = getValueHolder();
		if (vh.isMissing()) {
			return new ValueHolder(-Double.MAX_VALUE);
		}
		return vh;
	}
	
	
	
	/**
	 * test, if this Variables's ValueHolder is within the range defined by valueholders
	 * @param low
	 * @param high
	 * @return
	 */
	public boolean hasValueBetween(ValueHolder low, ValueHolder high) {
		// Bounds must be both missing or both present: a missing pair matches only a missing
		// value, and a mixed pair never matches. Present bounds are inclusive, so low 1, high 5
		// and value 5 gives true.
		if (low.isMissing() != high.isMissing()) {
			return false;
		}
		if (low.isMissing()) {
			return getValueHolder().isMissing();
		}
		return getValueHolder().isNotMissing() && low.getValue() <= getValueHolder().getValue() && getValueHolder().getValue() <= high.getValue();
	}
	public int getNum() {
		return 1;
	}
	public int getSize() {
		return 1;
	}
	/**
	 * Drops the fraction when the digits after the first dot parse to zero, so "3.0" becomes "3"
	 * while "3.5" stays; those digits must parse as a number.
	 */
	public String getText() {
		String s = "" + getValueHolder();
		int dotpos = s.indexOf('.');
		if ((dotpos > -1) && ! (Double.parseDouble(s.substring(dotpos+1)) > 0)) {
			s = s.substring(0,dotpos);
		}
		return s;
	}
	public void setStringValue(String s) {
	}
	public void setText(String s) {
		System.out.println(
				  "setText() on Variable " 
				+ getClass().getSimpleName() 
				+ " intentionally not valid"
			);
	}
	public VARTYPE getType() {
		return type;
	}
	public void setType(VARTYPE newType) {
		type = newType;
	}
	public String describe() {
		return getDeclaration();
	}
	public String getValueString() {
		return null;
	}
	public String getDeclaration() {
		return "";
	}
	public boolean isAssignable() {
		return false;
	}
	public void init() {
	}
	public boolean writeData() {
		return true;
	}
	/**
	 * Only IValueHolderAssignable variables can be invalid, namely when their holder is null; all
	 * others count as valid.
	 */
	public boolean isValid() {
		if (this instanceof IValueHolderAssignable) {
			IValueHolderAssignable av = (IValueHolderAssignable) this;
			return av.getValueHolder() != null;
		}
		return true;
	}
	/**
	 * create GTC script fragment in GESS script format matching this Variable<br> 
	 * if this Variable is not in the scope of exports, return null
	 * if Variable is in scope, generate scriptlet and add it to the Stringlist
	 * @param cm
	 * @param sl
	 */
	public GtcIncludeMeta createExportedInc(Colmap cm, StringList sl) {
		return null;
	}
	public void setTranslatable(boolean flag) {
	}
	/**
	 * generate an ascii format description from this variable <br>
	 * @return descriptor or null 
	 */
	public AsciiFormatDescriptor getDefaultAsciiFormat() {
		return null;
	}
}
