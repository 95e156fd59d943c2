/*
 * Evaluates listfile by asking the resource access whether the variable's value is listed in the
 * named file of the current survey. All lookups are captured during construction, and an unset
 * value gives false.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;

/**
 * implements listfile(varname, filename)
 * returns true, if the content of the variable is in the file
 */
public class CN_LISTFILE_Node extends CNValueNode {

  private IResourceAccess ressourceAccess;
  private String filename;
  private String survey;
  private Variable var;

  public CN_LISTFILE_Node(ConditionNode parent, String varName, String filename, InterviewDocument iv) {
    super(parent);
    this.ressourceAccess = iv.getRessourceAccess();
    this.var = iv.getVariable(varName);
    this.filename = filename;
    this.survey = iv.getSurveyName();
  }

  @Override
  public boolean fltValue() {
    if(!var.getValue().isSet()) {
      return(false);
    }
    // The cast truncates, so 3.7 is checked as 3.
    int var_value = (int) var.getValue().val;
    return(ressourceAccess.checkListFile(survey, filename, var_value));
  }

}
