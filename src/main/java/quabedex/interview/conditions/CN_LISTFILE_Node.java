/*
 * Checks, through resource access, whether a variable's current value is listed in a named list
 * file of the survey. Resource access, the variable and the survey name are fetched once at
 * construction, and the lookup runs on every evaluation.
 */
package quabedex.interview.conditions;

import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;

public class CN_LISTFILE_Node extends CNValueNode
{
   private final IResourceAccess ressourceAccess;
   private final Variable var;
   private final String filename;
   private final String surveyname;

   public CN_LISTFILE_Node(String varname, String filename, InterviewDocument interview)
   {
      this.ressourceAccess = interview.getRessourceAccess();
      this.var = interview.getVariable(varname);
      this.filename = filename;
      this.surveyname = interview.getSurveyName();
   }

   @Override
   public boolean fltValue()
   {
      // A missing value gives false without consulting the file.
      if (var.getValueHolder().isMissing())
         return false;
      // The cast truncates toward zero, e.g. 3.9 becomes index 3.
      int index = (int) var.getValueHolder().getValue();
      return ressourceAccess.checkListFile(surveyname, filename, index );
   }

   @Override
   public String describe()
   {
      return "CN_LISTFILE_Node";
   }
}
