package quabedex.interview.variables;

import quabedex.interview.helpers.ValueHolder;

/**
 * variables that use a valueholder and can be assigned but aren't necessarily named<br>
 */
public interface IValueHolderAssignable extends IClearableVariable {
	/**
	 * get the ValueHolder of this variable
	 * @return
	 */
	public ValueHolder getValueHolder();
	
	/**
	 * number of elements of this variable
	 * @return
	 */
	public int getNum();
	
	/**
	 * set the value of the ValueHolder for this variable
	 * @param vh value to be set
	 */
	public void setValueHolder(ValueHolder vh);
	
	/**
	 * @see Variable#valueEqualTo(ValueHolder)
	 * @param vh
	 * @return
	 */
	public boolean valueEqualTo(ValueHolder vh);
	/**
	 * @see Variable#hasValueBetween(ValueHolder, ValueHolder)
	 * @param lower
	 * @param upper
	 * @return
	 */
	public boolean hasValueBetween(ValueHolder lower,ValueHolder upper);
	/**
	 * Returns the value in data form. ComputeVar returns its ValueHolder's dataString, while
	 * Variable's default returns null, so callers must handle null from implementers relying on
	 * it.
	 */
	public String getValueString();
	/**
	 * is this a "real" variable - i.e. is this Variable some kind of 
	 * QuestionVariable or ComputeVar pointing exactly to a QuestionVariable or ComputeVar
	 * @return
	 */
	public boolean isAssignable();
	
	/**
	 * assign string <tt>s</tt> to this variable<br>
	 * sets the writeableValue of this ValueHolder<br>
	 * if this is not a pure ValueHolder variable , this function will do nothing
	 * @param s
	 */
	public void setStringValue(String s);

	/**
	 * initialize -- this function is called directly before <br>
	 * processing of the interview<br>
	 * since this is during interview execution, a variable can assume all other variables
	 * to be fully initialized
	 */
	public void init();
	/**
	 * return a expanded declaration for this statement.<br>
	 * represents loops and quantifiers, where possible and useful
	 * @return
	 */
	public String getDeclaration();
}
