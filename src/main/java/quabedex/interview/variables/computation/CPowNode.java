/*
 * Computes base raised to exponent for pow(base, exponent). Both arguments are parsed once, at
 * construction, and each evaluation calls Math.pow on their current values.
 */
package quabedex.interview.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * Returns base^expo
 *
 */
class CPowNode extends Function
{
	private Variable base, exponent;

	CPowNode(Token[] t,InterviewDocument interview)
	{
		super(interview);
		ApplicationContext ac = interview.getApplicationContext();
		// Expects exactly three tokens (base, separator, exponent). Anything else leaves both
		// operands null and reports a syntax error in debug mode.
		if (t.length == 3 && t[1].equals(","))
		{
			base = ComputeParser.parse(t[0],interview);
			exponent = ComputeParser.parse(t[2],interview);
		}
		else 
		{
			if (ac.debug())
				ac.syntaxError(Token.getString(t));
		}
		if (ac.debug())
		{
			if (base == null)
			{
				ac.syntaxError(String.format("pow(base, exponent) unknown base variable [%s]", t[0].getText()));
			}
			if (exponent == null)
				ac.syntaxError(String.format("pow(base, exponent) unknown exponent variable [%s]", t[2].getText()));
		}			
	}

	@Override
	public ValueHolder getValueHolder()
	{
		// A missing operand counts as 0, so a pow with neither operand resolved yields Math.pow(0,
		// 0) = 1.
		double d1 = base != null?base.getValueHolder().getValue():0;
		double d2 = exponent != null?exponent.getValueHolder().getValue():0;
		return new ValueHolder(Math.pow(d1, d2));
	}

	@Override
	public String getDeclaration()
	{
		return "pow(" + base.getDeclaration() + "," + exponent.getDeclaration() + ")";
	}
}
