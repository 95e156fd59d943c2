/*
 * Counts how often a value occurs in a named QArray. The constructor only records the array name
 * and the value token. init looks the array up and parses the value, so getValue returns 0 until
 * init has run successfully.
 */
package quabedex.base.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CArrayCountNode extends Variable
	{
	private String varname;
	private QArray var;
	private Variable val;
	private Token valToken;

	CArrayCountNode(Token[] argument, InterviewDocument iv)
		{
		super(iv);

		// expects: array name, separator, value
		if ((argument.length >= 3) && (argument[0].getType() == 2) && (argument[1].getType() == 7))
			{
			varname = argument[0].getText();
			valToken = argument[2];
			}
		else
			{
			ApplicationContext ac = iv.getApplicationContext();

			// With bad syntax, varname and valToken stay null, and outside debug mode nothing is
			// reported here.
			if (ac.debug())
				ac.syntaxError("invalid array count definition");
			}
		}

	@Override
	public void init()
		{
		// Without an array, or with a value that does not parse, var or val stays null and the
		// count is 0.
		Variable var = interview.getVariable(varname);
		if (var == null)
			return;
		else if (var.isArray())
			{
			// The cast relies on every Variable that reports isArray() here being a QArray.
			this.var = (QArray) var;

			val = ComputeParser.parse(new Token[]{valToken}, interview);
			if (val != null)
				val.init();
			}
		else
			interview.getApplicationContext()
					.syntaxErrorOnDebug("invalid array count definition: " + varname + " is not an array!");
		}

	@Override
	public ValueHolder getValue()
		{
		if (var == null || val == null)
			return new ValueHolder(0.0);
		return new ValueHolder(var.count(val.getValue()));
		}
	}
