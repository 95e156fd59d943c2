/*
 * Stands for the element of a VarArray selected by an index expression, written name[index].
 * Nearly every Variable method is forwarded to the element that getVariable resolves from the
 * index value at the moment of the call, so reads, writes, comparisons and metadata all follow the
 * current index. Only init, getVarArray and getDeclaration act on the array or on the index
 * expression itself.
 */
package quabedex.interview.variables.computation;

import java.util.LinkedList;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.VarArray;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/*
 * Accessing the Value of an VarArray
 */
public class CVarArrayAccessNode extends Function implements IValueHolderAssignable
{

	private final VarArray array;
	private final Variable indexVar;

	public CVarArrayAccessNode(VarArray array, Token[] t, InterviewDocument interview)
	{
		super(interview);
		this.array = array;
		indexVar = ComputeParser.parse(t, interview);
	}

	public NamedVariable getVariable()
	{
		int index = (int) (indexVar.getValueHolder().getValue()+0.001);//e.g. 3.9999999 should be 4
		// in debug mode a non-positive index falls back to the first element (index 1)
		if (interview.getApplicationContext().debug() && index<=0)
		{
			index=1;
		}
		// The element is looked up afresh on every call and nothing is cached, so a change of the
		// index variable takes effect on the next access.
		return array.getVariable(index);
	}

	@Override
	public void init()
	{
		// Initialising this node initialises the whole array, not just one element.
		array.init();
	}

	@Override
	public boolean valueEqualOneOf(LinkedList<ValueHolder> allowedValues)
	{
		return getVariable().valueEqualOneOf(allowedValues);
	}

	@Override
	public boolean valueEqualTo(ValueHolder mustValue)
	{
		return getVariable().valueEqualTo(mustValue);

	}

	@Override
	public ValueHolder getByIndex(int index)
	{
		return getVariable().getByIndex(index);
	}

	public VarArray getVarArray()
	{
		return array;
	}

	@Override
	public ValueHolder getValueHolder()
	{
		return getVariable().getValueHolder();
	}

	@Override
	public void setValueHolder(ValueHolder valueHolder)
	{
		getVariable().setValueHolder(valueHolder);
	}

	@Override
	public int getNum()
	{
		return getVariable().getNum();
	}

	@Override
	public int getSize()
	{
		return getVariable().getSize();
	}

	@Override
	public ValueHolder getQuotaTarget()
	{
		return getVariable().getQuotaTarget();
	}

	@Override
	public ValueHolder getMax()
	{
		return getVariable().getMax();
	}

	@Override
	public String getText()
	{
		Variable var = getVariable();
		// An unresolved element gives an empty text here.
		return var == null ? "" : var.getText();
	}

	@Override
	public void setText(String text)
	{
		getVariable().setText(text);
	}

	@Override
	public boolean isAssignable()
	{
		// Assignability is that of the current element, unlike CArrayAccessNode, which always
		// reports true.
		return getVariable().isAssignable();
	}

	@Override
	public boolean isArray()
	{
		return getVariable().isArray();
	}

	@Override
	public void clear()
	{
		getVariable().clear();
	}

	@Override
	public void setStringValue(String text)
	{
		getVariable().setStringValue(text);
	}

	@Override
	public String toString()
	{
		return getVariable().toString();
	}

	@Override
	public String getValueString()
	{
		return getVariable().getValueString();
	}

	@Override
	public boolean hasValueBetween(ValueHolder start, ValueHolder end)
	{
		return getVariable().hasValueBetween(start, end);
	}

	@Override
	public boolean isTextArray()
	{
		return getVariable().isTextArray();
	}

	@Override
	public boolean writeData()
	{
		return getVariable().writeData();
	}

	@Override
	public String getDeclaration()
	{
		// Uses the index expression's declaration, not its value, so V[i+1] stays symbolic.
		return array.getName() + "[" + indexVar.getDeclaration() + "]";
	}

	
}
