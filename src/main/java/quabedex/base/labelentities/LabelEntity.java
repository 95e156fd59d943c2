/*
 * Serves as the base of label-tree nodes linked upward through owner. Flags such as random, fixed,
 * single and always, a filter condition and a restriction list are set through the setters, and
 * handleRestrict then recomputes visibility against a condition. Filter text, group names and
 * column length are resolved by walking the owner chain, and subclass text keys decide which text
 * entities are created. A copy made with the two-entity constructor takes the original's flags,
 * filter and restriction but starts visible.
 */
package quabedex.base.labelentities;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.OpenNumFormat;
import quabedex.base.ParserTools;
import quabedex.base.QComponent;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.interfaces.ISortableElement;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
* Base class of the entities in a label tree (groups, value labels, text labels, split columns).
*/

public abstract class LabelEntity implements ISortableElement
{
/**
 * Type codes held in type; ValueLabel, TextLabel and LabelSplitColumnEntity set theirs in their
 * constructors.
 */
public static final int GROUP=1;
public static final int VALUE=2;
public static final int TEXT=3;
public static final int SPLITCOLUMN=4;

protected String defText;
protected String sortID;
protected boolean random;
public boolean single;
protected boolean always;
protected boolean fixed;
private OpenNumFormat numFormat;
protected int type;
protected boolean visible;
protected ConditionNode flt;
/**
 * Each array holds one variable or a pair giving a range, read by handleRestrict.
 */
protected List<Variable[]> restrict;
protected int counter;
protected LabelEntity owner;
public TextEntity text;
protected TextEntity json;
protected boolean hasInputField;


/**
 * New entities start hidden; visibility becomes true through handleRestrict or the copy
 * constructor.
 */
LabelEntity(LabelEntity owner,String text)
	{
	init();
	this.owner=owner;
	defText=text;
	}

private void init()
	{
	random=false;
	single=false;
	always=false;
	fixed=false;
	numFormat=null;
	visible=false;
	flt=null;
	sortID=null;
	restrict=null;
	}

/**
 * The filter, number format and restriction list are shared with the original, not duplicated;
 * defText, text and json are left for subclasses to set.
 */
LabelEntity(LabelEntity owner, LabelEntity orig)
	{
	random=orig.random;
	single=orig.single;
	always=orig.always;
	fixed=orig.fixed;
	numFormat=orig.numFormat;
	visible=true;
	flt=orig.flt;
	this.owner=owner;
	type=orig.type;
	hasInputField=orig.hasInputField;
	sortID=orig.sortID;
	restrict=orig.getRestrict();
	counter=orig.getCounter();
	}

public LabelEntity()
	{
	}
/**
* Marks item for randomisation. 
* @param recursive true if randomisation should be applied to all subtree elements. 
*/
public void setRandom(boolean val, boolean recursive)
	{
	// Recursion only descends into groups and skips split-column children, which keep their random
	// flag.
	setRandom(val);
	if (!recursive || !(this instanceof LabelGroup)) return;

	for (LabelEntity child : ((LabelGroup)this).getChildren(false)) {
	  if (child.getType() != LabelEntity.SPLITCOLUMN) {
	    child.setRandom(val,recursive);
	  }
	}
	}

public void setFixed(boolean val)
	{
	fixed=val;
	}

public void setRandom(boolean val)
	{
	random=val;
	}

public void setSingle(boolean val)
	{
	single=val;
	}

public void setAlways(boolean val)
	{
	always=val;
	}

public void setOpen() {
  hasInputField = true;
}
public void setNumFormat(OpenNumFormat onf, boolean recursive)
	{
	// Recursion reaches every child, but only ValueLabel entities store the format; other types
	// ignore it.
	setNumFormat(onf);
	if (!recursive || !(this instanceof LabelGroup)) return;
	for (LabelEntity child : ((LabelGroup)this).getChildren(false))
		{
		child.setNumFormat(onf,recursive);
		}
	}

public void setNumFormat(OpenNumFormat onf)
	{
	if (!(this instanceof ValueLabel)) return;
	numFormat=onf;
	}

public void setFlt(Token[] tokens)
	{
	flt=new ConditionNode(tokens);
	}

public void setRestrict(Token[] tokens, InterviewDocument ido)
	{
	restrict=ParserTools.parseVarList(tokens,ido);
	}

public ConditionNode getFlt()
	{
	return flt;
	}

public String getFltString()
	{
	// Example: owner filter a=1 and own filter b=2 give "(a=1) and (b=2)"; with one side set that
	// side is returned alone, and with neither the result is empty.
	String parent="";
	if (owner!=null) parent=owner.getFltString();
	String local="";
	if (flt!=null) local=flt.getDefString();
	String result="";
	if (parent.length()>0 && local.length()>0)
		{
		result="("+parent+") and ("+local+")";
		}
	else if (parent.length()>0) result=parent;
	else if (local.length()>0) result=local;
	return result;
	}

public void setSortID(String s)
	{
	sortID=s;
	}

public String getSortID()
	{
	return sortID;
	}

public void setJson(String defText, InterviewDocument ido)
	{
	// A null text leaves json unset, and json(...) then returns an empty string.
	if (defText==null) return;
	json=ido.createTextEntity("json."+getTextKey(),defText);
	json.setToLrs(false);
	}

public String json(boolean defLang)
	{
	if (json==null) return "";
	String def=defLang?json.getDefString():json.toString();
	if (def==null) def="";
	return def;
	}

/**
* Writes the text representation of this entity.
* @param writer input StringList to add values to.
*/
public abstract void createTxt(StringList writer);

protected abstract String getTextKey();

public boolean isValidLabelValue(int value)
	{
	return false;
	}

public int getType()
	{
	return type;
	}

public String text()
	{
	return text.toString();
	}
public TextEntity textEntity()
  {
  return text;
  }

public void addToList(LinkedList<LabelEntity> list, boolean withHidden, int size)
	{
	// Once the list holds size entries nothing more is added; hidden entities are included only
	// when withHidden is set.
	if (list.size()>=size) return;
	if (withHidden || visible) list.add(this);
	}

public void initConditions(InterviewDocument ido)
	{
	if (flt!=null) flt.init(ido);
	}

public int colLen()
	{
	// Asks the owner chain; an entity without owner and without an override answers -1.
	return owner!=null?owner.colLen():-1;
	}

public void setCounter(int val)
	{
	counter=val;
	}

public int getCounter()
	{
	return counter;
	}

protected void initText(String defText, InterviewDocument ido)
	{
	text=ido.createTextEntity(getTextKey(),defText);
	}

/**
* Test for filter and restriction, and return new visibility value (1 visible, 0 hidden).
*/
public int handleRestrict(ConditionNode condition)
	{
	// Visibility is recomputed from scratch: the filter decides first, and a hidden result is
	// returned at once without checking restrictions.
	visible=true;
	if (flt!=null) visible=flt.fltValue();
	if (!visible) return visible?1:0;
	// No restriction list or no condition keeps the filter result.
	if (restrict==null || condition==null) return visible?1:0;
	boolean found=false;
	// Example: restrict [[x],[y,z]] is visible if the condition has a value in x..x or in y..z;
	// empty arrays are skipped and the first match ends the loop.
	for (Variable[] pair : restrict) {
	  if (pair.length > 0) {
	    Variable v1=pair[0];
	    Variable v2=pair.length==2?pair[1]:v1;
	    ValueHolder vh1=v1.getValue();
	    ValueHolder vh2=v2.getValue();

	    if (found || condition.hasValueBetween(vh1,vh2)) found=true;
	    else found=false;
	  }
	  if (found) break;
	}
	visible=found;
	return visible?1:0;
	}

/**
* Get name of the topmost entity of the owner chain; null if this entity has no default text.
*/
protected String getGroupName()
	{
	if (defText==null) return null;
	String d=defText.toString();
	// The result is that of the topmost owner, and null as soon as any entity on the way up has no
	// defText.
	if (owner!=null) d=owner.getGroupName();
	return d;
	}

public void setSortOrder(String order)
	{
	}

public void addComponents(LinkedList<QComponent> entries)
	{
	text.addComponents(entries);
	}

public void initTextInsert(InterviewDocument ido)
	{
	if (text!=null) text.initVar(ido);
	}

public int textCount()
	{
	return 0;
	}

public void createGESSScript(StringList result, String prefix)
	{
	}

public boolean hasInputField()
	{
	return hasInputField;
	}

public OpenNumFormat numFormat()
	{
	return numFormat;
	}

public boolean isFixed()
	{
	return fixed;
	}

public boolean isVisible()
	{
	return visible;
	}

public boolean isRandom()
	{
	return random;
	}

public boolean isSingle()
	{
	return single;
	}

public boolean isAlways()
	{
	return always;
	}

public List<Variable[]> getRestrict()
	{
	return restrict;
	}
}
