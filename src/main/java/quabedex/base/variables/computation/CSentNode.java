/*
 * Reports how often a question or screen was submitted. The constructor requires one type 2 token.
 * If its text ends in .screen in any letter case, the part before the first dot names a screen, so
 * s1.screen looks up screen s1. Any other text looks up a question by that part.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.QScreen;
import quabedex.base.ValueHolder;
import quabedex.base.questions.Question;
import quabedex.tokenizer.tokens.Token;

// The function timesSent(Q1)/timesSent(s1.screen)
class CSentNode extends CSingleVarFunctionNode {
    private QScreen qs=null;
    private Question q=null;

    CSentNode(Token[] t, InterviewDocument interview) {
	super(t, interview);
	if ((t.length!=1)||(t[0].getType()!=2)) {
	    interview.getApplicationContext().syntaxErrorOnDebug("timesSent(QNAME) bad syntax");
	    return;
	}
	String txt=t[0].getText();
	String pref=txt.split("\\.")[0];
	if (txt.toLowerCase().endsWith(".screen")) {
	    qs=interview.getScreen(pref);
	    if (qs==null)  {
		interview.getApplicationContext().syntaxErrorOnDebug("timesSent() unknown screen: " + pref);
	    }
	    return;
	}
	q=interview.getQuestion(pref);
	if (q==null) interview.getApplicationContext().syntaxErrorOnDebug("timesSent() unknown question: " + pref);
    }

    /**
     * Overridden empty so the inherited argument parsing never runs; this node works only from its
     * own question or screen reference.
     */
    @Override
    public void init() {
    }

    /**
     * Left empty as well: this node holds no variable of its own to clear.
     */
    @Override
    public void clear() {
    }

    @Override
    public ValueHolder getValue() {
	// A resolved screen wins over a question, and with neither resolved the count is 0.0.
	if (qs!=null) return new ValueHolder(qs.timesSubmitted());
	return new ValueHolder(q==null ? 0.0 : q.timesSubmitted());
    }
}
