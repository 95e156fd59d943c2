/*
 * Wraps an assertion in an IF condition: the outer ConditionNode must be true before the inherited
 * check runs. The inner assertion is parsed by the inherited create, and initCondition initialises
 * both conditions.
 */
package quabedex.base.assertions;

import quabedex.base.InterviewDocument;
import quabedex.base.conditions.ConditionNode;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

// Assertion
// IF <cond> THEN <restAssertion>
public class ConditionalAssertion extends Assertion {

    private ConditionNode condition;

    public ConditionalAssertion(String bid, Token [] tok, InterviewDocument iv, int owner, String name,int type) {
        Token[] therest;

        therest = Token.copyRight(tok, 2);
        init(bid,((TokenConductor) tok[1]).getTokenArray(), therest,iv,owner,name,type);
    }


    /**
     * Builds the inner assertion from varname as its condition and value as its quoted message,
     * with no parameters, so attempts stay unlimited.
     */
    public ConditionalAssertion(String bid, Token[] relcond, String varname, String value, InterviewDocument iv,int owner, String name, int type) {
        String newRestText = varname+" \""+value+"\"";
        Token [] theRest = Token.split(newRestText);
        init(bid,relcond,theRest,iv,owner,name,type);
    }

    private void init(String bid,Token [] ifcond,Token [] restassertion,InterviewDocument iv, int owner, String name,int type) {
        condition=new ConditionNode(ifcond);
        create(bid,restassertion,iv,owner,name,type);
    }

    /**
     * When the IF condition is false, result is left unchanged and no attempt is used up.
     */
    public void validate(AssertionResult result) {
        // Nur wenn Bedingung wahr ist, muss die Assertion behandelt werden
        if (condition.fltValue()) super.validate(result);
    }

    public void initCondition(InterviewDocument iv) {
        super.initCondition(iv);
        if (condition != null) condition.init(iv);
    }


    public ConditionNode getCondition() {
        return condition;
    }
}
