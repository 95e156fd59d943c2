/*
 * Accesses one element of a VarArray through an index expression. The index is parsed once in the
 * constructor but evaluated again by getVariable() on each call. Every override except init()
 * forwards to the element picked at that moment, so the same node reaches different elements as
 * the index variable changes.
 */
package quabedex.base.variables.computation;

import java.util.LinkedList;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.VarArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class CVarArrayAccessNode extends Variable {

    private VarArray array;
    private Variable indexVar;

    public CVarArrayAccessNode(VarArray arr, Token[] ct, InterviewDocument interview) {
	super(interview);
	this.array=arr;
	indexVar=ComputeParser.parse(ct,interview);
    }

    public NamedVariable getVariable() {
	// Adding 0.001 before truncation absorbs floating-point error: 2.9999 becomes 3.0009 and then
	// 3, while 3.2 still gives 3.
	int indexInt=(int)(indexVar.getValue().val+0.001);
	ApplicationContext ac=interview.getApplicationContext();
	// Only in debug mode is an index of zero or below clamped to 1, so -2 becomes 1; outside debug
	// mode the raw index goes to the array.
	if (ac.debug() && indexInt<=0) 
	    indexInt=1;
	return array.getVariable(indexInt);
    }
    
    @Override
    public void init() {
	// Only the array is initialised here, because the index expression was already parsed in the
	// constructor.
	array.init();
    }

    @Override
    public boolean hasValues(LinkedList<ValueHolder> l) {
	return getVariable().hasValues(l);
    }

    @Override
    public boolean hasValue(ValueHolder v) {
	return getVariable().hasValue(v);
    }

    @Override
    public ValueHolder getByIndex(int i) {
	return getVariable().getByIndex(i);
    }

    public VarArray getVarArray() {
	return array;
    }

    @Override
    public ValueHolder getValue() {
	return getVariable().getValue();
    }

    @Override
    public int getNum() {
	return getVariable().getNum();
    }

    @Override
    public int getSize() {
	return getVariable().getSize();
    }

    @Override
    public ValueHolder getQuotaTarget() {
	return getVariable().getQuotaTarget();
    }

    @Override
    public ValueHolder getMax() {
	return getVariable().getMax();
    }

    @Override
    public String getText() {
	Variable v=getVariable();
	// Unlike the other forwarding methods, getText checks for a null element and then returns an
	// empty string.
	return (v==null) ? "" : v.getText();
    }

    @Override
    public boolean isAssignable() {
	return getVariable().isAssignable();
    }

    @Override
    public boolean isArray() {
	return getVariable().isArray();
    }

    @Override
    public void clear() {
	getVariable().clear();
    }

    @Override
    public void setValue(ValueHolder v) {
	getVariable().setValue(v);
    }

    @Override
    public void setStringValue(String s) {
	getVariable().setStringValue(s);
    }

    @Override
    public void setText(String s) {
	getVariable().setText(s);
    }

    @Override
    public String toString() {
	return getVariable().toString();
    }

    @Override
    public String getValueString() {
	return getVariable().getValueString();
    }

    @Override
    public boolean hasValueBetween(ValueHolder a, ValueHolder b) {
	return getVariable().hasValueBetween(a, b);
    }

    @Override
    public boolean isTextArray() {
	return getVariable().isTextArray();
    }

    @Override
    public boolean writeData() {
	return getVariable().writeData();
    }
    
}
