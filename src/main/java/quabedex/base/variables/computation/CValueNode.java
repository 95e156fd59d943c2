/*
 * Holds a constant or assignable value in a single ValueHolder. getValue returns that same holder
 * instance, and setValue and setStringValue change it in place, so a holder obtained earlier sees
 * later assignments.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;

public class CValueNode extends Variable {
    private ValueHolder val;

    public CValueNode(String init, InterviewDocument interview) {
	super(interview);
	// Each constructor creates its own holder from the given string or holder.
	val=new ValueHolder(init);
    }

    public CValueNode(ValueHolder vh, InterviewDocument interview) {
	super(interview);
	val=new ValueHolder(vh);
    }

    @Override
    public ValueHolder getValue() {
	return val;
    }

    @Override
    public void setValue(ValueHolder vh) {
	val.set(vh);
    }

    @Override
    public void setStringValue(String s) {
	val.loadDataString(s);
    }

    @Override
    public String getValueString() {
	return val.dataString();
    }

    @Override
    public boolean isAssignable() {
	return true;
    }

}
