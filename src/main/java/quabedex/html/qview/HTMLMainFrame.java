/*
 * Holds one interview session on the server. It gets the survey script from the owner's cache or
 * from the resource, builds the InterviewDocument around it, and forwards start, next, back, show
 * and language-change requests to the screen named by currentQuestion. The owning SurveyServer
 * supplies file, database and id access, the script cache, logging and licensing. finished ends a
 * session: it sets the finish code and the resume flag, updates quotas, writes data when licensed,
 * logs, may upload, shows a finished screen and drops the frame from the owner's memory. When the
 * script is null, interview stays null, and nearly every method dereferences it.
 */
package quabedex.html.qview;

import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import quabedex.base.ApplicationContext;
import quabedex.base.MainFrame;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiDataConverter;
import quabedex.base.colmap.Colmap;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.helpers.QDate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.screens.QScreen;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.CachedScriptReader;

public class HTMLMainFrame implements MainFrame, Comparable<HTMLMainFrame>
{
	/**
	 * When set, finished saves, logs and counts quotas for nothing, and load does not log a
	 * resume.
	 */
	boolean readonly;
	/**
	 * Set only by load with loadEndDate true; otherwise it stays null.
	 */
	private String saveDate;
	private String respid;
	private String lfd;
	private QDate startDate;
	private QDate lastActionDate;
	private InterviewDocument interview;
	/**
	 * Name of the respondent's current screen. It is used to look up the screen for next, back,
	 * show, language change, timeout and progress bar, and it is stored in the data object.
	 */
	private String currentQuestion;
	private final UUID uuid = UUID.randomUUID();
    /**
     * Millisecond timestamp of the last touch call; it is 0 until touch runs.
     */
    private long touched;
    private final SurveyServer owner;
    private final ApplicationContext appContext;
    private Exception timeoutException;
    private String surveyName;
    private final String serverName;
    /**
     * True only for the test constructor, where it makes init use the empty template instead of
     * reading template.html.
     */
    private boolean testRunning = false;

    
    /**
     * The fields are assigned before the script lookup and init because both read owner,
     * appContext and surveyName.
     */
    public HTMLMainFrame(HttpServletRequest request, SurveyServer owner, ApplicationContext appContext, String surveyName,
		    String respid, String lfd, JavaSession jSession, String[] presets, String id, boolean preview)
    {
    	QServletRequest qReq = new QServletRequest(request);
		this.owner = owner;
		this.appContext = appContext;
		this.serverName = qReq.getServername();
		this.surveyName = surveyName;
		this.respid = respid;
		this.lfd = lfd;
	    IQdotScriptReader script = getScriptReader(surveyName, presets);
		init(qReq, script, jSession, presets, id, preview);
    }
    /**
     * Test constructor with a fixed survey name, respondent id and lfd. The given reader is used
     * directly with no presets, an empty id and no preview; since it is not a CachedScriptReader
     * and testRunning is set, init takes HTMLTemplate.empty.
     */
    public HTMLMainFrame(SurveyServer owner, IQdotScriptReader reader, ApplicationContext appContext)
    {
    	QServletRequest qReq = new QServletRequest(null);
		this.owner = owner;
		this.appContext = appContext;
		serverName = qReq.getServername();
		surveyName = "TEST0815";
		respid = "4711";
		lfd = "1";
		testRunning = true;
	    init(qReq, reader, JavaSession.NotUsed, new String[0], "", false);
    }
	public HTMLMainFrame(HttpServletRequest request, SurveyServer owner, ApplicationContext appContext,
			String surveyName, String respid, String lfd)
	{
		// Delegates with null presets and a null id; getScriptReader replaces null presets with an
		// empty array only on its non-debug path.
		this(request, owner, appContext, surveyName, respid, lfd, JavaSession.NotUsed, null, null, false);
	}
    /**
     * In debug mode the script is always read fresh from the resource, bypassing the cache, and
     * the elapsed time and heap change are printed. Otherwise the owner's cache is consulted by
     * survey name and presets.
     */
    public IQdotScriptReader getScriptReader(String surveyName, String[] presets)
    {
    	IQdotScriptReader script;
    	IResourceAccess resource = owner.getFileAccess();
    	if (appContext.debug())
    	{
    		long startTime = System.nanoTime();
    		Runtime rt = Runtime.getRuntime();
    		// Collecting garbage before measuring keeps the start figure close to live data; the
    		// printed memory use is still only approximate.
    		rt.gc();
    		long startMem = rt.totalMemory() - rt.freeMemory();
    		script = resource.getScriptReader(surveyName, appContext, presets);
    		long stopTime = System.nanoTime();
    		// Nanoseconds become milliseconds by dividing by 1,000,000, e.g. 2,500,000 ns gives 2
    		// ms; anything under 1 ms gives 0 and is not printed.
    		long timeSpan = (stopTime - startTime) / 1000000;
    		long stopMem = rt.totalMemory() - rt.freeMemory();
    		if (timeSpan > 0)
    		{
    			System.out.println("Time needed: " + timeSpan + "ms");
    		}
    		long memUsed = (stopMem - startMem);
    		if (memUsed > 0)
    		{
    			// Dividing by 1048576 (2^20) converts bytes to MiB, e.g. 2,097,152 bytes prints
    			// 2.0mb.
    			System.out.println(memUsed + " bytes memory used" + "=" + memUsed/1048576.0 + "mb");
    		}
    		rt.gc();
    	}
    	else
    	{
    		CachedScriptReader cachedScript;
    		// A null presets array becomes an empty one so the cache lookup and any new wrapper
    		// always get an array.
    		if (presets == null)
    		{
    			presets = new String[0];
    		}
    		cachedScript = owner.getCachedScriptReader(surveyName, presets);
    		if (cachedScript != null)
    		{
    			script = cachedScript;
    		}
    		else
    		{
    			script = resource.getScriptReader(surveyName, appContext, presets);
    			// On a cache miss a successfully read script is wrapped, registered with the owner,
    			// and the wrapper is returned.
    			if (script != null)
    			{
    				cachedScript = new CachedScriptReader(resource, script, surveyName, presets);
    				owner.addCachedScriptReader(cachedScript);
    				script = cachedScript;
    			}
    		}
    	}
    	return script;
    }
    
    /**
     * With a script, this stamps the start and last-action dates, picks the HTML template (from
     * the cached reader, empty in tests, otherwise template.html), builds HTMLProperties from the
     * survey languages, and creates and initialises the InterviewDocument. Without a script it
     * only reports a syntax error in debug mode, and interview stays null.
     */
    private void init(QServletRequest qReq, IQdotScriptReader script,
            JavaSession jSession, String[] presets, String id, boolean preview)
    {
        if (script != null)
        {
        	startDate = new QDate();
        	updateLastActionDate();
        	
    		IResourceAccess ressourceAccess = owner.getFileAccess();
    		SurveySettings surveySettings = ressourceAccess.getSurveySettings(surveyName);
    		HTMLTemplate htmlTemplate;
        	if (script instanceof CachedScriptReader)
        	{
        		htmlTemplate = ((CachedScriptReader)script).getHtmlTemplate();
        	}
        	else
        	{
        		if (testRunning)
        		{
        			htmlTemplate = HTMLTemplate.empty;
        		}
        		else
        		{
        			htmlTemplate = new HTMLTemplate(ressourceAccess.getTextResource(surveyName, "template.html"));
        		}
        	}
        	// Missing survey settings give an empty language map.
        	Map languages = surveySettings == null ? new LinkedHashMap<>() : surveySettings.getLanguages();
        	HTMLProperties htmlProps = new HTMLProperties(languages);
        	htmlProps.setTemplate(htmlTemplate);
            interview = new InterviewDocument(this, htmlProps,
                    presets, id, jSession, script);
            interview.init(qReq, preview);
            if (appContext.debug())
            {
            	// Runs after interview.init, because it reads the quota variables of the
            	// initialised document.
            	debugQuotaList();
            }
        }
        else
        {
    		appContext.syntaxErrorOnDebug("fatal script parsing error");
        }
    }
    
    /**
     * Each quota variable in the script removes a probe entity carrying only its name from the
     * survey's quota list. Every entry that remains is reported as a quota that the script does
     * not mention.
     */
    private void debugQuotaList()
    {
    	// check if there is a unmentioned quota definition in script
    	List<QuotaEntity> quotaList = getRessourceAccess().getQuotaList(surveyName);
    	Map<String, QuotaVar> quotaVars = interview.getQuotaVars();
		for (QuotaVar q : quotaVars.values())
		{
			QuotaEntity qEntity = new QuotaEntity(q.getName(), 0, 0, "", "");
			quotaList.remove(qEntity);
		}
		for (QuotaEntity qEntity : quotaList)
		{
			String msg = String.format("%s [%s]", Resources.getResourceString("ERR_QUOTA_MISS_SCRIPT"), qEntity.getName());
			appContext.syntaxError(msg);
		}
    }
    
    @Override
    public ApplicationContext getAppContext()
    {
    	return appContext;
    }
    
    /**
     * Stamps the last action before handing control to interview.startInterview.
     */
    public void startSurvey(PrintWriter pw, RequestParams reqPars, QServletRequest qReq, boolean breakRelevant) throws Exception
    {
    	updateLastActionDate();
        interview.startInterview(pw, reqPars, qReq, breakRelevant);
    }
    
    public void load(InterviewDataObject data, RequestParams reqPars) throws Exception
    {
    	// The default overload keeps the fresh last-action date and logs the resume.
    	load(data, reqPars, false, true);
    }
    /**
     * Restores a saved interview in this order: data into the document, resume notification, then
     * lfd, respondent id, start date and current question from the data object. The last-action
     * date becomes now, or with loadEndDate the stored end date, together with the save date. A
     * resume is logged only for writable frames when logResume is true.
     */
    public void load(InterviewDataObject data, RequestParams reqPars, boolean loadEndDate, boolean logResume) throws Exception
    {
    	interview.loadData(data, reqPars);
        interview.notifyResume();
        this.lfd = data.getLfd();
        this.respid = data.getRespID();
        startDate = new QDate(data.getStartDate());
    	currentQuestion = data.getCurrentQuestion();
    	updateLastActionDate();
    	if (! isReadonly() && logResume)
    	{
            owner.logResume(surveyName, lfd, respid);
    	}
    	if (loadEndDate)
    	{
    		lastActionDate = new QDate(data.getEndDate());
    		saveDate = data.getSaveDate();
    	}
    }
    
    /**
     * Marks the last action and lets the interview update its duration; next and back call this
     * before navigating.
     */
    private void updateDurations()
    {
    	updateLastActionDate();
    	interview.updateDuration();
    }
    
    public void triggerNext(PrintWriter pw, RequestParams reqPars, QServletRequest qReq) throws Exception
    {
    	updateDurations();
    	interview.findScreen(currentQuestion).triggerNext(pw, reqPars, qReq);
    }
    
    public void triggerBack(PrintWriter pw, RequestParams reqPars, QServletRequest qReq) throws Exception
    {
    	updateDurations();
    	interview.findScreen(currentQuestion).triggerBack(pw, reqPars, qReq);
    }
 
    public void showQ(PrintWriter pw, RequestParams reqPars, QServletRequest qReq) throws Exception
    {
        // Unlike next and back, this method handles a current question that has no screen.
        QScreen qScreen = interview.findScreen(currentQuestion);
        if (qScreen == null)
        {
            // current question has no screen: let the routing continue from its start
            interview.getRouting().perform(pw, null, true, appContext, qReq);
        }
        else
        {
            // Request values are captured and the viewing time is set before the routing node of
            // currentQuestion performs.
            qScreen.captureData(reqPars);
        	qScreen.setViewingTime();
            interview.getRouting().find(currentQuestion).perform(pw, qScreen, true, appContext, qReq);
        }
    }
    
    /**
     * In post edit mode this only saves if licensed, drops the frame, records usage unless silent
     * and optionally shows the finish screen; the finish code, quotas and logs are left alone.
     * Otherwise it computes the finish code, flags _resume, runs the optional actions, then saves,
     * logs and cleans up as described below.
     */
    @Override
    public void finished(boolean cmpl, AssertionResult referringAssertionResult, boolean performActions, 
    		boolean incBreakCount, boolean showFinishScreen, boolean silent, PrintWriter pw) throws Exception
    {
    	if (interview.isInPostEditMode())
    	{
			if (isLicensed())
			{
		    	InterviewDataObject data = getDataObject(true);
		    	owner.getFileAccess().writeInterview(data, !interview.writeData());
			}
			owner.removeFromMemory(this);
			if (!silent && (StringTools.notNullOrEmpty(serverName)))
	    	{
				double duration = interview.getVariable("_duration").getValueHolder().getValue();
	    		owner.addUsage(serverName, surveyName, lfd, duration, true);
	    	}
			if (showFinishScreen)
			{
				showFinishedScreen(pw, referringAssertionResult, interview.getFinishcode());
			}
			return;
    	}
    	interview.setFinishDate();
    	// The code is rounded from a double, e.g. 2.6 becomes 3.
    	long code = Math.round(interview.getFinishcode());
    	// A completed interview without an explicit code (0) takes the default complete exit code;
    	// an assertion result with entities then overrides either value.
    	if (cmpl && code == 0)
    	{
    		code = interview.getDefaultCmplExitCode();
    	}
    	// the assertion result code takes precedence
    	if (referringAssertionResult != null && referringAssertionResult.hasEntities())
    	{
    		code = referringAssertionResult.code;
    	}
    	NamedVariable resumeVar = interview.getVariable("_resume");
    	
		// _resume is 0 for a completion and 1 for a break. The finished flag below is read back
		// from this variable after the completion actions and break counting have run, not taken
		// from cmpl directly.
		resumeVar.setValueHolder(new ValueHolder(cmpl ? 0.0 : 1.0));
		
    	interview.setFinishcode(code);
    	if (performActions)
    	{
    		interview.performCmplAction();
    	}
    	if (incBreakCount)
    	{
    		interview.incBreakCount();
    	}
    	// Read-only frames stop here, with the finish code and _resume set but nothing saved,
    	// logged or counted in quotas.
    	if (isReadonly())
    	{
    		if (showFinishScreen)
    		{
    			showFinishedScreen(pw, referringAssertionResult, interview.getFinishcode());
    		}
    		owner.removeFromMemory(this);
    		return;
    	}
    	
    	boolean interviewFinished;
    	// Any rounded value other than 1 counts as finished, e.g. 0 or 2.
    	if ((int)Math.round(resumeVar.getValueHolder().getValue()) != 1)
    	{
    		interviewFinished = true;
    	}
    	else
    	{
    		interviewFinished = false;
    	}

    	//  enter post edit mode
    	if (interviewFinished)
    	{
    		// Post edit mode starts only for finished interviews that still have post-editable
    		// items and define cati. The data write below is then skipped, and the frame stays in
    		// memory.
    		if (interview.hasCurrentPosteditables())
    		{
        		if (interview.hasDefine("cati"))
        		{
        			interview.setInPostEditMode(true);
        		}
    		}
    	}
    	// update quotas only for finished interviews
    	if (interviewFinished)
    	{
    		interview.updateQuota();
    	}
    	IResourceAccess resource = owner.getFileAccess();
        if (isLicensed())
        {
        	if (! interview.isInPostEditMode())
        	{
		    	InterviewDataObject data = getDataObject(interviewFinished);
		    	// Forces an immediate write only when the interview is finished and the document's
		    	// writeData returns false.
		    	boolean writeNow = !interview.writeData() && interviewFinished;
		    	resource.writeInterview(data, writeNow);
        	}
        }
        // Silent calls, such as writeRescueData, skip the id bookkeeping, logs, uploads, data
        // reset, memory removal and usage recording.
        if (! silent)
        {
            owner.getIdAccess(interview).idFinished(surveyName, getRespID(), interviewFinished);
            int ecode = (int)Math.round(interview.getFinishcode());
            if (interviewFinished)
            {
            	owner.logFinished(surveyName, lfd, respid, ecode, currentQuestion);
            }
            else
            {
            	owner.logCancelled(surveyName, lfd, respid, ecode, currentQuestion);
            }
            
            // capi upload
            if (interview.isInstantUpload() && !interview.isResetOnCmpl())
	    	{
     			List<String> al = new LinkedList<String>();
				if (owner.getCapiRequestHandler().uploadCase(surveyName, respid, lfd, al))
				{
					interview.setInstantUploadSuccess(true);
				}
	    	}
        }
		if (showFinishScreen)
		{
			showFinishedScreen(pw, referringAssertionResult, interview.getFinishcode());
		}
        if (! silent)
        {
        	if (! interview.isInPostEditMode())
        	{
        		// ResetOnCmpl resets the stored case instead of queueing a CAPI upload.
        		if (interview.isResetOnCmpl())
        		{
        			interview.writeLog(LOGLEVEL.INFO, "ResetOnCmpl executed");
        			resource.resetData(surveyName, lfd, respid);
        		}
        		else
        		{
					if (ConfigStuff.isCapi())
					{
						if (interview.isReadyToUpload())
						{
				    		resource.addCapiUpload(new UploadEntry(surveyName, lfd));
						}
					}
        		}
    			// The frame leaves memory only outside post edit mode, so a frame that has just
    			// entered post edit mode remains available for editing.
    			owner.removeFromMemory(this);
    			if (StringTools.notNullOrEmpty(serverName))
    	    	{
    				double duration = interview.getVariable("_duration").getValueHolder().getValue();
    	    		owner.addUsage(serverName, surveyName, lfd, duration, interviewFinished);
    	    	}
        	}
        }
    }
    
    /**
     * Saves a licensed interview as a silent break with no completion actions, no break count and
     * no screen; the writer is null because nothing is rendered. Exceptions are printed, not
     * rethrown.
     */
    @Override
    public void writeRescueData()
    {
    	if (isLicensed())
    	{
    		try
			{
	    		finished(false, null, false, false, false, true, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Uses the screen named as the finished screen when it exists. Otherwise finished.msg (empty
     * if missing) fills the _finishedmsg text entity, and the app context renders its default
     * finished page.
     */
    public void showFinishedScreen(PrintWriter pw, AssertionResult referringAssertionResult, double finishCode) throws Exception
    {
		HTMLProperties htmlProps = (HTMLProperties)interview.screenProperties();
    	String name = htmlProps.finishedScreen();
    	QScreen qScreen = null;
    	if (name != null)
    	{
    		qScreen = interview.findScreen(name);
    	}
    	if (qScreen == null)
		{
	    	IResourceAccess resource = owner.getFileAccess();
	    	StringList res = resource.getTextResource(surveyName, "finished.msg");
	    	String m = res != null ? res.toString() : "";
	    	interview.getTextEntities().createTextEntity("_finishedmsg", m).initVar(interview);
			appContext.showFinishedScreen(pw, interview, referringAssertionResult, new ValueHolder(finishCode));
		}
		else
		{
			qScreen.showQ(pw, referringAssertionResult, SCREENRENDERREASON.finished, new ValueHolder(finishCode));
		}
    }
    
    /**
     * Reloads the language resources, then re-renders the current screen for a language change
     * with no assertion result or finish code.
     */
    public void changeLanguage(String newLang, PrintWriter pw) throws Exception
    {
    	interview.scanLanguageResource(newLang);
        QScreen qScreen = interview.findScreen(currentQuestion);
    	qScreen.setViewingTime();
    	qScreen.showQ(pw, null, SCREENRENDERREASON.changelanguage, null);
    }
    
    @Override
    public String getRespID()
    {
        return respid;
    }
    
    @Override
	public String getSurveyName()
	{
		return surveyName;
	}
	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}
	@Override
	public InterviewDocument getInterviewDocument()
	{
		return interview;
	}
    /**
     * Records the access time and binds the session to the interview; touched() returns that time.
     */
    public void touch(JavaSession jSession)
    {
    	touched = System.currentTimeMillis();
    	interview.setJSessionId(jSession);
    }
    public long touched()
    {
    	return touched;
    }
    
    /**
     * Notifies the interview of termination before taking the snapshot. The dates are passed as
     * strings, so startDate and lastActionDate must already be set by init or load.
     */
    public InterviewDataObject getDataObject(boolean interviewFinished)
    {
    	interview.notifyTerminate(interviewFinished);
    	return new InterviewDataObject(interview, currentQuestion, startDate.toString(),
    			lastActionDate.toString(), respid, interviewFinished);
    }
    
    @Override
	public boolean isLicensed()
	{
		return owner.getLicense().isLicensed();
	}
	@Override
	public IResourceAccess getDatabaseAccess()
	{
		return owner.getDatabaseAccess();
	}
	@Override
	public IResourceAccess getRessourceAccess()
	{
		return owner.getFileAccess();
	}
	@Override
	public SurveyServer getOwner()
	{
		return owner;
	}
	
    //----------------------------- interview interface -----------------------------
	@Override
	public IResourceAccess getIdAccess()
	{
		return owner.getIdAccess(interview);
	}
	@Override
	public IResourceAccess getIdAccess(SurveySettings surveySettings)
	{
		return owner.getIdAccess(surveySettings);
	}
	/**
	 * Returns an empty list when the survey has no colmap; otherwise the colmap goes through
	 * AsciiDataConverter and the interview fills the list.
	 */
	public StringList createVarInc(VarIncSettings varIncSettings)
	{
    	StringList varInc = new StringList();
		IResourceAccess ri = getRessourceAccess();
		Colmap colmap;
		String translationFile = varIncSettings.getLanguageRessourceFile();
		if ((colmap = ri.getColmap(surveyName)) != null)
		{
			AsciiDataConverter ascii = new AsciiDataConverter(getRessourceAccess(), colmap);
			interview.createVarInc(varIncSettings, varInc, ascii.getColmap(), translationFile);
		}
		return varInc;
	}
	public JsonQuestionnaire exportJson(List<String> ressourceFiles, boolean withTranslations)
	{
		return interview.toJson(ressourceFiles, withTranslations);
	}
	public Colmap createColmap()
	{
		return interview.createColmap();
	}
	public StringList createLrs(boolean withTranslations)
	{
		return interview.createLrs(withTranslations);
	}
	/**
	 * Outside post edit mode, the timeout action runs and the current screen, if any, records a
	 * timeout viewing time. Then the interview ends as a non-silent break that counts a break,
	 * without completion actions and without a screen.
	 */
	public void timeout() throws Exception
	{
		if (! interview.isInPostEditMode())
		{
			interview.performTimeoutAction();
			QScreen qs = interview.getScreen(currentQuestion);
			if (qs != null)
			{
				qs.setTimeoutViewingTime();
			}
		}
		finished(false, null, false, true, false, false, null);
	}
	/**
	 * Does nothing when the current question has no screen.
	 */
	public void setPBar()
	{
		QScreen qs = interview.getScreen(currentQuestion);
		if (qs != null)
		{
			qs.setPBar();
		}
	}
	@Override
	public String getPresetDataDir()
	{
		return owner.getPresetDataDir();
	}
	public QDate getStartDate()
	{
		return startDate;
	}
	public QDate getLastActionDate()
	{
		return lastActionDate;
	}
	public void updateLastActionDate()
	{
		lastActionDate = new QDate();
	}
	@Override
	public String getLfd()
	{
		return lfd;
	}
	public void setLfd(String lfd)
	{
		this.lfd = lfd;
	}
	public String getCurrentQuestion()
	{
		return currentQuestion;
	}
	@Override
	public void setCurrentQuestion(String question)
	{
	    this.currentQuestion = question;
	}
	public boolean isReadonly()
	{
		return readonly;
	}
	public void setReadonly(boolean readonly)
	{
		this.readonly = readonly;
	}
	public String getSaveDate()
	{
		return saveDate;
	}
	@Override
	public UUID getUuid()
	{
		return uuid;
	}
	/**
	 * respid must be non-null; a null argument gives false.
	 */
	public boolean hasRespId(String requestedRespId)
	{
		return respid.equals(requestedRespId);
	}
	public boolean isSingleModeInterview()
	{
		return getInterviewDocument().getIdMode() == IDMODE.SINGLE;
	}
	public Exception getTimeoutException()
	{
		return timeoutException;
	}
	public void setTimeoutException(Exception timeoutException)
	{
		this.timeoutException = timeoutException;
	}
	/**
	 * Orders by survey name, then by lfd, both compared as strings, so lfd "10" sorts before "9";
	 * neither value may be null.
	 */
	@Override
	public int compareTo(HTMLMainFrame other)
	{
		int cp = getSurveyName().compareTo(other.getSurveyName());
		if (cp == 0)
		{
			cp = getLfd().compareTo(other.getLfd());
		}
		return cp;
	}
}
