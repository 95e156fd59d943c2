/*
 * Holds a text array variable whose entries are text entities created through the interview
 * document, addressed by 1-based positions. Content comes either from a token list or from given
 * text entities, and access outside the range logs an error instead of throwing. Numeric value
 * assignment does nothing here; only setText changes an entry.
 */
package quabedex.base.qarrays;

import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

//qtext array
public class QTextArray extends QAbstractArray {
  /**
   * Starts empty, so with no usable input every index check fails and every access logs an error.
   */
  private TextEntity[] content = new TextEntity[0];

  public QTextArray(String pname, Token[] texte, InterviewDocument pdoc)
  {
    super(pname,pdoc);
    asciiFormat = null;

    // Content is filled only when exactly one token is passed, which is cast to a TokenConductor;
    // each child token becomes an entity named textarray_<name>_<i>, with i counting up from 0.
    if(texte.length == 1)
    {
      int i = 0;
      TokenConductor tc = (TokenConductor)texte[0];
      List<Token> tokens = tc.getTokens();
      content = new TextEntity[tokens.size()];
      for(Token t : tokens)
        content[i] = pdoc.createTextEntity("textarray_" + pname + "_"+ i++, t.getText());
    }
  }

  public QTextArray(String pname,TextEntity[] texte, InterviewDocument pdoc)
  {
    super(pname,pdoc);
    asciiFormat = null;

    if (texte.length > 0) {
      content = new TextEntity[texte.length];
      // Copies the references into a new array, so the array passed in can change later without
      // affecting content, but the entities themselves are shared.
      System.arraycopy(texte, 0, content, 0, texte.length);
    }
  }

  @Override
  public boolean hasIndex(int pi)
  {
    if(pi <= 0 || pi > content.length)
      return false;

    return true;
  }

  @Override
  public String getText(int pi)
  {
    --pi;
    if(pi < 0 || pi >= content.length)
    {
      // The logged index is shown 1-based again, matching what the caller passed; the empty string
      // is returned instead of throwing.
      interview.writeErrorLog(String.format("IndexOutOfBounds[%d] %s", pi + 1, name));
      return "";
    }
    return content[pi].toString();
  }

  @Override
  public void setValue(ValueHolder pvh, int pi) {
  }

  @Override
  public void setText(int pi, String ps) {
    if (ps == null)
      return;

    --pi;
    if (pi < 0 || pi >= content.length) {
      interview.writeErrorLog(String.format("IndexOutOfBounds[%d] %s", pi + 1, name));
      return;
    }
    TextEntity te = content[pi];
    // After the text changes, initVar is called on the entity with the same interview document.
    te.setText(ps, interview);
    te.initVar(interview);
  }

  /**
   * Matches an entry only when its text is exactly equal, case included.
   */
  public boolean contains(String ps) {
    boolean res = false;
    for (TextEntity te : content)
      if (te.toString().equals(ps)) {
        res = true;
        break;
      }
    return res;
  }

  @Override
  public boolean isTextArray() {
    return true;
  }

}
