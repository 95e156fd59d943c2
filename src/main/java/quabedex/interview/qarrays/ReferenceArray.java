/*
 * Presents a set of separately owned value holders as one array with 1-based indices. Each call to
 * add assigns the next index in insertion order, and indexMap turns an index into a reference
 * number for the references map. When containsArrays is true, each reference is cast to QArray and
 * most bulk operations are forwarded to every referenced array. Otherwise each reference is one
 * element. Index-based methods walk indexMap in order, while others iterate references.values() in
 * map order.
 */
package quabedex.interview.qarrays;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.misc.Utils;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;

/**
 * A special array that maps to other arrays/variables not necessarily consecutive.
 */
public class ReferenceArray extends QArray {
  /**
   * Maps numbers to references. Each number reference maps one-to-one to
   * a reference.
   */
  private Map<Integer, IValueHolderAssignable> references= new HashMap<>();

  /**
   * Map array indices to reference ids.
   */
  private Map<Integer,Integer> indexMap= new HashMap<>();

  /**
   * Next index to hand out; it starts at 1 so the first added reference becomes element 1.
   */
  private int index= 1;

  /**
   * Chooses between forwarding to referenced arrays and treating each reference as a single
   * element; it is fixed at construction.
   */
  private boolean containsArrays;

  /**
   * The size passed to super is not used for element counting, because getSize is overridden to
   * count references.
   */
  public ReferenceArray(String name, InterviewDocument interview, boolean containsArrays) {
    super(name, 1, interview, false);
    setAsciiFormat(null);
    this.containsArrays= containsArrays;
  }

  /**
   * A repeated reference number is ignored and keeps the first value without using up an index.
   * For example, add(7,a), add(3,b), add(7,c) gives 1→7, 2→3 and a size of 2.
   */
  public void add(int referenceNumber, IValueHolderAssignable value) {
    if (!references.containsKey(referenceNumber)) {
      references.put(referenceNumber, value);
      indexMap.put(index, referenceNumber);
      index++;
    }
  }

  @Override
  public ValueHolder[] getArray() {
    // Built from getList, so the order follows the 1-based indices.
    LinkedList<ValueHolder> list= getList();
    if (list.isEmpty())
      return new ValueHolder[0];
    else
      return list.toArray(new ValueHolder[0]);
  }

  @Override
  public void copy(QArray src) {
    // Array mode copies the whole source into each referenced array.
    if (containsArrays) {
      for (IValueHolderAssignable ref : references.values())
        ((QArray) ref).copy(src);
    } else {
      // Copies only as many elements as both arrays have, so 3 references and a source of size 5
      // take source elements 1..3, each wrapped in a new ValueHolder.
      int sz= getSize();
      int src_sz= src.getSize();
      if (src_sz < sz)
        sz= src_sz;
      for (int i= 0; i < sz; i++)
        references.get(indexMap.get(i + 1)).setValueHolder(new ValueHolder(src.getByIndex(i + 1)));
    }
  }

  @Override
  public ValueHolder getByIndex(int index) {
    // An index that was never assigned yields a missing value instead of an exception.
    Integer ref= indexMap.get(index);
    if (ref == null || !references.containsKey(ref))
      return ValueHolder.createWithMissing();
    return references.get(ref).getValueHolder();
  }

  @Override
  public ValueHolder getValueHolder() {
    // Sums all references. Scalar mode skips missing elements, so 2, missing, 5 gives 7. Array
    // mode adds each referenced array's own value without a missing check. An empty array gives 0.
    double res= 0;

    for (IValueHolderAssignable ref : references.values()) {
      double value;
      if (containsArrays) {
        value= ref.getValueHolder().getValue();
      } else {
        ValueHolder vh= ref.getValueHolder();
        if (!vh.isNotMissing())
          continue;
        value= vh.getValue();
      }
      res+= value;
    }
    return new ValueHolder(res);
  }

  @Override
  public String getText() {
    return getValueString();
  }

  @Override
  public void setValue(ValueHolder value, int index) {
    // Array mode writes the same index into every referenced array. Scalar mode silently ignores
    // an index outside 1..getSize().
    if (containsArrays) {
      for (IValueHolderAssignable ref : references.values()) {
        ((QArray) ref).setValue(value, index);
      }
    } else {
      if (index <= 0 || index > getSize())
        return;
      references.get(indexMap.get(index)).setValueHolder(value);
    }
  }

  @Override
  public void addValue(ValueHolder value) {
    // Scalar mode fills only the first missing element in map order and then stops, and nothing
    // changes if none is missing. Array mode appends to every referenced array.
    for (IValueHolderAssignable ref : references.values()) {
      if (containsArrays) {
        ((QArray) ref).addValue(value);
      } else {
        if (ref.getValueHolder().isMissing()) {
          ref.setValueHolder(value);
          break;
        }
      }
    }
  }

  @Override
  public boolean valueEqualTo(ValueHolder address) {
    return getIndex(address) != -1;
  }

  @Override
  public boolean hasValueBetween(ValueHolder lower, ValueHolder upper) {
    for (IValueHolderAssignable ref : references.values())
      if (ref.hasValueBetween(lower, upper))
        return true;
    return false;
  }

  @Override
  public int getNum() {
    int res= 0;
    // Scalar mode counts non-missing elements, and array mode sums the referenced arrays' counts.
    for (IValueHolderAssignable ref : references.values()) {
      if (containsArrays)
        res+= ref.getNum();
      else if (ref.getValueHolder().isNotMissing())
        res++;
    }
    return res;
  }

  @Override
  public int getSize() {
    // The count of distinct reference numbers added.
    return references.size();
  }

  @Override
  public int count(ValueHolder value) {
    int res= 0;
    for (IValueHolderAssignable ref : references.values()) {
      if (containsArrays) {
        res+= ((QArray) ref).count(value);
      } else if (ref.getValueHolder().equals(value))
        res++;
    }
    return res;
  }

  /**
   * Returns 1 or 0 as a double, ignoring missing values. In array mode one list is shared by all
   * referenced arrays, so equal values in two different arrays also count as duplicates.
   */
  @Override
  public double hasDuplicateValues() {
    List<ValueHolder> list= new LinkedList<>();
    for (IValueHolderAssignable ref : references.values()) {
      if (containsArrays) {
        ValueHolder[] array= ((QArray) ref).getArray();
        for (ValueHolder vh : array) {
          if (vh.isNotMissing()) {
            if (list.contains(vh))
              return 1;
            list.add(vh);
          }
        }
      } else {
        ValueHolder vh= ref.getValueHolder();
        if (vh.isNotMissing()) {
          if (list.contains(vh))
            return 1;
          list.add(vh);
        }
      }
    }
    return 0;
  }

  @Override
  public boolean hasIndex(int index) {
    // Because add assigns indices consecutively, this is true exactly for 1..getSize().
    return indexMap.containsKey(Integer.valueOf(index));
  }

  @Override
  public int getIndex(ValueHolder value) {
    IValueHolderAssignable ref;
    int res= -1;
    for (int i= 0; i < references.size(); i++) {
      ref= references.get(indexMap.get(i + 1));
      if (ref.getValueHolder().equals(value)) {
        res= i;
        i= getArray().length;
      }
    }
    return res;
  }

  @Override
  public LinkedList<ValueHolder> getList() {
    LinkedList<ValueHolder> res= new LinkedList<>();
    // Relies on add having filled every index from 1 to the reference count.
    for (int i= 1; i <= references.size(); i++)
      res.add(references.get(indexMap.get(i)).getValueHolder());
    return res;
  }

  @Override
  public ValueHolder getMax() {
    // Scans in map order and keeps the first of equal maxima. With no non-missing values the
    // result is -Double.MAX_VALUE.
    ValueHolder res= null;
    for (IValueHolderAssignable ref : references.values()) {
      ValueHolder vh= ref.getValueHolder();
      if (vh.isNotMissing() && (res == null || vh.getValue() > res.getValue()))
        res= vh;
    }
    return res == null ? new ValueHolder(-Double.MAX_VALUE) : res;
  }

  @Override
  public int getMaxValIndex() {
    // Returns a 1-based index. A missing element is recorded only while nothing has been chosen,
    // and any later non-missing value replaces it. For missing, 3, 8 the index goes 0, 1, 2 and 3
    // is returned. If all elements are missing the result is 1, and an empty array gives 0.
    int index= -1;
    double max= Double.NEGATIVE_INFINITY;

    for (int i= 0; i < references.size(); i++) {
      ValueHolder vh= references.get(indexMap.get(i + 1)).getValueHolder();
      if (vh.isMissing()) {
        if (index == -1) {
          index= i;
        }
        continue;
      }
      if (vh.getValue() > max) {
        max= vh.getValue();
        index= i;
      }
    }
    return index + 1;
  }

  @Override
  public int getMinValIndex() {
    // Mirrors getMaxValIndex with the smallest value.
    int index= -1;
    double min= Double.POSITIVE_INFINITY;

    for (int i= 0; i < references.size(); i++) {
      ValueHolder vh= references.get(indexMap.get(i + 1)).getValueHolder();
      if (vh.isMissing()) {
        if (index == -1) {
          index= i;
        }
        continue;
      }
      if (vh.getValue() < min) {
        min= vh.getValue();
        index= i;
      }
    }
    return index + 1;
  }

  @Override
  public String toString() {
    String res= "";
    // Values appear in map order, not index order.
    res+= "ReferenceArray name: " + super.name + "; values:";
    for (IValueHolderAssignable ref : references.values())
      res+= String.format(" (%s)", ref.getValueString());
    return res;
  }

  @Override
  public void clear() {
    if (references == null)
      return;
    for (IValueHolderAssignable ref : references.values())
      ref.clear();
  }

  @Override
  public void shuffle() {
    if (containsArrays) {
      for (IValueHolderAssignable ref : references.values()) {
        ((QArray) ref).shuffle();
      }
    } else {
      // Snapshots copies of all values first, so writing back cannot disturb values still to be
      // drawn. Each step draws from a pool that shrinks by one, and the entry at the pool's end
      // replaces the one just used so it stays available. The loop bound calls getSize() because
      // sz is decremented.
      int sz= getSize();
      ValueHolder[] values= new ValueHolder[sz];
      for (int i= 0; i < sz; i++)
        values[i]= new ValueHolder(references.get(indexMap.get(i + 1)).getValueHolder());
      for (int i= 0; i < getSize(); i++) {
        int index= Utils.randInt(0, --sz);
        references.get(indexMap.get(i + 1)).setValueHolder(values[index]);
        values[index]= values[sz];
      }
    }
  }

  private ValueHolder[] getNotmissingValues() {
    // The length is the element count minus the elements equal to a missing value, and the copies
    // are taken in map order.
    ValueHolder[] array= new ValueHolder[getSize() - count(ValueHolder.createWithMissing())];
    int idx=0;
    for (IValueHolderAssignable ref : references.values())
      if (ref.getValueHolder().isNotMissing())
        array[idx++]=new ValueHolder(ref.getValueHolder());
    return array;
  }

  @Override
  public void remove(ValueHolder value) {
    // Scalar mode clears every equal element, not only the first.
    for (IValueHolderAssignable ref : references.values()) {
      if (containsArrays) {
        ((QArray) ref).remove(value);
      } else {
        if (ref.getValueHolder().equals(value))
          ref.clear();
      }
    }
  }

  @Override
  public void removeDuplicates() {
    // The first occurrence in map order is kept and later equal elements are cleared. In array
    // mode each referenced array removes its own duplicates independently.
    List<ValueHolder> value= new LinkedList<>();
    for (IValueHolderAssignable ref : references.values()) {
      if (containsArrays) {
        ((QArray) ref).removeDuplicates();
      } else {
        ValueHolder vh= ref.getValueHolder();
        if (vh.isNotMissing()) {
          if (value.contains(vh))
            ref.clear();
          value.add(vh);
        }
      }
    }
  }

  /**
   * Missing, 4, missing, 7 becomes 4, 7, then two cleared elements.
   */
  private void alignLeft() {
    ValueHolder[] marray= getNotmissingValues();
    clear();
    for (int i=0; i < marray.length; i++)
      references.get(indexMap.get(i + 1)).setValueHolder(marray[i]);
  }

  /**
   * Fills the last n positions, so missing, 4, missing, 7 becomes two cleared elements, then 4, 7.
   */
  private void alignRight() {
    ValueHolder[] marray= getNotmissingValues();
    clear();
    for (int i= getSize() - marray.length, j= 0; i < getSize();i++, j++)
      references.get(indexMap.get(i + 1)).setValueHolder(marray[j]);
  }

  @Override
  public void align(int direction) {
    // A direction other than ALIGN_LEFT or ALIGN_RIGHT does nothing in scalar mode.
    if (containsArrays) {
      for (IValueHolderAssignable ref : references.values())
        ((QArray) ref).align(direction);
    } else {
      // 1 aligns left, 2 aligns right
      if (direction == ALIGN_LEFT)
        alignLeft();
      else
      if (direction == ALIGN_RIGHT)
        alignRight();
    }
  }

  @Override
  public void rotateLeft(int times) {
    if (containsArrays) {
      for (IValueHolderAssignable ref : references.values())
        ((QArray) ref).rotateLeft(times);
    } else {
      // Each pass shifts every element one place toward index 1 and puts a copy of the old first
      // element last, so a, b, c with times 1 becomes b, c, a. Zero or a negative times does
      // nothing.
      ValueHolder last;
      while (times > 0) {
        last= new ValueHolder(references.get(indexMap.get(1)).getValueHolder());
        for (int i= 1; i < getSize(); i++)
          references.get(indexMap.get(i)).setValueHolder(references.get(indexMap.get(i+1)).getValueHolder());
        references.get(indexMap.get(getSize())).setValueHolder(last);
        times--;
      }
    }
  }

  @Override
  public void loadVariables(List<Variable> varList, boolean uniqueMode) {
    // Scalar mode clears all elements and then fills positions in order, expanding array variables
    // element by element. A missing value, or a repeat in unique mode, still uses up a position
    // and leaves it cleared. With size 3, x=5 and an array 5, missing, 2 in unique mode, the
    // result is 5, cleared, cleared.
    if (containsArrays) {
      for (IValueHolderAssignable ref : references.values())
        ((QArray)ref).loadVariables(varList, uniqueMode);
    } else {
      Set<ValueHolder> mlist= uniqueMode?new HashSet<>():null;
      clear();
      int idx= 0;
      for (Variable var : varList) {
        if (idx == getSize())
          break;
        if (var.isArray()) {
          if (var instanceof CVarArrayAccessNode)
            var= ((CVarArrayAccessNode) var).getVariable();
          ValueHolder[] array= ((QArray) var).getArray();
          for (ValueHolder vh : array) {
            if (vh.isNotMissing() && (!uniqueMode || mlist.add(new ValueHolder(vh))))
              references.get(indexMap.get(idx + 1)).setValueHolder(vh);
            if (++idx == getSize())
              break;
          }
        } else {
          ValueHolder vh= var.getValueHolder();
          if (vh.isNotMissing()) {
            if (!uniqueMode || mlist.add(new ValueHolder(vh)))
              references.get(indexMap.get(idx + 1)).setValueHolder(vh);
          }
          idx++;
        }
      }
    }
  }

  @Override
  public AsciiFormatDescriptor getDefaultAsciiFormat() {
    return null;
  }

  @Override
  public boolean writeData() {
    return false;
  }
}
