/*
 * Evaluates an IN condition: tv1 gives the tested entries and tv2 the allowed entries. Each side
 * is parsed by ParserTools.parseVarList into arrays of one or two variables. A tested entry with
 * two variables is a range from its first value to its second, and a single variable serves as
 * both bounds. An empty side only reports a syntax error on debug.
 */
package quabedex.base.conditions;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * supports
 * 
 * <pre>
 *      var1, var2, ... IN var3, 5, 10-20
 * </pre>
 */
class CN_IN_Node extends CNValueNode {
  private ApplicationContext ac;
  private InterviewDocument iv;
  private List<Variable[]> var;
  private List<Variable[]> values;

  CN_IN_Node(ConditionNode parent, Token[] tv1, Token[] tv2,
      InterviewDocument iv) {
    super(parent);
    this.iv = iv;
    this.ac = iv.getApplicationContext();
    this.var = ParserTools.parseVarList(tv2, iv);
    this.values = ParserTools.parseVarList(tv1, iv);
    if (var.isEmpty()) {
      this.ac.syntaxErrorOnDebug("invalid right side of IN condition");
    }
    if (values.isEmpty()) {
      this.ac.syntaxErrorOnDebug("invalid left side of IN condition");
    }
  }

  public boolean fltValue() {
    boolean ok = false;
    for (final Variable[] left : values) {
      if (left.length > 0) {
        Variable v1 = left[0];
        Variable v2;
        if (left.length == 2) {
          v2 = left[1];
        } else {
          v2 = v1;
        }
        for (final Variable[] right : var) {
          if (right.length == 1) {
            // A one-element allowed entry hands the overlap test to that variable's
            // hasValueBetween, using the tested bounds.
            ok |= ok
                || right[0].hasValueBetween(v1.getValue(), v2.getValue());
          }
          // A two-element right entry is stepped by 1 from its start while not above its end, e.g.
          // 10-20 tests 10 to 20.
          if (right.length == 2) {
            double rv = right[0].getValue().val;
            final double re = right[1].getValue().val;
            while (rv <= re) {
              ok |= ok
                  || (v1.getValue().val <= rv && v2.getValue().val >= rv);
              ++rv;
            }
          }
        }
        // The first match ends the search, and with no tested entries the result stays false.
        if (ok) {
          return true;
        }
      }

    }
    return ok;
  }
}
