/*
 * Removes the first index characters of the source text and stores the rest in the destination
 * variable.
 */
package quabedex.interview.qactions;

/**
 * schneidet vom Anfang Stringzeichen ab
 */
class StrCutLeftAction extends StrCutAction {

	StrCutLeftAction(String sdst, String ssrc, int index) {
		super(sdst, ssrc, index);
	}

	@Override
	public void perform() {
		if (src == null || dst == null)
			return;
		String s = src.getText();
		// The check is strict, so "abc" with index 3 leaves dst unchanged.
		if (s.length() > index) {
			String s2 = s.substring(index);
			dst.setStringValue(s2);
		}
	}
}
