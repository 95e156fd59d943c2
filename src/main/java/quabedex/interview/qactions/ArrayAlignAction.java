package quabedex.interview.qactions;

import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

/**
 * The implementation of the align qaction
 * It aligns the array in the given order.
 */
class ArrayAlignAction extends ArrayAction
{
	private final int order;
	ArrayAlignAction(String name, Token[] tokens, int order)
	{
		super(name, tokens);
		this.order = order;
	}

	/**
	 * Does nothing when the target is not an array. order is passed through unchanged from the
	 * constructor.
	 */
	@Override
	public void perform()
	{
		QArray src = getArray();
		if (src != null)
			src.align(order);
	}
}
