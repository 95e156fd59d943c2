/*
 * Compares the text of two arguments with String.compareTo, giving a negative, zero or positive
 * number. init() splits the arguments and resolves single-token ones once, while getValue resolves
 * multi-token ones again on every call. A missing side prints a message and yields -1.0.
 */
package quabedex.base.variables.computation;

import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CStrcmpNode extends Variable {
    private final Token[] t;
    private Token[] tLeft;
    
    private StrEntity left;
    private Token[] tRight;
    private StrEntity right;

    // syntax: strcmp(txt1,txt2)
    CStrcmpNode(Token[] t, InterviewDocument interview) {
	super(interview);
	this.t=t;
    }

    @Override
    public void init() {
	List<Token[]> tl=Token.split(t,7);
	if (tl.size()!=2) {
	    interview.getApplicationContext().syntaxErrorOnDebug(Token.getString(t));
	    return;
	}
	tLeft=tl.get(0);
	tRight=tl.get(1);
	if (tLeft!=null && tLeft.length==1) left=ParserTools.getStrEntity(interview, tLeft);
	if (tRight!=null && tRight.length==1) right=ParserTools.getStrEntity(interview, tRight);
    }

    @Override
    public ValueHolder getValue() {
	if (tLeft!=null && tLeft.length>1) left=ParserTools.getStrEntity(interview,tLeft);
	if (tRight!=null && tRight.length>1) right=ParserTools.getStrEntity(interview,tRight);
	
	if (left==null || right==null) {
	    System.out.println("ERR StrCmp: "+Token.getString(t));
	    return new ValueHolder(-1.0);
	}
	
	// compareTo returns the difference of the first differing characters, or of the lengths when
	// one text is a prefix of the other: "abc" against "abd" gives -1, and "ab" against "abcd"
	// gives -2.
	return new ValueHolder(this.left.toString().compareTo(this.right.toString()));
    }
}
