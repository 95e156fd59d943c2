/*
 * Implements the #setnext() command, which overrides routing for one screen. The constructor
 * accepts only three tokens whose middle token has type 7, and builds text entities for the source
 * and target names. init resolves their variables and, in debug mode only, checks literal names
 * against the routing. perform resolves both names at run time and, when both exist, makes the
 * target the source screen's temporary next.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.QScreen;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * diese Klasse realisert den Befehl #setnext() zur direkten Steuerung des Routings
 */
class SetNextAction extends Object implements IQAction {

   private static final String ERR_CMD = "invalid action command ";
   private static final String ERR_UNKNOWN = "SetNext unknown instance ";

   private final InterviewDocument vs;
   private final Token[] defTokens;
   private QScreen src;
   private Object target;
   private TextEntity teSource, teTarget;

   SetNextAction(Token[] defTokens, InterviewDocument vs) {
      super();
      this.vs = vs;
      this.defTokens = defTokens;
      // Any other token shape leaves both text entities null, so perform does nothing and init
      // reports the command as invalid in debug mode.
      if (defTokens.length == 3 && defTokens[1].getType() == 7) {
         this.teSource = new QTextList("", defTokens[0].getText(), vs);
         this.teTarget = new QTextList("", defTokens[2].getText(), vs);
      }
   }

   @Override
   public void perform() {
      if (this.teSource == null || this.teTarget == null) {
         return;
      }
      // Both names are evaluated again on each call, so a text built from variables can pick a
      // different screen or target each time.
      this.src = this.vs.routing.findScreen(this.teSource.toString());
      String targetName = this.teTarget.toString();
      this.target = findNode(targetName);
      if (this.src != null && this.target != null) {
         // The target name is passed on, not the resolved object; the lookup only keeps unknown
         // targets from being set.
         this.src.setTemporaryNext(targetName);
      }
   }

   @Override
   public void init(InterviewDocument qs) {
      if (this.teSource != null) {
         this.teSource.initVar(qs);
      }
      if (this.teTarget != null) {
         this.teTarget.initVar(qs);
      }
      if (!qs.getApplicationContext().debug()) {
         return;
      }
      // Only tokens of type 2 are looked up here; other tokens are resolved only by the run-time
      // lookup in perform.
      if (this.defTokens.length == 3 && this.defTokens[1].getType() == 7) {
         if (this.defTokens[0].getType() == 2) {
            this.src = qs.routing.findScreen(defTokens[0].getText());
            if (this.src == null) {
               qs.getApplicationContext().syntaxError(ERR_UNKNOWN + defTokens[0].getText());
            }
         }
         if (this.defTokens[2].getType() == 2) {
            this.target = findNode(this.defTokens[2].getText());
            if (this.target == null) {
               qs.getApplicationContext().syntaxError(ERR_UNKNOWN + defTokens[2].getText());
            }
         }
      } else {
         qs.getApplicationContext().syntaxError(ERR_CMD + Token.getString(this.defTokens));
      }
   }

   /**
    * routing.find is tried first and the screen lookup is the fallback, so a name known to both
    * resolves to the find result; null means neither knows it.
    */
   private Object findNode(String targetName) {
      Object res = this.vs.routing.find(targetName);
      if (res != null) {
         return res;
      } else {
         return this.vs.routing.findScreen(targetName);
      }
   }
}
