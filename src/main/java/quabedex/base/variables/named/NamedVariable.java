/*
 * Defines the shared base for variables that carry a name. At construction the name is classified
 * once as a fixed system variable, a CATI address variable or a CATI system variable, the
 * interview's chapter labels are copied, and a default ASCII column format is set. Export output
 * builds on that name: getExportName adds a "sys" prefix for system variables, and the CSV header
 * and JSON entities use the result. Optional JSON, export text and export title are text entities
 * created through the interview and keyed by a prefix plus the name. GESS script output is
 * delegated to a script creator, so setScriptCreator must be called first or createGESSScript
 * returns null.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.chapter.Chapter;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapResult;
import quabedex.base.enums.DATATYPE;
import quabedex.base.interfaces.IGTCScriptVar;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;

public abstract class NamedVariable extends Variable implements IGTCScriptVar
{
	/**
	 * Matched against the lower-cased name, so this prefix has to stay lower case to match
	 * anything.
	 */
	public static final String catiAddressVarnamePrefix = "cati.address.";
	/**
	 * Every name that starts with the address prefix also starts with this one, so address
	 * variables get both CATI flags.
	 */
	private static final String catiSysVarnamePrefix = "cati.";
	/**
	 * The three flags are computed from the name only in the constructor; assigning the public
	 * name field later leaves them describing the old name.
	 */
	private final boolean sysVar;
	private final boolean catiAddressVar;
	private final boolean catiSysVar;
	public String name;
	/**
	 * Null means getColmapString returns null, which is how subclasses keep a variable out of the
	 * column map.
	 */
	protected AsciiFormatDescriptor asciiFormat;
	protected boolean writeData;
	protected TextEntity json;
	protected IScriptCreator scriptCreator;
	/**
	 * Chapter labels in the interview's order; stays null when the interview has no chapters.
	 */
	protected String[] chapter;
	protected TextEntity exportText;
	protected TextEntity exportTitle;

	public NamedVariable(String name, InterviewDocument interview)
	{
		super(interview);

		this.name = name;
		writeData = true;
		asciiFormat = new AsciiFormatDescriptor(1, 10, "#.#####");
		// isSysVar switches on the string, so a null name throws a NullPointerException here and
		// the object is never built.
		sysVar = isSysVar(this.name);
		catiAddressVar = isCatiAddressVar(this.name);
		catiSysVar = isCatiSysVar(this.name);
		// Must run after super(interview), because setChapter reads the interview field that the
		// superclass constructor sets.
		setChapter();
	}

	private void setChapter()
	{
		List<Chapter> chapters = this.interview.getChapters();
		if (chapters == null || chapters.isEmpty())
			return;
		this.chapter = new String[chapters.size()];
		for (int i = 0; i < chapters.size(); i++)
		{
			this.chapter[i] = chapters.get(i).getLabel();
		}
	}

	/**
	 * Writes five lines, each prefixed with intend: under USECSVINFILE the question is declared as
	 * an alpha Variable, otherwise as an open SingleQ. Chapter labels are stored under the
	 * question name only when metaData is non-null and chapter is non-empty.
	 */
	public static void addOpnDef2VarIncScript(StringList ret, String intend, String question, GtcIncludeMeta metaData, String[] chapter)
	{
		ret.add(String.format("%s#ifdef USECSVINFILE", intend));
		ret.add(String.format("%s  Variable %s = alpha;", intend, question));
		ret.add(String.format("%s#else", intend));
		ret.add(String.format("%s  SingleQ %s = open;", intend, question));
		ret.add(String.format("%s#end", intend));
		if (metaData != null && chapter != null && chapter.length > 0)
			metaData.getChaptervars().put(question, chapter);
	}

	/**
	 * 
	 * @param name
	 * @return name ||( sys + name for sysvars)
	 */
	public static String getExportName(String name)
	{
		// For example "_respid" becomes "sys_respid", while "age" is returned unchanged.
		return isSysVar(name) ? "sys" + name : name;
	}

	public String getExportName()
	{
		return this.isSysVar() ? "sys" + name : name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public ColmapResult getColmapString(int totalSize)
	{
		// For example, RestrictVar and QDecimalFormat set asciiFormat to null, so they get no
		// column entry.
		return asciiFormat != null ? asciiFormat.colmapResult(name, totalSize) : null;
	}

	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat()
	{
		return new AsciiFormatDescriptor(1, 20, "0");
	}

	/**
	 * The match is exact and case-sensitive, so "_RespID" is not a system variable. Names starting
	 * with "cati." are classified separately and are not in this list.
	 */
	private static boolean isSysVar(String name)
	{
		switch (name)
		{
			case "_uniquekey":
			case "_respid":
			case "_caseid":
			case "_surveyname":
			case "_randomid":
			case "_startdate":
			case "_starttime":
			case "_finishdate":
			case "_finishtime":
			case "_revivals":
			case "_duration":
			case "_ip":
			case "_browser":
			case "_os":
			case "_finished":
			case "_quotaerrormsg":
			case "_currentScreen":
			case "_instantuploadsuccess":
			case "_startdayofweek":
			case "_breakcount":
			case "_durationpp":
			case "_jsessionid":
			case "_resume":
			case "_useragent":
			case "_infomail":
			case "_infomailrecipient":
			case "_infomailsubject":
			case "_infomailsentts":
			case "template1":
			case "template2":
			case "template3":
			case "template4":
			case "template5":
			case "template6":
			case "template7":
			case "template8":
				return true;
			default:
				return false;
		}
	}

	private static boolean isCatiAddressVar(String name)
	{
		if (name == null)
			return false;
		// Lower-casing first means "CATI.Address.zip" is also flagged.
		name = name.toLowerCase();
		return name.startsWith(catiAddressVarnamePrefix);
	}

	public boolean isCatiAddressVar()
	{
		return catiAddressVar;
	}

	private static boolean isCatiSysVar(String name)
	{
		if (name == null)
			return false;
		name = name.toLowerCase();
		return name.startsWith(catiSysVarnamePrefix);
	}

	public boolean isCatiSysVar()
	{
		return catiSysVar;
	}

	public boolean isSysVar()
	{
		return sysVar;
	}

	public void setAsciiFormat(AsciiFormatDescriptor aaff)
	{
		asciiFormat = aaff;
	}

	public void setScriptCreator(IScriptCreator creator)
	{
		scriptCreator = creator;
	}

	@Override
	public GtcIncludeMeta createGESSScript(VarIncSettings config, StringList script, Colmap allColmaps, String listSuffix, boolean collectStatic)
	{
		// With no creator, the script list is left untouched and the caller gets null, not an
		// empty meta object.
		if (scriptCreator == null)
			return null;
		GtcIncludeMeta metaData = new GtcIncludeMeta();
		// The creator gets the raw name, not the export name, so any "sys" prefix is left to the
		// creator.
		metaData.merge(scriptCreator.createScript(config, script, allColmaps, name, listSuffix, collectStatic));
		return metaData;
	}

	public String[] getCSVHeader()
	{
		return new String[]
			{
					getExportName()
			};
	}

	/**
	 * Returns one cell that holds the value re-formatted through floatToDataFormat, not the input
	 * text; an unset value gives an empty string.
	 */
	public String[] getCSVCells(String inCammell)
	{
		// This overwrites the variable's current value with the cell text; the output below is
		// read back from that new value.
		setStringValue(inCammell);

		String ret[] = new String[1];

		ValueHolder vh = getValue();
		ret[0] = "";
		if (vh.isSet())
			ret[0] += Variable.floatToDataFormat.format(vh.val);

		return ret;
	}

	public List<JsonDataEntity> getJsonDataEntities()
	{
		ValueHolder vh = getValue();

		// One entity is always returned, even when the value is unset; its answer is then null.
		List<JsonDataEntity> ret = new ArrayList<JsonDataEntity>(1);
		String answer = null;
		if (vh.isSet())
			answer = "" + Variable.floatToDataFormat.format(vh.val);
		ret.add(new JsonDataEntity(DATATYPE.s, getExportName(), answer));
		return ret;
	}

	@Override
	public void setText(String t)
	{
		setStringValue(t);
	}

	public void setJson(String t)
	{
		if (t == null)
			return;
		// A null argument keeps any existing entity; otherwise each call creates a new entity
		// named "json.<name>" and replaces the field.
		json = interview.createTextEntity("json." + getName(), t);
		json.setToLrs(false);
	}

	public TextEntity getJson()
	{
		return json;
	}

	public String json(boolean useDefaultLanguage)
	{
		if (json == null)
			return "";
		// A null string from the entity is turned into "" below, just as a missing entity is.
		String s = useDefaultLanguage ? json.getDefString() : json.toString();
		return s != null ? s : "";
	}

	public void setExportTextAndTitle(String t)
	{
		// The same text is used for both, so each gets its own entity under the "exporttext." and
		// "exporttitle." keys.
		this.setExportText(t);
		this.setExportTitle(t);
	}

	public void setExportText(String t)
	{
		if (t == null)
			return;
		exportText = interview.createTextEntity("exporttext." + getName(), t);
		exportText.setToLrs(true);
	}

	public TextEntity getExportText()
	{
		return exportText;
	}

	public String getExportText(boolean useDefaultLanguage)
	{
		if (exportText == null)
			return "";
		String s = useDefaultLanguage ? exportText.getDefString() : exportText.toString();
		return s != null ? s : "";
	}

	public void setExportTitle(String t)
	{
		if (t == null)
			return;
		exportTitle = interview.createTextEntity("exporttitle." + getName(), t);
		exportTitle.setToLrs(true);
	}

	public TextEntity getExportTitle()
	{
		return exportTitle;
	}

	public String getExportTitle(boolean useDefaultLanguage)
	{
		if (exportTitle == null)
			return "";
		String s = useDefaultLanguage ? exportTitle.getDefString() : exportTitle.toString();
		return s != null ? s : "";
	}

	@Override
	public boolean writeData()
	{
		// The constructor sets this to true, so data is written unless writeData(false) is called.
		return writeData;
	}

	public void writeData(boolean wd)
	{
		writeData = wd;
	}
}
