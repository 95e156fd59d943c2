/*
 * Defines the plain-word token and the dispatcher that turns a run of non-syntax characters into a
 * token. Dispatch accumulates characters until isSyntaxChar fires, then pushes that character back
 * for the next reader. It then classifies the run: a case-insensitive keyword yields its shared
 * singleton from getInstance, a valid integer an IntegerToken, and a valid float a FloatToken.
 * Anything else becomes a TextToken that keeps the original spelling, and every accumulated
 * character is also echoed to the conductor's definition string.
 */
package quabedex.tokenizer.tokens;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ParserTools;
import quabedex.base.StringPool;
import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;
import quabedex.tokenizer.tokens.singletons.AndToken;
import quabedex.tokenizer.tokens.singletons.ArrayToken;
import quabedex.tokenizer.tokens.singletons.AssertToken;
import quabedex.tokenizer.tokens.singletons.BlockToken;
import quabedex.tokenizer.tokens.singletons.ComputeToken;
import quabedex.tokenizer.tokens.singletons.ElseToken;
import quabedex.tokenizer.tokens.singletons.EqToken;
import quabedex.tokenizer.tokens.singletons.ExportToken;
import quabedex.tokenizer.tokens.singletons.FalseToken;
import quabedex.tokenizer.tokens.singletons.FilterToken;
import quabedex.tokenizer.tokens.singletons.GeToken;
import quabedex.tokenizer.tokens.singletons.GridItemsToken;
import quabedex.tokenizer.tokens.singletons.GridLabelsToken;
import quabedex.tokenizer.tokens.singletons.GroupToken;
import quabedex.tokenizer.tokens.singletons.GtToken;
import quabedex.tokenizer.tokens.singletons.HtmlToken;
import quabedex.tokenizer.tokens.singletons.IfToken;
import quabedex.tokenizer.tokens.singletons.InToken;
import quabedex.tokenizer.tokens.singletons.JavascriptToken;
import quabedex.tokenizer.tokens.singletons.JsHandlerToken;
import quabedex.tokenizer.tokens.singletons.LabelsToken;
import quabedex.tokenizer.tokens.singletons.LeToken;
import quabedex.tokenizer.tokens.singletons.LtToken;
import quabedex.tokenizer.tokens.singletons.MissingToken;
import quabedex.tokenizer.tokens.singletons.MultiQToken;
import quabedex.tokenizer.tokens.singletons.NeToken;
import quabedex.tokenizer.tokens.singletons.NoToken;
import quabedex.tokenizer.tokens.singletons.NumQToken;
import quabedex.tokenizer.tokens.singletons.OpenQToken;
import quabedex.tokenizer.tokens.singletons.OrToken;
import quabedex.tokenizer.tokens.singletons.QuotaVarToken;
import quabedex.tokenizer.tokens.singletons.ScreenToken;
import quabedex.tokenizer.tokens.singletons.SetTextToken;
import quabedex.tokenizer.tokens.singletons.SetToken;
import quabedex.tokenizer.tokens.singletons.SingleQToken;
import quabedex.tokenizer.tokens.singletons.TextElementToken;
import quabedex.tokenizer.tokens.singletons.TextLiteralToken;
import quabedex.tokenizer.tokens.singletons.TimesSentToken;
import quabedex.tokenizer.tokens.singletons.TitleToken;
import quabedex.tokenizer.tokens.singletons.TrueToken;
import quabedex.tokenizer.tokens.singletons.VarArrayToken;
import quabedex.tokenizer.tokens.singletons.YesToken;

public class TextToken extends FinalTextToken
{
  
  /**
   * The text passes through StringPool.getCanonicalVersion before it is stored, the same way
   * ErrorToken and QuoteToken store theirs.
   */
  public TextToken(String text)
  {
    setText(StringPool.getCanonicalVersion(text));
  }
  

  @Override
  public String toString()
  {
    // Renders as the class name, a space and the text, for example TextToken foo.
    return this.getClass().getSimpleName() + " " + getText(); 
  }

  /**
   * Reads characters up to the next syntax character and returns the
   * matching keyword, number or text token.
   */
  public static Token Dispatch(QCharacterStream in, ITokenConductor text)
  {
    // Collects the current run; it needs no reset, because every path through the loop ends by
    // returning a single token.
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      try
      {
        char temp = in.next();
        if (isSyntaxChar(temp))
        {
          // The syntax character ends this run but belongs to the next token, so it goes back onto
          // the stream. next() recorded it as the last character, which is what pushback
          // re-queues, and it is not added to the definition string.
          in.pushback();
          // If a syntax character comes first, the run is the empty string and falls through to
          // the default branch.
          String token = sb.toString();
  
          // Matching uses the lowercased text, so AND, And and and all return AndToken's instance;
          // original case survives only in the TextToken fallback. Some keywords map to
          // differently named classes, such as flt to FilterToken and text to TextLiteralToken.
          switch (token.toLowerCase())
          {
      	    case "in": return InToken.getInstance();
      	    case "and": return AndToken.getInstance();
      	    case "or": return OrToken.getInstance();
      	    case "eq": return EqToken.getInstance();
      	    case "ne": return NeToken.getInstance();
      	    case "le": return LeToken.getInstance();
      	    case "lt": return LtToken.getInstance();
      	    case "ge": return GeToken.getInstance();
      	    case "gt": return GtToken.getInstance();
      	    case "yes": return YesToken.getInstance();
      	    case "no": return NoToken.getInstance();
      	    case "true": return TrueToken.getInstance();
      	    case "false": return FalseToken.getInstance();
      	    case "textelement": return TextElementToken.getInstance();
      	    case "compute": return ComputeToken.getInstance();
      	    case "array": return ArrayToken.getInstance();
      	    case "vararray": return VarArrayToken.getInstance();
      	    case "quotavar": return QuotaVarToken.getInstance();
      	    case "export": return ExportToken.getInstance();
      	    case "singleq": return SingleQToken.getInstance();
      	    case "multiq": return MultiQToken.getInstance();
      	    case "numq": return NumQToken.getInstance();
      	    case "openq": return OpenQToken.getInstance();
      	    case "block": return BlockToken.getInstance();
      	    case "screen": return ScreenToken.getInstance();
      	    case "set": return SetToken.getInstance();
      	    case "settext": return SetTextToken.getInstance();
      	    case "labels": return LabelsToken.getInstance();
      	    case "text": return TextLiteralToken.getInstance();
      	    case "title": return TitleToken.getInstance();
      	    case "flt": return FilterToken.getInstance();
      	    case "assert": return AssertToken.getInstance();
      	    case "if": return IfToken.getInstance();
      	    case "else": return ElseToken.getInstance();
      	    case "griditems": return GridItemsToken.getInstance();
      	    case "gridlabels": return GridLabelsToken.getInstance();
      	    case "group": return GroupToken.getInstance();
      	    case "_missing": return MissingToken.getInstance();
      	    case "timessent": return TimesSentToken.getInstance();
      	    case "html": return HtmlToken.getInstance();
      	    case "javascript": return JavascriptToken.getInstance();
      	    case "jshandler": return JsHandlerToken.getInstance();
        	  
            default:
        	  // The integer check runs first, so a run like 42 becomes an IntegerToken rather than
        	  // a FloatToken even if isValidFloat would also accept it.
        	  if ( ParserTools.isValidInt(token) )
        	    return new IntegerToken(Long.parseLong(token));
        	  else if ( ParserTools.isValidFloat(token) )
        		return new FloatToken(Double.parseDouble(token));
        	  else
                return new TextToken(token);
          }
        }
        else
        {
          // Each non-syntax character is echoed as it is read, keyword or not and in its original
          // case, so the definition string carries the token's source characters.
          text.add2DefString(temp);
          sb.append(temp);
        }
      }
      catch (Exception sce)
      {
        // Any exception while reading or converting is printed and becomes an empty TextToken, so
        // the caller still gets a token; characters already read stay consumed and echoed.
        sce.printStackTrace();
        return new TextToken("");
      }
    }
  }
  
  @Override
  public Tok getTypeTok()
  {
    return Tok.TEXT;
  }

  /**
   * Indents by level spaces and appends a (text) marker, so level 2 with text foo prints two
   * spaces then foo (text).
   */
  public void print ( int level ) 
  {
    System.out.println(StringUtils.repeat(" ", level) + getText() + " (text)");
  }
  
  @Override
  public boolean isText() 
  {
	  return true;
  }
}
