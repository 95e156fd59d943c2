/*
 * Reads and writes one element of a QAbstractArray through an index expression. The constructors
 * either parse the index tokens with ComputeParser or wrap a fixed int in an IntValueVariable. In
 * debug mode they report an index the array lacks, but only when the index is known at
 * construction. getValue, setValue, getText and setText evaluate the index again on each call, so
 * a variable index follows its current value.
 */
package quabedex.base.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.QAbstractArray;
import quabedex.base.variables.IntValueVariable;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * Handle indexed array access. The index is either an <b>immediate value</b>
 * (i.e.&lt;q1[1]&gt;) or a variable (i.e. &lt;q1[v2]&gt;).
 */
class CArrayAccessNode extends Variable
	{
	private final QAbstractArray array;
	private final Variable indexVar;

	CArrayAccessNode(QAbstractArray ar, Token[] argument, InterviewDocument iv)
		{
		super(iv);
		this.array = ar;
		indexVar = ComputeParser.parse(argument, iv);

		// try to resolve any immediate values
		if (indexVar instanceof CValueNode)
			{
			// The cast truncates toward zero, so an immediate 2.7 is checked as index 2.
			int num = (int) indexVar.getValue().val;

			ApplicationContext ac = iv.getApplicationContext();

			if (ac.debug() && !ar.hasIndex(num))
				{
				ac.syntaxError(String.format("Array-Access: Non-existent index [%d] for '%s'",
						num, ar.getName()));
				}
			}
		}

	CArrayAccessNode(QAbstractArray ar, int index, InterviewDocument iv)
		{
		super(iv);
		this.array = ar;
		this.indexVar = new IntValueVariable(index, iv);

		ApplicationContext ac = iv.getApplicationContext();

		if (ac.debug() && !ar.hasIndex(index))
			ac.syntaxError(String.format("Non-existent index %d for %s", index, ar.getName()));
		}


	@Override
	public ValueHolder getValue()
		{
		return new ValueHolder(array.getByIndex(ParserTools.intConvert(indexVar.getValue().val)));
		}

	@Override
	public void setValue(ValueHolder val)
		{
		// Adding 0.1 before truncating lifts a value just below a whole number onto it: 2.9999
		// gives 3, while 2.5 still gives 2.
		int index = (int) (indexVar.getValue().val + 0.1);
		array.setValue(val, index);
		}


	@Override
	public String getText()
		{
		int index = (int) (indexVar.getValue().val + 0.1);
		return array.getText(index);
		}

	@Override
	public boolean isAssignable()
		{
		return true;
		}

	@Override
	public void setText(String text)
		{
		int index = (int) (indexVar.getValue().val + 0.1);
		array.setText(index, text);
		}
	}
