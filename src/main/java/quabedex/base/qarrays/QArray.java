/*
 * Holds a fixed-size numeric array variable whose entries are ValueHolder objects, addressed from
 * outside by 1-based positions and stored at position minus one. Constructors set the size and an
 * init mode, and clear() uses that mode to refill the slots either with missing values or with the
 * numbers 1..n. Reading, searching and aggregate methods skip unset holders, while the reordering
 * methods (align, shuffle, rotateLeft, removeDuplicates) change the shared backing array in place.
 * The export methods turn the same entries into CSV columns, JSON entities and a column-map
 * include line.
 */
package quabedex.base.qarrays;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import quabedex.Utils;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;

public class QArray extends QAbstractArray {
    public static final int INIT_MISSING = 1;
    public static final int INIT_POSITION = 2;

    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Backing store in which 1-based position p lives at index p-1; its length is the variable's
     * size and stays fixed after construction.
     */
    private ValueHolder[] array;
    /**
     * Either INIT_MISSING or INIT_POSITION; clear() reads it every time it runs, so alignRight and
     * setStringValue also refill according to it.
     */
    private int initMode;

    // initMode = INIT_MISSING; initialize all Array values as missing
    public QArray(String pname, int psize, InterviewDocument doc, boolean makeAsciiFormat) {
        this(pname, psize, doc, makeAsciiFormat, INIT_MISSING);
    }

    // pinitMode = INIT_POSITION initializes array value at index i with value i
    public QArray(String pname, int psize, InterviewDocument doc, boolean makeAsciiFormat, int pinitMode) {
        this(pname, psize, doc, makeAsciiFormat, pinitMode, Variable.VARTYPE.UNDEFINED);
    }

    /**
     * Adopts the caller's array object as the backing store without calling clear(), so the given
     * holders are kept as they are and any later change is seen through both references.
     */
    public QArray(String pname, InterviewDocument qd, boolean pasci, int pinitMode, Variable.VARTYPE pvarType,
                  ValueHolder[] pvalueHolders) {
        super(pname, qd);

        type = pvarType;
        array = pvalueHolders;

        initMode = pinitMode;

        if(pasci)
            setAsciiFormat(getDefaultAsciiFormat());
        else
            setAsciiFormat(null);
    }

    public QArray(String pname, int psize, InterviewDocument doc, boolean makeAsciiFormat, int pinitMode, Variable.VARTYPE pvarType) {
        super(pname,doc);

        type = pvarType;
        array = new ValueHolder[psize];

        initMode = pinitMode;

        // Needed before any other call, because the new array's slots are null until clear() fills
        // them for either init mode.
        clear();

        if (makeAsciiFormat)
            setAsciiFormat(getDefaultAsciiFormat());
        else
            setAsciiFormat(null);
    }

    public ValueHolder[] getArray() {
        return array;
    }

    @Override
    public String[] getCSVHeader() {
        // Builds one column name per position, numbered from 1; for export name q5 and size 3 this
        // gives $Mq5_1, $Mq5_2 and $Mq5_3.
        String exportName = getExportName();
        String[] res = new String[getSize()];
        for (int i = 1; i <= getSize(); i++) {
            res[i - 1] = "$M" + exportName + "_" + i;
        }
        return res;
    }

    @Override
    public String[] getCSVCells(String expectedIV) {
        // First reloads the whole array from the given space-separated string, so the cells show
        // that string's values rather than the previous contents; unset positions become empty
        // cells.
        setStringValue(expectedIV);

        String[] res = new String[getSize()];

        ValueHolder[] vhs = getArray();
        for (int i = 0; i < getSize(); i++) {
            ValueHolder vh = vhs[i];
            String s = "";
            if(vh.isSet())
                s = "" + Variable.floatToDataFormat.format(vh.val);

            res[i] = s;
        }
        return res;
    }

    @Override
    public List<JsonDataEntity> getJsonDataEntities() {
        ValueHolder[] valueHolders = getArray();
        List<JsonDataEntity> lde = new ArrayList<>(valueHolders.length);
        for (int i = 0; i < valueHolders.length; i++) {
            ValueHolder vh = valueHolders[i];
            // Entity names are numbered from 1 to match the CSV header; unset holders are exported
            // with a null value.
            String name = getExportName() + "_" + (i + 1);
            String value = null;
            if(vh.isSet())
                value = "" + Variable.floatToDataFormat.format(vh.val);
            JsonDataEntity jde = new JsonDataEntity(DATATYPE.m, name, value);
            lde.add(jde);
        }
        return lde;
    }

    @Override
    public boolean hasIndex(int pi) {
        if (pi > 0 && pi <= array.length)
            return true;

        return false;
    }

    @Override
    public AsciiFormatDescriptor getDefaultAsciiFormat() {
        // One field per entry, each 10 characters wide, with the count taken from the current
        // array length.
        return new AsciiFormatDescriptor(getArray().length, 10, "#.######", DATATYPE.m);
    }

    public void copy(QArray pqa) {
        int thisSize = getSize();
        int copySize = pqa.getSize();
        // Copies only as many entries as the smaller array holds; the holder references are
        // copied, so afterwards both arrays share those ValueHolder objects and a set() through
        // one is visible in the other.
        thisSize = copySize < thisSize ? copySize : thisSize;

        if (thisSize < 0)
            return;

        System.arraycopy(pqa.getArray(), 0, getArray(), 0, thisSize);
    }

    // colmap: beginning , ragged, excel colspan
    @Override
    public GtcIncludeMeta createExportedInc(Colmap colmap, StringList outerr) {

        // Without a column-map entry for this name nothing is written to outerr and null is
        // returned.
        ColmapEntry colmapEntry = colmap.get(name);
        if (colmapEntry == null)
            return null;

        int beginning = colmapEntry.getStartColumn();
        int ragged = colmapEntry.getWidthPerValue();

        int valueCount = colmapEntry.getNumValues();

        // Total width is the number of values times the width of each; for start 10, 4 values and
        // 2 columns each, the line becomes "MultiQ q = 10 8 2;" with q the export name.
        int width = valueCount * ragged;

        outerr.add("");

        String varname = interview.getExportName(this.name);
        String arrayTypedef = "MultiQ " + varname + " = " + beginning + " " + width + " " + ragged + ";";
        outerr.add(arrayTypedef);

        if (exportText != null) {
            String unquoted = ParserTools.removeInvalidChars(exportText.toString());
            outerr.add(String.format("text=\"%s\";", unquoted));
        }
        if (exportTitle != null) {
            String unquoted = ParserTools.removeInvalidChars(exportTitle.toString());
            outerr.add(String.format("title=\"%s\";", unquoted));
        }

        GtcIncludeMeta res = new GtcIncludeMeta();
        res.getChaptervars().put(varname, chapter);
        res.getFormeans().add(varname);

        return res;

    }

    @Override
    public ValueHolder getByIndex(int pi) {
        ValueHolder[] vhs = getArray();
        // Converts the 1-based position to an array index; position 0, negative positions or
        // positions beyond the size give a missing holder instead of an exception.
        --pi;

        if(pi > -1 && pi < vhs.length)
            return vhs[pi];
        else
            return ValueHolder.getMissing();
    }

    @Override
    public ValueHolder getValue() {
        ValueHolder[] vhs = getArray();
        double sum = 0;
        for (ValueHolder vh : vhs) {
            if (vh.isSet())
                sum += vh.val;
        }
        ValueHolder res = new ValueHolder(sum);
        return res;
    }

    @Override
    public String getText(int pi) {
        return getByIndex(pi).toString();
    }

    @Override
    public void setText(int pi, String ps) {
    }


    @Override
    public void setValue(ValueHolder pvh, int pi) {
        // Out-of-range positions are ignored silently; in range, the existing holder is updated
        // through set() and is not replaced.
        --pi;

        ValueHolder vhs[] = getArray();
        if(pi > -1 && pi < vhs.length)
            vhs[pi].set(pvh);
    }

    /**
     * Puts the value into the first missing slot and changes nothing when no slot is missing.
     */
    public void addValue(ValueHolder pvh) {
        ValueHolder[] vhs = getArray();
        for (ValueHolder vh : vhs) {
            if (vh.isMissing()) {
                vh.set(pvh);
                break;
            }
        }
    }

    @Override
    public boolean hasValue(ValueHolder pvh) {
        int pos = getIndex(pvh);
        if(pos != -1)
            return true;
        else
            return false;
    }

    /**
     * Returns a 0-based index, unlike the 1-based positions used by getByIndex and setValue, and
     * -1 when there is no match; equality is ValueHolder.equals.
     */
    public int getIndex(ValueHolder pvh) {
        ValueHolder[] vhs = getArray();

        for (int i = 0; i < vhs.length; i++) {
            if (vhs[i].equals(pvh))
                return i;
        }

        return -1;
    }

    @Override
    public boolean hasValueBetween(ValueHolder startValue, ValueHolder endValue) {
        if (startValue.state != endValue.state)
            return false;

        ValueHolder[] vhs = getArray();

        for (ValueHolder vh : vhs) {
            if (startValue.isMissing() && vh.isMissing()) {
                return true;
            }

            if (vh.isSet()) {
                if (startValue.val <= vh.val && vh.val <= endValue.val) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getNum() {
        int res = 0;
        ValueHolder[] vhs = getArray();
        for (ValueHolder vh : vhs) {
            if (vh.isSet())
                res++;
        }

        return res;
    }

    @Override
    public int getSize() {
        return getArray().length;
    }

    public int count(ValueHolder pvh) {
        ValueHolder[] vhs = getArray();
        int numAppearances = 0;
        for (ValueHolder vh : vhs) {
            if (vh.equals(pvh))
                numAppearances++;
        }

        return numAppearances;
    }

    /**
     * Returns 1 as soon as a set value repeats and 0 otherwise; missing entries are never counted
     * as duplicates, and the set relies on ValueHolder equality and hashing.
     */
    public double hasDuplicateValues() {
        Set<ValueHolder> set = new HashSet<ValueHolder>();

        ValueHolder[] vhs = getArray();

        for(ValueHolder vh : vhs){
            if (vh.isSet()){
                if(set.contains(vh)){
                    return 1;
                }else{
                    set.add(vh);
                }
            }
        }

        return 0;
    }

    /**
     * Returns the set holders themselves in array order, not copies.
     */
    public List<ValueHolder> getList() {
        List<ValueHolder> res = new ArrayList<ValueHolder>();
        ValueHolder[] vhs = getArray();
        for (ValueHolder vh : vhs) {
            if (vh.isSet())
                res.add(vh);
        }
        return res;
    }

    @Override
    public ValueHolder getMax() {
        ValueHolder max = null;
        ValueHolder[] arr = getArray();

        for(ValueHolder vh : arr){
            if (vh.isSet() && (max == null || vh.val > max.val)){
                max = vh;
            }
        }

        // With no set entry the result is a new holder of Double.MIN_VALUE; otherwise the stored
        // holder with the largest value, the first one on ties.
        return max == null ? new ValueHolder(Double.MIN_VALUE) : max;
    }

    /**
     * Returns the 1-based position of the largest set value, the first one on ties, and 0 when
     * nothing is set because index stays -1.
     */
    public int getMaxValIndex() {
        ValueHolder[] arr = getArray();

        int index = -1;
        double max = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < arr.length; i++) {
            ValueHolder vh = arr[i];

            if (vh.isSet()) {
                if (vh.val > max) {
                    max = vh.val;
                    index = i;
                }
            }
        }
        return index + 1;
    }

    public int getMinValIndex() {
        ValueHolder[] arr = getArray();

        int index = -1;
        double min = Double.POSITIVE_INFINITY;

        for (int i = 0; i < arr.length; i++) {
            ValueHolder vh = arr[i];

            // Only set entries can become the minimum; like getMaxValIndex, the result is 1-based,
            // prefers the first tie and is 0 when nothing is set.
            if (vh.val < min) {
                if (vh.isSet()) {
                    min = vh.val;
                    index = i;
                }
            }
        }
        return index + 1;
    }

    @Override
    public String getValueString() {
        StringJoiner sj = new StringJoiner(" ");
        ValueHolder[] arr = getArray();
        for (ValueHolder vh : arr) {
            sj.add(vh.dataString());
        }
        return sj.toString();
    }

    @Override
    public void setStringValue(String ps) {
        clear();

        // Tokens are matched to positions in order; surplus tokens are dropped, and positions
        // without a token keep the value clear() gave them.
        String[] tmp = ps.split("\\s+");
        ValueHolder[] arr = getArray();
        int minLen = Math.min(tmp.length, arr.length);

        for (int i = 0; i < minLen; i++) {
            arr[i].loadDataString(tmp[i]);
        }
    }

    @Override
    public String getText() {
        return getValueString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QArray name: ").append(name).append("; values:");
        ValueHolder[] arr = getArray();
        for (ValueHolder vh : arr)
            sb.append("(").append(vh).append(") ");

        return sb.toString();
    }

    /**
     * Replaces every slot with a missing holder regardless of initMode, which alignLeft and
     * loadVariables depend on.
     */
    private void clearMissing() {
        for (int i = 0; i < array.length; i++) {
            array[i] = ValueHolder.getMissing();
        }
    }

    @Override
    public void clear() {
        if (initMode == INIT_MISSING) {
            clearMissing();
        } else if (initMode == INIT_POSITION) {
            ValueHolder[] arr = getArray();
            for (int i = 0; i < arr.length; i++)
                arr[i] = new ValueHolder(i + 1);
        }
    }

    /**
     * Copies the entries into a pool, then for each slot draws an index from the shrinking pool
     * and moves the pool's last entry into the drawn slot so no entry is picked twice.
     */
    public void shuffle() {
        ValueHolder[] vhs = getArray();
        int vhsLength = vhs.length;
        ValueHolder[] tmp = new ValueHolder[vhsLength];
        System.arraycopy(vhs, 0, tmp, 0, vhsLength);

        for (int i = 0; i < vhs.length; i++) {
            vhsLength--;
            int randIndex = Utils.randInt(0, vhsLength);

            vhs[i] = tmp[randIndex];

            tmp[randIndex] = tmp[vhsLength];
        }
    }

    private ValueHolder[] getNotmissingValues() {
        return getList().toArray(new ValueHolder[0]);
    }

    /**
     * Clears every holder equal to the value in place, so all occurrences become missing and the
     * array keeps its size.
     */
    public void remove(ValueHolder value) {
        ValueHolder[] vh = getArray();
        for(ValueHolder v : vh) {
            if(v.equals(value)) {
                v.clear();
            }
        }
    }

    /**
     * Keeps the first occurrence of each set value and clears later equal holders in place; for
     * [3,5,3] the result is [3,5,missing].
     */
    public void removeDuplicates() {
        ValueHolder[] arr = getArray();

        if(arr == null)
            return;

        Set<ValueHolder> set = new HashSet<ValueHolder>();

        for(ValueHolder vh : arr){
            if (vh.isSet()){
                if(set.contains(vh)){
                    vh.clear();
                }else{
                    set.add(vh);
                }
            }
        }
    }

    private void alignLeft() {
        ValueHolder[] arr = getArray();

        if(arr == null)
            return;

        // The set holders are collected before clearMissing replaces the slots, so they survive as
        // sources; for [missing,4,missing,2] the result is [4,2,missing,missing].
        ValueHolder[] notMissingValues = getNotmissingValues();
        clearMissing();

        for(int i = 0; i < notMissingValues.length; i++)
            arr[i].set(notMissingValues[i]);
    }

    private void alignRight() {
        ValueHolder[] arr = getArray();

        if(arr == null)
            return;

        ValueHolder[] notMissingValues = getNotmissingValues();
        // Uses clear(), not clearMissing(), so the leading free slots follow initMode;
        // [missing,4,missing,2] becomes [missing,missing,4,2] in INIT_MISSING mode and [1,2,4,2]
        // in INIT_POSITION mode.
        clear();

        for(int i = 0; i < notMissingValues.length; i++)
            arr[arr.length - notMissingValues.length + i].set(notMissingValues[i]);
    }

    public void align(int mode) {
        if (mode == ALIGN_LEFT)
            alignLeft();
        else if (mode == ALIGN_RIGHT)
            alignRight();
    }

    /**
     * Moves the first irot entries to the end, so [a,b,c,d] rotated by 1 becomes [b,c,d,a]; irot
     * must be between 0 and the size, otherwise System.arraycopy throws.
     */
    public void rotateLeft(int irot) {
        ValueHolder[] vhs = getArray();
        ValueHolder[] stored = new ValueHolder[irot];

        System.arraycopy(vhs, 0, stored, 0, irot);
        System.arraycopy(vhs, irot, vhs, 0, vhs.length - irot);
        System.arraycopy(stored, 0, vhs, vhs.length - irot, irot);

    }

    public void loadVariables(List<Variable> v, boolean clone) {
        List<ValueHolder> list = clone ? new LinkedList<ValueHolder>() : null;

        clearMissing();

        // j counts the positions filled so far; a missing source value still uses up a position,
        // so it stays missing after clearMissing.
        int j = 0;
        for (Variable var : v) {
            if (j == getArray().length)
                break;

            if (var.isArray()) {
                Variable that;
                // An array-access node is unwrapped to the variable it refers to, and that
                // variable is then read as a QArray.
                if (var instanceof CVarArrayAccessNode) {
                    that = ((CVarArrayAccessNode) var).getVariable();
                } else {
                    that = var;
                }

                ValueHolder[] vhs = ((QArray) that).getArray();

                for (ValueHolder vh : vhs) {
                    // Array sources are expanded entry by entry; for size 3 with sources [5] and
                    // [7,missing,9] the result is [5,7,missing] and 9 is dropped once the array is
                    // full.
                    if (vh.isSet() && (!clone || list.add(new ValueHolder(vh)))) {
                        setValue(vh, ++j);
                    } else {
                        j++;
                    }

                    if (j == getArray().length)
                        break;
                }

            } else {
                ValueHolder vh = var.getValue();
                if (vh.isSet() && (!clone || list.add(new ValueHolder(vh)))) {
                    setValue(vh, ++j);
                } else {
                    j++;
                }
            }
        }

    }
}
