/*
 * Appends a row to a log file. init checks the token layout and builds text entities for the file
 * name and for each column. When a license exists, perform starts from the CSV base row of
 * StringTools.getCsvLogBase and appends the evaluated columns. The row goes to the database access
 * in the server version and to the resource access otherwise.
 */
package quabedex.base.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * Ausgeben von Werten in eine Logdatei.
 */
class WriteLogAction implements IQAction {

   private List<TextEntity> columns;
   private TextEntity filename;
   private InterviewDocument interview;
   private final Token[] token;

   WriteLogAction(Token[] token) {
      this.token = token;
   }

   /**
    * Parsen des writeLogfile-Kommandos.
    */
   @Override
   public void init(InterviewDocument qs) {
      this.interview = qs;
      ApplicationContext app = interview.getApplicationContext();
      // A null token array counts as empty, so it is reported as invalid.
      int len = this.token == null ? 0 : this.token.length;
      // Mindestens drei Elemente??
      boolean error = (len < 3 || len % 2 == 0 || this.token[0].getType() != 3);
      // Und alle Folge-Elemente (ID-Sep-Text)?
      for (int i = 1; len > i + 1; i = i + 2) {
         // The layout must be a type 3 token followed by pairs of a type 7 and a type 3 token. For
         // example, the five tokens t0 s t2 s t4 give the file name t0 and the columns t2 and t4.
         // An even length is rejected because it would end on a separator.
         if (this.token[i].getType() != 7 || this.token[i + 1].getType() != 3) {
            error = true;
         }
      }
      // On error, columns stays null, which makes perform return at once.
      if (error) {
         app.syntaxErrorOnDebug("writeLogfile: Invalid syntax");
         return;
      }
      this.filename = new QTextList(null, this.token[0].getText(), interview);
      this.filename.initVar(interview);
      columns = new LinkedList<>();
      // Only the even positions hold columns; the type 7 tokens between them are skipped.
      for (int i = 2; i < len; i = i + 2) {
         TextEntity te = new QTextList(null, this.token[i].getText(), interview);
         te.initVar(interview);
         columns.add(te);
      }// for i
   }// init()

   @Override
   public void perform() {
      // Wenn keine gültige Lizenz vorhanden oder keine Daten zum ausgeben, dann fertig..
      if (!interview.mainframe.isLicensed() || columns == null) {
         return;
      }
      // CSV-Optimierung
      List<String> res = StringTools.getCsvLogBase(interview);
      // *** Wir schauen in die Liste der Parameter
      for (TextEntity te : columns) {
         res.add(te.toString());
      }
      (ConfigStuff.isServerVersion() ? interview.getDatabaseAccess() : interview.getRessourceAccess())
              .add2Logfile(interview.getSurveyName(), this.filename.toString(), res);
   }// perform
}// WriteLogAction
