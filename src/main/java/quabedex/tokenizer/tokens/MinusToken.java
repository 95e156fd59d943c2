/*
 * Token for '-'. perform adds this one shared instance for every minus sign; getType reports 10.
 */
package quabedex.tokenizer.tokens;

class MinusToken extends FinalToken {
	
		static final MinusToken defaultInstance = new MinusToken ();

		static MinusToken getInstance () {
			return defaultInstance;
		}

		@Override
		public void print (int cnt) {
			print (cnt, "minus");
		}

		@Override
		public String getText () {
			return "-";
		}

		@Override
		public int getType () {
			return 10;
		}
}
