/*
 * Writes interview data to a named database connection. init evaluates the key text and looks the
 * name up both as a full and as a simple database connection. perform writes through whichever
 * connection was found, and the full connection takes precedence.
 */
package quabedex.base.qactions;

import quabedex.base.DatabaseConnection;
import quabedex.base.InterviewDocument;
import quabedex.base.SimpleDatabaseConnection;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.NamedVariable;

/**
 * Klasse zum speichern von Variablen in eine Datenbank
 */
class ToDbAction implements IQAction {

   private final String dbcName;
   private final String k;
   /**
    * Used as the command name in the error messages; it is protected so that subclasses can report
    * under their own name.
    */
   protected String myName = "toDB";
   protected DatabaseConnection dbc = null;
   protected SimpleDatabaseConnection sdbc = null;
   protected TextEntity pKey;
   protected NamedVariable targetVar = null;
   protected String targetVarname;
   private InterviewDocument interview;

   ToDbAction(String dbcName, String k) {
      this(dbcName, k, null);
   }

   ToDbAction(String dbcName, String k, String targetVar) {
      this.dbcName = dbcName;
      this.k = k;
      this.targetVarname = targetVar;
   }

   public void perform() {
      if (dbc != null) {
         dbc.write(pKey.toString());
      } else if (sdbc != null) {
         if (targetVar != null) {
            sdbc.write(pKey.toString(), targetVar);
         }
      }
   }

   public void init(InterviewDocument qs) {
      interview = qs;
      // The key text is evaluated on each perform, so it can depend on current variable values.
      pKey = new QTextList(null, k, qs);
      pKey.initVar(qs);
      dbc = qs.getDatabaseConnection(dbcName);
      sdbc = qs.getSimpleDatabaseConnection(dbcName);
      // The target variable is looked up and checked only for a simple connection; with a full
      // connection, its name is never resolved.
      if (dbc != null || sdbc != null) {
         if (sdbc != null) {
            targetVar = interview.getVariable(targetVarname);
            if (targetVar == null) {
               interview.getApplicationContext().syntaxErrorOnDebug(String.format("%s: Unknown variable %s", myName, targetVarname));
            }
         }
      } else {
         // Ok, dann gab es die DBC-Verbindung wohl nicht
         interview.getApplicationContext().syntaxErrorOnDebug(String.format("%s: Unknown (Simple)DatabaseConnection %s", myName, dbcName));
      }
   }// init

}
