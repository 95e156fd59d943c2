/*
 * Implements setPassword. init checks the tokens with Token.checkTypes against type 3 and builds a
 * text entity from the first token. perform evaluates that text and changes the ID password of the
 * current respondent in the current survey through the ID access.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

class SetPasswordAction implements IQAction {

   private TextEntity val;
   private final Token[] defTokens;
   private final InterviewDocument interview;

   SetPasswordAction(Token[] defTokens, InterviewDocument qs) {
      this.defTokens = defTokens;
      this.interview = qs;
   }

   @Override
   public void init(InterviewDocument qs) {
      ApplicationContext app = qs.getApplicationContext();
      // When the check fails, val stays null, which turns perform into a no-op.
      if (!Token.checkTypes(defTokens, 3)) {
         app.syntaxErrorOnDebug("setPassword: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
         return;
      }
      this.val = new QTextList("", defTokens[0].getText(), qs);
      this.val.initVar(qs);
   }

   @Override
   public void perform() {
      if (val == null) {
         return;
      }
      interview.getIdAccess().changeIDPassword(
              interview.getSurveyName(),
              interview.mainframe.getRespID(),
              val.toString());
   }

}// SetPasswordAction
