/*
 * Reads the body of a curly-brace group from the character stream, starting after the opening
 * brace. Parentheses, square brackets and braces open nested conductors recursively. Any other
 * non-whitespace run is pushed back and read by a ListTokenConductor child, which is kept as a
 * nested token. Reading ends at the closing brace, or at end of stream, where an error token is
 * appended.
 */
package quabedex.tokenizer.tokens.conductors;

import java.util.LinkedList;
import java.util.List;

import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.tokens.ErrorToken;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class BraceTokenConductor extends TokenConductorBase {

  BraceTokenConductor(QCharacterStream qs, ITokenConductor parent) {
    super(qs, Tok.CURLY_BRACES, parent);
  }

  @Override
  protected void perform(QCharacterStream qs) {
    Token t;
    List<Token> v = new LinkedList<>();
    char ch;
    try {
      while (true) {
        ch = qs.next();
        if (ch == Token.C_65535) {
          t = new ErrorToken("Unmatched Curly Braces. Missing } ");
          v.add(t);
          break;
        } else if (ch == Token.C_CURLY_BRACKET_C) {
          break;
        } else if (Token.isWhitespaceChar(ch)) {
          continue;
        } else if (ch == Token.C_PARENTHESIS_O) {
          v.add(new ParenthesisTokenConductor(qs, this));
          continue;
        } else if (ch == Token.C_SQUARE_BRACKET_O) {
          v.add(new SquareBracketsTokenConductor(qs, this));
          continue;
        } else if (ch == Token.C_CURLY_BRACKET_O) {
          v.add(new BraceTokenConductor(qs, this));
          continue;
        }
        // Returns the current character to the stream so the list conductor starts reading from
        // it.
        qs.pushback();
        ListTokenConductor tc = new ListTokenConductor(qs, Tok.LIST, this);
        v.add(tc);
        continue;
      }
    } finally {
      // Runs in finally so the children gathered so far are stored even if reading throws; the
      // parent link is dropped once reading is done.
      tarr = v.toArray(new Token[]{});
      parent = null;
    }
  }

  @Override
  public Tok getTypeTok() {
    return Tok.CURLY_BRACES;
  }

  @Override
  public String getText() {
    // Wraps the base text in braces so the group prints with its delimiters.
    return "{" + super.getText() + "}";
  }

}
