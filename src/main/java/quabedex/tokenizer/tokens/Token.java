/*
 * Defines the base type for script tokens, along with static helpers that tokenize strings and
 * split, copy, join and type-check token arrays. Subclasses supply getText and getTypeTok. Every
 * is... predicate here returns false unless a subclass overrides it; the exception is
 * isCurlyBrackets, which is derived from the type tag. The character constants and the
 * WHITESPACECHARS and SYNTAXCHARS tables are what the bracket conductors compare stream characters
 * against. toArray unwraps a token that is also an ITokenConductor into its child tokens, so a
 * group and a single token can be handled the same way.
 */
package quabedex.tokenizer.tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

public abstract class Token {

  /**
   * The bracket conductors compare each character read against this value to detect that input ran
   * out before a closing bracket.
   */
  public static final char C_65535 = 65535;// end of stream marker
  public static final char C_ASSIGN = '=';
  public static final char C_BACKSLASH = '\\';
  public static final char C_COLON = ':';
  public static final char C_COMMA = ',';
  public static final char C_CR = '\r';
  public static final char C_CURLY_BRACKET_C = '}';
  public static final char C_CURLY_BRACKET_O = '{';
  public static final char C_DBL_QUOTE = '"';
  public static final char C_MINUS = '-';
  public static final char C_NEWLINE = '\n';
  public static final char C_PARENTHESIS_C = ')';
  public static final char C_PARENTHESIS_O = '(';
  public static final char C_PERCENT = '%';
  public static final char C_PLUS = '+';
  public static final char C_SEMICOLON = ';';
  public static final char C_SLASH = '/';
  public static final char C_SPACE = ' ';
  public static final char C_SQUARE_BRACKET_C = ']';
  public static final char C_SQUARE_BRACKET_O = '[';
  public static final char C_STAR = '*';
  public static final char C_TAB = '\t';
  public static final String S_ASSIGN = "=";
  public static final String S_COLON = ":";
  public static final String S_COMMA = ",";
  public static final String S_MINUS = "-";
  public static final String S_PERCENT = "%";
  public static final String S_PLUS = "+";
  public static final String S_SEMICOLON = ";";
  public static final String S_SLASH = "/";
  public static final String S_STAR = "*";
  /**
   * Tab, newline, carriage return and space; the bracket conductors skip these between tokens.
   */
  public static final char[] WHITESPACECHARS = {C_TAB, C_NEWLINE, C_CR, C_SPACE};
  /**
   * Holds the whitespace characters, the stream end marker, the double quote, punctuation, the
   * arithmetic operators and all three bracket pairs; isSyntaxChar looks characters up here.
   */
  public static final char[] SYNTAXCHARS = new char[]{C_TAB, C_NEWLINE, C_CR, C_SPACE, C_65535, C_DBL_QUOTE, C_SEMICOLON, C_COLON, C_COMMA, C_ASSIGN, C_PLUS, C_MINUS, C_STAR, C_SLASH, C_PERCENT, C_PARENTHESIS_O, C_PARENTHESIS_C, C_SQUARE_BRACKET_O, C_SQUARE_BRACKET_C, C_CURLY_BRACKET_O, C_CURLY_BRACKET_C};

  /**
   * Runs the full QScriptTokenizer on the string with a null second argument; any exception is
   * printed and null is returned, so callers must handle a null result.
   */
  public static Token[] split(String s) {
    Token[] retval = null;
    try {
      retval = (new QScriptTokenizer(s, null).getTokenArray());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return retval;
  }

  public static boolean isSyntaxChar(char ch) {
    return ArrayUtils.contains(SYNTAXCHARS, ch);
  }

  public static boolean isWhitespaceChar(char ch) {
    return ArrayUtils.contains(WHITESPACECHARS, ch);
  }

  public static Token[] split(String s, char splitter) {
    // Pattern.quote makes a single character such as '.' or '|' match literally instead of as a
    // regex metacharacter.
    return split(s, Pattern.quote(String.valueOf(splitter)));
  }

  public static Token[] split(String s, String splitter) {
    // The splitter is a regex, and each piece becomes a TextToken without further tokenizing;
    // String.split drops trailing empty pieces, so "a,,b," split on "," yields a, empty, b.
    return Arrays.stream(s.split(splitter)).map(TextToken::new).toArray(Token[]::new);
  }

  public static List<Token[]> split(Token[] tarr, Tok sep) {
    return split(tarr, sep, Integer.MAX_VALUE);
  }

  /**
   * Groups the tokens found between separators of type sep and drops the separators; empty groups
   * are never emitted, so leading or adjacent separators produce nothing. After limit-1 groups
   * exist, further separators stay inside the last group: a , b , c with limit 2 gives [a] and [b
   * , c].
   */
  public static List<Token[]> split(Token[] tarr, Tok sep, int limit) {

    List<Token[]> retval = new ArrayList<>();
    List<Token> acc = new ArrayList<>();

    for (Token t : tarr) {
      if (t.getTypeTok() == sep && retval.size() < limit - 1) {
        if (!acc.isEmpty()) {
          retval.add(acc.toArray(new Token[]{}));
          acc.clear();
        }
      } else {
        acc.add(t);
      }
    }
    if (!acc.isEmpty()) {
      retval.add(acc.toArray(new Token[]{}));
    }
    return retval;
  }

  public static Token[] splitByCR(String s) {
    // \R matches any line break sequence, including \r\n, so mixed line endings split the same
    // way.
    return split(s, "\\R");
  }

  /**
   * Joins token texts with single spaces and writes NULL for null entries; no space follows a
   * token whose text is "num" in any case, so [num, 5] becomes "num5".
   */
  public static String getString(Token[] tarr) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < tarr.length; i++) {
      Token t = tarr[i];
      String s = t == null ? "NULL" : t.getText();
      sb.append(s);
      if (i < tarr.length - 1 && !s.equalsIgnoreCase("num")) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  public static Token[] copyRightNew(Token[] a, int ix) {
    return Arrays.copyOfRange(a, ix + 1, a.length);
  }

  public static Token[] copyLeftNew(Token[] a, int lng) {
    return Arrays.copyOfRange(a, 0, lng);
  }

  public static Token[] copyRight(Token[] a, int index) {
    Token[] retarr = new Token[a.length - index - 1];
    int j = 0;
    for (int i = index + 1; i < a.length; i++) {
      retarr[j] = a[i];
      j++;
    }
    return retarr;
  }

  public static Token[] copyLeft(Token[] a, int lng) {
    Token[] retarr = new Token[lng];
    System.arraycopy(a, 0, retarr, 0, lng);
    return retarr;
  }

  public static Token[] trimNumerical(Token[] a) {
    List<Token> retval = new ArrayList<>();
    for (int i = 0; i < a.length; i++) {
      Token t = a[i];
      if (t.isMinus() && i < a.length - 1) {
        t = a[++i];
        retval.add(t.isInt() ? new IntegerToken(t.toInt() * -1) : new FloatToken(t.toDouble() * -1));
      } else {
        retval.add(t);
      }
    }
    return retval.toArray(new Token[0]);
  }

  public static boolean checkTypes(Token[] token, Tok... ta) {
    return checkTypes(0, token, ta);
  }

  /**
   * Returns true when the tokens starting at offset match the types in ta, in order; more types
   * than tokens yields false.
   */
  public static boolean checkTypes(int offset, Token[] token, Tok... ta) {
    if (ta.length > token.length) {
      return false;
    }
    for (int i = 0, j = 0; i < ta.length; i++, j++) {
      if (!token[offset + j].is(ta[i])) {
        return false;
      }
    }
    return true;
  }

  public static boolean isTextAssign(Token[] token, int i) {
    // The caller must make sure that i+1 (and i+2 for the parentheses variant) is inside the
    // array.
    return (token[i].isText() && token[i + 1].isAssign());
  }

  public static boolean isTextAssignParentheses(Token[] token, int i) {
    return (token[i].isText() && token[i + 1].isAssign() && token[i + 2].isParentheses());
  }

  /**
   * Expects exactly the three tokens name = value and returns the value's text. Any other shape
   * reports a debug syntax error on the first token and returns null.
   */
  public static String getStringParam(Token[] token, ApplicationContext ctx) {
    String retval = null;
    if (token.length == 3 && token[1].isAssign()) {
      retval = token[2].getText();
    } else {
      ctx.syntaxErrorOnDebug(token[0].getText());
    }
    return retval;
  }

  public abstract String getText();

  public abstract Tok getTypeTok();

  public boolean is(Tok type) {
    // Compares the Tok tag by identity, which works because Tok values are compared with ==.
    return getTypeTok() == type;
  }

  // is:
  public boolean isText(String s) {
    // True only for text tokens whose text equals s, ignoring case.
    return isText() && is(s);
  }

  public boolean isText() {
    return false;
  }

  public boolean isInt() {
    return false;
  }

  public boolean isFloat() {
    return false;
  }

  public boolean isNumeric() {
    return isInt() || isFloat();
  }

  public boolean isComma() {
    return false;
  }

  public boolean isColon() {
    return false;
  }

  public boolean isAssign() {
    return false;
  }

  public boolean isMinus() {
    return false;
  }

  public boolean isQuote() {
    return false;
  }

  public boolean isParentheses() {
    return false;
  }

  public boolean isSquareBrackets() {
    return false;
  }

  public boolean isCurlyBrackets() {
    // Because this uses the type tag rather than a fixed false, any token reporting CURLY_BRACES
    // qualifies without overriding it.
    return is(Tok.CURLY_BRACES);
  }

  public boolean isBoolean() {
    return false;
  }

  // to:
  public boolean toBoolean() {
    // Only subclasses that override this can convert to boolean.
    throw new UnsupportedOperationException();
  }

  public int toInt() {
    return ParserTools.parseInt(getText());
  }

  public double toDouble() {
    return Double.parseDouble(getText());
  }

  // to array:
  public Token[] toArray() {
    // A conductor contributes its stored child tokens, and any other token wraps itself in a
    // one-element array.
    if (this instanceof ITokenConductor) {
      return (((ITokenConductor) this).getTokenArray());
    } else {
      return new Token[]{this};
    }
  }

  // equals:
  public boolean is(String s) {
    return equalsIgnoreCase(s);
  }

  public boolean equalsIgnoreCase(String s) {
    return getText().equalsIgnoreCase(s);
  }

  public boolean equals(String s) {
    // Case-sensitive, unlike is(String) and equalsIgnoreCase.
    return getText().equals(s);
  }

  // lower case:
  public String toLowerCase() {
    return getText().toLowerCase();
  }

  public boolean isTextOrQuote() {
    return isText() || isQuote();
  }

  @Override
  public String toString() {
    // Returns the class name rather than the source text; use getText for the text.
    return this.getClass().getSimpleName();
  }

}
