/*
 * Fixed token for ':' that TokenConductorBase.perform adds through the shared getInstance object.
 * It reports type COLON, text ":" and isColon true, and print passes its fixed label with the
 * indent.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

/**
 * An optimized token for the colon token.
 */
public class ColonToken extends FinalToken
{
	final static ColonToken __defaultInstance = new ColonToken();
	
	public ColonToken()
	{}
	
	public static ColonToken getInstance()
	{
		return __defaultInstance;
	}
	
	@Override
	public Tok getTypeTok()
	{
        return Tok.COLON;
	}
	
	@Override
	public boolean isColon()
	{
        return true;
	}
		
	public void print(final int ident)
	{
		print(ident, "doppelpunkt");
	}

    @Override
    public String getText() {
        return ":";
    }
}
