/*
 * Fixed token for '*' that TokenConductorBase.perform adds through the shared getInstance. It
 * reports type MULT and text "*", and print writes its label at the indent.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

/**
 * This class represents a multiplication token. 
 */
public class MultToken extends FinalToken
{
	final static MultToken __defaultInstance = new MultToken();
	
	public MultToken()
	{}
	
	public static MultToken getInstance()
	{
		return __defaultInstance;
	}
	
	@Override
	public Tok getTypeTok()
	{
		return Tok.MULT;
	}
			
	public void print(final int ident)
	{
		print(ident, "mult");
	}

    @Override
    public String getText() {
        return "*";
    }

}
