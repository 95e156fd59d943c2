/*
 * Token for '%'. perform adds this one shared instance for every percent sign; getType reports 13.
 */
package quabedex.tokenizer.tokens;

class PrcToken extends FinalToken {
	
	static final PrcToken defaultInstance = new PrcToken ();

	static PrcToken getInstance () {
		return defaultInstance;
	}

	@Override
	public void print (int cnt) {
		print (cnt, "prc");
	}

	@Override
	public String getText () {
		return "%";
	}

	@Override
	public int getType () {
		return 13;
	}

}
