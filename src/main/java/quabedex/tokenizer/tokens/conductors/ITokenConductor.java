/*
 * Contract for tokens that hold child tokens read from source text, plus their defining text and
 * bracket-kind checks.
 */
package quabedex.tokenizer.tokens.conductors;

import java.util.List;

import quabedex.tokenizer.tokens.Token;

public interface ITokenConductor {

  void add2DefString(char aChar);

  int length();

  String getDefString();

  List<Token> getTokens();

  Token[] getTokenArray();

  boolean isParentheses();

  boolean isSquareBrackets();

  boolean isCurlyBrackets();

  void removeLastFromDefString(boolean removeFurther);
}
