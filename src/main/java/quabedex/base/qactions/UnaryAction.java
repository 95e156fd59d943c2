/*
 * Base for commands that take exactly one variable. The constructor accepts a single token of type
 * 2 as the variable name and otherwise reports the tokens in debug mode. init resolves the name
 * and, in debug mode, reports a missing or unassignable variable.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * Basisklasse für Kommandos mit genau einem Variablen-Parameter
 */
abstract class UnaryAction implements IQAction {

   protected String action;
   protected ApplicationContext appContext;
   private String varname;
   protected Variable var;

   UnaryAction(Token[] target, InterviewDocument qs, String action) {
      this.action = action;
      appContext = qs.getApplicationContext();
      // A rejected parameter leaves varname null, so init skips the lookup and var stays null.
      if (target.length == 1 && target[0].getType() == 2) {
         this.varname = target[0].getText();
      } else {
         if (appContext.debug()) {
            String join = "";
            // Joins the token texts with spaces so that the message shows the whole parameter; for
            // example, tokens a + b give a + b.
            for (int i = 0, im = target.length; i < im; ++i) {
               join = join.concat(" " + target[i].getText());
            }
            appContext.syntaxError(this.action + ": invalid parameter " + join.trim());
         }
      }
   }

   @Override
   public void init(InterviewDocument qs) {
      if (StringTools.nullOrEmpty(this.varname)) {
         return;
      }
      this.var = qs.getVariableWithoutCheck(this.varname);
      // A variable that is not assignable is still kept in var; only the error is reported.
      if (this.var == null || !this.var.isAssignable()) {
         appContext.syntaxErrorOnDebug(this.action + ": invalid variable: " + varname);
      }
   }
}
