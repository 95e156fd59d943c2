/*
 * Conductor that adds nothing to TokenConductorBase; it is built either from a character stream
 * under a parent with a given type, or from a string and a line counter.
 */
package quabedex.tokenizer.tokens.conductors;

import quabedex.tokenizer.LineCounter;
import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.tokens.Tok;

public class ListTokenConductor extends TokenConductorBase {

  public ListTokenConductor(QCharacterStream qs, Tok type, ITokenConductor parent) {
    super(qs, type, parent);
  }

  public ListTokenConductor(String s, LineCounter lc) {
    super(s, lc);
  }

}
