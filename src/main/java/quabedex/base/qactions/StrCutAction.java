/*
 * Common base for the string cut actions. The constructor stores the source and destination
 * variable names and the cut length, and init resolves both names to the variables that the
 * subclasses' perform uses.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.variables.Variable;

abstract class StrCutAction implements IQAction {

   protected String ssrc, sdst;
   protected Variable src, dst;
   protected int index;

   StrCutAction(String sdst, String ssrc, int index) {
      this.ssrc = ssrc;
      this.sdst = sdst;
      this.index = index;
   }

   @Override
   public void init(InterviewDocument qs) {
      src = qs.getVariable(this.ssrc);
      dst = qs.getVariable(this.sdst);
   }

}
