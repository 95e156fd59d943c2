package quabedex.base;

import java.util.List;

import quabedex.tokenizer.tokens.Token;

public abstract class QScreenProperties {

	protected int version;

	
	/**
	 * Elements store this value when they are built and keep it as their property version.
	 */
	public int getCurrentVersion() {
		return version;
	}
	
	public abstract void init(InterviewDocument idoc);
	
	public abstract void parseTokens(List<Token> token, String fn, ApplicationContext ac, InterviewDocument intdoc);
}
