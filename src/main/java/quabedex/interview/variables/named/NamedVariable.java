/*
 * Base for variables identified by name. The constructor routes the name through the string pool,
 * classifies it once as a system, CATI address or CATI system variable, and copies the interview's
 * chapter labels for export. Subclasses supply values through getValueHolder and setStringValue.
 * This base turns those values into CSV cells and JSON entities, manages export text, title and
 * JSON text entities, and delegates GESS script generation to an optional IScriptCreator. System
 * variables are exported under a "sys" prefix.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.StringPool;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.interfaces.IGTCScriptVar;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.chapter.Chapter;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;

public abstract class NamedVariable extends Variable implements IGTCScriptVar
{
	/**
	 * Compared against the lower-cased name, so the prefix must stay lower case to match anything.
	 */
	public static final String catiAddressVarnamePrefix="cati.address.";
	/**
	 * Every name with the CATI address prefix also starts with this one, so CATI address variables
	 * are always CATI system variables too.
	 */
	private static final String catiSysVarnamePrefix="cati.";
	
	public String name;
	/** if true, write var contents for this record */
	protected boolean writeData;
	/**
	 * A null format means the variable has no column-map entry.
	 */
	protected AsciiFormatDescriptor asciiFormat;
	private final boolean sysVar;
	private final boolean catiAddressVar;
	private final boolean catiSysVar;
	protected IScriptCreator scriptCreator;
	/**
	 * Stays null when the interview has no chapters.
	 */
	protected String[] chapter; // for export
	protected TextEntity json;
	protected TextEntity exportText;
	protected TextEntity exportTitle;
	
	public NamedVariable(String name, InterviewDocument doc)
	{
		super(doc);
		
		this.name=StringPool.getCanonicalVersion(name);
		writeData=true;
		// Subclasses override this after super(), e.g. with null or a narrower integer format.
		asciiFormat=new AsciiFormatDescriptor(1, 10, "#.#####");
		// The flags are computed once from the pooled name; the accessors return these cached
		// values.
		sysVar=isSysVar(this.name);
		catiAddressVar=isCatiAddressVar(this.name);
		catiSysVar=isCatiSysVar(this.name);
		// Must come after super(doc), since it reads the interview set there.
		setChapter();
	}
	
	private static boolean isSysVar(String varname)
	{
		// Matching is exact and case-sensitive, so "_respid" is a system name but "_RESPID" is
		// not.
		switch (varname)
		{
			case "_respid":
			case "_infomail":
			case "_quotaerrormsg":
			case "_resume":
			case "_revivals":
			case "_os":
			case "_browser":
			case "_ip":
			case "_durationpp":
			case "_duration":
			case "_startdate":
			case "_starttime":
			case "_finished":
			case "_finishdate":
			case "_finishtime":
			case "_startdayofweek":
			case "_uniquekey":
			case "_surveyname":
			case "_infomailsubject":
			case "_infomailsentts":
			case "_infomailrecipient":
			case "_randomid":
			case "_caseid":
			case "_breakcount":
			case "_currentCoBrowseScreen":
			case "_currentScreen":
			case "_instantuploadsuccess":
			case "template1":
			case "template2":
			case "template3":
			case "template4":
			case "template5":
			case "template6":
			case "template7":
			case "template8":
			case "template9":
			case "template10":
			case "template11":
			case "template12":
			case "template13":
			case "template14":
			case "template15":
			case "template16":
			case "template17":
			case "template18":
			case "template19":
			case "template20":
			
			case "_jsessionid":
			case "_useragent":
				return true;
		}
		return false;
	}
	
	private static boolean isCatiAddressVar(String name)
	{
		if (name==null)
			return false;
		
		// Case-insensitive, so "CATI.Address.zip" counts as a CATI address variable.
		return (name.toLowerCase().startsWith(catiAddressVarnamePrefix));
	}
	
	private static boolean isCatiSysVar(String name)
	{
		if (name==null)
			return false;
		
		return (name.toLowerCase().startsWith(catiSysVarnamePrefix));
	}
	
	private void setChapter()
	{
		List<Chapter> chapters=interview.getChapters();
		// With a null or empty chapter list, chapter stays null and no chapter mapping is
		// exported.
		if (chapters!=null && !chapters.isEmpty())
		{
			chapter=new String[chapters.size()];
			for (int i=0; i<chapters.size(); i++)
			{
				chapter[i]=chapters.get(i).getLabel();
			}
		}
	}
	
	/** write var def as alpha variable for CSV input, as open SingleQ otherwise */
	public static void addOpnDef2VarIncScript(StringList gesscode, String prefix, String name, GtcIncludeMeta meta,
			String[] chptr)
	{
		// Every line gets the prefix. With prefix "  " and name q1, the first two lines are "
		// #ifdef USECSVINFILE" and "    Variable q1 = alpha;".
		gesscode.add(String.format("%s#ifdef USECSVINFILE", prefix));
		gesscode.add(String.format("%s  Variable %s = alpha;", prefix, name));
		gesscode.add(String.format("%s#else", prefix));
		gesscode.add(String.format("%s  SingleQ %s = open;", prefix, name));
		gesscode.add(String.format("%s#end", prefix));
		if (meta!=null)
		{
			// The chapter mapping is recorded only when both meta and a non-empty chapter array
			// are given.
			if (chptr!=null && chptr.length>0)
			{
				meta.getChaptervars().put(name, chptr);
			}
		}
	}
	
	public static String getExportName(String name)
	{
		// Static form for arbitrary names, e.g. "_ip" becomes "sys_ip" and "q1" stays "q1".
		if (isSysVar(name))
			return "sys"+name;
		return name;
	}
	
	@Override
	
	public AsciiFormatDescriptor getDefaultAsciiFormat()
	{
		return new AsciiFormatDescriptor(1, 20, "0");
	}
	
	@Override
	public void setText(String text)
	{
		setStringValue(text);
	}
	
	@Override
	public boolean writeData()
	{
		return writeData;
	}
	
	public ColmapEntry getColmapEntry(int prefixLen)
	{
		if (asciiFormat!=null)
			return asciiFormat.getColMapEntry(name, prefixLen);
		return null;
	}
	
	@Override
	public String getDeclaration()
	{
		return name;
	}
	
	public boolean isCatiAddressVar()
	{
		return catiAddressVar;
	}
	
	public boolean isCatiSysVar()
	{
		return catiSysVar;
	}
	
	public void setAsciiFormat(AsciiFormatDescriptor af)
	{
		asciiFormat=af;
	}
	
	public void setScriptCreator(IScriptCreator creator)
	{
		scriptCreator=creator;
	}
	
	@Override
	public GtcIncludeMeta createGESSScript(VarIncSettings incSettings, StringList gesscode, Colmap colmapping, String indent,
			boolean useFilter)
	{
		if (scriptCreator!=null)
		{
			// The creator's result is merged into a fresh meta object. Without a creator, null is
			// returned and no script is written.
			GtcIncludeMeta meta=new GtcIncludeMeta();
			GtcIncludeMeta incMeta=scriptCreator.createScript(incSettings, gesscode, colmapping, name, indent, useFilter);
			meta.merge(incMeta);
			return meta;
		}
		
		return null;
	}
	
	public String[] getCSVHeader()
	{
		return new String[] { getExportName() };
	}

	/* export name may be different than name for system vars  */
	public String getExportName()
	{
		// Uses the cached flag and must agree with the static getExportName(String) for the same
		// name.
		return isSysVar() ? "sys"+name : name;
	}

	public boolean isSysVar()
	{
		return sysVar;
	}

	/* write data for this variable */
	public String[] getCSVCells(String dataString)
	{
		// Overwrites the variable's current value with the record's data before reading it back,
		// so the cell reflects the parsed record.
		setStringValue(dataString);
		// override if necessary
		String[] cells=new String[] { "" };
		ValueHolder vh=getValueHolder();
		// A missing value yields one empty cell instead of a formatted number.
		if (vh.isNotMissing())
		{
			cells[0]=""+floatToDataFormat.format(vh.getValue());
		}
		return cells;
	}
	
	public List<JsonDataEntity> getJsonDataEntities()
	{
		List<JsonDataEntity> lst=new ArrayList<>(1);
		ValueHolder vh=getValueHolder();
		
		String nameInJson=getExportName();
		String value=null;
		// A missing value produces an entity with a null value rather than omitting the entry.
		if (vh.isNotMissing())
		{
			value=""+floatToDataFormat.format(vh.getValue());
		}
		JsonDataEntity val=new JsonDataEntity(DATATYPE.s, nameInJson, value);
		lst.add(val);
		return lst;
	}
	
	public TextEntity getJson()
	{
		return json;
	}
	
	public void setJson(String txt)
	{
		if (txt!=null)
		{
			// Keyed "json.<name>" and excluded from LRS, unlike the export text and title. A null
			// txt keeps any existing entity.
			json=interview.getTextEntities().createTextEntity("json."+getName(), txt);
			json.setToLrs(false);
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public String json(boolean def)
	{
		if (json==null)
			return "";
		// def selects the default-language string over the current one, and null becomes "".
		String str=def ? json.getDefString() : json.toString();
		return str!=null ? str : "";
	}
	
	
	public void setExportTextAndTitle(String text)
	{
		// Uses one string for both text and title.
		setExportText(text);
		setExportTitle(text);
	}
	
	
	public TextEntity getExportText()
	{
		return exportText;
	}
	
	public void setExportText(String text)
	{
		if (text!=null)
		{
			// Keyed "exporttext.<name>" and included in LRS. A null text leaves the previous
			// entity in place.
			exportText=interview.getTextEntities().createTextEntity("exporttext."+getName(), text);
			exportText.setToLrs(true);
		}
	}
	
	public String getExportText(boolean def)
	{
		if (exportText==null)
			return "";
		String str=def ? exportText.getDefString() : exportText.toString();
		return str!=null ? str : "";
	}
	
	public TextEntity getExportTitle()
	{
		return exportTitle;
	}
	
	public void setExportTitle(String text)
	{
		if (text!=null)
		{
			// Keyed "exporttitle.<name>", mirroring the export text.
			exportTitle=interview.getTextEntities().createTextEntity("exporttitle."+getName(), text);
			exportTitle.setToLrs(true);
		}
	}

	public String getExportTitle(boolean def)
	{
		if (exportTitle==null)
			return "";
		String str=def ? exportTitle.getDefString() : exportTitle.toString();
		return str!=null ? str : "";
	}

	public void writeData(boolean writedat)
	{
		writeData=writedat;
	}
}
