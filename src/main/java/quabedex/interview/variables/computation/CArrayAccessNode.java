/*
 * Reads and writes one element of an array inside a computed expression such as b[6] or a[-5+id].
 * The index expression is parsed once, at construction, and evaluated again on every access, so
 * the element addressed follows the current value of the index. Numeric access goes through
 * getValueHolder and setValueHolder, text access through getText and setText, and clear writes a
 * missing value at the current index.
 */
package quabedex.interview.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QAbstractArray;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * Accessing the Value of an array<ul>
 * <li>a[ -5+id]</li>
 * <li>b[6]</li>
 * <li>key[getChild(0))]</li></ul>
 *
 */
class CArrayAccessNode extends Function implements IValueHolderAssignable
{

	private final QAbstractArray array;
	/**
	 * this variable gives the index of the array element to be computed
	 */
	private final Variable indexVar;

	/*
	 * Constructor
	 * @param array
	 * @param t
	 */
	CArrayAccessNode(QAbstractArray array, Token[] t, InterviewDocument interview)
	{
		super(null);
		this.array = array;
		indexVar = ComputeParser.parse(t, interview);
		// Only a constant index can be checked at parse time: V1001[15] is checked against
		// hasIndex in debug mode, while a[-5+id] is not.
		if (indexVar instanceof CValueNode) //only validate simple situation, e.g "V1001[15]"
		{
			int intindex = (int) indexVar.getValueHolder().getValue();
			ApplicationContext ac = interview.getApplicationContext();
			if (ac.debug() && !array.hasIndex(intindex))
				ac.syntaxError(String.format("Array-Access: Non-existent index [%d] for '%s'", intindex, array.getName()));
		}
	}

	@Override
	public void clear()
	{
		setValueHolder(ValueHolder.createWithMissing());
	}

	@Override
	public ValueHolder getValueHolder()
	{
		// The index is rounded by intConvert before the element is looked up.
		return new ValueHolder(array.getByIndex(intConvert(indexVar.getValueHolder().getValue())));
	}

	@Override
	public void setValueHolder(ValueHolder val)
	{
		// Writes add 0.1 before truncating, so an index that evaluates to 2.95 or 2.9999 stores at
		// element 3.
		array.setValue(val, (int) (indexVar.getValueHolder().getValue()+0.1));
	}

	@Override
	public String getText()
	{
		int index = (int) (indexVar.getValueHolder().getValue()+0.1D);
		return array.getText(index);
	}

	@Override
	public void setText(String text)
	{
		int index = (int) (indexVar.getValueHolder().getValue()+0.1D);
		array.setText(index, text);
	}

	@Override
	public String getDeclaration()
	{
		return array.getName()+"[" + indexVar.getDeclaration() + "]";
	}

	/**
	 * Adds 0.001 before truncating, so floating-point noise just under an integer rounds up:
	 * 3.9995 gives 4, while 3.5 still gives 3.
	 */
	public static int intConvert(double v)
	{
		return (int) (v + 0.001);
	}

	@Override
	public boolean isAssignable()
	{
		return true;
	}
}
