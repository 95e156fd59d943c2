/*
 * Compares the quota variables defined in the interview script with the quota list that resource
 * access holds for the current survey, reporting names that appear on only one side. init must run
 * before fltValue, since it stores the interview and the _quotaerrormsg variable that receives the
 * report.
 */
package quabedex.interview.conditions;

import java.util.HashMap;
import java.util.Map;

import quabedex.interview.InterviewDocument;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.variables.named.TextElement;

class CNQuotaValidationNode extends CNValueNode
{
   private InterviewDocument interview;
   private TextElement quotaErrorMsg;

   public CNQuotaValidationNode()
   {
   }

   @Override
   public void init(InterviewDocument interview)
   {
      this.interview = interview;
      quotaErrorMsg = (TextElement) interview.getVariable("_quotaerrormsg");
   }

   @Override
   public boolean fltValue()
   {
      StringBuilder sb = new StringBuilder();
      // Keyed by name so both directions can be checked by lookup; with duplicate names in the
      // list the later entry wins.
      Map<String, QuotaEntity> ql = new HashMap<>();

      for (QuotaEntity qe : interview.getRessourceAccess().getQuotaList(interview.getSurveyName()))
         ql.put(qe.getName(), qe);

      Map<String, QuotaVar> qe = interview.getQuotaVars();

      for (QuotaVar  quotaVar : qe.values() )
         if (!ql.containsKey(quotaVar.getName()))
            sb.append("QuotaVar ").append(quotaVar.getName()).append(" definded in script, but missing in quota list<br>");

      for (QuotaEntity entity : ql.values() )
         if (!qe.containsKey(entity.getName()))
            sb.append("QuotaVar ").append(entity.getName()).append(" definded in quota list, but missing in script<br>");

      boolean ok;

      // An empty builder means both sides name the same set of quotas; the success text is then
      // written, so the message variable receives text in both cases.
      if (sb.length() == 0)
      {
         sb.append("No quota inconsistencies found!");
         ok = true;
      }
      else
         ok = false;

      quotaErrorMsg.setText(sb.toString());

      // True only when no mismatch was found.
      return ok;

   }

   @Override
   public String describe()
   {
      return "CNQuotaValidationNode";
   }
}
