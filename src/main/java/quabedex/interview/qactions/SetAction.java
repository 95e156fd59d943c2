/*
 * Script action for an assignment of the form target = expression. init splits the definition at
 * the assignment token and parses the left side into var. The right side becomes either a scalar
 * expression val or, when it is a single square-bracket token and the target is an array, a value
 * list. In debug mode, init reports targets that cannot take the value. perform copies the value
 * holder into the target, also writing cati address variables to the APIAccess address field, or
 * fills the array element by element from position 1 and expands ranges.
 */
package quabedex.interview.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.Iterator;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.VariableList;
import quabedex.interview.variables.computation.CRange;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class SetAction implements IQAction
{
    /**
     * Kept until init has parsed them, then cleared so that a repeated init returns at once.
     */
    private Token[] defTokens; // TODO durch das abstrakte Syntaxbaum zu sein

    private Variable var;

    private Variable val;

    /**
     * Right-hand list for array targets; perform uses it only when val is null.
     */
    private VariableList values;

    /**
     * Set only when the target is a cati address variable, the one case in which perform needs the
     * interview.
     */
    private InterviewDocument interview;

    SetAction(Token[] defTokens)
    {
        this.defTokens = defTokens;
    }

    @Override
    public void perform()
    {
        if (var == null)
            return;

        if (val != null)
        {
            var.setValueHolder(val.getValueHolder());
            if (var instanceof NamedVariable)
            {
                NamedVariable nv = (NamedVariable) var;
                if (nv.isCatiAddressVar())
                {
                    // strip the 13-character prefix of the address variable name
                    String address = nv.getName().substring(NamedVariable.catiAddressVarnamePrefix.length());
                    // The stripped name selects the address field, and the value is sent in its
                    // text form.
                    APIAccess.setAddressField(interview, address, val.getValueHolder().toString());
                }
            }
        } else if (values != null)
        {
            Variable src = var;
            // An indexed access node is unwrapped to its underlying variable, so the whole array
            // is filled from position 1 rather than only the addressed element.
            if (src instanceof CVarArrayAccessNode)
                src = ((CVarArrayAccessNode) src).getVariable();
            if (src.isArray())
            {
                QArray q = (QArray) src;
                Iterator<Variable> iter = values.iterator();
                // Positions start at 1 and keep advancing across all list entries. A list holding
                // 5 and then a range from 2 to 4 stores 5, 2, 3 and 4 at positions 1 to 4.
                int count = 1;
                while (iter.hasNext())
                {
                    Variable current = iter.next();
                    if (current instanceof CRange)
                    {
                        CRange cR = (CRange) current;
                        // Range bounds are cast to int, which drops any fraction. A start above
                        // the end stores nothing and leaves count unchanged.
                        int pos = (int) cR.getStart().getValue();
                        int end = (int) cR.getEnd().getValue();
                        while (pos <= end)
                        {
                            q.setValue(new ValueHolder(pos), count);
                            pos++;
                            count++;
                        }
                    } else
                    {
                        q.setValue(current.getValueHolder(), count);
                        count++;
                    }
                }
            }
        }
    }

    @Override
    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        ApplicationContext applicationContext = interview.getApplicationContext();
        List lst = Token.split(defTokens, Tok.ASSIGN, 2);

        // Without an assignment token there are fewer than two parts, and var stays null, so
        // perform does nothing.
        if (lst.size() < 2)
        {
            applicationContext.syntaxErrorOnDebug(
                    "set: " + Resources.getResourceString("ERR_SC_MISS_ASSIGN"));
            return;
        }

        // Die Behandlung beachtet jetzt nicht die Indexe; die Parameter können
        // skalare Variablen sein oder Feldnamen...
        var = ComputeParser.parse((Token[]) lst.get(0), interview);
        if (var instanceof NamedVariable)
        {
            NamedVariable nv = (NamedVariable) var;
            if (nv.isCatiAddressVar())
            {
                this.interview = interview;
            }
        }
        Token[] toks = (Token[]) lst.get(1);
        // A single square-bracket token is a value list. For a target that is not an array,
        // neither values nor val is set, and the debug check below reports it.
        if ((toks.length == 1) && toks[0].isSquareBrackets())
        {
            if (Variable.isArray(var))
            {
                values = VariableList.parseVarList(toks, interview);
            }
        } else
        {
            val = ComputeParser.parse(toks, interview);
            if (val != null)
            {
                // The parsed expression is initialised here once, before any perform reads its
                // value holder.
                val.init();
            }
        }
        if (applicationContext.debug())
        {
            // TODO: Maybe assignment to a CVar
            if (var == null)
                applicationContext.syntaxError(
                        "SetAction: Unknown variable (" + Token.getString(defTokens) + ")");
            else if (!(var instanceof CVarArrayAccessNode))
            {
                // A scalar target needs a parsed value and an assignable variable; an array target
                // needs a non-empty value list.
                if (!Variable.isArray(var) && ((val == null) || !Variable.isAssignableVar(var)))
                    applicationContext.syntaxError(
                            "SetAction: cannot assign (" + Token.getString(defTokens) + ")");
                else if (Variable.isArray(var) && ((values == null) || values.isEmpty()))
                    applicationContext.syntaxError(
                            "SetAction: cannot assign (" + Token.getString(defTokens) +
                                    ") to an array");
            } else if (!var.isAssignable() || !(var instanceof IValueHolderAssignable))
                applicationContext.syntaxError(
                        "SetAction: variable is not assignable: (" + Token.getString(defTokens) +
                                ")");
        }
        defTokens = null;
    }
}
