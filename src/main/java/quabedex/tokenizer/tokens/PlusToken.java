/*
 * Token for '+'. perform adds this one shared instance for every plus sign; getType reports 9.
 */
package quabedex.tokenizer.tokens;

class PlusToken extends FinalToken {
	
	static final PlusToken defaultInstance = new PlusToken ();

	static PlusToken getInstance () {
		return defaultInstance;
	}

	@Override
	public void print (int cnt) {
		print (cnt, "plus");
	}

	@Override
	public String getText () {
		return "+";
	}

	@Override
	public int getType () {
		return 9;
	}

}
