/*
 * Token for '='. perform adds this one shared instance for every '=' it reads; getType reports 8.
 */
package quabedex.tokenizer.tokens;

class AssignToken extends FinalToken {
	
	static final AssignToken defaultInstance = new AssignToken ();
	
	static AssignToken getInstance () {
		return defaultInstance;
	}
	
	@Override
	public void print (int cnt) {
		print (cnt, "= (assign)");
	}

	@Override
	public String getText() {
		return "=";
	}

	@Override
	public int getType () {
		return 8;
	}
}
