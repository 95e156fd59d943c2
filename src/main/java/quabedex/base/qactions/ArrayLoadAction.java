/*
 * Loads a list of variables into an array. init splits the tokens at type-8 tokens into the target
 * array and a right side, and reads each right-side token as a variable name that may be followed
 * by a type-5 token indexing a VarArray. The resolved variables are kept in order; perform passes
 * them to QArray.loadVariables with false, while ArrayExclLoadAction passes true.
 */
package quabedex.base.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.qarrays.QArray;
import quabedex.base.qarrays.VarArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class ArrayLoadAction extends ArrayAction {
    protected List<Variable> vars;

    ArrayLoadAction(String name, Token[] tokens, InterviewDocument vs) {
        super(name, tokens, vs);
    }

    @Override
    public void init(InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        List<Token[]> l = Token.split(deftokens, 8, 2);
        if (l.size() < 2) {
            ctx.syntaxErrorOnDebug(command + ": " + Resources.texts.get("ERR_SC_MISS_ASSIGN"));
            return;
        }
        src = ComputeParser.parse(l.get(0), vs);

        checkTargetArray();

        vars = new LinkedList<>();
        Token[] tokens = l.get(1);
        String name;
        for (int i = 0; i < tokens.length; i++) {
            name = tokens[i].getText();
            Variable v = vs.getVariableWithoutCheck(name);
            // A name that is not a plain variable but is followed by a type-5 token is tried as a
            // VarArray, and the index tokens taken from that TokenConductor become a
            // CVarArrayAccessNode.
            if (v == null && tokens.length > i + 1 && (tokens[i + 1].getType() == 5)) { // v[...]
                VarArray varArray = vs.getVarArray(name);
                if (varArray != null) {
                    Token[] access = ((TokenConductor) tokens[i + 1]).getTokenArray();
                    v = new CVarArrayAccessNode(varArray, access, vs);
                }
                // The index token is skipped even when no VarArray of that name exists, so the
                // bare name is then reported below as unknown.
                i++;
            }
            if (v != null) {
                vars.add(v);
            } else {
                ctx.syntaxErrorOnDebug(command + ": unknown variable '" + name + "'");
            }
        }

        Variable v = vars.isEmpty() ? null : vars.get(0);
        if (v instanceof NamedVariable && vars.size() == 1 && !v.isArray()) { //there is just one variable containing no comma delimited list
            ctx.warningOnDebug(String.format("%s: Using only 1 non-array variable on the right side [%s]", command, ((NamedVariable) v).getName()));
        }
    }

    @Override
    public void perform() {
        QArray array = getArray();
        if (array != null) {
            array.loadVariables(vars, false);
        }
    }
}
