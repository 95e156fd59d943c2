/*
 * Common base for the computed nodes built by the parser; it only passes the interview document on
 * to Variable.
 */
package quabedex.interview.variables.computation;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;

public abstract class Function extends Variable
{
  protected Function(InterviewDocument pInterviewDocument)
  {
    super(pInterviewDocument);
  }

}
