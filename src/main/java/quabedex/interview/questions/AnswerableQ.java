/*
 * Base for questions holding one named variable: the constructor reads the no-missing flag and
 * enables post-editing if the template or the interview's all post-edit mode asks for it, and
 * getVarList adds the variable only when it is non-null.
 */
package quabedex.interview.questions;

import java.util.List;

import quabedex.base.enums.POSTEDIT;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.variables.named.NamedVariable;

public abstract class  AnswerableQ  extends Question
{
  protected NamedVariable variable;
  protected boolean noMissing;

  AnswerableQ (QTemplate t)
  {
    super (t);
    noMissing=t.nomissing ();
    postEditable = t.getPostEditable () || interview.getPostEditMode () == POSTEDIT.all;
  }

  public boolean  isNoMissing ()
  {
    return noMissing;
  }
  
  @Override
  public void getVarList (List<NamedVariable> list)
  { 
    if (variable != null)
      list.add (variable);
  }  
  
  public NamedVariable getVariable ()
  {
    return variable;
  } 
}
