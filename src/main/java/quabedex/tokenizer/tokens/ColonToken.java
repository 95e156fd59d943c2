/*
 * Token for ':'. perform adds this one shared instance for every colon; getType reports 14 and
 * print labels it "doppelpunkt".
 */
package quabedex.tokenizer.tokens;

class ColonToken extends FinalToken {

	static final ColonToken defaultInstance = new ColonToken ();
	
	static ColonToken getInstance () {
		return defaultInstance;
	}
	
	@Override
	public void print (int cnt) {
		print (cnt, "doppelpunkt");
	}

	@Override
	public String getText () {
		return ":";
	}

	@Override
	public int getType () {
		return 14;
	}
}
