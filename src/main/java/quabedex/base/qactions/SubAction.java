/*
 * Base for actions that carry a block of sub-actions. init builds a fresh QActionList, parses each
 * token of type 1 into it as a nested token array, and then initialises the whole list. Any other
 * token is reported as invalid in debug mode.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * Hilfsklasse für Aktionen mit einer Liste von Unteraktionen
 */
abstract class SubAction implements IQAction {

   protected QActionList actionList;
   protected Token actionTokens[];

   SubAction(Token[] actionTokens, InterviewDocument qs) {
      super();
      this.actionTokens = actionTokens;
   }

   @Override
   public void init(InterviewDocument qs) {
      // Each init call starts a new list, so initialising again does not append the same
      // sub-actions twice.
      actionList = new QActionList();
      ApplicationContext app = qs.getApplicationContext();
      for (Token t : actionTokens) {
         if (t.getType() == 1) {
            Token subact[] = ((TokenConductor) t).getTokenArray();
            actionList.parseTokens(subact, qs);
         } else {
            app.syntaxErrorOnDebug("invalid action command");
         }
      }
      actionList.init(qs);
   }
}
