/*
 * Constant integer variable: the value is fixed at construction and each getValueHolder call wraps
 * it in a new ValueHolder, with a default ASCII format using pattern "0".
 */
package quabedex.interview.variables;

import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;

public class IntValueVariable extends Variable {
	private final int val;
	public IntValueVariable(int val,InterviewDocument interview) {
		super(interview);
		
		this.val = val;
		this.type = Variable.VARTYPE.INT;
	}
	@Override
	public ValueHolder getValueHolder() {
		return new ValueHolder(val);
	}
	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat() {
		return new AsciiFormatDescriptor(1,20,"0");
	}
	
	
	
}
