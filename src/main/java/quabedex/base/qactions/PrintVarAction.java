/*
 * Logs either a whole variable array or a single variable. init treats one type 2 token as an
 * array name when the interview has such an array; otherwise it checks that the tokens parse as a
 * variable. getText lists each array member, or re-parses the tokens on every call and prints that
 * variable, unwrapping array access.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.qarrays.VarArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class PrintVarAction extends PrintAction {
    private final Token[] tArr;
    private VarArray varArr;
    private final InterviewDocument interview;

    PrintVarAction(Token[] tArr, InterviewDocument vs, IResourceAccess ra) {
        super(vs, ra);
        this.tArr = tArr;
        this.interview = vs;
    }

    @Override
    public void init(InterviewDocument vs) {
        // A single name that is not a known array falls through and is parsed as a variable.
        if (this.tArr.length == 1 && this.tArr[0].getType() == 2) {
            this.varArr = vs.getVarArray(this.tArr[0].getText());
            if (this.varArr != null) {
                return;
            }
        }
        // The parse here only validates the tokens and its result is discarded; getText parses
        // again every time it runs.
        Variable v = ComputeParser.parse(this.tArr, vs);
        if (v == null) {
            vs.getApplicationContext().syntaxErrorOnDebug(
                    this.getCommand() + ": bad param '"
                            + Token.getString(this.tArr) + "'");
            return;
        }
    }

    @Override
    public String getText() {
        if (this.varArr != null) {
            // An array a with members v1 = x and v2 = y produces "PrintAction: VarArray a:\r\n
            // v1: x\r\n  v2: y".
            StringBuilder sb = new StringBuilder("PrintAction: VarArray "
                    + this.varArr.getName() + ":");
            for (NamedVariable v : this.varArr.getVariables()) {
                sb.append("\r\n  ").append(v.getName()).append(": ")
                        .append(v.getText());
            }
            return sb.toString();
        }
        Variable v = ComputeParser.parse(this.tArr, this.interview);
        if (v == null) {
            return "PrintAction: Variable not found "
                    + Token.getString(this.tArr);
        }
        // strip CVarArray !
        if (v instanceof CVarArrayAccessNode) {
            v = ((CVarArrayAccessNode) v).getVariable();
        }
        // For a result that is not a NamedVariable, only its text follows the "PrintAction: "
        // prefix.
        return "PrintAction: "
                + (v instanceof NamedVariable ? ((NamedVariable) v).getName()
                        + ": " : "") + v.getText();
    }
}
