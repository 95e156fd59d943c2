/*
 * Text variable that formats another variable's numeric value with a DecimalFormat pattern, using
 * the interview's separators. Its numeric value, count and maximum are those of the wrapped
 * variable.
 */
package quabedex.interview.variables.named;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

public class QDecimalFormat extends NamedVariable
{
	private Variable var;
	private DecimalFormat df;
	
	public QDecimalFormat(String name, Token[] param, InterviewDocument doc)
	{
		super(name, doc);
		var=null;
		df=null;
		type=VARTYPE.FORMAT;
		// Expects variable name, comma, pattern. Otherwise var and df stay null, and an error is
		// reported only in debug mode.
		if (param.length==3 && param[1].equals(","))
		{
			var=doc.getVariable(param[0].getText());
			// An invalid pattern makes DecimalFormat throw IllegalArgumentException here.
			df=new DecimalFormat(param[2].getText());
		}
		if (doc.getApplicationContext().debug() && df==null)
			doc.getApplicationContext().syntaxError("invalid decimal format: "+name);
		setAsciiFormat(null);
	}
	
	@Override
	public String getText()
	{
		// set correct decimal and grouping separator!
		DecimalFormatSymbols dfS=new DecimalFormatSymbols();
		// Symbols are rebuilt on every call, so separator changes in the interview take effect on
		// the next format.
		dfS.setDecimalSeparator(interview.getDecimalSeparator());
		dfS.setGroupingSeparator(interview.getGroupingSeparator());
		df.setDecimalFormatSymbols(dfS);
		return df.format(var.getValueHolder().getValue());
	}
	
	@Override
	public ValueHolder getValueHolder()
	{
		// Wraps a new holder around the wrapped variable's holder rather than returning it
		// directly.
		return new ValueHolder(var.getValueHolder());
	}
	
	@Override
	public int getNum()
	{
		return var.getNum();
	}
	
	@Override
	public ValueHolder getMax()
	{
		// The maximum is simply the current value.
		return getValueHolder();
	}
	
}
