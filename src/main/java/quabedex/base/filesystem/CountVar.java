/*
 * Integer counter variable of type COUNT, with no ASCII format or script creator. It is set from
 * text through ParserTools.parseInt, can be incremented, decremented or set directly, and clear
 * resets it to zero.
 */
package quabedex.base.filesystem;

import quabedex.base.ParserTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IClearableVariable;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

public class CountVar extends NamedVariable implements IClearableVariable{
	private int val;
	
	public CountVar(String name, InterviewDocument doc) {
		super(name, doc);
		setAsciiFormat(null);
		setScriptCreator(null);
		type=Variable.VARTYPE.COUNT;
	}
	
	@Override
	public ValueHolder getValueHolder() {
		return new ValueHolder(val);
	}
	
	@Override
	public String getValueString() {
		// The int is written through the inherited floatToDataFormat rather than plain toString.
		return floatToDataFormat.format(val);
	}
	
	@Override
	public void setStringValue(String valString) {
		val=ParserTools.parseInt(valString);
	}

	@Override
	public void clear() {
		val=0;
	}
	
	public void inc() {
		val++;
	}
	
	public void dec() {
		val--;
	}
	
	public void setVal(int val) {
		this.val=val;
	}
}
