/*
 * Single-method contract for resetting a variable's value.
 */
package quabedex.interview.variables;

public interface IClearableVariable {
	public void clear();
}
