package quabedex.base;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.webcati.APIAccess;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.AddressLabels;
import de.jalvivan.q.webcati.enums.CATIHEADER;
import de.jalvivan.q.webcati.model.CatiSysVariables;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.BROWSER;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.OS;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.interfaces.ICustomSurveyObject;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.QJSONDataParser;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.quotas.QuotaGroup;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.base.variables.named.CompleteDateVar;
import quabedex.base.variables.named.DurationVar;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.base.variables.named.TextVar;
import quabedex.base.variables.named.TimeVar;
import quabedex.tokenizer.tokens.Token;

import webcatiapi.model.CATIAPIAddressFieldRole;
import webcatiapi.model.CATIAPIAddressFieldRoleResultList;
import webcatiapi.model.CATIAPIAddressFullInfoResult;
import webcatiapi.model.CATIAPIAddressLabel;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;

public class InterviewDocument
{
    private static final HashMap<String, SCRIPT_ACTION> ACTIONKEYMAP = new HashMap<>();
    private static HashMap<String, SCRIPT_COMMAND> COMMANDKEYMAP;


    private final LinkedList<SetFilter> sfStack;
    private LinkedHashMap<String, NamedVariable> variables;
    private LinkedHashMap<String, QuotaGroup> quotaGroups;
    private HashMap<String, QActionBlock> actionBlocks;
    private HashMap<String, QComponent> components;
    private ApplicationContext appContext;

    private String[] defines;

    private ElementList blacklist;

    private TextVar screenHistory;
    private TextVar screenStack;

    public RoutingNode routing;


    private int defaultCmplExitCode;

    private boolean saveip;
    private boolean saveOnBack;
    private boolean clearOnBack;
    private HELPTEXT_POSITION helptextPosition;
    private POSTEDIT postEdit;

    private boolean inPostEditMode;
    private boolean wvtByList;
    private List<String> wvtScreens;

    private DurationVar durationPp;
    private OCCURENCE writeViewingTime;

    public MainFrame mainframe;
    private QActionBlock timeoutActionBlock; // performed on timeout
    private CatiSysVariables catiHeader;
    private final Set<String> jsonDataLimit;
    private ICustomSurveyObject customObject;
    private int propertyCount;
    private boolean defaultSortId;


    public QComponent getComponent(String name)
    {
        return components.get(name);
    }

    public void parseJsonString(String jsonobj) throws JSONException
    {
        QJSONDataParser.parseString(jsonobj, this);
    }

    public void parseRawJsonString(String jsonobj) throws JSONException
    {
        QJSONDataParser.parseRawString(jsonobj, this);
    }

    /**
     * get the resource object to read/write project data
     */
    public IResourceAccess getDatabaseAccess()
    {
        return mainframe.getDatabaseAccess();
    }

    public IResourceAccess getRessourceAccess()
    {
        return mainframe.getRessourceAccess();
    }

    public IResourceAccess getIdAccess()
    {
        return mainframe.getIdAccess();
    }

    /**
     * Falls back to IDMODE.s when _idmode is missing or its value names no constant. The value is
     * lower-cased before the lookup.
     */
    public IDMODE getIdMode()
    {
        IDMODE ret = IDMODE.s;

        try
        {
            String modestring = getVariable("_idmode").getValueString().toLowerCase();

            ret = IDMODE.valueOf(modestring);
        }
        catch (Exception exc)
        {
            writeErrorLog("Couldn't estimate IDMODE from _idmode");
        }

        return ret;
    }

    public boolean getDefaultSortId()
    {
        return defaultSortId;
    }

    public QActionBlock getActionBlock(String blockname)
    {
        return actionBlocks.get(blockname);
    }

    /**
     * Unknown keys map to SCRIPT_ACTION.unknown, never to null.
     */
    public static SCRIPT_ACTION getActionBy(String key)
    {
        SCRIPT_ACTION ret = ACTIONKEYMAP.get(key);
        if (ret == null)
        {
            ret = SCRIPT_ACTION.unknown;
        }
        return ret;
    }


    /**
     * Unknown keys map to SCRIPT_COMMAND.unknown, never to null.
     */
    public static SCRIPT_COMMAND getCommandBy(String key)
    {
        SCRIPT_COMMAND ret = COMMANDKEYMAP.get(key);
        if (ret == null)
        {
            ret = SCRIPT_COMMAND.unknown;
        }
        return ret;
    }

    public void setJSessionId(String jsessionId)
    {
        TextVar tv = (TextVar) getVariableWithoutCheck("_jsessionid");

        if (tv != null)
        {
            tv.setText(jsessionId);
        }
    }

    public String getJSessionId()
    {
        TextVar tv = (TextVar) getVariableWithoutCheck("_jsessionid");

        if (tv != null)
        {
            return tv.getText();
        }
        return "";
    }


    public Set<String> getJsonDataLimit()
    {
        return jsonDataLimit;
    }

    public ICustomSurveyObject getCustomObject()
    {
        return customObject;
    }

    /**
     * Not a plain getter: every call increments the counter first, so the first call returns 1 and
     * each later call returns a new number.
     */
    public int getPropertyCount()
    {
        propertyCount++;
        return propertyCount;
    }

    /**
     * Returns false on any exception. Variables already added before the failure remain.
     */
    private boolean initCustomObject(String customclassname, String customResKey, IResourceAccess res)
    {
        boolean ok = false;

        try
        {
            Class customResolverClass = Class.forName(customclassname);
            customObject = (ICustomSurveyObject) customResolverClass.newInstance();

            StringList customConfigTexts = res.getTextRessource(customResKey, "customconfig.txt");

            String customConfigText = customConfigTexts != null ? customConfigTexts.toString() : null;

            customObject.init(customConfigText, this);

            int numberofVars = customObject.getVarnum();

            // Creates one text variable per custom value, numbered from 1. A count of 3 gives
            // _custom1, _custom2 and _custom3.
            for (int pp = 0; pp < numberofVars; ++pp)
            {
                String name = "_custom" + (pp + 1);

                TextVar var = new TextVar(name, this);
                var.setAsciiFormat(null);
                var.setScriptCreator(null);
                addVariable(var);
            }

            ok = true;

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        return ok;
    }

    public void notifyTerminate(boolean normal)
    {
        if (customObject != null)
        {
            customObject.terminate(this, normal);
        }
    }

    public void notifyResume()
    {
        if (customObject != null)
        {
            customObject.resume(this);
        }
    }

    /**
     * The screen stack ends with the current screen, so the screen before it is second from the
     * end. For [a, b, c] this returns b. With zero or one entry it returns null.
     */
    public String getLastScreen()
    {
        final List<String> stack = screenStack();
        final int size = stack.size();

        if (size <= 1)
        {
            return null;
        }
        else
        {
            return stack.get (size - 2);
        }
    }

    /**
     * Walks the history backwards and skips entries equal to the newest one, so repeated shows of
     * one screen count once. For [a, b, c, c] this returns b. It returns null when the history has
     * fewer than two entries or every entry is the same screen.
     */
    public String getLastShownScreen()
    {
        final List<String> stack = screenHistory();
        final int size = stack.size();

        if (size <= 1)
        {
            return null;
        }

        final String lastScreen = stack.get(size - 1);
        int ix = 2;

        while (ix <= size)
        {
            final String nextLastScreen = stack.get(size - ix);

            if (!lastScreen.equals(nextLastScreen))
            {
                return nextLastScreen;
            }

            ix++;
        }

        return null;
    }

    public LinkedList<SetFilter> getSfStack()
    {
        return sfStack;
    }

    public CatiSysVariables getCatiHeader()
    {
        return catiHeader;
    }

    /**
     * this method takes the cati info from the request header, loads the
     * address info from the api if requested and creates the cati address
     * variables together with their labels
     *
     * @param reqData      data from the incoming servlet request
     * @param addressload  whether the full address info is loaded from the api
     */
    private void createCatiVariables(QServletRequest reqData, boolean addressload)
    {
        if (!ConfigStuff.isWebCati())
        {
            return;
        }

        /* get settings to able to create values dependent on them */
        SurveySettings settings = getSettings();

        if (settings == null || settings.getCatiSettings() == null)
        {
            appContext.syntaxErrorOnDebug("No binding to CATI study");

            if (!appContext.debug())
            {
                writeErrorLog("No binding to CATI study");
            }
            return;
        }

        CatiSysVariables cati = reqData == null ? null : reqData.getCatiHeader();

        if (cati == null)
        {
            cati = new CatiSysVariables();
        }

        // Assigned before the API calls below, which are passed this document.
        catiHeader = cati;

        catiHeader.setqFixedCatiSettings(settings.getCatiSettings());

        try
        {
            catiHeader.setAddressInfo(addressload ? APIAccess.getAddressFullInfo(this) : null);

            CATIAPIAddressFieldRoleResultList fields = APIAccess.getAddressfields(this);

            if (fields != null)
            {
                if (appContext.debug())
                {
                    checkCatiVars(fields);
                }

                for (CATIAPIAddressFieldRole field : fields.roles)
                {
                    addCatiAddressVar(field);
                }
            }

            /* now we have to fill up the addresslabel stuff */

            long studyId = catiHeader.getqFixedCatiSettings().getStudyGop();

            // Address labels are cached per study id in the owner's list. They are loaded from the
            // API only on the first request for a study. Later requests only refresh the access
            // time.
            AddressLabellists addressLists = mainframe.getOwner().getAddressLabellists();

            AddressLabels addressLabels = addressLists.get(studyId);

            if (addressLabels == null)
            {
                addressLabels = new AddressLabels(studyId);
                CATIAPIAddressFieldRoleResultList labeledFields = APIAccess.getLabeledAddressfields(this);

                for (CATIAPIAddressFieldRole lfield : labeledFields.roles)
                {
                    CATIAPIAddressLabel addressLabelList[] = APIAccess.getAddressfieldLabels(this, lfield);

                    addressLabels.put(lfield.attributeName, addressLabelList);
                }

                addressLists.put(studyId, addressLabels);
            }
            else
            {
                addressLabels.setLatestAccess();
            }


            for (String key : addressLabels.keySet())
            {
                String catiVarName = toCatiName(key);

                NamedVariable cv = getVariableWithoutCheck(catiVarName);

                // Only compute variables receive labels. Text variables and names with no matching
                // variable are skipped.
                if (cv != null && cv.getType() == Variable.VARTYPE.COMPUTE)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("labels=");

                    for (CATIAPIAddressLabel lbl : addressLabels.get(key))
                    {
                        // Backslashes are doubled before quotes are escaped. In the other order,
                        // the backslash added in front of a quote would be doubled again. A label
                        // a"b\c becomes a\"b\\c, so it stays a single quoted token for
                        // Token.split.
                        String lblText = lbl.lbl.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
                        // Builds the label text, for example labels=1 "Yes" 2 "No" , which is then
                        // parsed like a script label definition.
                        sb.append(String.format("%d \"%s\" ", lbl.nv, lblText));
                    }

                    Token[] query = Token.split(sb.toString());

                    ((ComputeVar) cv).setLabels(ParserTools.parseLabels(query, catiVarName, this));
                }
            }
        }
        catch (CatiRequestFailedException e)
        {
            appContext.syntaxErrorOnDebug("CATI communication - " + e.getMessage());

            if (!appContext.debug())
            {
                throw e;
            }
        }
    }

    /**
     * Reports every variable flagged as a CATI address variable that has no matching field among
     * those the API returned.
     */
    private void checkCatiVars(CATIAPIAddressFieldRoleResultList fields)
    {
        List<String> catiVarNames = variables.values().stream().filter(v -> v.isCatiAddressVar()).map(nv -> nv.getName()).collect(Collectors.toList());

        for (CATIAPIAddressFieldRole role : fields.roles)
        {
            // Stops early once every declared name has been matched.
            if (catiVarNames.size() == 0)
            {
                return;
            }

            catiVarNames.remove(toCatiName(role.attributeName));
        }

        for (String catiname : catiVarNames)
        {
            appContext.syntaxErrorOnDebug("Cati address data does not exists: " + catiname);
        }
    }

    /**
     * this method fills the cati system variables from the cati header and,
     * if requested, the cati address variables from the address queue
     *
     * @param loadAddressQueue whether the address data is loaded from the api
     */
    private void setCatiVariables(boolean loadAddressQueue)
    {
        if (!ConfigStuff.isWebCati() || catiHeader == null)
        {
            return;
        }

        CATIAPIAddressFullInfoResult info = catiHeader.getAddressInfo();

        boolean infoOK = info != null;

        for (CATIHEADER catiHeaderValue : CATIHEADER.values())
        {
            NamedVariable val = getVariableWithoutCheck(catiHeaderValue.getScriptname());
            String value = null;

            // Case, customer and study are set only when the full address info was loaded. The
            // server URL is always set. Terminal, user and user id are set only when the header
            // carries them.
            switch (catiHeaderValue)
            {
                case _case:
                {
                    if (infoOK)
                    {
                        value = "" + catiHeader.getAddressInfo().aqm.caseNumber;
                        val.setText(value);
                    }
                    break;
                }
                case cserv:
                {
                    value = catiHeader.getqFixedCatiSettings().getUrl();
                    val.setText(value);
                    break;
                }
                case customer:
                {
                    if (infoOK)
                    {
                        value = catiHeader.getAddressInfo().aqm.cid;
                        val.setText(value);
                    }
                    break;
                }
                case study:
                {
                    if (infoOK)
                    {
                        value = catiHeader.getAddressInfo().aqm.sid;
                        val.setText(value);
                    }
                    break;
                }
                case terminal:
                {
                    value = catiHeader.getTerminalId();
                    if (value != null)
                    {
                        val.setText(value);
                    }
                    break;
                }
                case user:
                {
                    value = catiHeader.getUser();
                    if (value != null)
                    {
                        val.setText(value);
                    }
                    break;
                }
                case userid:
                {
                    value = catiHeader.getUserId();
                    if (value != null)
                    {
                        val.setText(value);
                    }
                    break;
                }
                default:
            }
        } // CATIHEADER

        /* now we have to fill address data */
        try
        {
            CATIAPIAddressQueueMembershipRecordData[] addrdata = loadAddressQueue ? APIAccess.getAddress(this) : null;

            if (addrdata != null)
            {
                for (CATIAPIAddressQueueMembershipRecordData row : addrdata)
                {
                    NamedVariable val = getVariableWithoutCheck(toCatiName(row.columnName));

                    // Only compute and text element variables take address values. Other types and
                    // unknown column names are ignored.
                    if (val != null && (val.getType() == Variable.VARTYPE.COMPUTE || val.getType() == Variable.VARTYPE.TEXTELEMENT))
                    {
                        val.setStringValue(row.recordValue);
                    }
                }
            }
        }
        catch (CatiRequestFailedException e)
        {
            appContext.syntaxErrorOnDebug("CATI communication - " + e.getMessage());

            if (!appContext.debug())
            {
                throw e;
            }
        }

    }

    private void addCatiAddressVar(CATIAPIAddressFieldRole cField)
    {
        String fieldname = cField.attributeName;

        // A prequotaInteger field also gets one quota group named cati.prequota.<field>. The group
        // is created on first use and reused afterwards, so cells are added to the same group.
        if (cField.role.equals("prequotaInteger"))
        {
            List<CATIAPIStudyPreQuotaCell> preQuotaCells = getPreQuotaCache().getPreQuotaCells(fieldname);

            String quotaGroupName = "cati.prequota." + fieldname;
            QuotaGroup prequotagroup = quotaGroups.get(quotaGroupName);
            if (prequotagroup == null)
            {
                prequotagroup = new QuotaGroup(quotaGroupName);
                quotaGroups.put(quotaGroupName, prequotagroup);
            }

            for (CATIAPIStudyPreQuotaCell cell : preQuotaCells)
            {
                addPreQuota(fieldname, cell.value, prequotagroup);
            }
        }

        String variableName = toCatiName(fieldname);

        // A data type of f or i, in either case, gives a compute variable. Every other type gives
        // a text element.
        if (cField.dataType.equalsIgnoreCase("f") || cField.dataType.equalsIgnoreCase("i"))
        {
            addCatiCompute(variableName);
        }
        else
        {
            addCatiTextElement(variableName);
        }

    }

    public int getDefaultCmplExitCode()
    {
        return defaultCmplExitCode;
    }

    public ElementList getBlacklist()
    {
        return blacklist;
    }

    public int countScreens()
    {
        return routing.countScreens();
    }

    public void performTimeoutAction()
    {
        if (timeoutActionBlock != null)
        {
            timeoutActionBlock.perform();
        }
    }


    /**
     * An empty or null screen name changes nothing. The previous screen is copied into _lastScreen
     * only when it was not empty.
     */
    public void setCurrentScreen(String newScreen)
    {
        TextVar screenVar = (TextVar) getVariableWithoutCheck("_currentScreen");

        if (!StringTools.nullOrEmpty(newScreen) && screenVar != null)
        {
            String currentScreen = screenVar.getText();

            TextVar lastScreenVar = (TextVar) getVariableWithoutCheck("_lastScreen");

            if (!StringTools.nullOrEmpty(currentScreen) && lastScreenVar != null)
            {
                lastScreenVar.setText(currentScreen);
            }
            screenVar.setText(newScreen);
        }
    }

    public void setRequestMetaData(QServletRequest reqData)
    {

        if (reqData == null)
        {
            return;
        }

        setIp(reqData.getIp());
        setUserAgent(reqData.getUserAgent());
    }

    private void setIp(String ip)
    {
        TextVar ipVar = (TextVar) getVariableWithoutCheck("_ip");

        // The IP is stored only when IP saving is enabled.
        if (saveip && ipVar != null && ip != null)
        {
            ipVar.setText(ip);
        }

    }

    private void setUserAgent(String useragent)
    {
        TextVar uaVar = (TextVar) getVariableWithoutCheck("_useragent");

        // Browser and OS are both derived from this user agent. They are set only when _useragent
        // exists and a user agent was sent.
        if (uaVar != null && useragent != null)
        {
            uaVar.setText(useragent);

            SingleValueVariable bwsVar = (SingleValueVariable) getVariableWithoutCheck("_browser");

            if (bwsVar != null)
            {
                ValueHolder vh = new ValueHolder(BROWSER.getInstance(useragent).getValue());
                bwsVar.setValue(vh);
            }

            SingleValueVariable osVar = (SingleValueVariable) getVariableWithoutCheck("_os");

            if (osVar != null)
            {
                ValueHolder vh = new ValueHolder(OS.getInstance(useragent).getValue());
                osVar.setValue(vh);
            }

        }

    }

    /**
     * No viewing time is written in mode none. Without a list, it is written for every screen.
     * With a list, it is written only for the screens listed, and never when the list is null.
     */
    public boolean addViewingTime(String screen)
    {
        if (writeViewingTime == OCCURENCE.none)
        {
            return false;
        }

        if (!wvtByList)
        {
            return true;
        }

        if (wvtScreens == null)
        {
            return false;
        }

        return wvtScreens.contains(screen);
    }

    public OCCURENCE getViewingTimeMode()
    {
        return writeViewingTime;
    }

    public POSTEDIT getPostEditMode()
    {
        return postEdit;
    }

    public boolean isInPostEditMode()
    {
        return inPostEditMode;
    }

    public void setInPostEditMode(boolean postEdit)
    {
        inPostEditMode = postEdit;

        // The stored duration is read, update() runs, and then the old value is written back. This
        // keeps the duration from being changed by the switch into post-edit mode.
        if (inPostEditMode)
        {
            String val = durationPp.getValueString();
            durationPp.update();
            durationPp.setStringValue(val);
        }
    }

    public HELPTEXT_POSITION getHelptextPosition()
    {
        return helptextPosition;
    }

    public boolean clearOnBack()
    {
        return clearOnBack;
    }

    public boolean saveIp()
    {
        return saveip;
    }

    public boolean saveOnBack()
    {
        return saveOnBack;
    }

    public String getCurrentScreen()
    {
        return ((TextVar) getVariableWithoutCheck("_currentScreen")).getText();
    }


    public String getDefines()
    {
        if (defines == null)
        {
            return "";
        }
        // Defines are joined with single spaces, so {A, B} gives "A B". A null array gives the
        // empty string.
        return String.join(" ", defines);
    }


    public void setFinishDate()
    {
        // A missing finish time or finish date variable is skipped.
        TimeVar ft = (TimeVar) getVariableWithoutCheck("_finishtime");

        if (ft != null)
        {
            ft.clear();
        }

        CompleteDateVar fd = (CompleteDateVar) getVariableWithoutCheck("_finishdate");

        if (fd != null)
        {
            fd.clear();
        }

    }



    public void checkSyntax(String entityName)
    {
        // Case-insensitive, so Q1_a passes here but fails the CATI check below. Names must start
        // with a letter.
        checkVarNameSyntax(entityName, "(?i)[a-z][a-z0-9_]*");
    }

    /**
     * Checks run only in debug mode. The name is trimmed before matching, and a null name is never
     * reported.
     */
    public void checkVarNameSyntax(String varName, String regexPattern)
    {
        if (appContext.debug() && varName != null && !varName.trim().matches(regexPattern))
        {
            appContext.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_INVALID_VARNAME"), varName));
        }
    }

    /**
     * Maps an address field to its script variable name, for example street to
     * cati.address.street.
     */
    private String toCatiName(String varName)
    {
        return "cati." + "address" + "." + varName;
    }

    public void checkCatiSyntax(String entityName)
    {
        // Lower case only, unlike checkSyntax.
        checkVarNameSyntax(entityName, "[a-z][a-z0-9_]*");
    }
}
