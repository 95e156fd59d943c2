package quabedex.base.conditions;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.InterviewDocument;
import quabedex.base.quotas.QuotaEntity;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.variables.named.TextElement;

/**
 * implementation of the builtin quota_validation() function
 * 
 * checks, if every quota variable of the script has a matching entry in the quota list and vice versa.
 * 
 * returns flt(true), if successful, and sets the variable _quotaerrormsg to a success message.
 * if not successful, returns flt(false) and sets the variable _quotaerrormsg to a human-readable list
 * of quota variables missing somehow.  
 * 
 */
class CNQuotaValidationNode extends CNValueNode {
  private InterviewDocument interview;
  private TextElement var;

  public CNQuotaValidationNode(ConditionNode parent) {
    super(parent);
  }

  /**
   * Must run before fltValue, since it fetches _quotaerrormsg, which receives the report.
   */
  public void init(InterviewDocument interview)
  {
    this.interview = interview;
    this.var = (TextElement)interview.getVariable("_quotaerrormsg");
  }

  public boolean fltValue() {
    Map<String, QuotaEntity> quota_in_survey_hash_map = new HashMap<String, QuotaEntity>();
    // Indexed by name, so when names repeat in the quota list, the last entry wins.
    for (QuotaEntity entity : this.interview.getRessourceAccess().getQuotaList(interview.getSurveyName()))
    {
      quota_in_survey_hash_map.put(entity.getName(), entity);
    }
    Map<String, QuotaVar> quota_in_programm_hash_map = interview.getQuotaVars();
    // Entries are joined with <br> for HTML display.
    String error_message = "";
    boolean status = true;
    // Both directions are checked, so a name missing on either side is reported.
    for(QuotaVar entity : quota_in_programm_hash_map.values())
    {
      if (!quota_in_survey_hash_map.containsKey(entity.getName())) {
        status = false;
        error_message += "QuotaVar " + entity.getName() + " definded in script, but missing in quota list<br>";
      }
    }
    for(QuotaEntity entity : quota_in_survey_hash_map.values())
    {
      if (!quota_in_programm_hash_map.containsKey(entity.getName())) {
        status = false;
        error_message += "QuotaVar " + entity.getName() + " definded in quota list, but missing in script<br>";
      }
    }
    if (status)
    {
      // On success the report is replaced, so an earlier error list is never kept.
      error_message = "No quota inconsistencies found!";
    }
    this.var.setText(error_message);
    return status;
  }
}
