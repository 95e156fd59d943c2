/*
 * Inserts a group of labels into a labeled question, placed after a given value. The constructor
 * accepts one five-token pattern that gives the question name, the value and a nested label token
 * list. init looks up the question and builds the LabelGroup from the nested tokens. perform hands
 * the group to the question's labels as a single-entry map keyed by that value.
 */
package quabedex.base.qactions;

import java.util.Map;
import java.util.TreeMap;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.interfaces.IQAction;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.questions.LabeledQ;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class InsertLabelsAction implements IQAction {
    private LabeledQ question;
    private String qname;
    private int valueAfter;
    private Token[] ltokens;
    private LabelGroup labels;

    public InsertLabelsAction(Token[] tokens, InterviewDocument vs) {
        // The fields are set only when all five token types match; otherwise qname and ltokens
        // stay null and valueAfter stays 0.
        if (tokens[0].getType() == 2
                && tokens[1].getType() == 7
                && tokens[2].getType() == 2
                && tokens[3].getType() == 7
                && tokens[4].getType() == 5) {
            this.qname = tokens[0].getText();
            this.valueAfter = ParserTools.parseInt(tokens[2].getText());
            this.ltokens = ((TokenConductor) tokens[4]).getTokenArray();
        }
    }

    @Override
    public void init(InterviewDocument vs) {
        // An unknown question is only reported; the label group is still built, and perform then
        // returns without inserting.
        if ((question = (LabeledQ) vs.getQuestion(qname)) == null) {
            vs.getApplicationContext().syntaxErrorOnDebug(
                    "insertLabels: unknow question: " + qname);
        }
        labels = new LabelGroup(qname, ltokens, qname, vs, null, false);
        labels.initTextInsert(vs);
    }

    @Override
    public void perform() {
        // With valueAfter 3, the map is {3: labels}. Being a TreeMap, it keeps keys in ascending
        // order.
        Map<Integer, LabelGroup> m = new TreeMap<Integer, LabelGroup>();
        m.put(valueAfter, labels);
        if (question == null) {
            return;
        }
        question.labels().insert(m, false);
    }
}
