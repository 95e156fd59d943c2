/*
 * Evaluates regexp("pattern", subject) to 1 when the subject's whole text matches the pattern and
 * to 0 otherwise. The constructor only stores the tokens. init splits them at the comma, keeps the
 * quoted pattern and parses a one-token subject; any other subject is parsed lazily on the first
 * evaluation or description. The Pattern is looked up from the interview by its text on every
 * evaluation.
 */
package quabedex.interview.variables.computation;

import java.util.List;
import java.util.regex.Pattern;

import quabedex.base.ApplicationContext;
import quabedex.base.StringPool;
import quabedex.base.enums.LOGLEVEL;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QTextArray;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class CRegExpNode extends Function
{

	private String patternInput;
	private Token[] tokens;
	private Token[] tRight;
	private Variable subject;

	CRegExpNode(Token[] tokenArray, InterviewDocument interview)
	{
		super(interview);
		tokens = tokenArray;  //evaluate later at init()!
	}

	@Override
	public void init()
	{
		//the the tokenArray at its init, because we 
		//need to know if we have a variable !
		ApplicationContext ac = interview.getApplicationContext();
		List<Token[]> ll=Token.split(tokens, Tok.COMMA);
		// Requires exactly two comma-separated parts, the first a single quoted token. Otherwise
		// the syntax error is reported, no pattern or subject is set, and evaluation yields 0.
		if (ll.size() == 2 && ll.get(0).length == 1 && ll.get(0)[0].isQuote())
		{
			patternInput = StringPool.getCanonicalVersion(ll.get(0)[0].getText());//this must be enclosed in quotes " "!
			tRight=ll.get(1);
			// A one-token subject is parsed now. A two-token subject of the form name[...] is only
			// checked here against known var arrays and text arrays, and is parsed later by
			// evaluateVarIfNull.
			switch (tRight.length)
			{
				case 1: //the Variable or Var array 
				{
					subject = ComputeParser.parse(tRight, interview);
					break;
				}
				case 2: //the Textarray contains everything to be validated vs. regex-pattern
				{
					if (tRight[1].isSquareBrackets())
					{
						String arrayName = tRight[0].getText();
						if (interview.getVarArray(arrayName) == null)
						{
							Variable var=interview.getVariableWithoutCheck(arrayName);
							if (!(var instanceof QTextArray))
							{
								ac.syntaxErrorOnDebug(String.format("RegExp: Unknown Var- or TextArray [%s]", arrayName));
							}
						}
					}
					else
						ac.syntaxErrorOnDebug(String.format("RegExp: Bad syntax [%s]", Token.getString(tokens)));

					break;
				}
				default:
					break;
			}
			tokens=null; //no more need
		}
		else
		{
			ac.syntaxErrorOnDebug(String.format("RegExp: Bad syntax [%s]", Token.getString(tokens)));
		}
	}
	
	/**
	 * Evaluate the Variable or var array-fields
	 */
	@Override
	public ValueHolder getValueHolder()
	{
		evaluateVarIfNull();
		Pattern p = interview.getPattern(patternInput);
		double res;
		// A null pattern or an unresolved subject logs an error to the survey log and yields 0
		// instead of throwing.
		if (p == null || subject==null)
		{
			interview.getRessourceAccess().addSurveyLog(LOGLEVEL.ERROR,interview, "Runtime error while using RegExp. Unknown variable or invalid pattern" );
			res=0D;
		}
		else
		{
			// matches() requires the entire text to match, so pattern "a" against the text "abc"
			// gives 0.
			res = p.matcher(subject.getText()).matches() ? 1.0D : 0.0D;
		}
		return new ValueHolder(res);
	}

	private void evaluateVarIfNull()
	{
		if (subject == null)
		{
			if (tRight != null)
			{
				subject = ComputeParser.parse(tRight, interview);
			}
			//bei Fehler immer null !
		}
		// tRight is cleared after the first attempt, so a subject that fails to parse once stays
		// null from then on.
		tRight = null; //no more need
	}

	@Override
	public String getDeclaration()
	{
		evaluateVarIfNull();
		try
		{
			return "regexp(\"" + patternInput + "\"," + subject.describe() + ")";
		}
		catch (Exception ex)
		{
			String s="regexp getDeclaration exception ="+ex.getMessage();
			interview.syntaxErrorOnDebug(s);
			return s;
		}	
	}
}
