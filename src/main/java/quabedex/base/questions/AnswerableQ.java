package quabedex.base.questions;

import java.util.List;

import quabedex.base.QTemplate;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.variables.named.NamedVariable;

/**
 * This class contains common features and common implementation for all
 * questions that collect answers and not only use the conditions functionality.
 *
 */
public abstract class AnswerableQ extends Question {
  /**
   * The main variable connected to this question.
   */
  public NamedVariable variable;
  /**
   * If <code>true</code> the question requires an answer, otherwise the
   * question is not mandatory.
   */
  protected boolean nomissing;

  /**
   * Create an answerable question from a {@link QTemplate}.
   * 
   * @param t the template defining the question.
   */
  AnswerableQ(QTemplate t) {
    super(t);
    nomissing = t.nomissing();
    // The question is post-editable when its template says so, or when the interview's post-edit
    // mode is all, which applies to every answerable question.
    this.postEditable = t.isPostEditable() || interview.getPostEditMode() == POSTEDIT.all;
  }

  /**
   * Check if the question is required.
   * 
   * @return the value of the nomissing property.
   */
  public boolean isNomissing() {
    return nomissing;
  }

  /**
   * Add the filter of this question tied to it's primary variable.
   * 
   * @param list the list in which to add the variable-filter pair.
   */
  @Override
  protected void addVarFlt(List<FltVarEntity> list) {
    // An entry is always added, even with no variable, so that the question's filter is still
    // listed. Its variable list stays empty in that case.
    FltVarEntity ve = new FltVarEntity();
    ve.cnd = this.flt;
    if (variable != null) {
      ve.varList.add(variable);
    }
    list.add(ve);
  }

  @Override
  public void getVarList(List<NamedVariable> target) {
    // Adds nothing when no main variable is set.
    if (variable != null) {
      target.add(variable);
    }
  }
}
