/*
 * Tests whether a variable's text fully matches a regular expression, giving 1.0 on a match and
 * 0.0 otherwise. init() checks the syntax and compiles the pattern. The variable may be resolved
 * lazily on the first getValue call, and if the pattern or the variable is still missing there, an
 * error goes to the survey log and the result is 0.0.
 */
package quabedex.base.variables.computation;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.qarrays.QTextArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

// Syntax: RegExp(pattern,txtVar)
// txtVar can also be the name of a text-array

class CRegExpNode extends Variable {
    private final Token[] t;
    private Token[] tRight; // var or textarray
    private Variable var; // var
    private Pattern pattern;

    CRegExpNode(Token[] t, InterviewDocument interview) {
	super(interview);
	this.t=t;
    }

    @Override
    public void init() {
	ApplicationContext ac=interview.getApplicationContext();
	List<Token[]> tl=Token.split(t,7);
	Token[] pat;
	// The arguments must split into exactly two groups, and the first must be one type 3 token,
	// whose text becomes the pattern.
	if (tl==null  || tl.size()!=2 || ((pat=tl.get(0)).length!=1 || pat[0].getType()!=3)) {
	    ac.syntaxErrorOnDebug(String.format("RegExp: Bad syntax [%s]",Token.getString(t)));
	    return;
	}
	pattern=Pattern.compile(pat[0].getText());
	tRight=tl.get(1);
	// A one-token right side is parsed now. A two-token side with a type 5 second token is only
	// checked to name a VarArray or a QTextArray, and is left for getValue to parse.
	switch (tRight.length) {
	    case 1: var=ComputeParser.parse(tRight,interview);break;
	    case 2:
		if (tRight[1].getType()!=5) 
		    ac.syntaxErrorOnDebug(String.format("RegExp: Bad syntax [%s]",Token.getString(t)));
		else {
		    String qname=tRight[0].getText();
		    if (interview.getVarArray(qname)==null) { 
			// check for text-array
			NamedVariable nv=interview.getVariableWithoutCheck(qname);
			    if (nv==null || !(nv instanceof QTextArray))			 
				ac.syntaxErrorOnDebug(String.format("RegExp: Unknown Var- or TextArray [%s]",qname));
		    }
		    // Syntax accepted
		}
		break;
		default:
	}
    }

    @Override
    public ValueHolder getValue() {
	if (var==null && tRight!=null) {
	    var=ComputeParser.parse(tRight,interview);
	}
	if (pattern==null || var==null) {
	    interview.getRessourceAccess().addSurveyLog(LOGLEVEL.ERROR, interview,"Runtime error while using RegExp. Unknown variable or invalid pattern");
		return new ValueHolder(0.0);
	}
	// matches() requires the whole text to match, so the pattern a+ gives 1.0 for "aaa" but 0.0
	// for "aab".
	Matcher m=pattern.matcher(var.getText());
	return new ValueHolder(m.matches() ? 1.0 : 0.0);
	
	
    }
}
