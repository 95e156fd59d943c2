package quabedex.interview.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/*
 * get a (integer) count from an array<br/><ul>
 * <li>count(arrayname,value)</li></ul>
 * arrayname stands for the array and value is the argument handed to the array's count
 */
class CArrayCountNode extends Function
{
	private Variable countValue;
	private QArray array;
	private String varname;
	private Token valToken;


	/**
	 *
	 * @param t
	 */
	CArrayCountNode(Token[] t, InterviewDocument interview)
	{
		super(interview);
		// The definition must start with "name , value", so at least three tokens are needed. Only
		// t[2] is kept, so the value must be a single token.
		if (t.length >= 3 && t[0].isText() && t[1].is(Tok.COMMA)) //simple text on first position
		{
			varname = t[0].getText();
			valToken = t[2];
		}
		else 
		{
			ApplicationContext ac = interview.getApplicationContext();
			if (ac.debug())
				ac.syntaxError("invalid array count definition");
		}
	}

	@Override
	public void init()
	{
		// If the name is unknown or not an array, the array and countValue stay unset; a value that
		// does not parse leaves countValue unset. Either way the count evaluates to 0.
		Variable var=interview.getVariable(varname);
		if (var!=null)
		{
			if (var.isArray())
			{
				array = (QArray) var;
				countValue=ComputeParser.parse(new Token[]{valToken}, interview);
				if (countValue != null)
					countValue.init();
			}
			else
			{
				interview.getApplicationContext().syntaxErrorOnDebug("invalid array count definition: " + varname + " is not an array!");
			}
		}
	}

	@Override
	public ValueHolder getValueHolder()
	{
		// The count is recomputed on each evaluation from the current value of countValue.
		if (array == null || countValue == null)
			return new ValueHolder(0);
		return new ValueHolder(array.count(countValue.getValueHolder()));
	}

	@Override
	public String getDeclaration()
	{
		if (array == null || countValue == null)
			return "count(" + varname + "," + Token.getString(new Token[]{valToken}) + ")";
		return "count(" + array.getDeclaration() + "," + countValue.getDeclaration() + ")";
	}
}
