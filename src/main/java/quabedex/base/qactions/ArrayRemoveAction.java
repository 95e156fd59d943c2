/*
 * Removes values from an array. init splits the tokens into an array part and a remainder, then
 * splits the remainder again at type-7 tokens and parses each piece into a variable. perform
 * removes each variable's current value from the array in the listed order.
 */
package quabedex.base.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

class ArrayRemoveAction extends ArrayAction {
    private List<Variable> vars;

    ArrayRemoveAction(String s, Token[] tokens, InterviewDocument vs) {
        super(s, tokens, vs);
    }

    @Override
    public void init(InterviewDocument vs) {
        vars = new LinkedList<>();

        List<Token[]> l = Token.split(deftokens, 7, 2);
        // With fewer than two parts no error is reported: src stays null and vars stays empty, so
        // perform does nothing.
        if (l.size() < 2) return;
        src = ComputeParser.parse(l.get(0), vs);
        checkTargetArray();

        l = Token.split(l.get(1), 7);
        l.forEach((tar) -> {
            Variable var = ComputeParser.parse(tar, vs);
            if (var == null) {
                vs.getApplicationContext().syntaxErrorOnDebug(command + ": bad param '" + Token.getString(tar) + "'");
            } else vars.add(var);
            
        });
    }

    @Override
    public void perform() {
        QArray array = getArray();
        if (array != null) {
            vars.forEach((v) -> {
                array.remove(v.getValue());
            });
        }
    }
}
