/*
 * Hands out parsed token lists one at a time, with one list read ahead and one step of pushback.
 * Each TokenConductor built from the reader reads up to a ';' or the end of input. The next list
 * is parsed before the current one is returned.
 */
package quabedex.tokenizer;

import java.io.StringReader;

import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

public class QSkriptTokenizer implements IQdotScriptReader {

	private TokenConductor buffer, current;
	private boolean inBuffer;
	private IQReader reader;
	private LineCounter counter;

	public QSkriptTokenizer (String cmd, LineCounter count) throws Exception {
		reader = new QReaderWrapper (new StringReader (cmd));
		counter = count;
		initNext();
	}
	
	public QSkriptTokenizer (IQReader reader, LineCounter count) throws Exception {
		this.reader = reader;
		counter = count;
		initNext();
	}
	
	/**
	 * The list handed out last moves into buffer, so pushback can return it once more. Only one
	 * list is kept, so a second pushback in a row changes nothing.
	 */
	private void initNext () throws Exception {
		buffer = current;
		current = new TokenConductor (reader, counter);
		inBuffer = false;
	}
	
	@Override
	public TokenConductor getTokens () throws Exception {
		TokenConductor tmp;
		
		if (inBuffer) {
			tmp = buffer;
			inBuffer = false;
		} else {
			tmp = current;
			initNext();
		}
		
		return tmp;
	}
	
	public Token[] getTokenArray () throws Exception {
		return getTokens().getTokenArray();
	}
	
	@Override
	public boolean hasMore() {
		return inBuffer || current.num() > 0;
	}

	@Override
	public void pushback() {
		inBuffer = true;
	}
}
