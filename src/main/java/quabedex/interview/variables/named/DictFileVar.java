/*
 * Text variable whose value is looked up lazily in a dictionary resource, keyed by survey, file
 * name and the current value of an index variable. The lookup result is cached until the variable
 * is cleared or a value is assigned.
 */
package quabedex.interview.variables.named;

import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.IClearableVariable;
import quabedex.interview.variables.Variable;

public class DictFileVar extends TextVar implements IClearableVariable
{
	private final String filename; // dictionary filename
	private final Variable indexvar; // index variable
	private final String survey;
	private final IResourceAccess ressourceAccess;
	private boolean init;
	
	public DictFileVar(String name, String filename, Variable indexvar, String survey, IResourceAccess ressourceAccess,
			InterviewDocument doc)
	{
		super(name, doc);
		this.filename=filename;
		this.indexvar=indexvar;
		this.survey=survey;
		this.ressourceAccess=ressourceAccess;
		asciiFormat=null; // default ascii format
		init=false;
	}

	@Override
	public String getText()
	{
		// The lookup happens on the first read after construction, clear or setStringValue. The
		// result reflects the index value at that moment.
		if (!init)
		{
			value=ressourceAccess.getDictVarValue(survey, filename, indexvar.getValueHolder().getValue());
			init=true;
		}
		return value;
	}
	
	@Override
	public void setStringValue(String val)
	{
		// The passed string is ignored; only the cache is invalidated, so the next getText repeats
		// the lookup.
		init=false; // the value is determined in getText!
	}
	
	@Override
	public void clear()
	{
		super.clear();
		init=false;
		// value is reset after super.clear(), so it is empty until the next lookup.
		value="";
	}
}
