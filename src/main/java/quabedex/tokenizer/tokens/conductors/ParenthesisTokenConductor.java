/*
 * Reads a parenthesis group from the character stream, starting after the opening parenthesis.
 * Nested parentheses, square brackets and braces recurse as their own conductors. Any other run is
 * read by a temporary ListTokenConductor, whose tokens are merged directly into this group. The
 * closing parenthesis is recorded in the definition string, and end of stream appends an error
 * token.
 */
package quabedex.tokenizer.tokens.conductors;

import java.util.LinkedList;
import java.util.List;

import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.tokens.ErrorToken;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class ParenthesisTokenConductor extends TokenConductorBase {

  ParenthesisTokenConductor(QCharacterStream qs, ITokenConductor parent) {
    super(qs, Tok.PARENTHESES, parent);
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
          t = new ErrorToken("Unmatched Paranthesis. Missing ) ");
          v.add(t);
          break;
        } else if (ch == Token.C_PARENTHESIS_C) {
          // The closing parenthesis is recorded in the definition string; the brace conductor does
          // not do this for its closing brace.
          add2DefString(Token.C_PARENTHESIS_C);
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
        // Returns the character so the list conductor reads it as the first character of its run.
        qs.pushback();
        // list contents are flattened into the parentheses
        v.addAll(new ListTokenConductor(qs, Tok.LIST, this).getTokens());
        continue;
      }
    } finally {
      // Runs in finally so the tokens gathered so far are stored even if reading throws, and the
      // parent reference is released.
      tarr = v.toArray(new Token[]{});
      parent = null;
    }
  }

  @Override
  public Tok getTypeTok() {
    return Tok.PARENTHESES;
  }

  @Override
  public boolean isParentheses() {
    return true;
  }

  @Override
  public String getText() {
    // Adds the parentheses around the base text.
    return "(" + super.getText() + ")";
  }

}
