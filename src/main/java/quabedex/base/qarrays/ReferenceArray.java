package quabedex.base.qarrays;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.Utils;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.ColmapResult;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.named.NamedVariable;

public class ReferenceArray extends QArray
{
	/**
	 * Keyed by offset; an offset appears at most once, so getSize() counts distinct offsets.
	 */
	private Map<Integer, NamedVariable> references = new HashMap<>();
	/**
	 * Maps one-based position to offset; keys always run 1..getSize() with no gaps, in the order
	 * add() accepted them.
	 */
	private Map<Integer, Integer> indexMap = new HashMap<>(); // index of variable in references
	private int index = 1; // next index to be added

	private boolean containsArrays; // do we have array variables?

	public ReferenceArray(String name, InterviewDocument interview, boolean containsArrays)
	{
		// no ascii format of its own (it's a dummy container)
		super(name, 1, interview, false);
		setAsciiFormat(null);
		this.containsArrays = containsArrays;
	}

	public void add(int offset, NamedVariable v)
	{
		// A repeated offset is ignored and does not use up a position, so positions stay
		// contiguous.
		if (!references.containsKey(offset))
		{
			references.put(offset, v);
			indexMap.put(index, offset);
			++index;
		}

	}

	@Override
	public ValueHolder[] getArray()
	{
		List<ValueHolder> list = getList();
		if (list.isEmpty())
			return new ValueHolder[0];
		return list.toArray(new ValueHolder[list.size()]);
	}

	@Override
	public void copy(QArray varArray)
	{
		// ok, at this point we may have arrays as elements, so we need to distribute
		// the copy operation to all elements
		if (containsArrays)
		{
			for (NamedVariable v : references.values())
				((QArray)v).copy(varArray);
		}
		else
		{
			// Copies only as many values as both arrays hold: with 5 references and a 3-element
			// source, positions 1 to 3 are set and 4 and 5 keep their values.
			int se = getSize();
			int se2 = varArray.getSize();
			if (se2 < se)
				se = se2;
			for (int i = 0; i < se; ++i)
				references.get(indexMap.get(i + 1)).setValue((new ValueHolder(varArray.getByIndex(i + 1))));
		}
	}

	@Override
	public ValueHolder getByIndex(int index)
	{
		// get offset in references array

		Integer offset = indexMap.get(index);
		if (offset == null || !references.containsKey(offset))
		{
			return ValueHolder.getMissing(); // may happen even if index is valid
		}
		// TODO may have an array?
		return references.get(offset).getValue();
	}

	@Override
	public ValueHolder getValue()
	{
		// Sums only the set values in the flat case, so an array with nothing set yields 0.
		double sum = 0;
		for (NamedVariable var : references.values())
		{
			double val;
			if (containsArrays)
				val = var.getValue().val;
			else
			{
				ValueHolder h = var.getValue();
				if (!h.isSet())
					continue;
				val = h.val;
			}
			sum += val;
		}
		return new ValueHolder(sum);
	}

	@Override
	public String getText()
	{
		return getValueString();
	}

	@Override
	public void setValue(ValueHolder value, int index)
	{
		if (containsArrays)
		{
			for (NamedVariable v : references.values())
				((QArray)v).setValue(value, index);
		}
		else
		{
			// Positions are one-based; anything outside 1..getSize() is ignored.
			if (index <= 0 || index > getSize())
				return;
			references.get(indexMap.get(index)).setValue(value);
		}
	}

	@Override
	public void addValue(ValueHolder value)
	{
		// Fills the first unset variable in map iteration order, which need not be position order.
		for (NamedVariable v : references.values())
		{
			if (containsArrays)
				((QArray)v).addValue(value);
			else if (!v.getValue().isSet())
			{
				v.setValue(value);
				break;
			}
		}
	}

	@Override
	public boolean hasValue(ValueHolder value)
	{
		return getIndex(value) != -1;
	}

	@Override
	public boolean hasValueBetween(ValueHolder val1, ValueHolder val2)
	{
		for (NamedVariable v : references.values())
		{
			if (v.hasValueBetween(val1, val2))
				return true;
		}
		return false;
	}

	@Override
	public int getNum()
	{
		int num = 0;
		for (NamedVariable v : references.values())
		{
			if (containsArrays)
				num += v.getNum();
			else if (v.getValue().isSet())
				++num;
		}
		return num;
	}

	@Override
	public int getSize()
	{
		return references.size();
	}

	@Override
	public int count(ValueHolder value)
	{
		int count = 0;
		for (NamedVariable v : references.values())
		{
			if (containsArrays)
				count += ((QArray)v).count(value);
			else if (v.getValue().equals(value))
				++count;
		}
		return count;
	}

	@Override
	public double hasDuplicateValues()
	{
		List<ValueHolder> values = new LinkedList<>();
		for (NamedVariable var : references.values())
		{
			if (containsArrays)
			{
				for (ValueHolder value : ((QArray)var).getArray())
				{
					if (value.isSet())
					{
						if (values.contains(value))
							return 1.0;
						values.add(value);
					}
				}
			}
			else
			{
				ValueHolder newValue = var.getValue();
				if (newValue.isSet())
				{
					if (values.contains(newValue))
						return 1.0;
					values.add(newValue);
				}
			}
		}
		return 0.0;
	}

	/**
	 * True exactly for 1..getSize(), since positions have no gaps.
	 */
	@Override
	public boolean hasIndex(int index)
	{
		// ok, index is one-based, so we have to check if we contain the array index
		return indexMap.containsKey(index);
	}

	@Override
	public int getIndex(ValueHolder value)
	{
		// index is zero-based!
		int index = -1;
		for (int i = 0; i < references.size(); ++i)
		{
			if (references.get(indexMap.get(i + 1)).getValue().equals(value))
			{
				index = i;
				i = getArray().length;
			}
		}
		return index;
	}

	@Override
	public LinkedList<ValueHolder> getList()
	{
		LinkedList<ValueHolder> values = new LinkedList<>();
		for (int i = 1; i <= references.size(); ++i) // indices are one-based!
			values.add(references.get(indexMap.get(i)).getValue());
		return values;
	}

	@Override
	public ValueHolder getMax()
	{
		ValueHolder max = new ValueHolder(Double.NEGATIVE_INFINITY);

		for (NamedVariable v : references.values())
		{
			// only set && max
			ValueHolder value = v.getValue();
			if (value.isSet() && value.val > max.val)
				max = value;
		}
		return max;
	}

	@Override
	public int getMaxValIndex()
	{
		// Returns the one-based position of the first largest set value. If every value is missing
		// this is 1, and with no references it is 0.
		int index = -1;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < references.size(); ++i)
		{
			ValueHolder value = references.get(indexMap.get(i + 1)).getValue();
			if (value.isMissing())
			{
				if (index != -1)
					continue;
			}
			else if (value.val > max)
				max = value.val;
			else
				continue;
			index = i;
		}
		return index + 1;
	}

	@Override
	public int getMinValIndex()
	{
		// Mirrors getMaxValIndex: first smallest set value, 1 if all are missing, 0 if empty.
		int index = -1;
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < references.size(); ++i)
		{
			ValueHolder value = references.get(indexMap.get(i + 1)).getValue();
			if (value.isMissing())
			{
				if (index != -1)
					continue;
			}
			else if (value.val < min)
				min = value.val;
			else
				continue;
			index = i;
		}
		return index + 1;
	}

	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat()
	{
		// we use our members ascii format
		return null;
	}

	@Override
	public String toString()
	{
		String s = "ReferenceArray name: " + name + "; values:";
		for (NamedVariable var : references.values())
			s += String.format(" (%s)", var.getValueString());
		return s;
	}

	@Override
	public boolean writeData()
	{
		// done by references
		return false;
	}

	@Override
	public void clear()
	{
		// to be on the safe side...
		if (references == null)
			return;
		for (NamedVariable var : references.values())
			var.clear();
	}

	@Override
	public void shuffle()
	{
		// ok, if we contain arrays, this is easy

		if (containsArrays)
		{
			for (NamedVariable v : references.values())
				((QArray)v).shuffle();
			return;
		}
		// now the hard variant
		int size = getSize();
		// Values are copied first because the loop below overwrites the variables it reads from.
		ValueHolder[] values = new ValueHolder[size];
		// get the values in array-index order
		for (int i = 0; i < size; ++i)
			values[i] = new ValueHolder(references.get(indexMap.get(i + 1)).getValue());
		// now draw a value without replacement
		for (int i = 0; i < getSize(); ++i)
		{
			// Draws from the size values not yet used, then moves the last one into the gap. With
			// 3 values, 3, 2 and 1 remain to choose from, so each ordering is possible.
			int index = Utils.randInt(0, size - 1);
			references.get(indexMap.get(i + 1)).setValue(values[index]);
			// remove value
			values[index] = values[--size];
		}

	}

	private ValueHolder[] getNotmissingValues()
	{
		ValueHolder[] values = new ValueHolder[getSize() - count(ValueHolder.getMissing())];
		int index = 0;
		for (NamedVariable v : references.values())
		{
			if (v.getValue().isSet())
				values[index++] = new ValueHolder(v.getValue());
		}
		return values;
	}

	@Override
	public void remove(ValueHolder value)
	{
		for (NamedVariable v : references.values())
		{
			if (containsArrays)
				((QArray)v).remove(value);
			else if (v.getValue().equals(value))
				v.clear();
		}
	}

	@Override
	public void removeDuplicates()
	{

		List<ValueHolder> values = new LinkedList<>();

		// The first occurrence in map iteration order is kept and later equal values are cleared.
		for (NamedVariable v : references.values())
		{
			if (containsArrays)
				((QArray)v).removeDuplicates();
			else
			{
				ValueHolder value = v.getValue();
				if (value.isSet())
				{
					if (values.contains(value))
						v.clear();
					values.add(value);
				}
			}
		}
	}

	private void alignLeft()
	{
		// Values must be collected before clear(), which would otherwise erase them.
		ValueHolder[] values = getNotmissingValues();
		clear(); // empty list
		for (int i = 0; i < values.length; ++i)
			references.get(indexMap.get(i + 1)).setValue(values[i]);
	}

	private void alignRight()
	{
		ValueHolder[] values = getNotmissingValues();
		clear(); // empty list
		int j = 0;
		// Fills the last k positions: with size 5 and 2 set values, positions 4 and 5 get them and
		// 1 to 3 stay cleared.
		for (int i = getSize() - values.length; i < getSize(); ++i)
			references.get(indexMap.get(i + 1)).setValue(values[j++]);
	}

	@Override
	public void align(int align)
	{
		// if we contain arrays -> distribute, otherwise align

		if (containsArrays)
		{
			for (NamedVariable v : references.values())
			{
				// in this case we use the QArray interface!
				((QArray)v).align(align);
			}
			return;
		}

		// ok, we have variables, so we do want to align
		switch (align)
		{
		case 1:
			alignLeft();
			break;
		case 2:
			alignRight();
			break;
		}
	}

	@Override
	public void rotateLeft(int value)
	{
		if (containsArrays)
		{
			// do it with array elements
			for (NamedVariable v : references.values())
				((QArray)v).rotateLeft(value);
			return;
		}
		// do it manually
		while (value > 0)
		{
			// pick first value
			ValueHolder first = new ValueHolder(references.get(indexMap.get(1)).getValue());
			// move all values one step to front
			for (int i = 1; i < getSize(); ++i)
				references.get(indexMap.get(i)).setValue(references.get(indexMap.get(i + 1)).getValue());
			// push first value to the end
			references.get(indexMap.get(getSize())).setValue(first);
			--value;
		}

	}

	@Override
	public void loadVariables(List<Variable> vars, boolean loadFromValues)
	{
		// We are a reference variable here, so we need to distribute the
		// operation, if we contain other arrays.
		// otherwise we proceed as normal

		if (containsArrays)
		{
			// assume we know what we are doing.
			for (NamedVariable var : references.values())
				((QArray)var).loadVariables(vars, loadFromValues);
			return;
		}

		List<ValueHolder> values = loadFromValues ? (new LinkedList<ValueHolder>()) : null;
		int index = 0;
		// ok, discard all values
		clear();
		for (Variable varGeneric : vars)
		{
			// Stops once every position has been offered a value. Surplus source values are
			// dropped.
			if (index == getSize())
				break;
			if (varGeneric.isArray())
			{
				Variable var = varGeneric;
				if (varGeneric instanceof CVarArrayAccessNode)
					var = ((CVarArrayAccessNode)varGeneric).getVariable();
				for (ValueHolder value : ((QArray)var).getArray())
				{
					if (value.isSet())
					{
						boolean add = true;
						if (loadFromValues)
							add = !values.contains(value) && values.add(new ValueHolder(value));
						if (add)
							references.get(indexMap.get(index + 1)).setValue(value);
					}
					++index;
					if (index == getSize())
						break;
				}
			}
			else
			{
				Variable var = varGeneric;
				ValueHolder value = var.getValue();
				if (value.isSet())
				{
					boolean add = true;
					if (loadFromValues)
						add = !values.contains(value) && values.add(new ValueHolder(value));
					if (add)
						references.get(indexMap.get(index + 1)).setValue(value);
				}
				++index;
			}
		}

	}

	@Override
	public ColmapResult getColmapString(int fieldWidth)
	{
		return null;
	}

}
