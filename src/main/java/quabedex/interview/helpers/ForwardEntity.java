/*
 * One forward target: href and text stored as text entities, a condition and a delay. The entity
 * names ff_hr_ and ff_t_ plus the position number keep the entries of each target apart. isValid
 * evaluates the condition and needs init to have run first.
 */
package quabedex.interview.helpers;

import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.conditions.SubConditionNode;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class ForwardEntity {
    private TextEntity href;
    private TextEntity text;
    private ConditionNode cnd;
    private int wait;

    public ForwardEntity(int lfd, String href, String text,
                         Token[] condition, int time, InterviewDocument intv) {
        this.href = intv.getTextEntities().createTextEntity("ff_hr_"+lfd, href);
        this.text = intv.getTextEntities().createTextEntity("ff_t_"+lfd, text);
        cnd = new SubConditionNode(condition);
        wait = time;
    }

    public void init(InterviewDocument intv){
        cnd.init(intv);
    }

    public boolean isValid() {
        // Evaluated again on every call, so the answer follows the current variable values.
        return cnd.fltValue();
    }

    public String href() {
        return href.toString();
    }

    public String text() {
        return text.toString();
    }

    public int getDelay(){
        return wait;
    }
}
