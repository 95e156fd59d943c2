/*
 * Token for ','. perform adds this one shared instance for every comma; getType reports 7.
 */
package quabedex.tokenizer.tokens;

class CommaToken extends FinalToken {
	
	static final CommaToken defaultInstance = new CommaToken ();

	static CommaToken getInstance () {
		return defaultInstance;
	}
	
	@Override
	public void print (int cnt) {
		print (cnt, "komma");
	}

	@Override
	public String getText() {
		return ",";
	}
	
	@Override
	public int getType () {
		return 7;
	}
}
