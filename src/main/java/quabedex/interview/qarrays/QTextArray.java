package quabedex.interview.qarrays;

import java.util.List;

import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 * Array of TextEntities.
 */
public class QTextArray extends QAbstractArray {

  /**
   * This is left empty when the token constructor does not get exactly one token, or the entity
   * constructor gets an empty array.
   */
  private TextEntity[] content = new TextEntity[0];

  /**
   * Constructor from tokens.
   *
   * @param name        Variable-Name
   * @param tokenArray  Textarray-Token holding the text tokens
   * @param interview   interview-Instance
   */
  public QTextArray(String name, Token[] tokenArray, InterviewDocument interview) {
    super(name, interview);
    // Text arrays have no ASCII export format.
    asciiFormat = null;
    if (tokenArray.length == 1) {
      // The single token must be an ITokenConductor. Its child tokens become the elements in
      // order.
      List<Token> textTokens = ((ITokenConductor) tokenArray[0]).getTokens();
      this.content = new TextEntity[textTokens.size()];
      int idx = 0;
      InterviewTextEntities textEntities = interview.getTextEntities();
      for (Token aToken : textTokens) {
        // Entity names count from 0, for example "textarray_q_0", while element access counts from
        // 1.
        this.content[idx] = textEntities.createTextEntity("textarray_" + name + "_" + idx, aToken.getText());
        idx += 1;
      }
    }
  }

  /**
   * Constructor from text entities.
   *
   * @param name      Variable-Name
   * @param textArray TextEntities of the array
   * @param interview interview-Instance
   */
  public QTextArray(String name, TextEntity[] textArray, InterviewDocument interview) {
    super(name, interview);
    asciiFormat = null;
    if (textArray.length > 0) {
      this.content = new TextEntity[textArray.length];
      // Only the references are copied. Later changes to the caller's array do not reach content,
      // but the entities themselves are shared.
      System.arraycopy(textArray, 0, this.content, 0, textArray.length);
    }
  }

  @Override
  public boolean hasIndex(int idx) {
    return (idx > 0) && (idx <= content.length);
  }

  /**
   * Returns array-element referenced by index.
   * If index out of bounds, interview will show an
   * error-message and return "".
   *
   * @param index index of element accessed
   * @return display-text of element
   */
  @Override
  public String getText(int index) {
    // The index is 1-based. Out of range, this logs "IndexOutOfBounds[index] name" and returns "".
    int workIdx = index - 1;
    if (workIdx >= 0 && workIdx < content.length) {
      return content[workIdx].toString();
    }
    interview.writeErrorLog(String.format("IndexOutOfBounds[%d] %s", index, name));
    return "";
  }

  /**
   * Set array-element referenced by index.
   * If index out of bounds, an error-message will be emitted to the interview
   * and the function returns without effect.
   *
   * @param index index of element accessed
   * @param text display-text of element to set
   */
  @Override
  public void setText(int index, String text) {
    // A null text is ignored without logging.
    if (text == null) {
      return;
    }
    int workIdx = index - 1;
    if (workIdx >= 0 && workIdx < content.length) {
      TextEntity old = content[workIdx];
      TextEntity newVal = QTextList.reEvaluate(old, text, interview);
      // The slot is reassigned only when reEvaluate returns a different entity.
      if (newVal != old) {
        content[workIdx] = newVal;
      }
    } else {
      interview.writeErrorLog(String.format("IndexOutOfBounds[%d] %s", index, name));
    }
  }

  /**
   * Indicates whether a string is part of the text-array
   * @param value string to check
   * @return true if string is element of the text-array
   */
  public boolean contains(String value) {
    TextEntity[] thisArray = content;
    boolean foundIdx = false;
    for (TextEntity aThisArray : thisArray) {
      // The match is exact and case-sensitive on the rendered text. A null value never matches.
      if (aThisArray.toString().equals(value)) {
        foundIdx = true;
        break;
      }
    }
    return foundIdx;
  }

  @Override
  public void clear() {
  }

  @Override
  public boolean isTextArray() {
    return true;
  }

  @Override
  public void setValue(ValueHolder value, int index) {
  }

  @Override
  public void setValueHolder(ValueHolder value) {

  }

}
