/*
 * Base for named interview variables that hold several indexed entries: subclasses supply the
 * index check, text access and value assignment declared here, and every instance reports itself
 * as an array.
 */
package quabedex.base.qarrays;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.named.NamedVariable;

public abstract class QAbstractArray extends NamedVariable {
    QAbstractArray(String pname, InterviewDocument doc) {
        super(pname,doc);
    }

    public abstract boolean hasIndex(int pi);
    public abstract String getText(int pi);
    public abstract void setText(int pi, String ps);
    public abstract void setValue(ValueHolder pvh, int pindex);

    @Override
    public boolean isArray(){
        return true;
    }
}
