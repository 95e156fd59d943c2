/*
 * Reads a square-bracket group from the character stream, starting after the opening bracket, and
 * tokenizes its operators itself. A space acts as a comma, and * + - / % and : become singleton
 * tokens. = and ; become error tokens and also add a message to the stream. Nested brackets
 * recurse, and any other character is pushed back and read through TextToken.Dispatch. Each
 * consumed character is appended to defString. When reading ends, a trailing comma is removed and
 * a lone element is unwrapped into its own array.
 */
package quabedex.tokenizer.tokens.conductors;

import java.util.LinkedList;

import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.tokens.ErrorToken;
import quabedex.tokenizer.tokens.TextToken;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.singletons.ColonToken;
import quabedex.tokenizer.tokens.singletons.CommaToken;
import quabedex.tokenizer.tokens.singletons.DivToken;
import quabedex.tokenizer.tokens.singletons.MinusToken;
import quabedex.tokenizer.tokens.singletons.MultToken;
import quabedex.tokenizer.tokens.singletons.PlusToken;
import quabedex.tokenizer.tokens.singletons.PrcToken;

public class SquareBracketsTokenConductor extends TokenConductorBase {

  SquareBracketsTokenConductor(QCharacterStream qs, ITokenConductor parent) {
    super(qs, Tok.SQUARE_BRACKETS, parent);
  }

  @Override
  public Tok getTypeTok() {
    return Tok.SQUARE_BRACKETS;
  }

  @Override
  protected void perform(QCharacterStream qs) {
    Token t;
    char ch;
    LinkedList<Token> v = new LinkedList<>();
    // Starts a fresh definition string for this group, replacing whatever the base constructor
    // left there.
    this.defString = new StringBuilder();
    try {
      while (true) {
        ch = qs.next();
        if (ch == Token.C_65535) {
          t = new ErrorToken("Unmatched Square Brackets. Missing ] ");
          v.add(t);
          break;
        } else if (ch == Token.C_SQUARE_BRACKET_C) {
          if (parent.isSquareBrackets()) // nested brackets keep their closing bracket
          {
            add2DefString(Token.C_SQUARE_BRACKET_C);
          }
          break;
        }
        // The character is recorded before space is turned into a comma, so defString keeps the
        // original space.
        add2DefString(ch);
        if (ch == Token.C_SPACE) {
          ch = Token.C_COMMA; // space is a delimiter inside square brackets
        }

        // A space has already become a comma at this point, so only tab, newline and carriage
        // return are skipped here.
        if (Token.isWhitespaceChar(ch)) {
          continue;

        }
        if (ch == Token.C_STAR)
        {
          v.add(MultToken.getInstance());
          continue;
        }
        if (ch == Token.C_PLUS)
        {
          v.add(PlusToken.getInstance());
          continue;
        }
        if (ch == Token.C_MINUS)
        {
          v.add(MinusToken.getInstance());
          continue;
        }
        if (ch == Token.C_SLASH)
        {
          v.add(DivToken.getInstance());
          continue;
        }
        if (ch == Token.C_PERCENT)
        {
          v.add(PrcToken.getInstance());
          continue;
        }
        if (ch == Token.C_ASSIGN)
        {
          // The error token is kept in the output, and the same text goes to the stream's messages
          // so the problem is reported as well.
          t = new ErrorToken("The " + ch + " not allowed here");
          v.add(t);
          qs.addMessageTest("The " + ch + " not allowed here");
          continue;
        }
        // Commas are collapsed, so none is emitted at the start and none repeats: "[a  b]" with
        // two spaces yields a , b.
        if (ch == Token.C_COMMA) {
          if (!v.isEmpty() && !v.getLast().isComma()) // v not empty, see [,]
          {
            v.add(CommaToken.getInstance());
          }
          continue;
        }
        if (ch == Token.C_COLON)
        {
          v.add(ColonToken.getInstance());
          continue;
        }
        if (ch == Token.C_SEMICOLON) {
          t = new ErrorToken("The " + ch + " not allowed here");
          v.add(t);
          qs.addMessageTest("The " + ch + " not allowed here");
          continue;
        }

        if (ch == Token.C_PARENTHESIS_O) {
          v.add(new ParenthesisTokenConductor(qs, this));
          continue;
        } else if (ch == Token.C_SQUARE_BRACKET_O) {
          v.add(new SquareBracketsTokenConductor(qs, this));
          continue;
        } else if (ch == Token.C_CURLY_BRACKET_O) {
          v.add(new BraceTokenConductor(qs, this));
          continue;
        }

        // The character goes back to the stream and its defString entry is undone, because
        // TextToken.Dispatch reads it again as the start of a text or number token.
        qs.pushback();
        this.removeLastFromDefString(true);
        t = TextToken.Dispatch(qs, this);
        v.add(t);
      }
    } finally {
      // drop a trailing comma
      if (!v.isEmpty() && v.getLast().isComma()) {
        v.removeLast();
      }
      int l = v.size();
      // An empty group gives an empty array. A single element is replaced by its toArray result,
      // so [5] gives just the token 5, while [(a b)] gives the parenthesis children a and b
      // instead of the group itself.
      tarr = (l == 0 ? new Token[]{} : (l == 1 ? v.get(0).toArray() : v.toArray(new Token[]{})));
      parent = null;
    }
  }

  @Override
  public String getText() {
    // Adds the square brackets around the base text.
    return "[" + super.getText() + "]";
  }

  @Override
  public boolean isSquareBrackets() {
    return true;
  }
}
