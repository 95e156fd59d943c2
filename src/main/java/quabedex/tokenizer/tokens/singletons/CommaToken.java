/*
 * Fixed token for ',' that TokenConductorBase.perform adds through getInstance. It reports type
 * COMMA, text "," and isComma true, and print passes its fixed label along with the indent.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

/**
 * An optimized token for the comma token.
 */
public class CommaToken extends FinalToken
{
	final static CommaToken __defaultInstance = new CommaToken();
	
	public CommaToken()
	{}
	
	public static CommaToken getInstance()
	{
		return __defaultInstance;
	}
	
	@Override
	public Tok getTypeTok()
	{
        return Tok.COMMA;
	}

	@Override
	public boolean isComma()
	{
        return true;
	}
			
	public void print(final int ident)
	{
		print(ident, "komma");
	}

    @Override
    public String getText() {
        return ",";
    }
}
