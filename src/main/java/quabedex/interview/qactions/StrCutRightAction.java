/*
 * Removes the last index characters of the source text and stores the rest in the destination
 * variable.
 */
package quabedex.interview.qactions;

/**
 * schneidet vom Ende Stringzeichen ab
 */
class StrCutRightAction extends StrCutAction {

	StrCutRightAction(String sdst, String ssrc, int index) {
		super(sdst, ssrc, index);
	}

	@Override
	public void perform() {
		if (src == null || dst == null)
			return;
		String s = src.getText();
		// For "abcde" with index 2, pos is 3, giving "abc"; a pos of zero or less leaves dst
		// unchanged.
		int pos = s.length() - index;
		if (pos > 0) {
			String s2 = s.substring(0, pos);
			dst.setStringValue(s2);
		}
	}
}
