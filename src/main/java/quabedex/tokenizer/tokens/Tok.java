/*
 * Token categories reported by getTypeTok overrides, such as TEXT, QUOTE, FLOAT, INTEGER and
 * ERROR.
 */
package quabedex.tokenizer.tokens;

public enum Tok
{
  UNKNOWN
  ,LIST
  ,TEXT
  ,QUOTE
  ,PARENTHESES
  ,SQUARE_BRACKETS
  ,CURLY_BRACES
  ,COMMA
  ,ASSIGN
  ,PLUS
  ,MINUS
  ,MULT
  ,DIV
  ,PERCENT
  ,ERROR
  ,COLON
  ,FLOAT
  ,INTEGER
}
