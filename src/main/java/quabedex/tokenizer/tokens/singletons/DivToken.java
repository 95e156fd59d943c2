/*
 * Fixed token for '/' that TokenConductorBase.perform adds through the shared getInstance. It
 * reports type DIV and text "/", and print writes its label at the given indent.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

/**
 * An optimized token for the division token.
 */
public class DivToken extends FinalToken
{
	final static DivToken __defaultInstance = new DivToken();
	
	public DivToken()
	{}
	
	public static DivToken getInstance()
	{
		return __defaultInstance;
	}
	
	@Override
	public Tok getTypeTok()
	{
		return Tok.DIV;
	}
			
	public void print(final int ident)
	{
		print(ident, "div");
	}

    @Override
    public String getText() {
        return "/";
    }
}
