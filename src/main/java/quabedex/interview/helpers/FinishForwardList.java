/*
 * Parses forward targets from parenthesised token groups and picks the first one whose condition
 * holds. A group is valid only if it holds exactly a quoted href, quoted text, a parenthesised
 * condition and an integer delay. Each valid group becomes a ForwardEntity numbered by its
 * position. Invalid groups are reported as syntax errors, but only in debug mode. init must run
 * before getForwardEntity so the conditions are bound to the interview.
 */
package quabedex.interview.helpers;

import java.util.LinkedList;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

public class FinishForwardList {
    private LinkedList<ForwardEntity> list = new LinkedList<ForwardEntity>();

    public FinishForwardList(Token[] tokens, InterviewDocument intv) {
        for (int i = 0; i < tokens.length; i++) {
            boolean ok = false;
            if (tokens[i].isParentheses()) {
                Token[] child = tokens[i].toArray();
                ok = child.length == 4 && child[0].isQuote() && child[1].isQuote() &&
                        child[2].isParentheses() && child[3].isInt();
                if (ok) {
                    String href = child[0].getText();
                    String text = child[1].getText();
                    Token[] condition = child[2].toArray();
                    int delay = child[3].toInt();
                    // Numbering uses the token position, so the third group gets 3 even when an
                    // earlier group was invalid.
                    list.add(new ForwardEntity(i + 1, href, text, condition, delay, intv));
                }
            }

            if (!ok) {
                if (intv.getApplicationContext().debug())
                    intv.getApplicationContext().syntaxError("invalid forward entity");
            }
        }
    }

    public void init(InterviewDocument intv) {
        for (ForwardEntity fwe : list)
            fwe.init(intv);
    }

    /**
     * Returns the first entity in list order whose condition is true, or null if none is.
     */
    public ForwardEntity getForwardEntity() {
        for (ForwardEntity fwe : list)
            if (fwe.isValid()) {
                return fwe;
            }
        return null;
    }
}
