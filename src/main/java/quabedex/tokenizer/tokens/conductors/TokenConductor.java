/*
 * Deprecated conductor that passes its reader-based and string-based constructors on to
 * TokenConductorBase and adds no behavior of its own.
 */
package quabedex.tokenizer.tokens.conductors;

import quabedex.tokenizer.IQReader;
import quabedex.tokenizer.LineCounter;

@Deprecated
public class TokenConductor extends TokenConductorBase {

  public TokenConductor(IQReader qs, LineCounter lc) {
    super(qs, lc);
  }

  public TokenConductor(String s, LineCounter lc) {
    super(s, lc);
  }

}
