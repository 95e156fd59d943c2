/*
 * Implements ReadTextRessource. In debug mode, init only checks that the name ends in .lrs and
 * that the file exists for the current survey. Unless setDisabled has switched it off, perform has
 * the interview scan that language resource.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;

class TextRessourceAction implements IQAction {

   private final String lrsFilename;
   private final InterviewDocument interview;
   private boolean disabled;

   TextRessourceAction(String lrsFilename, InterviewDocument interview) {
      this.lrsFilename = lrsFilename;
      this.interview = interview;
   }

   @Override
   public void init(InterviewDocument qs) {
      String survey = interview.getSurveyName();
      // Case is ignored, so texts.LRS passes. A failed check is reported but does not stop perform
      // from trying the file.
      if (!this.lrsFilename.toLowerCase().endsWith(".lrs")) {
         interview.getApplicationContext().syntaxErrorOnDebug(String.format("ReadTextRessource(\"%s\") needs to be an .lrs file", lrsFilename));
      }
      if (!interview.getRessourceAccess().textFileExists(survey, this.lrsFilename)) {
         interview.getApplicationContext().syntaxErrorOnDebug(String.format("ReadTextRessource(\"%s\") file not found", lrsFilename));
      }
   }

   /**
    * Lets a caller switch the scan off without removing the action.
    */
   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   @Override
   public void perform() {
      if (!disabled) {
         interview.scanLanguageResource(lrsFilename);
      }
   }

}// TextRessourceAction()
