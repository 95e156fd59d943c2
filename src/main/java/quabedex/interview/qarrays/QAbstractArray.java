package quabedex.interview.qarrays;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.named.NamedVariable;

/**
 * Common class for QText- and QArray
 */
public abstract class QAbstractArray extends NamedVariable implements IValueHolderAssignable {

  /**
   * The constructor is package-private, so only classes in this package can extend this class
   * directly.
   */
  QAbstractArray(String name, InterviewDocument interview) {
    super(name, interview);
  }

  /**
   * Lookup index in array.
   *
   * @param index index of element accessed
   * @return if the index represents a valid array index
   */
  public abstract boolean hasIndex(int index);

  /**
   * Returns array-element referenced by index.
   * If index out of bounds, interview will show an
   * error-message and return "".
   *
   * @param index index of element accessed
   * @return display-text of element
   */
  public abstract String getText(int index);

  /**
   * Set array-element referenced by index.
   * If index out of bounds, an error-message will be emitted to the interview
   * and the function returns without effect.
   *
   * @param idx Index of element accessed
   * @param text display-text of element to set
   */
  public abstract void setText(int idx, String text);

  /**
   * The value comes first and the index second, which is the reverse of setText. QArray treats the
   * index as 1-based.
   */
  public abstract void setValue(ValueHolder value, int index);

  @Override
  public boolean isArray() {
    // This returns true for both numeric and text arrays. Use isTextArray to tell them apart.
    return true;
  }
}
