/*
 * Derives a variable that shows another variable's value through a DecimalFormat pattern. Its
 * tokens must read "<variable> , <pattern>". Value, count and maximum are passed through to the
 * referenced variable, and the column format is cleared so it gets no data column of its own.
 */
package quabedex.base.variables.named;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

public class QDecimalFormat extends NamedVariable
{
	private Variable var = null;
	private DecimalFormat df = null;

	public QDecimalFormat(String varname, Token[] tokens, InterviewDocument interview)
	{
		super(varname, interview);
		// Any other token shape leaves var and df null, and every override below dereferences
		// them.
		if (tokens.length == 3 && tokens[1].equals(","))
		{
			var = interview.getVariable(tokens[0].getText());
			String format = tokens[2].getText();
			df = new DecimalFormat(format);
		}

		// The syntax error is raised only in debug mode, and only a missing pattern is checked.
		if (interview.getApplicationContext().debug())
			if (df == null)
			{
				interview.getApplicationContext().syntaxError("invalid decimal format: " + varname);
			}
		setAsciiFormat(null);
	}

	@Override
	public String getText()
	{
		// The symbols are rebuilt on each call from the interview, so the output follows the
		// current separators: for example, pattern "0.0", value 3.5 and separator ',' give "3,5".
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(this.interview.getDecimalSeparator());
		dfs.setGroupingSeparator(this.interview.getGroupingSeparator());
		df.setDecimalFormatSymbols(dfs);
		return df.format(var.getValue().val);
	}

	@Override
	public ValueHolder getValue()
	{
		// Returns a new holder built from the referenced variable's value, not that variable's own
		// holder.
		return new ValueHolder(var.getValue());
	}

	@Override
	public int getNum()
	{
		return var.getNum();
	}

	@Override
	public ValueHolder getMax()
	{
		return getValue();
	}
}
