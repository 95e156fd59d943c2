package quabedex.interview.qarrays;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.SORT_DIRECTION;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.misc.Utils;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;

/**
 * Array variable holding multiple numeric values.
 */
public class QArray extends QAbstractArray {

  /**
   * Align left as a type of positioning
   */
  public static final int ALIGN_LEFT = 1;
  /**
   * align right as a type of positioning
   */
  public static final int ALIGN_RIGHT = 2;

  /**
   * constructor flag: init QArray with missingvalues
   */
  public static final int INIT_MISSING = 1;

  /**
   * constructor flag: init QArray with the positions 1..n
   */
  public static final int INIT_POSITION = 2;

  /**
   * The length is fixed at construction. Most writes mutate the held objects through set().
   * clear() with INIT_POSITION, clearMissing(), shuffle, sort and copy replace the slot references
   * instead.
   */
  private final ValueHolder[] array;
  private LabelGroup labels = null;
  /**
   * clear() only writes for INIT_MISSING or INIT_POSITION. For any other value it leaves the slots
   * unchanged.
   */
  private final int initMode;

  public QArray(String name, int size, InterviewDocument interview, boolean isExported, int initMode) {
    super(name, interview);
    type = Variable.VARTYPE.QARRAY;
    array = new ValueHolder[size];
    this.initMode = initMode;
    // This must run after initMode is assigned, because clear() branches on it.
    clear();

    if (isExported) {
      setAsciiFormat(getDefaultAsciiFormat());
    } else {
      setAsciiFormat(null);
    }
  }
  /**
   * The given array is adopted as-is, not copied, and clear() is not called. Its length and
   * contents become this variable's elements.
   */
  public QArray(String name, InterviewDocument interview, boolean isExported, int initMode, ValueHolder[] resolution) {
    super(name, interview);
    type = Variable.VARTYPE.QARRAY;
    array = resolution;
    this.initMode = initMode;

    if (isExported) {
      setAsciiFormat(getDefaultAsciiFormat());
    } else {
      setAsciiFormat(null);
    }

  }

  /**
   * Constructor.
   *
   * @param name       Variable-Name
   * @param size       Size of internal ValueHolder-array
   * @param interview  interview-Instance
   * @param isExported true if variable should be exported
   */
  public QArray(String name, int size, InterviewDocument interview, boolean isExported) {
    this(name, size, interview, isExported, INIT_MISSING);
  }

  @Override
  public void clear() {
    if (initMode == INIT_MISSING) {
      clearMissing();
    } else if (initMode == INIT_POSITION) {
      ValueHolder[] arrayHolder = getArray();
      for (int i = 0; i < arrayHolder.length; i++) {
        // Positions are 1-based. For example, size 3 gives 1, 2, 3.
        arrayHolder[i] = new ValueHolder(i + 1);
      }
    }
  }

  @Override
  public AsciiFormatDescriptor getDefaultAsciiFormat() {
    return new AsciiFormatDescriptor(getArray().length, 10, "#.######", DATATYPE.m);
  }

  @Override
  public String[] getCSVHeader() {
    String[] header = new String[getSize()];
    for (int i = 1; i <= getSize(); i++) {
      // Column suffixes are 1-based. For example, export name X with size 2 gives "$MX_1" and
      // "$MX_2".
      header[i - 1] = "$M" + getExportName() + "_" + i;
    }
    return header;
  }

  @Override
  public String[] getCSVCells(String dataString) {
    setStringValue(dataString);
    String[] cells = new String[getSize()];
    ValueHolder[] arrayHolder = getArray();
    for (int i = 0; i < getSize(); i++) {
      ValueHolder aValueHolder = arrayHolder[i];
      String valueStr = "";
      // A missing element becomes an empty cell, so every row still has getSize() cells.
      if (aValueHolder.isNotMissing()) {
        valueStr += floatToDataFormat.format(aValueHolder.getValue());
      }
      cells[i] = valueStr;
    }
    return cells;
  }

  @Override
  public List<JsonDataEntity> getJsonDataEntities() {
    ValueHolder[] arrayHolder = getArray();
    List<JsonDataEntity> entities = new ArrayList<>(arrayHolder.length);
    for (int i = 0; i < arrayHolder.length; i++) {
      ValueHolder aValueHolder = arrayHolder[i];
      String columnName = getExportName() + "_" + (i+1);
      // Missing elements become a null value here, not an empty string as in the CSV cells. The
      // column name has no "$M" prefix.
      String valueStr = null;
      if (aValueHolder.isNotMissing()) {
        valueStr = "" + floatToDataFormat.format(aValueHolder.getValue());
      }
      entities.add(new JsonDataEntity(DATATYPE.m, columnName, valueStr));
    }
    return entities;
  }

  private void clearMissing() {
    for (int i = 0; i < array.length; i++) {
      array[i] = ValueHolder.createWithMissing();
    }
  }

  /**
   * This returns the internal array itself, so writes through it change this variable.
   */
  public ValueHolder[] getArray() {
    return array;
  }

  /**
   * Indicates whether the array contains the given value.
   *
   * @param value value to be checked
   * @return true if arrays contains value
   */
  @Override
  public boolean valueEqualTo(ValueHolder value) {
    ValueHolder[] thisArray = getArray();
    int foundIdx = -1;
    for (int i = 0; i < thisArray.length; i++) {
      if (thisArray[i].equals(value)) {
        foundIdx = i;
        break;
      }
    }
    return (foundIdx != -1);
  }

  /**
   * Returns value-holder referenced by index.
   * Note that indizes start by 1.
   * This function will never show any errors if idx is out of bounds.
   *
   * @param idx index of element accessed
   * @return the ValueHolder referenced by idx, or a missing value if out of bounds
   */
  @Override
  public ValueHolder getByIndex(int idx) {
    ValueHolder[] thisArray = getArray();
    // The index is 1-based: idx 1 maps to slot 0. For idx 0 or idx above the size, a missing
    // holder not stored in the array is returned, without an error.
    int workIdx = idx - 1;
    if (workIdx > -1 && workIdx < thisArray.length) {
      // The element itself is returned, so calling set() on it changes the array.
      return thisArray[workIdx];
    }
    return ValueHolder.createWithMissing();
  }

  /**
   * Returns sum of all (non-missing) values in the array
   *
   * @return a new ValueHolder which contains the sum
   */
  @Override
  public ValueHolder getValueHolder() {
    ValueHolder[] thisArray = getArray();
    double sum = 0.0;

    for (ValueHolder aThisArray : thisArray) {
      // Missing elements are skipped. An empty or all-missing array sums to 0.0, not to a missing
      // value.
      if (aThisArray.isNotMissing()) {
        sum += aThisArray.getValue();
      }
    }
    return new ValueHolder(sum);
  }

  /**
   * Returns number of non-missing elements
   *
   * @return Number of non-missing elements in the array
   */
  @Override
  public int getNum() {
    ValueHolder[] thisArray = getArray();
    int cnt = 0;
    for (ValueHolder aThisArray : thisArray) {
      if (aThisArray.isNotMissing()) {
        cnt++;
      }
    }
    return cnt;
  }

  /**
   * Returns size of internal array
   *
   * @return element count of internal array
   */
  @Override
  public int getSize() {
    return getArray().length;
  }

  /**
   * Returns maximum value in the array.
   *
   * @return maximum value of the array
   */
  @Override
  public ValueHolder getMax() {
    ValueHolder result = null;
    for (ValueHolder holder : getArray()) {
      if (holder.isNotMissing()) {
        if (result == null || holder.getValue() > result.getValue()) {
          result = holder;
        }
      }
    }
    return result == null ? new ValueHolder(-Double.MAX_VALUE) : result;
  }

  /**
   * Indicates whether the array contains a value with a value between
   * lower and upper boundaries.
   * If the boundaries are set as Missing, only another Missing-value will lead
   * to a true-return.
   *
   * @param lower lowerboundary of value-search
   * @param upper upperboundary of value-search
   * @return true if array contains a value between boundaries
   */
  @Override
  public boolean hasValueBetween(ValueHolder lower, ValueHolder upper) {
    // Both bounds must agree on being missing. If only one is missing, the result is false
    // whatever the array holds.
    if (lower.isMissing() != upper.isMissing()) {
      return false;
    }
    for (ValueHolder holder : getArray()) {
      if (lower.isMissing() && holder.isMissing()) {
        return true;
      }
      if (!holder.isMissing()) {
        // Both bounds are inclusive. For example, [2, 5] matches 2 and 5.
        if (lower.getValue() <= holder.getValue() && holder.getValue() <= upper.getValue()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Get a string representation of the variable value.
   *
   * @return text of variable value
   */
  @Override
  public String getText() {
    return getValueString();
  }

  /**
   * Returns a string representation of the data.
   * (blank separated)
   *
   * @return string representation of contained data
   */
  @Override
  public String getValueString() {
    StringJoiner joiner = new StringJoiner(" ");
    ValueHolder[] thisArray = getArray();
    for (ValueHolder valueHolder : thisArray) {
      joiner.add(valueHolder.dataString());
    }
    return joiner.toString();
  }

  /**
   * Sets data of the array to string-representation.
   *
   * @param strVal string with datapoints separated by whitespace
   */
  @Override
  public void setStringValue(String strVal) {
    // clear() runs first, so slots without a matching token fall back to the init state. Extra
    // tokens are ignored. Leading whitespace yields an empty first token from split.
    clear();
    String[] splittedStrings = strVal.split("\\s+");
    ValueHolder[] thisArray = getArray();
    int minSize = Math.min(splittedStrings.length, thisArray.length);
    for (int i = 0; i < minSize; i++) {
      thisArray[i].loadDataString(splittedStrings[i]);
    }
  }

  @Override
  public GtcIncludeMeta createExportedInc(Colmap colmap, StringList sl) {

    ColmapEntry colmapEntry = colmap.get(name);
    // With no colmap entry, nothing is written to sl and null is returned.
    if (colmapEntry == null) {
      return null;
    }
    int startColumn = colmapEntry.getStartColumn();
    int widthPerValue = colmapEntry.getWidthPerValue();
    int numValues = colmapEntry.getNumValues();
    sl.add("");
    String varname = interview.getExportName(name);
    // Example: start 100 with 3 values of width 10 gives "MultiQ v = 100 30 10;".
    sl.add("MultiQ " + varname + " = " + startColumn + " " + (numValues * widthPerValue)
            + " " + widthPerValue + ";");
    if (exportText != null) {
      sl.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(exportText.toString())));
    }
    if (exportTitle != null) {
      sl.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(exportTitle.toString())));
    }
    if (labels != null) {
      sl.add("labels=");
      labels.createGESSScript(sl, "");
      sl.add(";");
    }
    GtcIncludeMeta gtcIncludeMeta = new GtcIncludeMeta();
    gtcIncludeMeta.getChaptervars().put(varname, chapter);
    gtcIncludeMeta.getFormeans().add(varname);
    return gtcIncludeMeta;
  }

  /**
   * The result is 0-based, unlike getByIndex. It is -1 when the value is absent.
   */
  public int getIndex(ValueHolder value) {
    ValueHolder[] thisArray = getArray();
    for (int i = 0; i < thisArray.length; i++) {
      if (thisArray[i].equals(value)) {
        return i;
      }
    }
    return -1;
  }

  public LabelGroup labels() {
    return labels;
  }

  public void setLabels(LabelGroup labels) {
    this.labels = labels;
  }

  /**
   * copy values from another QArray
   *
   * @param source the source-QArray
   */
  public void copy(QArray source) {
    int thisSize = this.getSize();
    int otherSize = source.getSize();
    int copySize = thisSize < otherSize ? thisSize : otherSize;
    int startIdx = 0;
    if (copySize >= startIdx) {
      for (int i = startIdx; i < copySize; i++) {
        this.getArray()[i] = new ValueHolder(source.getArray()[i]);
      }
    }
  }

  /**
   * returns the value-text of an array-element
   *
   * @param idx idx of accessed element
   * @return value-text of array-element
   */
  @Override
  public String getText(int idx) {
    ValueHolder vh = getByIndex(idx);
    ValueLabel vl = null;
    if (labels != null) {
      vl = labels.findValueLabel(vh);
    }
    // Label text is used when a label matches the value; otherwise the value's own text is used.
    return vl == null ? vh.toString() : vl.text();
  }

  @Override
  public void setText(int idx, String text) {
  }

  @Override
  public void setValue(ValueHolder value, int idx) {
    int workIdx = idx - 1;
    ValueHolder[] thisArray = getArray();
    // The value is written into the existing holder. An out-of-range index is ignored without any
    // log.
    if (workIdx > -1 && workIdx < thisArray.length) {
      thisArray[workIdx].set(value);
    }
  }

  /**
   * Lookup index in array.
   *
   * @param idx index of element accessed
   * @return if the index represents a valid array index
   */
  @Override
  public boolean hasIndex(int idx) {
    return (idx > 0) && (idx <= array.length);
  }

  /**
   * add the given value to the first missing position. If no such position exists, nothing happens
   * @param value the value to add
   */
  public void addValue(ValueHolder value) {
    ValueHolder[] thisArray = getArray();
    for (ValueHolder holder : thisArray) {
      // Only the first missing slot is filled. A full array leaves the value unused.
      if (holder.isMissing()) {
        holder.set(value);
        break;
      }
    }
  }

  /**
   * find the number of occurrences of the given value in this QArray
   *
   * @param value given value to count
   * @return number of identical values
   */
  public int count(ValueHolder value) {
    ValueHolder[] thisArray = getArray();
    int cnt = 0;
    for (ValueHolder aThisArray : thisArray) {
      if (aThisArray.equals(value)) {
        cnt++;
      }
    }
    return cnt;
  }

  /**
   * Indicates whether the array contains duplicate values.
   *
   * @return 1.0 if array contains duplicate values, otherwise 0.0
   */
  public double hasDuplicateValues() {
    Set<ValueHolder> ref = new HashSet<>();
    for (ValueHolder holder : getArray()) {
      // Missing elements are not compared, so several missing slots never count as duplicates.
      if (!holder.isMissing()) {
        if (ref.contains(holder)) {
          return 1.0;
        }
        ref.add(holder);
      }
    }
    return 0.0;
  }

  /**
   * generating a list of all non-missing Values in this array
   *
   * @return list of non-missing values
   */
  public List<ValueHolder> getList() {
    // The list holds the array's own holders, so setting one of them changes the array.
    List<ValueHolder> rc = new ArrayList<>();
    for (ValueHolder holder : getArray()) {
      if (!holder.isMissing()) {
        rc.add(holder);
      }
    }
    return rc;
  }

  /**
   * get the Position of the maximum value in the array
   *
   * @return index (1..)
   */
  public int getMaxValIndex() {
    ValueHolder[] thisArray = getArray();
    double maxval = Double.NEGATIVE_INFINITY;
    int maxPos = -1;
    for (int i = 0; i < thisArray.length; i++) {
      ValueHolder holder = thisArray[i];
      // The comparison is strict, so on ties the first position wins. The return is 1-based, and 0
      // means no non-missing element.
      if (!holder.isMissing() && holder.getValue() > maxval) {
        maxval = holder.getValue();
        maxPos = i;
      }
    }
    return ++maxPos;
  }

  /**
   * get the Position of the minimum value in the array
   *
   * @return index (1..)
   */
  public int getMinValIndex() {
    ValueHolder[] thisArray = getArray();
    double minval = Double.POSITIVE_INFINITY;
    int minPos = -1;

    for (int i = 0; i < thisArray.length; i++) {
      ValueHolder holder = thisArray[i];
      if (holder.getValue() < minval && (!holder.isMissing())) {
        minval = holder.getValue();
        minPos = i;
      }
    }
    // The return is 1-based, and 0 means no non-missing element was found.
    return ++minPos;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("QArray name: " + name + "; values:");
    for (ValueHolder valueholder : getArray()) {
      sb.append("(").append(valueholder).append(") ");
    }
    return sb.toString();
  }

  /**
   * Shuffle array
   */
  public void shuffle() {
    ValueHolder[] thisArray = getArray();
    int max = thisArray.length;
    ValueHolder[] tmpArray = new ValueHolder[max];
    // tmpArray[0..max] holds the holders not yet placed.
    System.arraycopy(thisArray, 0, tmpArray, 0, max);

    for (int i = 0; i < thisArray.length; i++) {
      max--;
      int rndIdx = Utils.randInt(0, max);
      thisArray[i] = tmpArray[rndIdx];
      // The last unplaced holder moves into the picked slot. This shrinks the pool by one without
      // losing or repeating a holder.
      tmpArray[rndIdx] = tmpArray[max];
    }
  }

  private ValueHolder[] getNotmissingValues() {
    List<ValueHolder> vhl = getList();
    return vhl.toArray(new ValueHolder[0]);
  }

  public void remove(ValueHolder toremove) {
    for (ValueHolder holder : getArray()) {
      if (holder.equals(toremove)) {
        // Every equal element is cleared in place, not just the first.
        holder.clear();
      }
    }
  }

  /**
   * removeDouble values from the QArray by setting them to missing
   * Strategy:
   * set value to missing if the same value occurs lower in the qarray
   */
  public void removeDuplicates() {
    ValueHolder[] thisArray = getArray();
    if (thisArray == null) {
      return;
    }

    Set<ValueHolder> ref = new HashSet<>();
    for (ValueHolder value : thisArray) {
      if (!value.isMissing()) {
        // The lowest-index occurrence is kept. For example, 3, 5, 3 becomes 3, 5, missing.
        if (ref.contains(value)) {
          value.clear();
        } else {
          ref.add(value);
        }
      }
    }
  }

  private void alignLeft() {
    ValueHolder[] thisArray = getArray();
    if (thisArray == null) {
      return;
    }
    // The holders are collected before clearMissing() puts new holders into the slots. That is why
    // the collected holders keep their values for the copy below. For example, missing, 4,
    // missing, 7 becomes 4, 7, missing, missing.
    ValueHolder[] alignedValues = getNotmissingValues();
    clearMissing();

    for (int i = 0; i < alignedValues.length; i++) {
      thisArray[i].set(alignedValues[i]);
    }
  }

  private void alignRight() {
    ValueHolder[] thisArray = getArray();
    if (thisArray == null) {
      return;
    }
    ValueHolder[] alignedValues = getNotmissingValues();
    clearMissing();

    for (int i = 0; i < alignedValues.length; i++) {
      // The values fill the last slots in order. For example, two values in four slots go to
      // indices 2 and 3.
      thisArray[thisArray.length - alignedValues.length + i].set(alignedValues[i]);
    }
  }

  /**
   * Align values of the QArray to the right or left.
   *
   * @param mode Use ALIGN_LEFT or ALIGN_RIGHT
   */
  public void align(int mode) {
    // Any other mode leaves the array unchanged.
    if (mode == ALIGN_LEFT) {
      alignLeft();
    } else if (mode == ALIGN_RIGHT) {
      alignRight();
    }
  }

  /**
   * rotates the array to left
   * inplace
   *
   * @param leftspace rotate by this distance
   */
  public void rotateLeft(int leftspace) {
    ValueHolder[] thisArray = getArray();
    ValueHolder[] tmp = new ValueHolder[leftspace];
    // leftspace must lie in 0..size, or arraycopy throws. Example: a, b, c, d rotated by 1 gives
    // b, c, d, a.
    System.arraycopy(thisArray, 0, tmp, 0, leftspace);
    // arraycopy handles the overlapping source and destination within the same array correctly.
    System.arraycopy(thisArray, leftspace, thisArray, 0, thisArray.length - leftspace);
    System.arraycopy(tmp, 0, thisArray, (thisArray.length - leftspace), leftspace);
  }

  /**
   * load data from several Variables with certain unique-mode
   *
   * @param src the Varlist to load from
   * @param uniqueMode true= unique values, false= non-unique
   */
  public void loadVariables(List<Variable> src, boolean uniqueMode) {
    Set<ValueHolder> checkset = uniqueMode ? new HashSet<>() : null;
    clearMissing();
    int i = 0;
    for (Variable var : src) {
      // Loading stops once this array is full, and remaining source variables are ignored.
      if (i == getArray().length) {
        break;
      }
      if (var.isArray()) {
        if (var instanceof CVarArrayAccessNode) {
          // Array access nodes are unwrapped to their underlying variable before the cast.
          var = ((CVarArrayAccessNode) var).getVariable();
        }
        QArray toset = (QArray) var;
        ValueHolder[] loadarray = toset.getArray();
        for (ValueHolder vh : loadarray) {
          if (!vh.isMissing() && (!uniqueMode || checkset.add(new ValueHolder(vh)))) {
            setValue(vh, i + 1);
          }
          // The position advances even when a value is skipped, so skipped values leave missing
          // gaps rather than being packed. With unique mode, sources 2, 2, 3 give 2, missing, 3.
          i++;
          if (i == getArray().length) {
            break;
          }
        }
      } else {
        ValueHolder vh = var.getValueHolder();
        if (!vh.isMissing() && (!uniqueMode || checkset.add(new ValueHolder(vh)))) {
          setValue(vh, i + 1);
        }
        i++;
      }
    }
  }

  @Override
  public void setTranslatable(boolean translatable) {
    super.setTranslatable(translatable);
    if (labels != null) {
      // Label texts follow the variable's translatable flag.
      for (TextEntity te : labels.getTextEntities()) {
        te.setToLrs(translatable);
      }
    }
  }

  /**
   * sort array according to the given sort-direction
   *
   * @param sortDir {@link SORT_DIRECTION}
   */
  public void sort(SORT_DIRECTION sortDir) {
    if (sortDir == SORT_DIRECTION.ASC) {
      // This sorts the internal array in place, so references obtained from getArray see the new
      // order. Other directions leave the order unchanged.
      Arrays.sort(array);
    } else if (sortDir == SORT_DIRECTION.DESC) {
      Arrays.sort(array, Collections.reverseOrder());
    }
  }

  @Override
  public void setValueHolder(ValueHolder value) {
  }
}
