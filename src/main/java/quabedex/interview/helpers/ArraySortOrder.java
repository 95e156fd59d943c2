/*
 * Builds a sort order from the numeric values of a questionnaire array. Each non-missing element
 * is read from index 1 up to the array's count and formatted as a whole-number string. The
 * distinct strings are returned in array order. A repeated value is logged as an error on the
 * interview and dropped, so the first occurrence keeps its place.
 */
package quabedex.interview.helpers;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;

public class ArraySortOrder implements ISortableSource {
    private final InterviewDocument interview;
    private final String name;
    private final QArray array;

    public ArraySortOrder(InterviewDocument interview, String name, QArray array) {
        this.interview = interview;
        this.name = name;
        this.array = array;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StringList getSortOrder() {
        StringList res = new StringList();
        Set<String> values = new HashSet<>();
        // Pattern "0" prints no fraction digits, so 3.0 becomes "3" and, with DecimalFormat's
        // default half-even rounding, 2.5 becomes "2".
        DecimalFormat df = new DecimalFormat("0");

        for (int i = 0, num = array.getNum(); i < num; i++) {
            // Array elements are addressed from 1, hence i + 1.
            ValueHolder vh = array.getByIndex(i + 1);
            if (vh.isNotMissing()) {
                String val = df.format(vh.getValue());

                if (StringTools.notNullOrEmpty(val)) {
                    if (values.contains(val)) {
                        interview.writeLog(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in sortorder [%s]", val, name));
                        continue;
                    }
                    values.add(val);
                    res.add(val);
                }
            }
        }
        return res;
    }
}
