package quabedex.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.json.reporting.JInterview;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.Question;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.html.server.SurveyServer;
import quabedex.tokenizer.tokens.Token;

public class InterviewDocument
{
	private final Map<String, String>	exportMappings	=new HashMap<>();
	private final Map<String, String>	metanames		=new HashMap<>();
	private final Set<String>			exportVarnames	=new HashSet<>();

	private final List<String>			cQuota;
	public MainFrame					mainframe;
	private ApplicationContext			appContext;
	private LinkedHashMap<String, Question>		questionList;
	private LinkedHashMap<String, QScreen>	screenList;
	private LinkedHashMap<String, NamedVariable>variables;
	private HashMap<String, DatabaseConnection>	dbConnections;
	private HashMap<String, Mailbox>			mailboxes;
	private HashMap<String, SimpleDatabaseConnection> sdbConnections;
	private int							autosubmitDelay;
	private String						itemMissingAlertText;
	private String						labelOpenMsg;
	private String						missingAlertText;
	private int							maxNumAnswers;
	private int							minNumAnswers;
	private String						noAnswerLabel;
	private SurveySettings settings;
	private TextEntity					browserNavMsg;
	private TextEntity					invalidSingleMsg;
	private TextEntity					idClosedMsg;
	private TextEntity					caseInUseMsg;
	private TextEntity					demoversionMsg;
	private TextEntity					badPasswordMsg;
	private TextEntity					enterPasswordButton;
	private TextEntity					enterPasswordMsg;
	private TextEntity					invalidInterviewerMsg;
	private TextEntity					invalidIdMsg;
	private TextEntity					invalidStateMsg;
	private TextEntity					invalidNavMsg;
	private TextEntity					mixedModeMsg;
	private TextEntity					printPdfMsg;
	private TextEntity					surveyClosedMsg;
	private SingleValueVariable			instantUploadSuccess;
	private boolean						writeRescueData;
	public RoutingNode					routing;
	private boolean						setfilteronly;
	private boolean						createLabelOpenValidation;
	private String sendInfoMailbox;

	private NamedVariable				currentVar;
	private boolean						autochangepbar;
	private Integer						exitByAction;
	private boolean resetOnCmpl;
	private boolean readyToUpload, instantUpload;
    private boolean							clearOnFlt;
    private GRIDERRORTYPE					griderrortype;

	private void checkBlacklist(String vname){
		// The blacklist is matched against the lower-cased name, so case variants of a blacklisted
		// name are rejected too.
		if ( SurveyServer.blacklist.contains(vname.toLowerCase()) )
			appContext.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_BLACKLISTED_VARNAME"), vname));
	}

	/**
	 * Keys with no matching variable are skipped without notice.
	 */
	public void applyDataMap(Map<String,String> data){

		for ( String key :data.keySet() ){

			Variable var = getVariable(key);
			if ( var != null )
				var.setStringValue(data.get(key));

		}

	}

	private void setExport()
    {
        if (currentVar == null)
        {
            appContext.syntaxErrorOnDebug(("export: no variable defined"));
            return;
        }

	    // TEXTELEMENT falls through on purpose into the shared export setup below, so it gets the
	    // same ASCII format, exportable flag and export name registration as COMPUTE, GROUP and
	    // QARRAY.
	    switch (currentVar.getType())
	    {
	        case TEXTELEMENT:
	            currentVar.writeData(true);
	        case COMPUTE:
	        case GROUP:
	        case QARRAY:
	            currentVar.setAsciiFormat(currentVar.getDefaultAsciiFormat());
	            currentVar.setExportable(true);
	            currentVar.writeData(true);
	            addExportVarnames(currentVar);
	            break;
	        default:
	            appContext.syntaxErrorOnDebug(("export not allowed at variable " + currentVar.getName()));
	    }
    }

	private void setUntranslatable()
	{
        if (currentVar == null)
        {
            appContext.syntaxErrorOnDebug(("untranslatable: no variable defined"));
            return;
        }

	    // Unlike export and json, QARRAY is not accepted here.
	    switch (currentVar.getType())
	    {
	        case TEXTELEMENT:
	        case COMPUTE:
	        case GROUP:
	            currentVar.setTranslatable(false);
	            break;
	        default:
	            appContext.syntaxErrorOnDebug(("untranslatable not allowed at variable " + currentVar.getName()));
	    }
	}

	private void setJson(Token[] params)
	{
		if (currentVar == null)
		{
			appContext.syntaxErrorOnDebug(("json: no variable defined"));
			return;
		}

		switch (currentVar.getType())
		{
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				// Reports a second json definition on the same variable. Content that fails to
				// parse as a Map is still stored and only produces a debug warning.
				QTemplate.checkForMultipleDefinition(appContext, "json", currentVar.getJson());
				String json=ParserTools.getStringParam(params, appContext);
				currentVar.setJson(json);

				try
				{
					StringTools.fromJson(json, Map.class);
				}
				catch (Exception e)
				{
					appContext.warningOnDebug("Invalid Json content: "+json);
				}

				break;
			default:
				appContext.syntaxErrorOnDebug(("json not allowed at variable " + currentVar.getName()));
		}
	}

	private void setExportText(Token[] params)
	{
		if (currentVar==null)
		{
			appContext.syntaxErrorOnDebug(("ExportText: no variable defined"));
			return;
		}

		switch (currentVar.getType())
		{
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.checkForMultipleDefinition(appContext, "exporttext", currentVar.getExportText());
				currentVar.setExportText(ParserTools.getStringParam(params, appContext));
				break;
			default:
				appContext.syntaxErrorOnDebug(("exporttext not allowed at variable " + currentVar.getName()));
		}
	}

	private void setExportTitle(Token[] params)
	{
		if (currentVar==null)
		{
			appContext.syntaxErrorOnDebug(("ExportTitle: no variable defined"));
			return;
		}

		switch (currentVar.getType())
		{
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.checkForMultipleDefinition(appContext, "exporttitle", currentVar.getExportTitle());
				currentVar.setExportTitle(ParserTools.getStringParam(params, appContext));
				break;
			default:
				appContext.syntaxErrorOnDebug(("exporttitle not allowed at variable " + currentVar.getName()));
		}
	}

	public String getNoAnswerLabel()
	{
		return noAnswerLabel;
	}

	public String getPresetDataDir()
	{
		return mainframe.getPresetDataDir();
	}

	public boolean isResetOnCmpl()
	{
		return resetOnCmpl;
	}

	public void setResetOnCmpl(boolean value)
	{
		resetOnCmpl=value;
	}

	public boolean isReadyToUpload()
	{
		return readyToUpload;
	}

	public void setReadyToUpload(boolean value)
	{
		readyToUpload=value;
	}

	public boolean isInstantUpload()
	{
		return instantUpload;
	}

	public void setInstantUpload(boolean value)
	{
		instantUpload=value;
	}

	/**
	 * The flag is kept as a numeric 1 or 0 in a variable; any value other than 1 reads as false.
	 */
	public boolean isInstantUploadSuccess()
	{
		return instantUploadSuccess.getValue().is(1d);
	}

	public void setInstantUploadSuccess(boolean value)
	{
		instantUploadSuccess.setValue(new ValueHolder(value?1d:0d));
	}

	public JInterview getReportDefinition()
	{
		JInterview res=new JInterview();
		res.setRouting((JBlock) routing.getReportDefinition());
		return res;
	}

	public JDataObject getReportData()
	{
		JDataObject res=new JDataObject();

		for (Question q: questionList.values())
			q.getReportData(res.getData());

		return res;
	}

	public List<DataEntity> getReportRawData()
	{
		List<DataEntity> res=new LinkedList<>();

		for (NamedVariable nv: getVariables())
		{
			DataEntity e=new DataEntity();
			e.setName(nv.getName());
			e.setValue(nv.getValueString());
			res.add(e);
		}

		return res;
	}

	public ApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public LinkedHashMap<String, Question> questionList()
	{
		return questionList;
	}

	public LinkedHashMap<String, QScreen> getScreenList()
	{
		return screenList;
	}

	/**
	 * A screen whose name already exists replaces the earlier one but keeps its first insertion
	 * position.
	 */
	public void addScreen(QScreen screen)
	{
		if (screen==null)
			return;

		screenList.put(screen.getName(), screen);
	}

	/**
	 * Screens in routing order, while getScreenList gives the order they were added.
	 */
	public LinkedHashMap<String, QScreen> getOrderedScreenList()
	{
		return routing.getScreens();
	}

	public Collection<NamedVariable> getVariables()
	{
		return variables.values();
	}

	public GRIDERRORTYPE getGridErrorType()
	{
		return griderrortype;
	}

	public int autosubmitDelay()
	{
		return autosubmitDelay;
	}

	public int maxNumAnswers()
	{
		return maxNumAnswers;
	}

	public int minNumAnswers()
	{
		return minNumAnswers;
	}

	public String missingAlertMessage()
	{
		return missingAlertText;
	}

	public String itemMissingAlertMessage()
	{
		return itemMissingAlertText;
	}

	public TextEntity browserNavMsg()
	{
		return browserNavMsg;
	}

	public TextEntity invalidSingleMsg()
	{
		return invalidSingleMsg;
	}

	public TextEntity idClosedMsg()
	{
		return idClosedMsg;
	}

	public TextEntity inUseMsg()
	{
		return caseInUseMsg;
	}

	public TextEntity demoversionMsg()
	{
		return demoversionMsg;
	}

	public TextEntity invalidIdMsg()
	{
		return invalidIdMsg;
	}

	public TextEntity invalidInterviewerMsg()
	{
		return invalidInterviewerMsg;
	}

	public TextEntity invalidStateMsg()
	{
		return invalidStateMsg;
	}

	public TextEntity invalidNavMsg()
	{
		return invalidNavMsg;
	}

	public TextEntity mixedModeMsg()
	{
		return mixedModeMsg;
	}

	public TextEntity badPasswordMsg()
	{
		return badPasswordMsg;
	}

	public TextEntity enterPasswordMsg()
	{
		return enterPasswordMsg;
	}

	public TextEntity enterPasswordButton()
	{
		return enterPasswordButton;
	}

	public TextEntity surveyClosedMsg()
	{
		return surveyClosedMsg;
	}

	public TextEntity printPdfMsg()
	{
		return printPdfMsg;
	}

	public DatabaseConnection getDatabaseConnection(String name)
	{
		return dbConnections.get(name);
	}

	public Mailbox getMailbox(String name)
	{
		return mailboxes.get(name);
	}

	public SimpleDatabaseConnection getSimpleDatabaseConnection(String name)
	{
		return sdbConnections.get(name);
	}

	public boolean createLabelOpenValidation()
	{
		return createLabelOpenValidation;
	}

	public String labelOpenMsg()
	{
		return labelOpenMsg;
	}

	public RoutingNode getRouting()
	{
		return routing;
	}

	/**
	 * The flag passed as true is fixed here; the screenList parameter hides the field of the same
	 * name.
	 */
	public JsonQuestionnaire toJson(List<String> screenList, boolean complete)
	{
		return new JsonQuestionnaire(this, screenList, true, complete);
	}

	/**
	 * openNumF holds {min integer digits, max integer digits, min fraction digits, max fraction
	 * digits}. Checks run in order and stop at the first error, so later rules are only reported
	 * once earlier ones pass.
	 */
	private void validateOpenNumFormat(String name, int[] openNumF, double min, double max)
    {
        	int minIntegers = openNumF[0];
        	int maxIntegers = openNumF[1];
            int minFraction = openNumF[2];
            int maxFraction = openNumF[3];

            // at least one digit before comma
            if (minIntegers <= 0)
            {
                appContext.syntaxError(String.format("[%s] OpenNumFormat needs at least one digit before comma.", name));
                return;
            }

            // max digits in total
            if (maxIntegers + maxFraction > 15)
            {
                appContext.syntaxError(String.format("[%s] Max digits in total mustn't be bigger than 15.", name));
                return;
            }


            // min digits bigger max
            if ( minIntegers > maxIntegers)
            {
                appContext.syntaxError(String.format("[%s] Min digits before comma mustn't be bigger than max digits before comma.", name));
                return;
            }

            if ( minFraction > maxFraction)
            {
                appContext.syntaxError(String.format("[%s] Min digits after comma mustn't be bigger than max digits after comma.", name));
                return;
            }

            // min bigger max
            if (min > max)
            {
                appContext.syntaxError(String.format("[%s] Min value mustn't be bigger than max value.", name));
                return;
            }

            // check int part: maxIntegers <=> max (min)
            double maxValue = Math.abs(min) > Math.abs(max) ? Math.abs(min) : Math.abs(max);
            if (maxIntegers != ("" + (long)maxValue).length())
            {
                appContext.warning(String.format("[%s] max #digits before comma (%d) doesn't fit to possible input (%f)",
                		name, maxIntegers, maxValue));
                return;
            }

            // check int part of min value
            maxValue = Math.abs(min) < Math.abs(max) ? Math.abs(min) : Math.abs(max);
            // When the bounds have opposite signs, values near zero are allowed, so minIntegers
            // may only be at most the digit count (-50..1200: at most 2). With equal signs it must
            // match exactly (100..999: exactly 3).
            if (min < 0 ^ max < 0)
            {
                if (minIntegers > String.format("%.0f", maxValue).length())
                    appContext.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)",
                    		name, minIntegers, maxValue));
            }
            else
            {
                if (minIntegers != String.format("%.0f", maxValue).length())
                    appContext.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)",
                    		name, minIntegers, maxValue));
            }
    }

	public boolean writeRescueData()
	{
		return writeRescueData;
	}

	public Integer getExitByAction()
	{
		return exitByAction;
	}

	public void setExitByAction(Integer status)
	{
		exitByAction=status;
	}

	public boolean isSetFilterOnly()
	{
		return setfilteronly;
	}

	public boolean isAutochangePBar()
	{
		return autochangepbar;
	}

	public boolean clearFilteredQuestions()
	{
		return clearOnFlt;
	}

	/**
	 * A null or empty name gives null, and so does a name with no registered mailbox.
	 */
	public Mailbox getSendInfoMailbox()
	{
		return (StringTools.nullOrEmpty(sendInfoMailbox) ? null : mailboxes.get(sendInfoMailbox));
	}

	public SurveySettings getSettings()
	{
		return settings;
	}

	/**
	 * The first mapping for a variable wins; later ones are reported and dropped. The alias is
	 * checked against the blacklist and name syntax before that, even when it is later rejected.
	 * Null or empty input is ignored silently.
	 */
	public void addExportMapping(String varname, String alias)
	{
		if ( StringTools.nullOrEmpty(varname) || StringTools.nullOrEmpty(alias) )
			return;
		checkBlacklist(alias);
		checkGTSyntax(alias);
		if ( exportMappings.containsKey(varname) )
		{
			appContext.syntaxErrorOnDebug(String.format("%s [%s]",
					Resources.texts.get("ERR_OVERRIDING_EXPORT_MAPPING"), varname));
			return;
		}

		exportMappings.put(varname, alias);
	}

	public void addMetaName(String varname, String alias)
	{
		if ( StringTools.nullOrEmpty(varname) || StringTools.nullOrEmpty(alias) )
			return;
		checkBlacklist(alias);
		checkGTSyntax(alias);
		if ( metanames.containsKey(varname) )
		{
			appContext.syntaxErrorOnDebug(String.format("%s [%s]",
					Resources.texts.get("ERR_OVERRIDING_METANAMES"), varname));
			return;
		}

		metanames.put(varname, alias);
	}

	public void addExportVarname(String varname)
	{
		if (StringTools.nullOrEmpty(varname))
			return;
		if (exportVarnames.contains(varname))
		{
			appContext.syntaxErrorOnDebug(String.format("%s [%s]", Resources.texts.get("ERR_OVERRIDING_EXPORT_NAMES"), varname));
			return;
		}

		exportVarnames.add(varname);
	}

	public void checkGTSyntax(String name)
	{
		// Names must start with a letter and may go on with letters, digits, ä, ö, ü, ß,
		// underscore or dot, in either case.
		checkVarNameSyntax(name, "(?i)[a-z][a-z0-9äöüß_\\.]*");
	}

	/**
	 * Runs only in debug mode. Unmapped names are collected first, so a mapping whose alias hits
	 * one of them is reported as an existing target rather than a plain name clash.
	 */
	private void checkExportNames()
	{
		if (!appContext.debug())
			return;

		Set<String> allpTypes=new LinkedHashSet<>();

        for (String var : exportVarnames)

        	if (!exportMappings.containsKey(var))
            {
            	// A variable exported under its own name also claims its numbered sub-names, and
            	// all of them take part in the clash check.
            	Set<String> subs=getSubExportVarnames(var, null);

                for (String sub : subs)
                {
	                checkBlacklist(sub);
                    if (!allpTypes.contains(sub))
                        allpTypes.add(sub);
                    else
                        appContext.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_EXPORT_NAMECLASH"), sub));
                }
            }

        for (String var : exportMappings.keySet())
        {
            String target=exportMappings.get(var);

            // A mapping for a variable that is not exported only warns; its alias is then not
            // reserved.
            if (!exportVarnames.contains(var))
            	appContext.warning(String.format("%s [%s -> %s]", Resources.texts.get("ERR_EXPMAP_SRC_MISSING"), var, target));
            else
                for (String sub : getSubExportVarnames(var, target))
                {
                    if (!allpTypes.contains(sub))
                    {
	                    checkBlacklist(sub);
                        allpTypes.add(sub);
                    }
                    else
                        appContext.syntaxError(String.format("%s [%s -> %s]", Resources.texts.get("ERR_EXPMAP_TARGET_EXISTING"), var,
                                                          sub));
                }
        }
	}

	/**
	 * Returns the base name plus basename_1..basename_n when the variable's size is not 1.
	 * Example: "q1" of size 3 with alias "A" gives {A, A_1, A_2, A_3}. An unknown variable or size
	 * 1 yields only the base name.
	 */
	private Set<String> getSubExportVarnames(String varname, String alternative)
	{
		Set<String> res=new HashSet<>();
		String basename;

		if (StringTools.nullOrEmpty(alternative))
			basename=varname;
		else
			basename=alternative;

		res.add(basename);
		NamedVariable var=getVariableWithoutCheck(varname);

		if ( (var!=null) && (var.getSize()!=1) )
		{
			int size=var.getSize();

			for (int j=1; j<=size; j++)
				res.add(String.format("%s_%d", basename, j));
		}

		return res;
	}

	/**
	 * Unlike the export-name check, metanames are compared as whole names without numbered
	 * sub-names. This also runs only in debug mode.
	 */
	private void checkMetanames()
	{
		if (!appContext.debug())
			return;

		Set<String> allpTypes=new HashSet<>();

        for (String var : exportVarnames)
            if (!metanames.containsKey(var))
            {
	            checkBlacklist(var);
                allpTypes.add(var);
            }

        for (String var : metanames.keySet())
        {
            String target=metanames.get(var);

            if (!exportVarnames.contains(var))
            	appContext.warning(String.format("%s [%s -> %s]", Resources.texts.get("ERR_METANAME_SRC_MISSING"), var, target));
            else
                if (!allpTypes.contains(target))
                {
	                checkBlacklist(target);
                    allpTypes.add(target);
                }
                else
                    appContext.syntaxError(String.format("%s [%s -> %s]", Resources.texts.get("ERR_METANAME_TARGET_EXISTING"), var, target));
        }
	}

	public boolean checkPassword(String password)
	{
		return getIdAccess(). checkIDPassword(getSurveyName(), mainframe.getRespID(), password);
	}

	/**
	 * Returns the live map, so changes by callers affect later lookups and checks.
	 */
	public Map<String, String> getExportMappings()
	{
		return exportMappings;
	}

	/**
	 * Variables without a mapping are exported under their own name.
	 */
	public String getExportName(String varname)
	{
		if (!exportMappings.containsKey(varname))
			return varname;

		return exportMappings.get(varname);
	}

	public String getMetaname(String varname)
	{
		if (!metanames.containsKey(varname))
			return varname;

		return metanames.get(varname);
	}

	public Map<String, String> getMetanames()
	{
		return metanames;
	}

	/**
	 * Collects ext1 to ext30 in that order and skips any that are not defined.
	 */
	public List<NamedVariable> getExtParams()
	{
		List<NamedVariable> res=new LinkedList<>();

		for (int i=1; i<31; i++)
		{
			NamedVariable v=getVariableWithoutCheck("ext"+i);

			if (v!=null)
				res.add(v);
		}

		return res;
	}

	/**
	 * The same screen name can be added more than once; decQuota removes only the first matching
	 * entry.
	 */
	public void incQuota(String startScreen)
	{
		cQuota.add(startScreen);
	}

	public void decQuota(String before)
	{
		cQuota.remove(before);
	}
}
