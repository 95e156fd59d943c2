/*
 * Implements a while loop on top of IfAction and reuses its condition and action list; perform
 * repeats the actions as long as the condition's fltValue is true.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.tokenizer.tokens.Token;

/**
 * Aktion für eine While-Schleife
 */
class WhileAction extends IfAction {

   WhileAction(Token[] testFunction, Token[] actionTokens, InterviewDocument qs, IResourceAccess def) {
      super(testFunction, actionTokens, qs, def);
   }

   @Override
   public void perform() {
      // The condition is evaluated before each pass, so a condition that starts false runs the
      // actions zero times.
      while (cnd.fltValue()) {
         actionList.perform();
      }// while
   }
}
