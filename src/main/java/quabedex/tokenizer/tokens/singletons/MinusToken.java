/*
 * Fixed token for '-' that TokenConductorBase.perform adds through the shared getInstance. It
 * reports type MINUS, text "-" and isMinus true, and print writes its label at the given indent.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

/**
 * An optimized token for the minus token.
 */
public class MinusToken extends FinalToken
{
	final static MinusToken __defaultInstance = new MinusToken();
	
	public MinusToken()
	{}
	
	public static MinusToken getInstance()
	{
		return __defaultInstance;
	}
	
	@Override
	public Tok getTypeTok()
	{
		return Tok.MINUS;
	}
			
	public void print(final int ident)
	{
		print(ident, "minus");
	}

    @Override
    public String getText() {
        return "-";
    }

    @Override
    public boolean isMinus() {
        return true;
    }

}
