/*
 * Token for '/'. perform adds this one shared instance for every slash; getType reports 12.
 */
package quabedex.tokenizer.tokens;

class DivToken extends FinalToken {

	static final DivToken defaultInstance = new DivToken ();

	static DivToken getInstance () {
		return defaultInstance;
	}

	@Override
	public void print (int cnt) {
		print (cnt, "div");
	}

	@Override
	public String getText () {
		return "/";
	}

	@Override
	public int getType () {
		return 12;
	}
}
