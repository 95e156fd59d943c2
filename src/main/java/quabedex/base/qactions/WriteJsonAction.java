/*
 * Writes selected variables as a JSON file into a survey. init evaluates the survey and file name
 * texts and resolves each token text to a named variable. perform collects each variable's name
 * and current value string into a raw data object. It then writes the StringTools.toJson text as a
 * one-line list in UTF-8.
 */
package quabedex.base.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.DataEntity;
import quabedex.base.InterviewDocument;
import quabedex.base.StringList;
import quabedex.base.interfaces.IQAction;
import quabedex.base.json.JSonRawDataObject;
import quabedex.base.misc.StringTools;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class WriteJsonAction implements IQAction {

   private final String _survey, fn;
   private final Token[] qt;
   private TextEntity filename, survey;
   private InterviewDocument interview;
   private List<NamedVariable> vars;

   WriteJsonAction(String survey, String filename, Token[] qt) {
      this._survey = survey;
      this.fn = filename;
      this.qt = qt;
   }

   @Override
   public void perform() {
      JSonRawDataObject rd = new JSonRawDataObject();

      // Values are read at perform time, so the file reflects the interview state when the action
      // runs.
      for (NamedVariable nv : vars) {
         DataEntity de = new DataEntity();
         de.setName(nv.getName());
         de.setValue(nv.getValueString());
         rd.getVariables().add(de);
      }// for nv

      StringList sl = new StringList();
      sl.add(StringTools.toJson(rd, true));
      // Survey and file name are evaluated on each call, so both can depend on variables.
      interview.getRessourceAccess().writeFileToSurvey(
              this.survey.toString(), this.filename.toString(), sl, "UTF-8");
   }

   @Override
   public void init(InterviewDocument qs) {
      interview = qs;
      filename = new QTextList(null, fn, interview);
      filename.initVar(interview);
      survey = new QTextList(null, _survey, interview);
      survey.initVar(interview);
      vars = new LinkedList<>();
      // A token whose text names no variable is skipped without a message, so the file holds only
      // known variables.
      for (Token t : qt) {
         NamedVariable nv = interview.getVariable(t.getText());
         if (nv != null) {
            vars.add(nv);
         }
      }// for
   }
}
