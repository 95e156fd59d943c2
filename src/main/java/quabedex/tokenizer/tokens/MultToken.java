/*
 * Token for '*'. perform adds this one shared instance for every asterisk; getType reports 11.
 */
package quabedex.tokenizer.tokens;

class MultToken extends FinalToken {

	static final MultToken defaultInstance = new MultToken ();

	static MultToken getInstance () {
		return defaultInstance;
	}

	@Override
	public void print (int cnt) {
		print (cnt, "mult");
	}

	@Override
	public String getText () {
		return "*";
	}

	@Override
	public int getType () {
		return 11;
	}
	
}
