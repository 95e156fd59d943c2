/*
 * Builds and keeps the named variables of one interview in a map keyed by name, and hands many of
 * the built-in ones back to the owning document. initDefaults fills the map by calling
 * createInParent, createDefaults and createSpecials in that order. Each of those goes through
 * addVariable, which skips null or unnamed variables, reports duplicate names and records each
 * newly stored variable as the parent's currentVar; the two-argument form also adds the export
 * name to the parent's export list. init later calls init on every stored variable, and the lookup
 * methods read the same map, so group, compute, quota and pre-quota variables share one namespace
 * with the built-in ones.
 */
package quabedex.interview;

import de.jalvivan.q.webcati.enums.CATIHEADER;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.SYSVARS;
import quabedex.base.filesystem.ConfigFile;
import quabedex.base.misc.StringTools;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.quotas.PreQuotaVar;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.variables.ComputeVar;
import quabedex.interview.variables.named.CompleteDateVar;
import quabedex.interview.variables.named.DayOfWeekVar;
import quabedex.interview.variables.named.DurationVar;
import quabedex.interview.variables.named.MillisVar;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.interview.variables.named.SubstitutionList;
import quabedex.interview.variables.named.TextElement;
import quabedex.interview.variables.named.TextVar;
import quabedex.interview.variables.named.TimeVar;

public class InterviewVariables {
    // system variable names
    public static final String CancelVar = "_cancel";
    public static final String ResumeVar = "_resume";
    // current screen name
    public static final String __CURRENTSCREEN = "_currentScreen";
    // username:password
    public static final String __IDMODE = "_idmode";
    // java session id
    public static final String __JSESSIONID = "_jsessionid";
    /**
     * LinkedHashMap keeps insertion order, so init, getVariables and getCatiVars walk variables in
     * the order they were added; after initDefaults that means the createInParent variables first,
     * then the defaults, then ext, header and template variables.
     */
    private final Map<String, NamedVariable> variables = new LinkedHashMap<>();
    private final InterviewDocument parent;

    public InterviewVariables(final InterviewDocument parent) {
        this.parent = parent;
    }

    /**
     * The order decides which definition wins a name clash, because addVariable keeps the first
     * variable stored under a name and only reports later ones.
     */
    public void initDefaults(final JavaSession jsession) {
        createInParent();
        createDefaults(jsession);
        createSpecials();
    }

    /**
     * Calls init on each variable in map order; variables added after this call are not
     * initialized by it.
     */
    void init(final JavaSession jsession) {
        for (final NamedVariable current : variables.values()) {
            current.init();
        }
    }

    /**
     * Each variable here is also stored in a field of the parent, so the document can read and
     * update it directly while scripts still reach it by name through this map.
     */
    public void createInParent() {
        // variables that are also referenced directly by the parent
        final SingleValueVariable valueVariable = new SingleValueVariable("_instantuploadsuccess", parent);
        // Counters and flags here start at 0.0 rather than missing, so they have a defined value
        // before the interview sets them.
        valueVariable.setValueHolder(new ValueHolder(0.0));
        valueVariable.setAsciiFormat(null);
        parent.instantUploadSuccess = valueVariable;
        addVariable(valueVariable);
        final TextElement textVar = new TextElement("_iabpassword", parent, false);
        parent.iabPassword = textVar;
        addVariable(textVar);
        final TextElement langVar = new TextElement("_languages", parent, false);
        parent.languages = langVar;
        addVariable(langVar);
        // timer
        final DurationVar durVar = new DurationVar("_duration", parent);
        durVar.setExportable(true);
        durVar.setExportTextAndTitle("Interview duration (in milliseconds)");
        parent.duration = durVar;
        // Passing true also adds the variable's export name to the parent's export list;
        // setExportable is set separately on the variable itself.
        addVariable(durVar, true);
        // post processing timer
        final DurationVar durPpVar = new DurationVar("_durationpp", parent);
        // export only for WebCATI
        durPpVar.setExportable(ConfigStuff.isWebCati());
        durPpVar.setExportTextAndTitle("Post processing duration (in milliseconds)");
        parent.durationPp = durPpVar;
        addVariable(durPpVar, true);
        final SingleValueVariable finishVar = new SingleValueVariable("_finished", parent);
        finishVar.setValueHolder(new ValueHolder(0.0));
        finishVar.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
        finishVar.setExportable(true);
        finishVar.setExportTextAndTitle("Finish code");
        parent.finishcode = finishVar;
        addVariable(finishVar, true);
        final SingleValueVariable breakVar = new SingleValueVariable("_breakcount", parent);
        breakVar.setValueHolder(new ValueHolder(0.0));
        breakVar.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
        breakVar.setExportable(true);
        breakVar.setExportTextAndTitle("Number of breaks while questioning");
        parent.breakCount = breakVar;
        addVariable(breakVar, true);
        // number of revivals after a case was closed
        final SingleValueVariable revivalVar = new SingleValueVariable("_revivals", parent);
        revivalVar.setValueHolder(new ValueHolder(0.0));
        revivalVar.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
        revivalVar.setExportable(true);
        parent.revivals = revivalVar;
        revivalVar.setExportTextAndTitle("Number of revivals after questionnaire was closed");
        addVariable(revivalVar, true);
        // screen history
        final TextVar textVar2 = new TextVar("_screenhistory", parent);
        textVar2.setAsciiFormat(null);
        parent.screenHistoryVar = textVar2;
        addVariable(textVar2);
        // stack for back jumps
        final TextVar textVar3 = new TextVar("_screenstack", parent);
        textVar3.setAsciiFormat(null);
        parent.screenStackVar = textVar3;
        addVariable(textVar3);
    }

    public void createSpecials() {
        // The exclusive bound gives exactly thirty variables, ext1 through ext30, each an
        // exportable 64-column text field.
        for (int i = 1; i < 31; i++) {
            final String vname = "ext" + i;
            final TextVar textvar = new TextVar(vname, parent);
            textvar.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
            textvar.setExportable(true);
            textvar.setExportTextAndTitle("External questionnaire parameter #" + i);
            addVariable(textvar);
        }
        // In WebCATI mode one text variable is added per CATIHEADER constant, named by its script
        // name. Data writing and the ASCII format are switched off first and switched back on only
        // for constants whose export() is true. None of them go into the export list, since the
        // one-argument addVariable is used.
        if (ConfigStuff.isWebCati()) {
            for (final CATIHEADER item : CATIHEADER.values()) {
                final TextVar textVar4 = new TextVar(item.getScriptname(), parent);
                textVar4.writeData(false);
                textVar4.setAsciiFormat(null);
                if (item.export()) {
                    textVar4.writeData(true);
                    textVar4.setAsciiFormat(new AsciiFormatDescriptor(1, 32, "text"));
                    textVar4.setExportable(true);
                }
                addVariable(textVar4);
            }
        }
        // Inclusive bound: template1 through template20, twenty variables.
        for (int i1 = 1; i1 <= 20; i1++) {
            addVariable(new TextElement("template" + i1, parent, true));
        }
    }

    /**
     * Reads the parent's case number, respondent ID, survey name and mainframe UUID, and
     * jsession.Value, so the parent must already supply these and jsession must not be null when
     * this runs.
     */
    public void createDefaults(final JavaSession jsession) {
        addVariable(new TextElement("_quotaerrormsg", parent));
        // for browser support: send as e-mail:
        addVariable(new TextElement("_infomail", parent, true));
        addVariable(new TextElement("_infomailrecipient", parent, true));
        addVariable(new TextElement("_infomailsubject", parent, true));
        // _idmode: "user:password" for password or database mode.
        TextVar textVar = new TextVar("_idmode", parent);
        textVar.setAsciiFormat(null);
        addVariable(textVar);
        // _caseid: our internal number for this respondent
        final SingleValueVariable valueVariable = new SingleValueVariable("_caseid", parent);
        valueVariable.setAsciiFormat(new AsciiFormatDescriptor(1, 30, "0"));
        // The case number is copied once, at creation, into the variable's text.
        valueVariable.setText(parent.getLfd());
        valueVariable.setExportable(true);
        valueVariable.setExportTextAndTitle("Unique system internal case number");
        addVariable(valueVariable, true);
        // respondent identifier
        TextVar textVar2 = new TextVar("_respid", parent);
        textVar2.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
        textVar2.setText(parent.getRespID());
        textVar2.setExportable(true);
        textVar2.setExportTextAndTitle("Respondent identifier");
        addVariable(textVar2, true);
        // _randomid: random id of this interview
        textVar2 = new TextVar("_randomid", parent);
        textVar2.setAsciiFormat(null);
        // The random ID is the mainframe's UUID in string form, fixed at creation.
        textVar2.setText(parent.getMainframe().getUuid().toString());
        addVariable(textVar2);
        // just store the java session id here
        textVar2 = new TextVar(__JSESSIONID, parent);
        textVar2.setAsciiFormat(null);
        textVar2.setText(jsession.Value);
        addVariable(textVar2);
        // optional uniquekey
        textVar = new TextVar("_uniquekey", parent);
        textVar.setAsciiFormat(null);
        addVariable(textVar);
        textVar = new TextVar(__CURRENTSCREEN, parent);
        textVar.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
        textVar.setExportable(true);
        textVar.setExportTextAndTitle("Last shown screen");
        addVariable(textVar, true);
        textVar = new TextVar("_lastScreen", parent);
        textVar.setAsciiFormat(null);
        addVariable(textVar);
        textVar = new TextVar("_currentCoBrowseScreen", parent);
        textVar.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
        textVar.setExportable(true);
        textVar.setExportTextAndTitle("Last shown screen");
        addVariable(textVar, true);
        // _surveyname
        textVar = new TextVar("_surveyname", parent);
        textVar.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
        textVar.setText(parent.getSurveyName());
        textVar.setExportTextAndTitle("Study name");
        textVar.setExportable(true);
        // _surveyname is marked exportable but uses the one-argument addVariable, so its name is
        // not added to the export list here; _startdayofweek and _ip below behave the same way.
        addVariable(textVar);
        // timestamp of the sent info mail, missing until then
        SingleValueVariable valueVariable2 = new SingleValueVariable(SYSVARS._infomailsentts.name(), parent);
        valueVariable2.setValueHolder(ValueHolder.createWithMissing());
        valueVariable2.setAsciiFormat(null);
        addVariable(valueVariable2);
        // marker variable holding a missing value
        final SingleValueVariable missingVar = new SingleValueVariable("_missing", parent);
        missingVar.setValueHolder(ValueHolder.createWithMissing());
        missingVar.setAsciiFormat(null);
        addVariable(missingVar);
        // _revision: version number of the software used
        final SingleValueVariable revisionVar = new SingleValueVariable("_revision", parent);
        revisionVar.setAsciiFormat(null);
        revisionVar.setExportTextAndTitle("GESS Q. software version number");
        revisionVar.setValueHolder(new ValueHolder(ConfigStuff.releaseNumber));
        addVariable(revisionVar);
        // cancel counter
        final SingleValueVariable cancelVar = new SingleValueVariable(CancelVar, parent);
        cancelVar.setValueHolder(new ValueHolder(0.0));
        cancelVar.setAsciiFormat(null);
        addVariable(cancelVar);
        // resume counter
        final SingleValueVariable resumeVar = new SingleValueVariable(ResumeVar, parent);
        resumeVar.setValueHolder(new ValueHolder(0.0));
        resumeVar.setAsciiFormat(null);
        addVariable(resumeVar);
        // last time of activity
        final SingleValueVariable timeoutVar = new SingleValueVariable("_timeoutts", parent);
        timeoutVar.setValueHolder(new ValueHolder(0.0));
        timeoutVar.setAsciiFormat(null);
        addVariable(timeoutVar);
        // export fields are _startdate,_finishdate,_starttime,_finishtime
        // control fields are _currentdate,_currenttime,_currentmillis respectively;
        CompleteDateVar dateVar = new CompleteDateVar("_startdate", false, parent);
        dateVar.setExportable(true);
        dateVar.setExportTextAndTitle("Day of first contact (YYYYMMDD)");
        addVariable(dateVar, true);
        TimeVar timeVar = new TimeVar("_starttime", false, parent);
        timeVar.setExportable(true);
        timeVar.setExportTextAndTitle("Daytime of first contact (HHMMSS)");
        addVariable(timeVar, true);
        dateVar = new CompleteDateVar("_finishdate", true, parent);
        dateVar.setExportable(true);
        dateVar.setExportTextAndTitle("Day of last contact (YYYYMMDD)");
        addVariable(dateVar, true);
        timeVar = new TimeVar("_finishtime", true, parent);
        timeVar.setExportable(true);
        timeVar.setExportTextAndTitle("Daytime of last contact (HHMMSS)");
        addVariable(timeVar, true);
        // these are here for easy access
        dateVar = new CompleteDateVar("_currentdate", true, parent);
        dateVar.setAsciiFormat(null);
        addVariable(dateVar);
        timeVar = new TimeVar("_currenttime", true, parent);
        timeVar.setAsciiFormat(null);
        addVariable(timeVar);
        MillisVar millisVar = new MillisVar("_currentmillis", true, parent);
        millisVar.setAsciiFormat(null);
        addVariable(millisVar);
        DayOfWeekVar dayOfWeekVar = new DayOfWeekVar("_startdayofweek", false, parent);
        dayOfWeekVar.setExportable(true);
        addVariable(dayOfWeekVar);
        // _ip: store plain IP address here:
        textVar2 = new TextVar("_ip", parent);
        textVar2.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
        textVar2.setExportable(true);
        textVar2.setExportTextAndTitle("Respondent's IP address");
        addVariable(textVar2);
        // _useragent: store user agent string here
        textVar2 = new TextVar("_useragent", parent);
        textVar2.setAsciiFormat(null);
        textVar2.setExportTextAndTitle("Respondent's user agent string");
        addVariable(textVar2);
        // _browser: browser derived from useragent (coded integer value)
        valueVariable2 = new SingleValueVariable("_browser", parent);
        valueVariable2.setAsciiFormat(new AsciiFormatDescriptor(1, 3, "0"));
        valueVariable2.setExportable(true);
        valueVariable2.setExportTextAndTitle("Respondent's browser derived from user agent string");
        addVariable(valueVariable2, true);
        // _os: operating system derived from useragent (coded integer value)
        valueVariable2 = new SingleValueVariable("_os", parent);
        valueVariable2.setAsciiFormat(new AsciiFormatDescriptor(1, 3, "0"));
        valueVariable2.setExportable(true);
        valueVariable2.setExportTextAndTitle("Respondent's operating system derived from user agent string");
        addVariable(valueVariable2, true);
        // date/times with milliseconds
        if (!ConfigStuff.isAndroid() && ConfigFile.INSTANCE.hasValue("datesWithMillis")) {
            final TextVar slm = new TextVar("_starttimemillis", parent);
            slm.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
            slm.setExportable(true);
            slm.setExportTextAndTitle(String.format("Time of first contact (%s)", "yyyy-MM-dd HH:mm:ss:SSS"));
            // store current time
            slm.setStringValue(StringTools.getDateTimeMillisString());
            addVariable(slm, true);
            final TextVar elm = new TextVar("_finishtimemillis", parent);
            elm.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
            elm.setExportable(true);
            elm.setExportTextAndTitle(String.format("Time of last contact (%s)", "yyyy-MM-dd HH:mm:ss:SSS"));
            addVariable(elm, true);
        }
    }

    /**
     * Null variables and variables without a name are ignored silently. A name already present is
     * reported through syntaxErrorOnDebug and the first variable stays; for example, a second ext1
     * yields "duplicate variable: ext1" and the map is unchanged. Only a newly stored variable
     * becomes the parent's currentVar.
     */
    public void addVariable(final NamedVariable currentVar) {
        if (currentVar == null) {
            return;
        }
        final String tmp = currentVar.getName();
        if (tmp == null) {
            return;
        }
        if (variables.containsKey(tmp)) {
            parent.getApplicationContext().syntaxErrorOnDebug("duplicate variable: " + tmp);
        } else {
            variables.put(tmp, currentVar);
            parent.currentVar = currentVar;
        }
    }

    /**
     * Delegates to addVariable and then, when addExport is true, adds the variable's export name
     * to the parent's export list.
     */
    public void addVariable(final NamedVariable variable, final boolean addExport) {
        addVariable(variable);
        if (addExport) {
            parent.getExportVars().addExportVarname(variable.getExportName());
        }
    }

    /**
     * Plain map lookup: returns null for an unknown name, with no error raised.
     */
    public NamedVariable getVariableWithoutCheck(final String id) {
        return variables.get(id);
    }

    /**
     * Returns the map's values view, which reflects later additions and keeps insertion order.
     */
    public Collection<NamedVariable> getVariables() {
        return variables.values();
    }

    public boolean hasVariable(final String name) {
        return variables.containsKey(name);
    }

    /**
     * Collects, in insertion order, the names of variables whose isCatiAddressVar is true, into a
     * new list.
     */
    public List<String> getCatiVars() {
        return variables.values().stream().filter(NamedVariable::isCatiAddressVar).map(variable -> variable.getName()).collect(Collectors.toList());
    }

    /**
     * These typed adders and the ones below all delegate to the one-argument addVariable, so they
     * follow the same null and duplicate rules and never add an export name.
     */
    public void addGroupVariable(final SubstitutionList gvar) {
        addVariable(gvar);
    }

    public void addComputeVariable(final ComputeVar cvar) {
        addVariable(cvar);
    }

    public void addQuotaVariable(final QuotaVar qvar) {
        addVariable(qvar);
    }

    public void addPreQuotaVariable(final PreQuotaVar qpvar) {
        addVariable(qpvar);
    }

    /**
     * Returns null if the name is unknown and throws ClassCastException if the name belongs to a
     * variable that is not a SingleValueVariable.
     */
    public SingleValueVariable getSingleValueVariable(final String id) {
        return (SingleValueVariable) getVariableWithoutCheck(id);
    }

    /**
     * Replaces the whole value holder of _cancel; createDefaults must have run first, or the
     * lookup returns null.
     */
    public void setCancelSysVar(final int nvalue) {
        getSingleValueVariable(CancelVar).setValueHolder(new ValueHolder(nvalue));
    }
}
