/*
 * Parses a survey script into an in-memory interview model and then drives that model while an
 * interview runs. The constructor sets defaults and hands the script reader to processTokens.
 * processTokens reads one statement at a time, dispatches on its SCRIPT_COMMAND and fills the
 * shared maps: questions, screens, routing blocks, variables, quota groups, formats, connections
 * and mailboxes. Parse problems are mostly reported through appContext and the statement is
 * skipped rather than thrown. init must run after construction: it attaches the follow-up block to
 * main, adds viewing-time and CATI variables, initializes the helper collections and conditions,
 * and in debug mode cross-checks references. At run time, startInterview or loadData prepare
 * state; screen history and the back-navigation stack are kept as space-separated text in two
 * TextVars.
 */
package quabedex.interview;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncCreator;
import de.jalvivan.q.gesstabs.VarIncSettings;
import de.jalvivan.q.webcati.APIAccess;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.AddressLabels;
import de.jalvivan.q.webcati.PreQuotaCache;
import de.jalvivan.q.webcati.enums.CATIHEADER;
import de.jalvivan.q.webcati.exceptions.CatiRequestFailedException;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import quabedex.base.ApplicationContext;
import quabedex.base.Mailbox;
import quabedex.base.MainFrame;
import quabedex.base.NamedObject;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.SendInfomailResult;
import quabedex.base.StringList;
import quabedex.base.TextEntityPosition;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.BROWSER;
import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.OS;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.VARINC_TYPE;
import quabedex.base.filesystem.ConfigFile;
import quabedex.base.interfaces.ICustomSurveyObject;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.QJSONDataParser;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.json.reporting.JInterview;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLTemplate;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.chapter.Chapter;
import quabedex.interview.chapter.ChapterNode;
import quabedex.interview.conditions.ConfigConditionNode;
import quabedex.interview.helpers.ArraySortOrder;
import quabedex.interview.helpers.Blacklist;
import quabedex.interview.helpers.DatabaseConnection;
import quabedex.interview.helpers.FinishForwardList;
import quabedex.interview.helpers.ForwardEntity;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.PBarProperties;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.SetFilter;
import quabedex.interview.helpers.SimpleDatabaseConnection;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qactions.QActionBlock;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.qarrays.QTextArray;
import quabedex.interview.qarrays.VarArray;
import quabedex.interview.questions.LabeledQ;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.PasswdQ;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.questions.TextQ;
import quabedex.interview.questions.UploadQ;
import quabedex.interview.quotas.PreQuotaVar;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.quotas.QuotaGroup;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.routing.RoutingNode;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.SimpleString;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.ComputeVar;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.CompleteDateVar;
import quabedex.interview.variables.named.DecisionVar;
import quabedex.interview.variables.named.DictFileVar;
import quabedex.interview.variables.named.DurationVar;
import quabedex.interview.variables.named.IntRandomVar;
import quabedex.interview.variables.named.MultiQTextInsert;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.QDecimalFormat;
import quabedex.interview.variables.named.RestrictVar;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.interview.variables.named.SubstitutionList;
import quabedex.interview.variables.named.TextElement;
import quabedex.interview.variables.named.TextVar;
import quabedex.interview.variables.named.TimeVar;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;
import quabedex.tokenizer.tokens.conductors.LineTokenConductor;
import quabedex.tokenizer.tokens.singletons.FalseToken;

import webcatiapi.model.CATIAPIAddressFieldRole;
import webcatiapi.model.CATIAPIAddressFieldRoleResultList;
import webcatiapi.model.CATIAPIAddressFullInfoResult;
import webcatiapi.model.CATIAPIAddressLabel;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;

/**
 * Central object of one interview: the Interview* helper collections all get this instance in
 * their constructors and call back into it, and many fields sit further down among the methods.
 */
public class InterviewDocument {

	/**
	 * Builds the helper collections, sets every default and only then parses the script, because
	 * handlers in processTokens read and write almost every map set up here. Any exception is
	 * reported and caught, so the constructor returns an object that is only partly built rather
	 * than failing.
	 */
	public InterviewDocument(MainFrame mainframe, QScreenProperties screenProperties, String[] defines, String whitelistFilename, JavaSession jsid, IQdotScriptReader reader){
		this.jsid = jsid;
		this.mainframe = mainframe;
		this.textEntities = new InterviewTextEntities(this);
		this.exportVars = new InterviewExportVars(this);
		this.vars = new InterviewVariables(this);
		// Runs before any script command is parsed, so whatever defaults it sets up are already in
		// place when later commands look variables up by name.
		vars.initDefaults(jsid);
		this.variableArrays = new InterviewVarArrays(this);
		this.quotaVariables = new InterviewQuotaVars(this);
		this.preQuotaVariables = new InterviewPreQuotaVars(this);
		this.screens = new InterviewScreens(this);
		this.actions = new InterviewActionBlocks(this);

		// sfStack holds the setfilter scopes still open and chapters the chapter scopes still
		// open; each is pushed by its command and popped by the matching end command.
		this.sfStack = new LinkedList<>();
		this.chapters = new LinkedList<>();
		// Root of the chapter tree; handleChapter adds each chapter path to it, and createVarInc
		// turns it into the chapter part of the include output.
		this.chapterNode = new ChapterNode(null);

		// An empty set means no jsondatalimit command has been seen. The command replaces the
		// contents, and init warns about names that are not variables.
		this.jsonDataLimit = new HashSet<>();

		try {
			appContext = mainframe.getAppContext();
			propertyCount = 0;
			questionList = new LinkedHashMap<>();
			quotaGroups = new LinkedHashMap<>();
			numFormats = new HashMap<>();
			sortOrders = new HashMap<>();
			components = new HashMap<>();

			this.screenProperties = screenProperties;
			screenProperties.init(this);
			languagesLoaded = new LinkedList<>();

			dbConnections = new HashMap<>();
			mailboxes = new HashMap<>();
			sdbConnections = new HashMap<>();
			dbTables = new HashMap<>();
			dbMapping = new HashMap<>();
			dbNumerator = 0;

			nextScreenJumps = new LinkedList<>();

			// Defaults give numbers such as 1.234,5; the groupingSeparator and decimalSeparator
			// commands accept only a single character to replace them.
			groupingSeparator = '.';
			decimalSeparator = ',';

			autosubmitDelay = 0;
			// These German default messages and the no-answer label below can be replaced by the
			// itemmissingtext, labelopenerrormessage, missingtext and noanswerlabel commands.
			itemMissingAlertText = "Bitte antworten Sie auf alle Kategorien.";
			labelOpenMsg = "Bitte antworten Sie vollständig samt Texteingaben.";
			missingAlertText = "Bitte beantworten Sie die Frage.";
			// Integer.MAX_VALUE stands for "no limit". The maxnumanswers command restores it when
			// given the word default.
			multiexportlimit = Integer.MAX_VALUE;
			maxNumAnswers = Integer.MAX_VALUE;
			minNumAnswers = 0;
			noAnswerLabel = "Keine Angabe";
			this.defines = defines;
			// Settings are looked up by survey name. createCatiVariables later reads the CATI
			// binding from them, and init passes them to getIdAccess.
			this.settings = this.mainframe.getRessourceAccess().getSurveySettings(getSurveyName());
			blacklist = new ElementList();
			// A whitelist is read only when a filename is given. While it is null nothing is
			// filtered; otherwise blocks, screens and questions it does not list are put on the
			// blacklist instead of being registered.
			if(StringTools.notNullOrEmpty(whitelistFilename)){
				this.whitelistFilename = whitelistFilename;
				whitelist = this.mainframe.getRessourceAccess().readWhitelist(getSurveyName(), whitelistFilename);
			}
			helptextPosition = HELPTEXT_POSITION.template;
			questionCount = new TreeMap<>();
			// Each of the four conditions starts from the same one-token expression built from
			// FalseToken. The matching datawritecondition, quotawritecondition, datasendcondition
			// or changelogcondition command replaces it with the statement's tokens after the
			// command word.
			Token[] trueT = {FalseToken.getInstance()};
			dataWriteCondition = new ConfigConditionNode(trueT);
			quotaWriteCondition = new ConfigConditionNode(trueT);
			dataSendCondition = new ConfigConditionNode(trueT);
			changelogCondition = new ConfigConditionNode(trueT);
			writeRescueData = false;
			initQuotaInstantly = false;
			routingNodes = new HashMap<>();

			postEdit = POSTEDIT.none;
			writeViewingTime = OCCURENCE.none;
			// pbarmax -1 marks it as unset, so init sets the progress bar maximum to the number of
			// screens in the routing unless a pbarmax command gave a value of 1 or more.
			pbar = new PBarProperties();
			pbar.setWidth(200);
			pbarmax = -1;

			// Parsing comes last because every handler depends on the collections and defaults set
			// above.
			processTokens(reader);
		} catch (Exception any) {
			appContext.syntaxErrorOnDebug(any.toString());
			any.printStackTrace();
		}
	}

	static public SCRIPT_COMMAND getCommandBy(String first){
		return SCRIPT_COMMAND.find(first);
	}

	/**
	 * Main parse loop: each statement is dispatched on its lowercased first word. A case sets ok
	 * to true once it accepts the statement, and a statement left with ok false gets a generic
	 * "Error evaluating command" message. Handlers that receive the reader (questions, groups,
	 * computes, screens, blocks, arrays) may read further statements themselves, and the loop
	 * resumes after whatever they consumed.
	 */
	private void processTokens(IQdotScriptReader reader) throws Exception {
		Token [] tokens;
		String first, namen;
		boolean ok;
		ITokenConductor conductor;
		// 1 = initialize all missing, 2 = initialize by position
		int arrayInitMode = QArray.INIT_MISSING;
		IResourceAccess ressourceAccess = this.mainframe.getRessourceAccess();
		Map<String, QuotaEntity> quotaListHashMap = new HashMap<>();
		// The quota list is fetched only in debug mode; the quotavar case uses it to report
		// variables that the script defines but the list lacks.
		if (appContext.debug()) {
			for(QuotaEntity quotaEntity : ressourceAccess.getQuotaList(getSurveyName())){
				quotaListHashMap.put(quotaEntity.getName(), quotaEntity);
			}
		}

		while(reader.hasMore()) {
			conductor = reader.getTokens();
			tokens = conductor.getTokenArray();
			// Empty statements are skipped without any message.
			if ((tokens == null) || (tokens.length == 0)) continue;

			first = tokens[0].toLowerCase();
			if (appContext.debug() && conductor instanceof LineTokenConductor)
				((LineTokenConductor)conductor).showScriptCheckInfo(appContext, "", true);
			// Several cases set ok to true even after reporting their own error (duplicate
			// connection, duplicate mailbox, late postedit), so the generic message is not added
			// to theirs.
			ok = false;
			namen = "";
			final SCRIPT_COMMAND command = getCommandBy(first);
			switch(command) {
				case autosubmitdelay:
					autosubmitDelay = ParserTools.getIntParam(tokens, appContext);
					ok = true;
					break;
				// Obsolete commands are accepted and only produce a warning in debug mode; several
				// more below are treated the same way.
				case presetfromlast:
				case writeobserverfiles:
					ok = true;
					if (appContext.debug()){
						appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					}
					break;
				case enablecobrowsing:
					enableCoBrowsing = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case backbuttononfinish:
					backbuttonOnFinish = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case templatesonfinish:
					templatesOnFinish = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case ignoreassert:
					ignoreAssert = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case enablekeyboard:
					keyboard = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case feedback:
					feedback = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case clearonflt:
					clearOnFlt = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case ignorefilter:
					ignoreFilter = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case ignorenomissing:
					ignoreNoMissing = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case missingvalue:
					ok = handleMissingValue(tokens, command);
					break;
				case autochangepbar:
					autochangepbar = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				// Only the exact form "completedexitcode = n" is accepted. For example, tokens
				// [completedexitcode, =, 3] set the default completion exit code to 3; the field
				// starts at 1.
				case completedexitcode:
					if(tokens.length == 3 && tokens[1].is(Tok.ASSIGN)){
						defaultCmplExitCode = tokens[2].toInt();
						ok = true;
					} else {
						ok = false;
					}
					break;
				case griderrortype:
					ok = handleGridErrorType(tokens);
					break;
				// addCatiAddressData has three states: null means no block seen yet, true means
				// inside begin/end, and false means after an end. A second begin while true
				// reports "Expected end", and a begin after an end reports "Overriding
				// definition". While true, textelement and compute names are checked with the
				// lowercase pattern and prefixed by toCatiName.
				case catiaddressdata:
					if(tokens.length != 2 || !tokens[1].isText()){
						ok = false;
						break;
					}
					if(tokens[1].is("begin")){
						Boolean addCatiAddressData = this.addCatiAddressData;
						if(addCatiAddressData != null){
							String msg = addCatiAddressData ? "CatiAddressData: Expected end" : "CatiAddressData: Overriding definition";
							appContext.syntaxErrorOnDebug(msg);
						}
						this.addCatiAddressData = true;
						ok = true;
						break;
					}
					if(tokens[1].is("end")){
						Boolean addCatiAddressData = this.addCatiAddressData;
						if((addCatiAddressData == null) || (!addCatiAddressData)){
							appContext.syntaxErrorOnDebug("CatiAddressData: Missing CatiAddressData begin");
						}
						this.addCatiAddressData = false;
						ok = true;
						break;
					}
					ok = false;
					break;
				case showhelptext:
					showHelptext = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case showinterviewerhelptext:
					showInterviewerHelptext = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case maxnumanswers:
					String maxNumAnswersParam = ParserTools.getStringParam(tokens, appContext);
					// The word "default" in any letter case maps back to the unlimited value;
					// otherwise the text is converted, so "3" gives 3.
					maxNumAnswers = maxNumAnswersParam.equalsIgnoreCase("default")?
					Integer.MAX_VALUE : ParserTools.getIntValue(maxNumAnswersParam);
					ok = true;
					break;
				case minnumanswers:
					String minNumAnswersParam = ParserTools.getStringParam(tokens, appContext);
					minNumAnswers = minNumAnswersParam.equalsIgnoreCase("default")?
					0 : ParserTools.getIntValue(minNumAnswersParam);
					ok = true;
					break;
				case multiexportlimit:
					String mel = ParserTools.getStringParam(tokens, appContext);
					int melValue = ParserTools.getIntValue(mel);
					// Only positive limits are stored. A value of 0 or below is reported, yet the
					// statement still counts as accepted and the previous limit stays; for
					// example, "multiexportlimit = 0" keeps Integer.MAX_VALUE.
					if(melValue > 0){
						multiexportlimit = melValue;
					} else {
						appContext.syntaxErrorOnDebug(String.format("%s (%s)", Resources.getResourceString("ERR_INVALID_VALUE"), mel));
					}
					ok = true;
					break;
				case export:
					// export takes no arguments and acts on currentVar; see setExport.
					if(tokens.length == 1){
						setExport();
						ok = true;
					}
					break;
				case multiqtextinsert:
					// Expects "multiqtextinsert name = ( ... )": four tokens, with the
					// parenthesised definition passed to MultiQTextInsert.
					if (tokens.length == 4 && Token.isTextAssignParentheses(tokens, 1)){
						String MultiQTextInsertName = tokens[1].getText();
						checkSyntax(MultiQTextInsertName);
						Token[] definition = tokens[3].toArray();
						MultiQTextInsert mul = new MultiQTextInsert(MultiQTextInsertName,definition,this);
						vars.addVariable(mul);
						ok = true;
					}
					break;
				case disableexitonassert:
					disableExitOnAssert = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case textelement:
					// Three forms are accepted: "textelement name", "textelement name = \"alt\""
					// and "textelement name = \"alt\" saved". A fifth word other than saved is
					// reported, but the element is still created with saved false.
					boolean saved = false;
					String altName = null;
					String vName = null;
					if(tokens.length == 2){
						vName = tokens[1].getText();
						ok = true;
					}else if(tokens.length == 4 && tokens[2].isAssign() && tokens[3].isQuote()){
						vName = tokens[1].getText();
						altName = tokens[3].getText();
						ok = true;
					}else if(tokens.length == 5 && tokens[2].isAssign() && tokens[3].isQuote() && tokens[4].isText()){
						vName = tokens[1].getText();
						altName = tokens[3].getText();
						ok = true;
						if(tokens[4].getText().equals("saved")){
							saved = true;
						}else{
							saved = false;
							appContext.syntaxErrorOnDebug("invalid keyword '"+tokens[4].getText()+"' in command "+first);
						}
					}
					if(ok){
						// Inside a catiaddressdata block the name must match the lowercase pattern
						// and is prefixed, so "street" is registered as "cati.address.street".
						if(addCatiAddressData()){
							checkCatiSyntax(vName);
							vName = toCatiName(vName);
						}else{
							checkSyntax(vName);
						}
						TextElement tElement = new TextElement(vName,this, altName, saved);
						vars.addVariable(tElement);
					}
					break;
				case settext:
					// Expects settext(name, "text"): the parenthesised content is read as name,
					// separator and text. When the separator is not a comma, the statement is
					// accepted but nothing is set.
					if (tokens.length == 2 && tokens[1].isParentheses()){
						Token[] textElementAndText = tokens[1].toArray();
						String textElementName = textElementAndText[0].getText();
						String textValue = textElementAndText[2].getText();
						if(textElementAndText[1].equals(",")){
							TextElement textElement = (TextElement) vars.getVariableWithoutCheck(textElementName);
							if(textElement != null){
								textElement.setText(textValue);
							}else{
								appContext.syntaxErrorOnDebug("unknown text variable: "+textElementName);
							}
						}
						ok = true;
					}
					break;
				case clearscreenonback:
					clearOnBack = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case saveonback:
					saveOnBack = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case writetimestamp:
					ok = true;
					break;
				case checksum:
					if (appContext.debug()) appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					ok = true;
					break;
				case decimalSeparator:
					// A separator longer or shorter than one character leaves ok false, and the
					// previous separator stays.
					String seperstring = ParserTools.getStringParam(tokens, appContext);
					if(seperstring.length()==1){
						decimalSeparator = seperstring.charAt(0);
						ok = true;
					}
					break;
				case groupingSeparator:
					String groupseperstring = ParserTools.getStringParam(tokens, appContext);
					if(groupseperstring.length()==1){
						groupingSeparator = groupseperstring.charAt(0);
						ok = true;
					}
					break;
				case infomailbox:
					// Only the mailbox name is stored here. getSendInfoMailbox resolves it when
					// mail is sent, and init reports an unknown name in debug mode.
					sendInfoMailbox = ParserTools.getStringParam(tokens, appContext);
					ok = true;
					break;
				case invalidsinglemsg:
					// Each message command stores its string as a text entity under the given
					// field name and key; see assignTextEntity.
					ok = assignTextEntity("invalidSingleMsg", "_singlemsg", tokens);
					break;
				case caseinusemsg:
					ok = assignTextEntity("caseInUseMsg", "_caseinuse", tokens);
					break;
				case idclosedmsg:
					ok = assignTextEntity("idClosedMsg", "_idclosed", tokens);
					break;
				case printpdfmsg:
					ok = assignTextEntity("printPdfMsg", "_printpdf", tokens);
					break;
				case demoversionmsg:
					ok = assignTextEntity("demoversionMsg", "_demoversion", tokens);
					break;
				case surveyclosedmsg:
					ok = assignTextEntity("surveyClosedMsg", "_surveyclosed", tokens);
					break;
				case mixedmodemsg:
					ok = assignTextEntity("mixedModeMsg", "_mixedmode", tokens);
					break;
				case invalidnavmsg:
					ok = assignTextEntity("invalidNavMsg", "_invalidnavigation", tokens);
					break;
				case invalidstatemsg:
					ok = assignTextEntity("invalidStateMsg", "_invalidstate", tokens);
					break;
				case invalidinterviewermsg:
					ok = assignTextEntity("invalidInterviewerMsg", "_wronginterviewer", tokens);
					break;
				case invalididmsg:
					ok = assignTextEntity("invalidIdMsg", "_invalidrespid", tokens);
					break;
				case enterpasswordmsg:
					ok = assignTextEntity("enterPasswordMsg", "_enterpassword", tokens);
					break;
				case enterpasswordbutton:
					ok = assignTextEntity("enterPasswordButton", "_enterpasswordbutton", tokens);
					break;
				case badpasswordmsg:
					ok = assignTextEntity("badPasswordMsg", "_badpassword", tokens);
					break;
				case stackedbacknavigation:
					appContext.warningOnDebug("StackedBackNavigation is currently disabled until development is finished");
					ok = true;
					break;
				case defaultnomissing:
					defaultnomissing = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case gridopennomissing:
					gridopennomissing = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case array:
					// Uses the array init mode in force at this point of the script. createArray
					// may also read the following labels statement.
					ok = createArray(arrayInitMode, tokens, reader);
					break;
				case vararray:
					if(tokens.length == 4 && Token.isTextAssignParentheses(tokens, 1)){
						String vArrayName = tokens[1].getText();
						checkSyntax(vArrayName);
						// A duplicate name is reported only in debug mode, and the new array is
						// still stored.
						if(appContext.debug() && variableArrays.contains(vArrayName)){
							appContext.syntaxError("duplicate varArray: "+vArrayName);
						}
						VarArray vArray = new VarArray(vArrayName,tokens[3].toArray(),this);
						variableArrays.put(vArray);
						ok = true;
					}
					break;
				case textarray:
					ok = handleTextArray(tokens);
					break;
				case arrayinitmode:
					namen = ParserTools.getStringParam(tokens, appContext);
					// Only "missing" and "position" are accepted, in any letter case; any other
					// word leaves the mode unchanged and ok false.
					if(namen.equalsIgnoreCase("missing")){
						arrayInitMode = QArray.INIT_MISSING;
						ok = true;
					}
					else if(namen.equalsIgnoreCase("position")){
						arrayInitMode = QArray.INIT_POSITION;
						ok = true;
					}
					break;
				case arraysortorder:
					// Expects "arraysortorder order = arrayVar". A variable that exists but is not
					// an array leaves ok false without its own message, while an unknown variable
					// is reported in debug mode. The stored order is what getSortSrc checks first.
					if(tokens.length == 4 && Token.isTextAssign(tokens, 1) && tokens[3].isText()){
						namen = tokens[3].getText();
						NamedVariable any = vars.getVariableWithoutCheck(namen);
						if(any != null){
							if(any.isArray()){
								String orderName = tokens[1].getText();
								checkSyntax(orderName);
								ArraySortOrder sortOrder = new ArraySortOrder(this,orderName,(QArray) any);
								sortOrders.put(orderName, sortOrder);
								ok = true;
							}
						}else if(appContext.debug()){
								appContext.syntaxError("ArraySortOrder definition "+namen+" not found");
						}
					}
					break;
				case simpledatabaseconnection:
					if(Token.isTextAssignParentheses(tokens, 1))
					{
						String sdbConName = tokens[1].getText();
						checkSyntax(sdbConName);
						// A second connection with the same name is reported and ignored; the
						// first definition stays and the statement counts as accepted.
						if(sdbConnections.get(sdbConName)!= null){
							appContext.syntaxErrorOnDebug("SimpleDatabaseConnection "+sdbConName+" already exists!");
							ok = true;
							break;
						}
						Token[] def = tokens[3].toArray();
						SimpleDatabaseConnection conn = new SimpleDatabaseConnection(this,sdbConName, def);
						sdbConnections.put(sdbConName, conn);
						ok = true;
					}
					break;
				case databaseconnection:
					ok = handleDatabaseConnection(tokens);
					break;
				case html:
					// Only "html { ... }" is parsed. The curly-bracket token is itself a token
					// conductor and is handed to the screen properties. With no screen properties
					// the statement is accepted and ignored.
					if(tokens.length == 2){
						if(screenProperties == null){
							ok = true;
						}else if (tokens[1].isCurlyBrackets()){
							screenProperties.parseTokens((ITokenConductor)tokens[1], first, appContext, this);
							ok = true;
						}else
							ok = false;
					}else
						ok = false;
					break;
				case opennumformat:
					ok = handleOpenNumFormat(tokens);
					break;
				case defaultlanguage:
					if (appContext.debug()) appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					ok = true;
					break;
				case numqdecimalseparators:
					if (appContext.debug()) appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					ok = true;
					break;
				case singleq:
				case multiq:
				case openq:
				case textq:
				case numq:
				case singlegridq:
				case multigridq:
				case uploadq:
				case passwdq:
					// The question's body is read from the reader inside addQuestion via
					// QTemplate; the statement counts as accepted whatever addQuestion decides.
					addQuestion(command, tokens, reader);
					ok = true;
					break;
				case group:
					// getQName returns null for anything other than two tokens; checkSyntax
					// ignores null, and the SubstitutionList then reads the group body from the
					// reader.
					String groupName = getQName(tokens);
					checkSyntax(groupName);
					vars.addGroupVariable(new SubstitutionList(groupName, reader, this));
					ok = true;
					break;
				case labelopenerrormessage:
					labelOpenMsg = ParserTools.getStringParam(tokens, appContext);
					ok = true;
					break;
				case itemmissingtext:
					itemMissingAlertText = ParserTools.getStringParam(tokens, appContext);
					ok = true;
					break;
				case missingtext:
					missingAlertText = ParserTools.getStringParam(tokens, appContext);
					ok = true;
					break;
				case createdefaultsortid:
					defaultSortId = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case createlabelopenvalidation:
					createLabelOpenValidation = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case quotagroup:
					ok = createQuotaGroup(tokens);
					break;
				case generalheader:
					// generalheader only changes a component defined earlier by a component
					// statement; an unknown component leaves ok false.
					if(tokens.length == 4 && Token.isTextAssign(tokens, 1)){
						String comp = tokens[1].getText();
						QComponent qComp = components.get(comp);
						if(qComp != null){
							qComp.setGeneralHeader(tokens[3].getText());
							ok = true;
						}
					}
					break;
				case component:
					if(tokens.length == 4 && Token.isTextAssign(tokens, 1)){
						String comp = tokens[1].getText();
						String header = tokens[3].getText();
						QComponent component = new QComponent(comp, header);
						components.put(comp, component);
						ok = true;
					}
					break;
				case compute:
					// Outside a catiaddressdata block a new ComputeVar is built from the tokens
					// after the name. Inside one, the prefixed name is reused if it already
					// exists: an existing compute becomes currentVar, so following export, json,
					// untranslatable, exporttext and exporttitle statements act on it. A new one
					// is created non-exportable, without an ascii format and without data writing.
					if(tokens.length >3 && Token.isTextAssign(tokens, 1)){
						String cName = tokens[1].getText();
						if(addCatiAddressData()){
							checkCatiSyntax(cName);
							cName = toCatiName(cName);
							NamedVariable v = vars.getVariableWithoutCheck(cName);
							if(v == null){
								ComputeVar cVar = new ComputeVar(cName, reader, Token.copyRight(tokens,2),this);
								cVar.setAsciiFormat(null);
								cVar.setExportable(false);
								cVar.writeData(false);
								vars.addComputeVariable(cVar);
							}else if(v.getType() == Variable.VARTYPE.COMPUTE){
								currentVar = v;
							}else{
								appContext.syntaxErrorOnDebug(String.format("Name clash [%s]", cName));
							}
						}else{
							checkSyntax(cName);
							ComputeVar cVar = new ComputeVar(cName, reader,Token.copyRight(tokens,2),this);
							vars.addComputeVariable(cVar);
						}
						ok = true;
					}
					break;
				case quotavar:
					// A quota variable is registered both as a variable and as a quota, and joins
					// the quota group currently opened by "quotagroup name begin", if there is
					// one.
					if(tokens.length > 4 || (tokens.length == 4 && tokens[3].isParentheses())){
						QuotaVar qVar = new QuotaVar(tokens, this);
						vars.addQuotaVariable(qVar);
						quotaVariables.put(qVar);
						if(currentQuotaGroup != null)
							currentQuotaGroup.add(qVar);
						ok = true;
						if(appContext.debug()){
							String name = qVar.getName();
							checkSyntax(name);
							QuotaEntity quotaEntity = quotaListHashMap.get(name);
							if(quotaEntity == null)
								appContext.syntaxError("QuotaVar "+name+" definded in script, but missing in quota list");
						}
					}
					break;
				case prequotavar:
					// Expects "prequotavar name.value"; see the two-argument addPreQuota for how
					// the text is split.
					if (tokens.length == 2) {
						ok = addPreQuota(tokens[1].getText(), currentQuotaGroup);
					}
					break;
				case intrandom:
					// Expects exactly "intrandom name = min max", for example "intrandom dice = 1
					// 6".
					if(tokens.length == 5 && Token.isTextAssign(tokens, 1)){
						String varName = tokens[1].getText();
						checkSyntax(varName);
						int min = tokens[3].toInt();
						int max = tokens[4].toInt();
						vars.addVariable(new IntRandomVar(varName, min, max, this));
						ok = true;
					}
					break;
				case decimalformat:
					if(tokens.length > 3 && Token.isTextAssignParentheses(tokens, 1)){
						String varName = tokens[1].getText();
						checkSyntax(varName);
						Token [] definition = tokens[3].toArray();
						vars.addVariable(new QDecimalFormat(varName,definition,this));
						ok = true;
					}
					break;
				case restrictvar:
					if(tokens.length == 4 && Token.isTextAssignParentheses(tokens, 1)){
						String varName = tokens[1].getText();
						checkSyntax(varName);
						Token [] definition = tokens[3].toArray();
						vars.addVariable(new RestrictVar(varName,definition,this));
						ok = true;
					}
					break;
				case decisionvar:
					if(tokens.length == 4 && Token.isTextAssignParentheses(tokens, 1)){
						String varName = tokens[1].getText();
						checkSyntax(varName);
						Token [] definition = tokens[3].toArray();
						vars.addVariable(new DecisionVar(varName,definition,this));
						ok = true;
					}
					break;
				case dictfilevar:
					// Expects dictfilevar name = ("file", keyVar). The key variable must already
					// exist, otherwise ok stays false without a further message.
					if(tokens.length == 4 && Token.isTextAssignParentheses(tokens, 1)){
						String varName = tokens[1].getText();
						checkSyntax(varName);
						Token [] definition = tokens[3].toArray();

						if (definition.length == 3 && definition[1].equals(","))
							{
								String filename = definition[0].getText();
								String dimension = definition[2].getText();
								NamedVariable key = vars.getVariableWithoutCheck(dimension);

								if (key != null)
									{
										DictFileVar fileVar = new DictFileVar(varName,filename,key,mainframe.getSurveyName(),mainframe.getRessourceAccess(),this);
										vars.addVariable(fileVar);
										ok = true;
									}
							}
					}
					break;
				case clearfilteredquestions:
					ok = true;
					if (appContext.debug()) appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					break;
				case computemissingaszero:
					ok = true;
					if (appContext.debug()) appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					break;
				case gtcdataexportcondition:
				case gtcreplaceexistingcases:
					ok = true;
					if (appContext.debug()) appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"]");
					break;
				case mailbox:
					// Expects name = ( ... ) with quoted values separated by commas. A duplicate
					// name or a definition of the wrong shape is reported, yet the statement still
					// counts as accepted so no second message appears.
					if(Token.isTextAssignParentheses(tokens, 1)){
						String mbName = tokens[1].getText();
						checkSyntax(mbName);
						Mailbox mailbox;
						if(mailboxes.get(mbName) != null){
							appContext.syntaxErrorOnDebug(String.format("Mailbox %s already exists!", mbName));
							ok = true;
							break;
						}
						Token[] def = tokens[3].toArray();
						if(!Token.checkTypes(def, Tok.QUOTE,Tok.COMMA,Tok.QUOTE,Tok.COMMA, Tok.QUOTE)
								&& !Token.checkTypes(def, Tok.QUOTE,Tok.COMMA,Tok.QUOTE,Tok.COMMA, Tok.QUOTE,Tok.COMMA, Tok.QUOTE)){
							appContext.syntaxErrorOnDebug("Mailbox "+mbName+" with invalid syntax!");
							ok = true;
							break;
						}
						String hostname = def[2].getText();
						String username = def[4].getText();
						// seven fields, or nine with the port last: user and password are the fifth and seventh
						if(def.length >= 7){
							hostname = def[4].getText();
							username = def[6].getText();
						}
						String sender =	(def.length == 9 && def[8].isQuote()) ? def[8].getText() : null;
						mailbox = new Mailbox(this, mbName, def[0].getText(), def[2].getText(), hostname, username, sender);
						mailboxes.put(mbName, mailbox);
						ok = true;
					}
					break;
				case helptextposition:
					ok = handleHelpTextPosition(tokens);
					break;
				case postedit:
					// postedit must read "postedit = mode" and come before any question. The mode
					// is lowercased and looked up in POSTEDIT; an unknown mode falls back to none
					// with ok false. A second valid definition is reported in debug mode, and the
					// later one wins.
					if(tokens.length != 3)
						break;
					if(!questionList.isEmpty()){
						appContext.syntaxErrorOnDebug("PostEdit: Parameter has to be set before defining Questions.");
						ok = true;
						break;
					}
					try{
						postEdit = POSTEDIT.valueOf(tokens[2].getText().toLowerCase());
						ok = true;
					}catch (Exception e) {
						postEdit = POSTEDIT.none;
						ok = false;
					}
					if(ok){
						if(peInit && appContext.debug()){
							appContext.syntaxError("PostEdit: Multiple, overriding definitions.");
						}
						peInit = true;
					}
					break;
				case writeviewingtime:
					// Accepts "writeviewingtime = mode" or the same followed by a parenthesised
					// screen list, and only before any screen or block exists. With a list,
					// wvtByList is set and the listed names collect in wvtScreens, with duplicates
					// and non-name tokens reported; without a list, every screen gets a viewing
					// time. addViewingTime applies this rule in init.
					if((tokens.length != 3 && (tokens.length != 4 || !tokens[3].isParentheses())) || !tokens[1].isAssign())
						break;
					if(screens.size() > 0){
						appContext.syntaxErrorOnDebug("WriteViewingTime: Parameter has to be set before defining Screens or Blocks.");
						ok = true;
						break;
					}
					try{
						writeViewingTime = OCCURENCE.valueOf(tokens[2].getText().toLowerCase());
						ok = true;
					}catch (Exception e) {
						writeViewingTime = OCCURENCE.none;
						ok = false;
					}
					wvtByList = false;
					if(ok && tokens.length == 4){
						wvtByList = true;
						for(Token screenToken : tokens[3].toArray()){
							if(screenToken.isText()){
								if(wvtScreens == null){
									wvtScreens = new LinkedList<>();
								}
								String screenName = screenToken.getText();
								if(!wvtScreens.contains(screenName)){
									wvtScreens.add(screenName);
								}else{
									appContext.syntaxErrorOnDebug("WriteViewingTime: Duplicate token in screenlist ["+screenToken.getText()+"]");
								}
							}else{
								appContext.syntaxErrorOnDebug("WriteViewingTime: Invalid token in screenlist ["+screenToken.getText()+"]");
							}
						}
					}
					if(ok){
						if(wvtInit && appContext.debug()){
							appContext.syntaxError("WriteViewingTime: Multiple, overriding definitions.");
						}
						wvtInit = true;
					}
					break;
				case screen:
					ok = handleScreen(tokens, reader, ressourceAccess);
					break;
				case finishforward:
					// A second finishforward is reported, and the later list replaces the earlier
					// one when its syntax is valid.
					if(forwardList != null)
						appContext.syntaxErrorOnDebug("multiple, overriding definition of FinishForward.");
					if(tokens.length == 3 && tokens[1].isAssign() && tokens[2].is(Tok.CURLY_BRACES)){
						forwardList = new FinishForwardList(tokens[2].toArray(), this);
						ok = true;
					}
					break;
				case chapter:
					ok = handleChapter(tokens);
					break;
				case setfilter:
					ok = handleSetFilter(tokens);
					break;
				case exporttext:
					setExportText(tokens);
					ok = true;
					break;
				case endfilter:
					ok = handleEndFilter(tokens);
					break;
				case exporttitle:
					setExportTitle(tokens);
					ok = true;
					break;
				case endchapter:
					// endchapter takes an optional name. Name mismatches are reported only in
					// debug mode, and the last open chapter is closed whether or not the name
					// fits.
					if( (tokens.length != 1 && (tokens.length != 2 || !tokens[1].isText())) )
						break;
					if(appContext.debug()){
						String chapname = tokens.length == 2 ? tokens[1].getText() : null;
						if(chapters.isEmpty())
							appContext.syntaxError(String.format("endchapter %s without previous chapter",chapname==null ? "" : chapname));
						else if(!chapters.getLast().hasName(chapname)){
							String name = chapters.getLast().getName();
							name = name == null ? "without name" : name;
							appContext.syntaxError(String.format("endchapter %s doesn't fit to chapter %s",chapname==null ? "" : chapname, name));
						}
					}
					if(!chapters.isEmpty())
						chapters.removeLast();
					ok = true;
					break;
				case datawritecondition:
					// Each condition command needs more than two tokens; the tokens from the
					// second one onward become the new condition, replacing the default set in the
					// constructor.
					if(tokens.length > 2){
						dataWriteCondition = new ConfigConditionNode(Token.copyRight(tokens, 1));
						ok = true;
					}
					break;
				case quotawritecondition:
					if(tokens.length > 2){
						quotaWriteCondition = new ConfigConditionNode(Token.copyRight(tokens, 1));
						ok = true;
					}
					break;
				case datasendcondition:
					if(tokens.length > 2){
						dataSendCondition = new ConfigConditionNode(Token.copyRight(tokens, 1));
						ok = true;
					}
					break;
				case changelogcondition:
					if(tokens.length > 2){
						changelogCondition = new ConfigConditionNode(Token.copyRight(tokens, 1));
						ok = true;
					}
					break;
				case enabletextreplace:
					// The yes/no value is parsed, which reports malformed input, but it is not
					// stored.
					ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case jsondatalimit:
					// Expects jsondatalimit = "a b c". The quoted text is split on whitespace
					// runs, so this example gives the set {a, b, c}. A repeated command warns and
					// replaces the earlier set.
					if(!jsonDataLimit.isEmpty()) {
						appContext.warningOnDebug("jsonDataLimit defined multiple times");
					}
					if(Token.checkTypes(tokens, Tok.TEXT, Tok.ASSIGN, Tok.QUOTE)){
						jsonDataLimit.clear();
						Token valList = tokens[2];
						String stringList = valList.getText();
						jsonDataLimit.addAll(Arrays.asList(stringList.split("\\s+")));
						ok = true;
					}
					break;
				case exportblacklist:
					if (exportBlacklist != null){
						appContext.syntaxErrorOnDebug("multiple, overriding definition of ExportBlacklist.");
					}
					if(Token.checkTypes(tokens, Tok.TEXT, Tok.ASSIGN, Tok.QUOTE)){
						exportBlacklist = new Blacklist(tokens[2].getText());
						ok = true;
					}
					break;
				case block:
					if( !(tokens.length == 4 || (tokens.length == 5 && tokens[4].isText())) )
						break;
					// The block named main becomes the routing root. Any other block is registered
					// under its name unless the whitelist excludes it; the first block marked as
					// follow-up also becomes followUp, and further follow-up blocks are reported.
					if (tokens[0].isText() && tokens[1].isText() &&
							tokens[2].isAssign() && tokens[3].isParentheses() && tokens.length == 4)
					{
						String blockName = tokens[1].getText();
						checkSyntax(blockName);
						if(appContext.debug()){
							checkAlreadyDefined(blockName);
						}
						// The RoutingNode gets the shared routingNodes map and the blacklist, so
						// it can resolve screens and blocks defined earlier by name.
						RoutingNode blockRoute = new RoutingNode(blockName, tokens[3].toArray(), this, routingNodes, reader, this.mainframe, this.appContext, blacklist);
						if(blockName.equals("main")){
							routing = blockRoute;
						}else{
							if(blockRoute.isFollowUp()){
								if(followUp == null){
									followUp = blockRoute;
								}else{
									appContext.syntaxErrorOnDebug(String.format("Follow-Up block already defined [%s]", followUp.getName()));
								}
							}
							if(whitelist != null && !whitelist.containsBlock(blockName)){
								blacklist.addBlock(blockName);
								appContext.warningOnDebug("Block "+blockName+" removed due to whitelist");
							}else{
								routingNodes.put(blockRoute.getName(), blockRoute);
							}
						}
						ok = true;
					}
					break;
				case actionblock:
					ok = actions.processTokens(tokens);
					break;
				case cmplactionblock:
				case timeoutactionblock:
				case changelanguageactionblock:
				case globalscreenpreassertionactionblock:
				case globalscreenbackactionblock:
				case globalscreeninitactionblock:
				case globalscreencontinueactionblock:
				case globalpreassertionactionblock:
				case startactionblock:
				case globalbackactionblock:
				case globalcontinueactionblock:
				case globalinitactionblock:
				case resumeactionblock:
					// All these default action blocks are created by the same helper call, which
					// receives the command to tell them apart.
					ok = actions.createDefaultActionBlock(command, tokens);
					break;
				case saveip:
					saveip = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case setfilteronly:
					setfilteronly = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case pbarmax:
					// Values below 1 are reported in debug mode but still stored; init then falls
					// back to counting screens for the progress bar maximum.
					if(tokens.length == 3 && tokens[1].isAssign()){
						pbarmax = tokens[2].toInt();
						if (appContext.debug() && pbarmax < 1){
							appContext.syntaxError("Invalid pBarMax parameter");
						}
						ok = true;
					}
					break;
				case initquotainstantly:
					if(tokens.length == 1){
						initQuotaInstantly = true;
						ok = true;
					}
					break;
			case untranslatable:
					if(tokens.length == 1){
						setUntranslatable();
						ok = true;
					}
					break;
			case json:
				setJson(tokens);
				ok = true;
					break;
				case writerescuedata:
					writeRescueData = ParserTools.getYesNoParam(tokens, appContext);
					ok = true;
					break;
				case unknown:
					// Unknown commands are reported here with the whole statement, and ok is set
					// to true so the generic message is not added.
					appContext.syntaxErrorOnDebug("#### Unknown command: "+Token.getString(tokens));
					ok = true;
					break;
				case noanswerlabel:
					noAnswerLabel = ParserTools.getStringParam(tokens, appContext);
					ok = true;
					break;
				case exportmapping:
					// Expects two quoted strings, the variable name and its export name.
					if(tokens.length==3 &&(tokens[1].isQuote() && tokens[2].isQuote())){
						exportVars.addExportMapping(tokens[1].getText(), tokens[2].getText());
						ok = true;
					}
					break;
				case metaname:
					if(tokens.length==3 && (tokens[1].isQuote() && tokens[2].isQuote())){
						addMetaName(tokens[1].getText(), tokens[2].getText());
						ok = true;
					}
					break;
				// Commands without a case here fall through with ok false and get the generic
				// message.
				default:
					break;
			}
			if (!ok){
				appContext.syntaxErrorOnDebug("Error evaluating command: "+first);
			}
		}
	}

	/**
	 * Returns the boxed flag, which is false until an enablecobrowsing command sets it.
	 */
	public Boolean getEnableCoBrowsing() {
		return enableCoBrowsing;
	}

	/**
	 * Two forms: "array name[5]" builds an array of length 5, and "array name = (values)" builds
	 * one from the listed values. Either way the next statement may supply its labels, and arrays
	 * shorter than two entries get a debug hint that a compute would do.
	 */
	private boolean createArray(int initMode, Token[] tokens, IQdotScriptReader reader) {
		boolean ok = false;
		if(tokens.length == 3 && tokens[1].isText() && tokens[2].isSquareBrackets()){
			Token[] numberf = tokens[2].toArray();
			if(numberf.length == 1 && numberf[0].isInt()){
				String aName = tokens[1].getText();
				checkSyntax(aName);
				int length = numberf[0].toInt();
				QArray array = new QArray(aName, length, this, false, initMode);
				setArrayLabels(reader, array);
				vars.addVariable(array);
				ok = true;
				if (appContext.debug() && length < 2)
					appContext.warningOnDebug(String.format("Array %s initialized with a length of %d <br> Array can be simplified to <span style='color:#0d6efd;'>compute %s = 0;</span> ", aName, length, aName));
			}
		}else if(tokens.length == 4){
			Token[] values = Token.trimNumerical(tokens[3].toArray());
			String aName = tokens[1].getText();
			ValueHolder[] vH = Arrays.stream(values).filter(Token::isText).map(t -> {
                try {
                    return new ValueHolder(t.toDouble());
                } catch (RuntimeException e) {
					if(appContext.debug())
						appContext.syntaxErrorOnDebug(String.format("Invalid Value %s in array %s", t.getText(), aName));
                    return new ValueHolder(0.0);
                }
            }).toArray(ValueHolder[]::new);
			checkSyntax(aName);
			QArray array = new QArray(aName, this, false, initMode, vH);
			setArrayLabels(reader, array);
			vars.addVariable(array);
			ok = true;
			if (appContext.debug() && vH.length < 2)
				appContext.warningOnDebug(String.format("Array %s initialized with a length of %d <br> Array can be simplified to <span style='color:#0d6efd;'>compute %s = 0;</span> ", aName, vH.length, aName));
		}
		return ok;
	}

	/**
	 * Looks ahead one statement: when it starts with "labels" it is parsed as the array's labels,
	 * otherwise it is pushed back so the main loop reads it again.
	 */
	private void setArrayLabels(IQdotScriptReader reader, QArray array){
		if(reader.hasMore()){
			Token [] toks = reader.getTokens().getTokenArray();
			if(toks != null && toks.length != 0){
				if(toks[0].toLowerCase().equals("labels")){
					array.setLabels(ParserTools.parseLabels(toks, array.getName(), this));
				}else{
					reader.pushback();
				}
			}
		}
	}

	/**
	 * "textarray name = { ... }" takes the texts literally. "textarray name = question" copies the
	 * text entities of that question's value labels in label order; the question must already be
	 * defined and is cast to LabeledQ. A duplicate name is reported, but the array is still added.
	 */
	private boolean handleTextArray(Token[] tokens) {
		boolean ok = false;
		if(tokens.length == 4 && Token.isTextAssign(tokens, 1)){
			String qArrayName = tokens[1].getText();
			checkSyntax(qArrayName);
			if (vars.getVariableWithoutCheck(qArrayName) != null)
				appContext.syntaxErrorOnDebug("duplicate textArray: "+qArrayName);
			if(tokens[3].isCurlyBrackets()){
				QTextArray qArray = new QTextArray(qArrayName,tokens[3].toArray(),this);
				vars.addVariable(qArray);
				ok = true;
			}else if(tokens[3].isText()){
				Question refQuest = questionList.get(tokens[3].getText());
				if(refQuest != null){
					// The raw list is read through an iterator of ValueLabel, and each label's
					// text entity fills the array slot with the same index.
					List valueLabelList = ((LabeledQ) refQuest).labels().getValueLabelList();
					TextEntity[] textEntities = new TextEntity[valueLabelList.size()];
					Iterator<ValueLabel> it = valueLabelList.iterator();
					int idx = 0;
					while(it.hasNext()){
						textEntities[idx] = it.next().textEntity();
						idx++;
					}
					QTextArray qArray = new QTextArray(qArrayName, textEntities, this);
					vars.addVariable(qArray);
					ok = true;
				}else{
					if(appContext.debug())
						appContext.syntaxError(String.format("Question %s not found", tokens[3].getText()));
				}
			}
		}
		return ok;
	}

	/**
	 * Needs at least "screen name = ...". In debug mode the name is checked against variables,
	 * screens and routing nodes before the screen is built.
	 */
	private boolean handleScreen(Token[] tokens, IQdotScriptReader reader, IResourceAccess ressourceAccess) throws Exception {
		boolean ok = false;
		if(tokens.length >= 4 && tokens[2].isAssign()){
			if(appContext.debug()) {
				String qName = tokens[1].getText();
				Object checkVar = vars.getVariableWithoutCheck(qName);
				if(checkVar == null)
					checkVar = screens.get(qName);
				if(checkVar == null)
					checkVar = routingNodes.get(qName);
				if(checkVar != null)
					appContext.syntaxError(String.format("An object named '%s' already exists", qName));
			}

			String qName = tokens[1].getText();
			checkSyntax(qName);
			// The template reads the screen body from the reader before the whitelist is checked,
			// so a screen left out by the whitelist still has its body consumed.
			QTemplate template = new QTemplate(qName, QTYPE.SCREEN, reader, this, null, false, Assertion.OWNER_SCREEN, Integer.MAX_VALUE);
			QScreen newScreen = appContext.createQScreen(qName, template, tokens, questionList, this, ressourceAccess, this.screenProperties);

			if(whitelist != null && !whitelist.containsScreen(qName)){
				blacklist.addScreen(qName);
				appContext.warningOnDebug(String.format("Screen %s removed due to whitelist", qName));
			}else{
				this.screens.put(qName, newScreen);
				// A kept screen is registered twice: as a screen and as a leaf RoutingNode under
				// the same name, so blocks can refer to it.
				RoutingNode screenNode = new RoutingNode(qName, newScreen, this.mainframe);
				routingNodes.put(qName, screenNode);
			}
			ok = true;
		}
		return ok;
	}

	/**
	 * endfilter takes an optional name. Mismatches are reported only in debug mode, and the
	 * innermost setfilter is popped whether or not the name fits.
	 */
	private boolean handleEndFilter(Token[] tokens) {
		if( !(tokens.length == 1 || (tokens.length == 2 && tokens[1].isText())) )
			return false;
		if(appContext.debug()){
			String fltname = tokens.length == 2 ? tokens[1].getText() : null;
			if(sfStack.isEmpty())
				appContext.syntaxError(String.format("endfilter %s without previous setfilter",fltname==null ? "" : fltname));
			else if(!sfStack.peek().hasName(fltname)){
				String name = sfStack.peek().getName();
				name = name == null ? "without name" : name;
				appContext.syntaxError(String.format("endfilter %s doesn't fit to setfilter %s",fltname==null ? "" : fltname, name));
			}
		}
		if(!sfStack.isEmpty()){
			sfStack.pop();
		}
		return true;
	}

	/**
	 * The statement is split at the assignment, and the left side takes one of four forms:
	 * "setfilter", "setfilter name", "setfilter text \"label\"" and "setfilter name text
	 * \"label\"". For example, setfilter f1 text "Adults" = ... gives name f1 and label Adults.
	 * The new filter is pushed onto sfStack until the matching endfilter.
	 */
	private boolean handleSetFilter(Token[] tokens) {
		boolean ok = false;
		List<Token[]> setFltDef = Token.split(tokens, Tok.ASSIGN);
		if(setFltDef.size() != 2) {
			return ok;
		}
		Token[] sfNameLabel = setFltDef.get(0);
		if(sfNameLabel.length != 1 && (sfNameLabel.length != 2 || !sfNameLabel[1].isText()) &&
				(sfNameLabel.length != 3 || !sfNameLabel[1].isText() || !sfNameLabel[1].is("text") || !sfNameLabel[2].isQuote()) &&
				(sfNameLabel.length != 4 || !sfNameLabel[1].isText() || !sfNameLabel[2].isText() || !sfNameLabel[2].is("text") || !sfNameLabel[3].isQuote())) {
			return ok;
		}
		String setFltName  = null;
		String sfLabel  = null;
		switch(sfNameLabel.length){
			case 4: setFltName = sfNameLabel[1].getText();
			sfLabel = sfNameLabel[3].getText();
			break;
			case 3: sfLabel = sfNameLabel[2].getText();
			break;
			case 2: setFltName = sfNameLabel[1].getText();
			break;
		}
		Token[] sfDefinition = setFltDef.get(1);
		SetFilter setFltObj = new SetFilter(setFltName, sfLabel, sfDefinition, this);
		sfStack.push(setFltObj);
		ok = true;
		return ok;
	}

	/**
	 * Expects "chapter [name] = variable" with exactly one token on the right. The open chapter
	 * stack, not just the new chapter, is passed to chapterNode, so nesting is recorded as a path.
	 */
	private boolean handleChapter(Token[] tokens) {
		boolean ok = false;
		List<Token[]> chapterDef = Token.split(tokens, Tok.ASSIGN );
		if(chapterDef.size() != 2) {
			return ok;
		}
		Token[] chapDesc = chapterDef.get(0);
		if(chapDesc.length != 1 && (chapDesc.length != 2 || !chapDesc[1].isText()))
			return ok;
		String chapterName = chapDesc.length == 1 ? null : chapDesc[1].getText();
		Token[] chapDef = chapterDef.get(1);
		if(chapDef.length != 1){
			return ok;
		}
		String variableName = chapDef[0].getText();
		chapters.add(new Chapter(chapterName,variableName));
		chapterNode.addSubChapter(chapters);
		ok = true;
		return ok;
	}

	/**
	 * Needs a configured database access. Two forms are accepted: name = ("table", (sql)) and name
	 * = ("database", "table", (sql)). Unlike simpledatabaseconnection, a duplicate name makes the
	 * statement fail.
	 */
	private boolean handleDatabaseConnection(Token[] tokens) {
		DatabaseConnection conn;
		if(mainframe.getDatabaseAccess() == null){
			appContext.syntaxErrorOnDebug("No database configured. JdbcDriver property has to be set to use databaseconnection");
			return false;
		}
		if(Token.isTextAssignParentheses(tokens, 1)){
			String connName = tokens[1].getText();
			checkSyntax(connName);
			if(dbConnections.get(connName)!= null){
				appContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s already exists!", connName));
				return false;
			}
			Token[] def = tokens[3].toArray();
			String dbName = null;
			String dbTableName;
			Token[] sqlTokens;
			if(Token.checkTypes(def, Tok.QUOTE,Tok.COMMA,Tok.PARENTHESES)){
				dbTableName=def[0].getText();
				sqlTokens = def[2].toArray();
			}else if(Token.checkTypes(def, Tok.QUOTE,Tok.COMMA,Tok.QUOTE,Tok.COMMA,Tok.PARENTHESES)){
				dbName=def[0].getText();
				dbTableName=def[2].getText();
				sqlTokens = def[4].toArray();
			}else{
				appContext.syntaxErrorOnDebug("DatabaseConnection "+connName+" with invalid syntax!");
				return false;
			}
			// Table and database names must start with a letter, followed only by letters, digits
			// or underscores: "orders_2" passes and "2orders" is rejected.
			if(dbTableName.isEmpty() || !dbTableName.matches("(?i)[a-z][a-z0-9_]*")){
				appContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Invalid table name '%s'", connName, dbTableName));
				return false;
			}
			if(dbName != null && (dbName.isEmpty() || !dbName.matches("(?i)[a-z][a-z0-9_]*"))){
				appContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Invalid database name '%s'", connName, dbName));
				return false;
			}
			conn = new DatabaseConnection(this, connName, dbName, dbTableName, sqlTokens);
			dbConnections.put(connName, conn);
			// Registers the table under the name the connection reports, grouping tables per
			// database for getDbTables.
			addDbTable(conn.getDbName(), dbTableName);
			return true;
		}
		return false;
	}

	/**
	 * Expects "missingvalue = n" after numerical trimming. The stored value is what
	 * readExternalData and loadData compare against to clear values, and createColmap writes it as
	 * __missing.
	 */
	private boolean handleMissingValue(Token[] tokens, SCRIPT_COMMAND command) {
		Token[] missingToken = Token.trimNumerical(tokens);
		if(missingToken.length == 3 && missingToken[1].isAssign()){
			if(!missingToken[2].isInt()){
				if(appContext.debug()){
					appContext.syntaxError("Allowed range for missingvalue is from -2147483648 to 2147483647");
				}
				return false;
			}
			missing = missingToken[2].toInt();
			if (appContext.debug())
				appContext.warning(Resources.getResourceString("TXT_COMMAND_OBSOLETE")+" ["+command.name()+"] Only used for compatibility reasons");
			return true;
		}
		return false;
	}

	private boolean handleGridErrorType(Token[] tokens) {
		String errTypeStr = ParserTools.getStringParam(tokens, appContext);
		// The value is lowercased before the enum lookup; an unknown name falls back to
		// GRIDERRORTYPE.all and returns false.
		String errType = errTypeStr.toLowerCase();
		try{
			griderrortype = GRIDERRORTYPE.valueOf(errType);
			return true;
		}catch (Exception any) {
			griderrortype = GRIDERRORTYPE.all;
			appContext.syntaxErrorOnDebug("Invalid value for GridErrorType: "+errTypeStr);
			return false;
		}
	}

	private boolean handleHelpTextPosition(Token[] tokens) {
		// Expects "helptextposition = name". An unknown name resets the position to template and
		// fails; a second valid definition is reported.
		if(Token.checkTypes(tokens, Tok.TEXT, Tok.ASSIGN, Tok.TEXT)){
			try{
				helptextPosition = HELPTEXT_POSITION.valueOf(tokens[2].getText().toLowerCase());
			}catch (Exception e) {
				helptextPosition = HELPTEXT_POSITION.template;
				return false;
			}
			if(htpInit){
				appContext.syntaxErrorOnDebug("HelptextPosition: Multiple, overriding definitions.");
			}
			htpInit = true;
			return true;
		}
		return false;
	}

	private boolean assignTextEntity(String tStrName, String str, Token[] tokens) {
		return textEntities.createField(tStrName, str, ParserTools.getStringParam(tokens, appContext));
	}

	private boolean handleOpenNumFormat(Token[] tokens) {
		// After numerical trimming the statement has 10 or 11 tokens: "opennumformat name =
		// minBefore maxBefore minAfter maxAfter minValue maxValue [nullValue] \"preText\"". For
		// example, price = 1 4 0 2 0 9999 "EUR" gives digits {1,4,0,2}, range 0 to 9999, no null
		// value and preText EUR.
		tokens = Token.trimNumerical(tokens);
		int len = tokens.length;
		if(len >= 10 && len <= 11 && tokens[3].isInt() && tokens[4].isInt() && tokens[5].isInt() &&
				tokens[6].isInt() && tokens[7].isNumeric() && tokens[8].isNumeric()){
			if((len == 11 && !tokens[9].isNumeric()) || !tokens[len-1].isQuote())
				return false;
			String name = tokens[1].getText();
			checkSyntax(name);
			int [] digits = new int[4];
			for(int i=0; i<4; i++){
				digits[i] = tokens[i+3].toInt();
			}
			double minV = tokens[7].toDouble();
			double maxV = tokens[8].toDouble();
			// Only the 11-token form carries a null value; with 10 tokens useNull is false and the
			// value is 0.
			double nullVal = len == 10 ? 0 :tokens[9].toDouble();
			boolean useNull = len != 10;
			String preText = tokens[len-1].getText();
			if(appContext.debug()){
				validateOpenNumFormat(name, digits, minV, maxV);
				if(numFormats.containsKey(name))
					appContext.syntaxError("OpenNumFormat namend "+name+" already exists");
			}
			OpenNumFormat numFormat = new OpenNumFormat(name, digits, minV, maxV, preText, useNull, nullVal, this);
			numFormats.put(name, numFormat);
			return true;
		}
		return false;
	}

	/**
	 * Three forms: "quotagroup end" closes the open group; "quotagroup name begin" opens one,
	 * which later quotavar and prequotavar statements join; "quotagroup name = (...)" defines a
	 * group in one statement without opening it.
	 */
	private boolean createQuotaGroup(Token[] tokens) {
		boolean ok = false;
		switch(tokens.length){
			case 2: if(tokens[1].isText("end")){
					if(currentQuotaGroup == null){
						appContext.syntaxErrorOnDebug("There is no QuotaGroup to 'end'");
					}
					currentQuotaGroup = null;
					ok = true;
				}
				break;
			case 3:
				String qgName = tokens[1].getText();
				checkSyntax(qgName);
				if(tokens[1].isText() && tokens[2].isText("begin")){
					if(currentQuotaGroup != null)
						appContext.syntaxErrorOnDebug("Missing end of QuotaGroup "+currentQuotaGroup.getName());
					currentQuotaGroup = new QuotaGroup(qgName);
					quotaGroups.put(qgName, currentQuotaGroup);
					ok = true;
				}
				break;
			case 4:
				qgName = tokens[1].getText();
				checkSyntax(qgName);
				if(tokens[2].isAssign() && tokens[3].isParentheses()){
					QuotaGroup quotaGroup = new QuotaGroup(qgName, tokens[3].getText(), this);
					quotaGroups.put(qgName, quotaGroup);
					ok = true;
				}
				break;
		}
		return ok;
	}

	/**
	 * Second stage after parsing; callers must run it before the interview starts. Without a main
	 * block it only reports and returns, so none of the steps below run.
	 */
	public void init(QServletRequest rA, boolean withAddress){
		if(appContext.debug()){
			appContext.println("");
			appContext.println("");
			appContext.println("### Initializing Interview Object ###");
			appContext.println("");
		}
		if(routing == null){
			appContext.syntaxErrorOnDebug("Block main not found");
			return;
		}
		if(this.followUp != null){
			// The follow-up block is appended to main, so one routing tree holds both.
			this.routing.appendNode(followUp);
		}
		this.routing.setParent(null,true);
		this.routingNodes.put(this.routing.getName(), routing);
		// Viewing-time variables are created only for screens reachable from the routing. Each
		// starts at 0.0, is exportable and is written with a width of 15 and one decimal,
		// following the writeviewingtime rule checked in addViewingTime.
		Map<String, QScreen> allScreens = this.routing.getScreens();
		for(String screenName : allScreens.keySet()){
			if(addViewingTime(screenName)){
				SingleValueVariable viewingTimeVar = new SingleValueVariable(Resources.getDurationVarName(screenName), this);
				viewingTimeVar.setValueHolder(new ValueHolder(0.0));
				viewingTimeVar.setExportable(true);
				AsciiFormatDescriptor format = new AsciiFormatDescriptor(1, 15, "#.#");
				viewingTimeVar.setAsciiFormat(format);
				vars.addVariable(viewingTimeVar, true);
			}
		}
		if(ConfigStuff.isCapi()){
			writeRescueData = true;
		}
		// createCatiVariables runs before vars.init and setCatiVariables after it, so CATI header
		// and address values are written only once the variable set, including variables added
		// from the address field roles, has been initialized.
		createCatiVariables(rA, withAddress);
		exportVars.init();
		textEntities.init();
		vars.init(jsid);
		setCatiVariables(withAddress);
		variableArrays.init();
		// Conditions are initialized after all variables exist, since they are resolved against
		// this document.
		this.routing.initConditions(this);
		dataWriteCondition.init(this);
		quotaWriteCondition.init(this);
		dataSendCondition.init(this);
		changelogCondition.init(this);
		actions.init();
		if(forwardList != null){
			forwardList.init(this);
		}
		if (appContext.debug()){
			if(getSurveyName().equalsIgnoreCase("log"))
				appContext.syntaxError("this surveyname is not allowed, please change it");
			if(this.dataWriteCondition == null)
				appContext.warning("dataWriteCondition missing in script");
			if(this.quotaWriteCondition == null)
				appContext.warning("quotaWriteCondition missing in script");
			// Reports blocks that were defined but cannot be found from main.
			for(RoutingNode node : this.routingNodes.values()){
				if(node.isBlock() && this.routing.find(node.getName()) == null)
					appContext.warning(String.format("Block %s doesn't appear", node.getName()));
			}
			if(screenProperties instanceof HTMLProperties){
				String finishedScreen = ((HTMLProperties) screenProperties).finishedScreen();
				if(StringTools.notNullOrEmpty(finishedScreen) && getScreen(finishedScreen) == null)
					appContext.syntaxError("Missing FinishedScreen: "+finishedScreen);
			}
			if(wvtScreens != null){
				List<String> missingScreens = new LinkedList<>();
				for(String screenName : wvtScreens){
					if(this.routing.findScreen(screenName) == null){
						missingScreens.add(screenName);
						appContext.syntaxError("WriteViewingTime: Unknown screen ["+screenName+"]");
					}
				}
				// Screens named in writeviewingtime that the routing does not know are reported
				// and dropped from the list.
				wvtScreens.removeAll(missingScreens);
			}
			if(!chapters.isEmpty()){
				appContext.syntaxError("missing endchapter statement");
			}
			if(!sfStack.isEmpty()){
				appContext.syntaxError("missing endfilter statement");
			}
			if(currentQuotaGroup != null)
				appContext.syntaxError("Missing end of QuotaGroup "+currentQuotaGroup.getName());
			// Every preload column after the first must name a variable; the first is skipped.
			String[] preloadHeader = mainframe.getIdAccess(settings).getPreloadHeader(getSurveyName());
			if(preloadHeader != null && preloadHeader.length > 1){
				for(int i=1; i<preloadHeader.length; i++){
					if(vars.getVariableWithoutCheck(preloadHeader[i]) == null){
						appContext.syntaxError(String.format("%s [%s]", Resources.getResourceString("ERR_PRELOADVAR_MISS"), preloadHeader[i]));
					}
				}
			}
			if(StringTools.notNullOrEmpty(sendInfoMailbox) && !mailboxes.containsKey(sendInfoMailbox)){
				appContext.syntaxError("SendInfoMailbox doesn't exist");
			}
		}
		checkQuestionOccurences(questionCount);
		actions.checkActionBlockReferences();
		exportVars.checkExportNames();
		checkMetanames();
		for(String jsonVar : jsonDataLimit){
			if(!vars.hasVariable(jsonVar)){
				appContext.warning(String.format("jsonDataLimit: Unknown variable [%s]", jsonVar));
			}
		}
		// Example: with pbarmax left at -1 and 12 screens in the routing the bar maximum is 12;
		// after "pbarmax = 20" it is 20.
		if(pbarmax < 1)
			pbar.setMax(this.routing.countScreens());
		else
			pbar.setMax(pbarmax);
		if(initQuotaInstantly)
			quotaVariables.init();
		for(Mailbox mailbox : mailboxes.values()){
			mailbox.init();
		}
		if (appContext.debug()){
			// Connections are initialized here only in debug mode.
			for(DatabaseConnection dbConn : dbConnections.values()){
				dbConn.init();
			}
			for(SimpleDatabaseConnection sdbConn : sdbConnections.values()){
				sdbConn.init();
			}
		}
	}

	/**
	 * Decides whether a screen gets a viewing-time variable. Mode none gives false; a mode without
	 * a screen list gives true for every screen; with a list, only listed names give true. For
	 * example, "writeviewingtime = mode (s1 s3)" gives true for s1 and false for s2.
	 */
	public boolean addViewingTime(String screenName) {
		if(writeViewingTime == OCCURENCE.none)
			return false;
		if(!wvtByList)
			return true;
		if(wvtScreens == null)
			return false;
		return wvtScreens.contains(screenName);
	}

	/**
	 * Runs only in the WebCati configuration and needs a CATI binding in the survey settings;
	 * without one the problem is reported, and also written to the error log when not in debug
	 * mode. Address field roles become variables, and the labels of labeled address fields are
	 * fetched once per study and kept in the owner's AddressLabellists, where later interviews
	 * reuse them.
	 */
	private void createCatiVariables(QServletRequest rA, boolean withAddress) {
		if(!ConfigStuff.isWebCati()){
			return;
		}
		SurveySettings surveySettings = getSettings();
		if(surveySettings == null || surveySettings.getCatiSettings() == null){
			appContext.syntaxErrorOnDebug("No binding to CATI study");
			if(!appContext.debug()){
				writeErrorLog("No binding to CATI study");
			}
			return;
		}
		CATIAPIAddressFullInfoResult addressFullInfoResult = null;
		// The header comes from the request when there is one, otherwise a fresh CatiSysVariables
		// is used, so catiHeader is not null after this step.
		catiHeader = rA == null ? null : rA.getCatiHeader();
		catiHeader = catiHeader == null ? new CatiSysVariables() : catiHeader;
		catiHeader.setqFixedCatiSettings(surveySettings.getCatiSettings());

		try{
			// Full address info is requested only when withAddress is set; otherwise null is
			// stored, and setCatiVariables later skips the address-based headers.
			catiHeader.setAddressInfo(withAddress ? APIAccess.getAddressFullInfo(this) : addressFullInfoResult);
			CATIAPIAddressFieldRoleResultList addressfields = APIAccess.getAddressfields(this);
			if(appContext.debug()){
				checkCatiVars(addressfields);
			}
			for(CATIAPIAddressFieldRole role: addressfields.roles){
				addCatiAddressVar(role);
			}
			long studyGop = catiHeader.getqFixedCatiSettings().getStudyGop();
			AddressLabellists addressLabellists = this.mainframe.getOwner().getAddressLabelLists();
			// The cache key is the study's gop value from the CATI settings. A hit only refreshes
			// its access time, while a miss fetches the labels of every labeled field and stores
			// them.
			AddressLabels addressLabels = addressLabellists.get(studyGop);
			if(addressLabels == null){
				addressLabels = new AddressLabels(studyGop);
				CATIAPIAddressFieldRoleResultList addressFields = APIAccess.getLabeledAddressfields(this);
				for(CATIAPIAddressFieldRole role: addressFields.roles){
					CATIAPIAddressLabel[] fieldLabels = APIAccess.getAddressfieldLabels(this, role);
					addressLabels.put(role.attributeName, fieldLabels);
				}
				addressLabellists.put(studyGop, addressLabels);
			} else {
				addressLabels.setLatestAccess();
			}
			// Labels apply only to address variables that ended up as computes. For each one a
			// declaration like labels=1 "a" 2 "b" is built as text and parsed with the ordinary
			// label parser.
			for(String addressVarName : addressLabels.keySet()){
				String catiVarName = toCatiName(addressVarName);
				NamedVariable var = vars.getVariableWithoutCheck(catiVarName);
				if(var != null && var.getType() == Variable.VARTYPE.COMPUTE){
					StringBuilder labels = new StringBuilder("labels=");
					for(CATIAPIAddressLabel aLbl : addressLabels.get(addressVarName)){
						// Backslashes are doubled first and quotes are escaped second, so a\b
						// becomes a\\b and x"y becomes x\"y. In the other order, the backslash
						// added before each quote would be doubled as well.
						String lbl = aLbl.lbl.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\\\"");
						labels.append(String.format("%d \"%s\" ", aLbl.nv, lbl));
					}
					Token [] labelDecl = Token.split(labels.toString());
					((ComputeVar) var).setLabels(ParserTools.parseLabels(labelDecl, catiVarName, this));
				}
			}
		}catch(CatiRequestFailedException ex){
			// In debug mode CATI failures are only reported; otherwise the exception is rethrown
			// to the caller of init.
			appContext.syntaxErrorOnDebug("CATI communication - "+ ex.getMessage());
			if(!appContext.debug())
			{
				throw ex;
			}
		}
	}

	/**
	 * Writes each CATI header value into the variable named by the header's script name. Study,
	 * customer and case need the address info fetched with withAddress; terminal, user and user id
	 * are set only when present. Then each address column value is copied into the matching
	 * cati.address. variable if it is a compute or a text element.
	 */
	private void setCatiVariables(boolean withAddress){
		if(ConfigStuff.isWebCati() && catiHeader != null){
			boolean addressInfo = catiHeader.getAddressInfo() != null;
			for(CATIHEADER header : CATIHEADER.values()){
				NamedVariable var = vars.getVariableWithoutCheck(header.getScriptname());
				switch(header){
					case study:{
							if(addressInfo){
								var.setText(catiHeader.getAddressInfo().aqm.sid);
							}
						}
						break;
					case customer:{
							if(addressInfo){
								var.setText(catiHeader.getAddressInfo().aqm.cid);
							}
						}
						break;
					case terminal:{
							String terminalId = catiHeader.getTerminalId();
							if(terminalId != null){
								var.setText(terminalId);
							}
						}
						break;
					case _case:{
							if(addressInfo){
								var.setText(catiHeader.getAddressInfo().aqm.caseNumber + "");
							}
						}
						break;
					case user:{
							String user = catiHeader.getUser();
							if(user != null){
								var.setText(user);
							}
						}
						break;
					case userid:{
							String userId = catiHeader.getUserId();
							if(userId != null){
								var.setText(userId);
							}
						}
						break;
					case cserv:{
							var.setText(catiHeader.getqFixedCatiSettings().getUrl());
						}
						break;
					default:
						break;
				}
			}
			try{
				CATIAPIAddressQueueMembershipRecordData[] address = withAddress ? APIAccess.getAddress(this) : null;
				if(address != null){
					for(CATIAPIAddressQueueMembershipRecordData data : address){
						NamedVariable v = vars.getVariableWithoutCheck(toCatiName(data.columnName));
						if (v != null && (v.getType() == Variable.VARTYPE.COMPUTE || v.getType() == Variable.VARTYPE.TEXTELEMENT)){
							v.setStringValue(data.recordValue);
						}
					}
				}
			}catch(CatiRequestFailedException ex){
				appContext.syntaxErrorOnDebug("CATI communication - "+ ex.getMessage());
				if(!appContext.debug())
				{
					throw ex;
				}
			}
		}
	}

	public String getSurveyName() {
		return this.mainframe.getSurveyName();
	}

	public QScreen getScreen(String name){
		return screens.get(name);
	}

	/**
	 * Debug only: counts how often each question appears in the routing. A count of 0 is a warning
	 * and a count above 1 an error. Counters exist only for questions that addQuestion registered
	 * in debug mode.
	 */
	private void checkQuestionOccurences(Map<String, NamedCounter> qCount) {
		if(!appContext.debug())
			return;

		this.routing.countQuestions(qCount);
		for(NamedCounter each : qCount.values()){
			if(each.getCount() == 0){
				appContext.warning(String.format("Question %s doesn't appear", each.getName()));
			}else if(each.getCount() > 1){
				appContext.syntaxError(String.format("Question %s appears %d times", each.getName(), each.getCount()));
			}
		}
	}

	/**
	 * Debug only. Export names without a metaname must not be blacklisted and claim their own
	 * name. Each metaname target must then be new: with exports a and b, the mapping a to b is an
	 * error because b is taken. A source that is not an export name only gives a warning.
	 */
	private void checkMetanames(){
		if(!appContext.debug())
			return;

		Set<String> checkMap = new HashSet<>();
		for(String exportname : exportVars.getExportVarnames()){
			if(!metanames.containsKey(exportname)){
				checkBlacklist(exportname);
				checkMap.add(exportname);
			}
		}
		for(String src : metanames.keySet()){
			String target = metanames.get(src);
			if(exportVars.containsExportVarname(src)){
				if(!checkMap.contains(target)){
					checkBlacklist(target);
					checkMap.add(target);
				}else{
					appContext.syntaxError(String.format("%s [%s -> %s]", Resources.getResourceString("ERR_METANAME_TARGET_EXISTING"), src, target));
				}
			}else{
				appContext.warning(String.format("%s [%s -> %s]", Resources.getResourceString("ERR_METANAME_SRC_MISSING"), src, target));
			}
		}
	}

	public SurveySettings getSettings() {
		return this.settings;
	}

	public void writeErrorLog(String text){
		this.writeLog(LOGLEVEL.ERROR, text);
	}

	/**
	 * Starts from the CATI variables declared by the script and removes each name the study's
	 * address fields provide; whatever remains is reported as not existing in the address data. It
	 * returns early once nothing is left to match.
	 */
	private void checkCatiVars(CATIAPIAddressFieldRoleResultList fields) {
		List<String> varNamen = vars.getCatiVars();
		for(CATIAPIAddressFieldRole role: fields.roles){	
			if(varNamen.size() == 0){
				return;
			}
			String name = toCatiName(role.attributeName);
			varNamen.remove(name);
		}
		for(String name : varNamen){
			appContext.syntaxErrorOnDebug("Cati address data does not exists: "+name);
		}
	}

	/**
	 * An address field with role prequotaInteger also gets one pre-quota variable per cell,
	 * gathered in the quota group "cati.prequota.<field>". Fields with data type f or i become
	 * computes and all others text elements; for example, "age" with type i becomes compute
	 * cati.address.age.
	 */
	private void addCatiAddressVar(CATIAPIAddressFieldRole role) {
		String name = role.attributeName;
		if(role.role.equals("prequotaInteger")) {
			List<CATIAPIStudyPreQuotaCell> preQuotaCells = getPreQuotaCache().getPreQuotaCells(name);
			String groupName = "cati.prequota." + name;
			QuotaGroup group = quotaGroups.get(groupName);
			if(group == null) {
				group = new QuotaGroup(groupName);
				quotaGroups.put(groupName, group);
			}
			for(CATIAPIStudyPreQuotaCell cell : preQuotaCells) {
				addPreQuota(name, cell.value, group);
			}
		}
		String varname = toCatiName(name);
		if(!role.dataType.equalsIgnoreCase("f") && !role.dataType.equalsIgnoreCase("i")){
			addCatiTextElement(varname);
		}else{
			addCatiCompute(varname);
		}
	}

	private String toCatiName(String s){
		return "cati.address." + s;
	}

	/**
	 * Names are compared in lowercase against the server-wide blacklist of reserved variable
	 * names.
	 */
	void checkBlacklist(String val){
		if(SurveyServer.blacklist.contains(val.toLowerCase())){
			appContext.syntaxError(String.format("%s [%s]", Resources.getResourceString("ERR_BLACKLISTED_VARNAME"), val));
		}
	}

	public void writeLog(LOGLEVEL type, String message){
		IResourceAccess resources = getRessourceAccess();
		resources.addSurveyLog(type, this, message);
	}

	/**
	 * Created on first use and then reused for this interview.
	 */
	public PreQuotaCache getPreQuotaCache(){
		if(preQuotaCache == null){
			preQuotaCache = new PreQuotaCache(this);
		}
		return preQuotaCache;
	}

	/**
	 * The key is name.value: "region" with value "3" gives region.3. An existing pre-quota
	 * variable is reused, it is added to the group only once, and a compute cati.address.region is
	 * made sure to exist.
	 */
	private void addPreQuota(String name, String value, QuotaGroup group) {
		String varname = name + "." + value;
		PreQuotaVar preQuotaVar = preQuotaVariables.get(varname);
		if(preQuotaVar == null){
			preQuotaVar = new PreQuotaVar(name, value, this);
			preQuotaVar.setAsciiFormat(null);
			vars.addPreQuotaVariable(preQuotaVar);
			preQuotaVariables.put(preQuotaVar);
		}
		if(group != null && !group.contains(preQuotaVar)) {
			group.add(preQuotaVar);
		}
		addCatiCompute(toCatiName(name));
	}

	/**
	 * The text must split at dots into exactly two parts: "region.3" works, while "region" or
	 * "a.b.c" returns false. The rest follows the three-argument overload.
	 */
	private boolean addPreQuota(String preQuotaName, QuotaGroup group) {
		String [] preQuotaDef = preQuotaName.split("\\.");
		if(preQuotaDef.length != 2){
			return false;
		}
		String name = preQuotaDef[0];
		String value = preQuotaDef[1];
		PreQuotaVar preQuotaVar = preQuotaVariables.get(preQuotaName);
		if(preQuotaVar == null){
			preQuotaVar = new PreQuotaVar(name, value, this);
			preQuotaVar.setAsciiFormat(null);
			vars.addPreQuotaVariable(preQuotaVar);
			preQuotaVariables.put(preQuotaVar);
		}
		if(group != null && !group.contains(preQuotaVar)){
			group.add(preQuotaVar);
		}
		addCatiCompute(toCatiName(name));
		return true;
	}

	/**
	 * An existing variable of that name is kept and returns true, with a type clash reported when
	 * it is not a ComputeVar. Otherwise a compute with expression 0 is created, without ascii
	 * format, not written and not exported.
	 */
	private boolean addCatiCompute(String name){
		NamedVariable variable = vars.getVariableWithoutCheck(name);
		if(variable != null){
			if(!(variable instanceof ComputeVar)){
				appContext.syntaxErrorOnDebug(String.format("Type clash with CATI address base [%s]", name));
			}
			return true;
		}
		try{
			ComputeVar cVar = new ComputeVar(name, null,Token.split("0"),this);
			cVar.setAsciiFormat(null);
			cVar.writeData(false);
			cVar.setExportable(false);
			vars.addComputeVariable(cVar);
		}catch(Exception ex){
			appContext.syntaxErrorOnDebug(String.format("Couldn't create Compute [%s]", name));
			return false;
		}
		return true;
	}

	/**
	 * Same contract as addCatiCompute, for text elements: an existing variable is kept and only
	 * checked for its type.
	 */
	private void addCatiTextElement(String name){
		NamedVariable variable = vars.getVariableWithoutCheck(name);
		if(variable != null){
			if(!(variable instanceof TextElement)){
				appContext.syntaxErrorOnDebug(String.format("Type clash with CATI address base [%s]", name));
			}
			return;
		}
		TextElement tE = new TextElement(name, this);
		tE.setAsciiFormat(null);
		vars.addVariable(tE);
	}

	public IResourceAccess getRessourceAccess() {
		return this.mainframe.getRessourceAccess();
	}

	/**
	 * Maps the three-state flag to a plain test: true only between catiaddressdata begin and end.
	 */
	private boolean addCatiAddressData(){
		return addCatiAddressData == null ? false : addCatiAddressData;
	}

	/**
	 * Order matters here. URL parameters and counters are set first, then screens are initialized
	 * and labels, screen contents and blocks are shuffled before the routing is initialized. The
	 * startup actions run before the first screen is performed. With parseOnly everything is
	 * prepared but nothing is written to out.
	 */
	public void startInterview(PrintWriter out,  RequestParams params, QServletRequest rA, boolean parseOnly) throws Exception {

		if (this.routing == null) {
			String err = Resources.getResourceString("ERR_MISSING_MAINBLOCK");
			appContext.toErrResponse(out, this, err);
			return;
		}

		setExtURLParams(params);

		setBreakCount(0);
		setRevivals(0);
		screens.initScreens();
		shuffleLabels();
		screens.shuffleScreencontents();
		routing.shuffle();
		routing.init();
		performStartup(rA, true, false);

		if(parseOnly) return;

		routing.perform(out, null, true, appContext, rA);
    }

	/**
	 * Copies ext1 through ext30 from the request, clearing any that are absent. uniquekey and
	 * idmode are copied only when the request carries them.
	 */
	public void setExtURLParams(RequestParams params)
	{
		for(int i = 1; i < 31; i++)
        {
            String val = params.getValue("ext" + i);
            this.setExtURLParam(i, val);
        }
        String uniquekey = params.getValue("uniquekey");
        if(uniquekey != null)
        {
            NamedVariable var = this.getVariable("_uniquekey");
            var.setText(uniquekey);
        }
        String idmode = params.getValue("idmode");
        if(idmode != null)
        {
            NamedVariable var = this.getVariable("_idmode");
            var.setText(idmode);
        }
    }

	/**
	 * Shuffles the labels of every parsed question and then the screens' own labels; loadData
	 * calls this too before it applies stored orders.
	 */
	public void shuffleLabels(){
		for(Question question : questionList.values()){
			question.shuffleLabels();
		}
		screens.shuffleLabels();
	}

	/**
	 * Loads preload data for the respondent id held in _respid. The resume block runs before the
	 * start block when both flags are set.
	 */
	public void performStartup(QServletRequest rA, boolean initObjects, boolean resume){
		TextVar presetID = (TextVar) getVariable("_respid");
		String surveyname = getSurveyName();
		String respID = presetID.getText();
		IResourceAccess idAccess = getIdAccess();
		
		Map<String, String> pluginData = idAccess.getPreload(surveyname, respID);
		if(!pluginData.isEmpty()){
			readExternalData(pluginData);
		}
		
		if(rA != null){
			setRequestMetaData(rA);
		}
		if(resume){
			QActionBlock.run(this.actions.resumeActionBlock);
		}
		if(initObjects){
			QActionBlock.run(this.actions.startActionBlock);
		}
	}

	/**
	 * An absent parameter becomes the empty string, so a value left from earlier is cleared rather
	 * than kept.
	 */
	private void setExtURLParam(int i, String value){
		NamedVariable var = vars.getVariableWithoutCheck("ext" + i);
		if(var != null){
			if(value == null)
			{
				value = "";
			}
			var.setText(value);
		}
	}

	/**
	 * Unlike getVariableWithoutCheck, reports unknown names in debug mode and warns when the name
	 * is a CATI header marked as not exported.
	 */
	public NamedVariable getVariable(String name) {
		NamedVariable variable = vars.getVariableWithoutCheck(name);

		if(variable == null){
			appContext.syntaxErrorOnDebug("unknown variable: "+name);
			return variable;
		}

		CATIHEADER catiVar = CATIHEADER.getInstance(name);
		if(catiVar != null && !catiVar.export())
			appContext.warningOnDebug(String.format("Use of variable is deprecated. [%s]", name));

		return variable;
	}

	public IResourceAccess getIdAccess(){
		return mainframe.getIdAccess();
	}

	/**
	 * Sets each preload value as text on the variable of the same name, ignoring unknown names.
	 * With "missingvalue = -99", a preloaded "-99" is set and then cleared.
	 */
	public void readExternalData(Map<String, String> pluginData) {
		for(String name : pluginData.keySet()){
			NamedVariable var = vars.getVariableWithoutCheck(name);
			if (var != null){
				var.setText(pluginData.get(name));
				ValueHolder valueHolder = var.getValueHolder();
				if(missing != null){
					if (valueHolder.valueIs(missing))
						valueHolder.clear();
				}
			}
		}
	}

	public void setRequestMetaData(QServletRequest rA){
		if(rA == null){
			return;
		}
		setIp(rA.getIp());
		setUserAgent(rA.getUserAgent());
	}

	/**
	 * The IP is stored only when saveip is on and the _ip variable exists.
	 */
	private void setIp(String ip){
		TextVar ipVar = (TextVar) vars.getVariableWithoutCheck("_ip");
		if (saveip && ipVar != null && ip != null){
			ipVar.setText(ip);
		}
	}

	/**
	 * Besides the raw user agent, the browser and OS codes are derived from the same string by the
	 * BROWSER and OS enums and stored as numbers in _browser and _os.
	 */
	private void setUserAgent(String ua){
		TextVar uAVar = (TextVar) vars.getVariableWithoutCheck("_useragent");
		if(uAVar != null && ua != null){
			uAVar.setText(ua);
			SingleValueVariable browserVar = (SingleValueVariable) vars.getVariableWithoutCheck("_browser");
			if(browserVar!=null){
				ValueHolder browser = new ValueHolder(BROWSER.getInstance(ua).getValue());
				browserVar.setValueHolder(browser);
			}
			SingleValueVariable osVar = (SingleValueVariable) vars.getVariableWithoutCheck("_os");
			if(osVar!=null){
				OS os = OS.getInstance(ua);
				ValueHolder oss = new ValueHolder(os.getValue());
				osVar.setValueHolder(oss);
			}
		}
	}

	/**
	 * Builds the question from its template. Question, screen and variable names share one
	 * namespace, checked in debug mode, and a question may not share its name with an action
	 * block.
	 */
	private void addQuestion(SCRIPT_COMMAND command, Token[] tokens, IQdotScriptReader reader) throws Exception {
		String qName = getQName(tokens);

		if(appContext.debug()){
			appContext.println("");
			appContext.println(questionCount.size() + 1 + ". Adding " +command.toString() + " \""+qName +"\"");
			checkSyntax(qName);
			checkAlreadyDefined(qName);
		}

		QTYPE questionType = QTYPE.map(command);
		// The template takes the defaultnomissing and multiexportlimit values in force at this
		// point, so those commands affect only the questions that follow them.
		QTemplate template = new QTemplate(qName, questionType, reader, this, screenProperties, defaultnomissing, Assertion.OWNER_QUESTION, multiexportlimit);
		template.setGridopennomissing(gridopennomissing);
		if(!chapters.isEmpty()){
			// The open chapter stack is handed over, so the question belongs to its innermost
			// chapter path.
			template.setChapter(chapters);
		}
		
		// The template has already read the question body, so a question left out by the whitelist
		// is skipped cleanly and only blacklisted.
		if(whitelist != null && !whitelist.containsQuestion(qName)){
			blacklist.addQuestion(qName);
			if (appContext.debug())
				appContext.warning("Question "+qName+" removed due to whitelist");
			return;
		}

		Question newQuestion = null;
		switch(questionType){
		case SINGLEQ:
			newQuestion = new SingleQ(template);
			break;

		case MULTIQ:
			newQuestion = new MultiQ(template);
			break;

		case OPENQ:
			newQuestion = new OpenQ(template);
			break;

		case TEXTQ:
			newQuestion = new TextQ(template);
			break;

		case NUMQ:
			newQuestion = new NumQ(template);
			break;
		case SINGLEGRIDQ:
			newQuestion = new SingleGridQ(template);
			break;

		case MULTIGRIDQ:
			newQuestion = new MultiGridQ(template);
			break;

		case PASSWORDQ:
			newQuestion = new PasswdQ(template);
			break;
		case UPLOADQ:
			newQuestion = new UploadQ(template);
			break;
		default:
			break;
		}
		if(newQuestion == null){
			return;
		}
		if(newQuestion.getName() != null){

			if (actions.containsAction(qName)){
				appContext.syntaxErrorOnDebug("Question and ActionBlock with the same name: "+qName);
			} else if(questionList.containsKey(qName)){
				appContext.syntaxErrorOnDebug("duplicate question name: "+qName);
			} else {

				if (appContext.debug()){
					NamedCounter counter = new NamedCounter(newQuestion.getName());
					questionCount.put(newQuestion.getName(), counter);
				}
				questionList.put(newQuestion.getName(), newQuestion);
			}
		}
	}

	/**
	 * Reports a name already used by a variable, a screen or a routing node.
	 */
	private void checkAlreadyDefined(String qName) {
		Object checkVar = vars.getVariableWithoutCheck(qName);
		if(checkVar == null)
			checkVar = screens.get(qName);
		if(checkVar == null)
			checkVar = routingNodes.get(qName);
		if(checkVar != null)
			appContext.syntaxError("An object named '" + qName + "' already exists");
	}

	/**
	 * A question statement must be exactly "command name"; anything else is reported and gives
	 * null.
	 */
	public String getQName(Token[] tokens) {
		if (tokens.length == 2)
			return tokens[1].getText();
		else
			appContext.syntaxErrorOnDebug("invalid question definition: "+Token.getString(tokens));
		return null;
	}

	public LinkedList<Chapter> getChapters(){
		return chapters;
	}

	public OpenNumFormat getNumFormat(String name){
		return numFormats.get(name);
	}

	/**
	 * Resolves a sort source by trying three places in turn: an arraysortorder with the full name,
	 * a routing element named by the part before the first dot, and a question of that name given
	 * the whole dotted path. For example, "q5.x" is looked up as q5 in the routing and then among
	 * the questions.
	 */
	public ISortableSource getSortSrc(String name) {
		Token[] namen = Token.split(name, '.');
		ISortableSource src = sortOrders.get(name);

		if(src==null){
			src = this.routing.getSortSrc(namen[0].getText());
			if(src==null){
				Question question = questionList.get(namen[0].getText());
				if(question!=null){
					src = question.getSortSrc(namen);
				}
			}
		}
		if (src==null)
			appContext.syntaxErrorOnDebug("sortOrder " + namen[0].getText() + " not found");

		return src;
	}

	public boolean disableExitOnAssert(){
		return disableExitOnAssert;
	}

	public boolean backbuttonOnFinish(){
		return backbuttonOnFinish;
	}

	public boolean templatesOnFinish(){
		return templatesOnFinish;
	}

	public boolean ignoreAssert(){
		return ignoreAssert;
	}

	public boolean feedback(){
		return feedback;
	}

	public boolean keyboard(){
		return keyboard;
	}

	public boolean ignoreFilter(){
		return ignoreFilter;
	}

	public boolean ignoreNoMissing(){
		return ignoreNoMissing;
	}

	/**
	 * Needs the infomailbox mailbox, a recipient in _infomailrecipient, and a subject or a
	 * content. Each missing piece is logged and returned as a result carrying an error message. On
	 * success _infomailsentts gets the current time in milliseconds.
	 */
	public SendInfomailResult sendInfomail() {
		Mailbox sendInfoMailbox = getSendInfoMailbox();
		if(sendInfoMailbox==null){
			writeErrorLog("Couldn't send infomail due to missing mailbox.");
			return new SendInfomailResult(Resources.getResourceString("ERR_INFOMAIL_NO_MAILBOX"));
		}
		NamedVariable infoMailRecipientVar = vars.getVariableWithoutCheck("_infomailrecipient");
		String recipient = infoMailRecipientVar == null ? null : infoMailRecipientVar.getText();
		if(StringTools.nullOrEmpty(recipient)){
			writeErrorLog("Couldn't send infomail due to missing recipient.");
			return new SendInfomailResult(Resources.getResourceString("ERR_INFOMAIL_NO_RECIPIENT"));
		}
		NamedVariable infoMailSubjectVar = vars.getVariableWithoutCheck("_infomailsubject");
		String subject = infoMailSubjectVar == null ? null : infoMailSubjectVar.getText();
		NamedVariable infoMailVar = vars.getVariableWithoutCheck("_infomail");
		String content = infoMailVar == null ? null : infoMailVar.getText();
		if(StringTools.nullOrEmpty(subject) && StringTools.nullOrEmpty(content)){
			writeErrorLog("Couldn't send infomail due to missing subject AND content.");
			return new SendInfomailResult(Resources.getResourceString("ERR_INFOMAIL_NO_CONTENT"));
		}
		if(!sendInfoMailbox.send(recipient, subject, content)){
			writeErrorLog("Couldn't send infomail due to a messaging exception.");
			return new SendInfomailResult(Resources.getResourceString("ERR_INFOMAIL_EXCEPTION"));
		}
		SingleValueVariable vSysInfomailsentts = vars.getSingleValueVariable(SYSVARS._infomailsentts.name());
		vSysInfomailsentts.setValueHolder(new ValueHolder(new Date().getTime()));
		return new SendInfomailResult();
	}

	public Mailbox getSendInfoMailbox(){
		if(StringTools.nullOrEmpty(sendInfoMailbox))
			return null;
		return mailboxes.get(sendInfoMailbox);
	}

	public boolean sendInfomailOnUpload() {
		return sendInfomailOnUpload;
	}

	public void sendInfomailOnUpload(boolean infomailOnUpload) {
		this.sendInfomailOnUpload = infomailOnUpload;
	}

	/**
	 * A null password is ignored, so the earlier text stays.
	 */
	public void setIabPassword(String pw) {
		if(pw != null){
			iabPassword.setText(pw);
		}
	}

	public void printRouting(){
		routing.printDebug(0);
	}

	/**
	 * Writes the include output in fixed sections: exported variables, viewing times, questions,
	 * metadata, then chapters. A missing type means legacy output. An optional language resource
	 * is applied first, so exported texts come in that language.
	 */
	public void createVarInc(VarIncSettings settings, StringList out, Colmap map, String lrs){
		VARINC_TYPE type = settings.getType() == null ? VARINC_TYPE.LEGACY : settings.getType();
		if(lrs != null){
			scanLanguageResource(lrs);
		}
		if(settings.isWriteComments()){
			printComments(out);
		}
		GtcIncludeMeta gtcIncludeMeta = new GtcIncludeMeta();

		out.add("");
		out.add("///////////////////////");
		out.add("// EXPORTED VARS");
		out.add("");
		List<NamedVariable> viewingTimeVars = new LinkedList<>();
		for(NamedVariable variable : vars.getVariables()){
			if(!variable.isExportable())
				continue;
			// Variables whose name ends in .duration are held back and written in the
			// viewing-times section instead.
			if(variable.name.endsWith(".duration")){
				viewingTimeVars.add(variable);
			}else{
				gtcIncludeMeta.merge(variable.createExportedInc(map, out));
				out.add("");
			}
		}
		out.add("");
		out.add("///////////////////////");
		out.add("// VIEWING TIMES ");
		out.add("");
		for(NamedVariable variable : viewingTimeVars){
			gtcIncludeMeta.merge(variable.createExportedInc(map, out));
		}
		out.add("");
		out.add("///////////////////////");
		out.add("// QUESTIONS");
		out.add("");

		switch(type){
			case NORMAL:{
					gtcIncludeMeta.merge(VarIncCreator.createAdvanced(settings, out, map, routing));
				}
				break;
			case LEGACY:{
					Collection<NamedVariable> varsAsList = getVarsAsList();
					gtcIncludeMeta.merge(VarIncCreator.createLegacy(settings, varsAsList, out, map));
				}
				break;
			default:
				break;
		}
		out.add("");
		out.add("///////////////////////");
		out.add("// METADATA");
		out.add("");
		gtcIncludeMeta.toInclude(out);

		// Chapter variables collected while the metadata was built are attached to the chapter
		// tree before it is rendered.
		chapterNode.addVariables(gtcIncludeMeta.getChaptervars());
		List<String> chapterInclude = chapterNode.toInc();
		out.addStrings(chapterInclude);
	}

	/**
	 * Each resource row is "key text", split at the first space; for example, "q1_title Hello
	 * world" gives key q1_title and text "Hello world". A row whose key is not a text entity, or
	 * that has no space after a non-empty key, is logged as invalid. After the scan the path is
	 * recorded as loaded and the change-language action block runs.
	 */
	public void scanLanguageResource(String path) {
		if(StringTools.notNullOrEmpty(path)){
			IResourceAccess ressourceAccess = getRessourceAccess();
			StringList textResource = ressourceAccess.getTextResource(getSurveyName(), path);
			if(textResource != null && !textResource.isEmpty()){
				HashMap<String, TextEntity> textEntityHashMap = new HashMap<>();
				for(TextEntity entity : textEntities.getAll()){
					textEntityHashMap.put(entity.getName(), entity);
				}
				textResource.reset();
				while (textResource.hasNext()){
					String row = textResource.next();
					int firstWhitespace = row.indexOf(' ');
					if(firstWhitespace > 0){
						String key = row.substring(0, firstWhitespace);
						String value = row.substring(firstWhitespace+1);
						TextEntity textEntity = textEntityHashMap.get(key);
						if(textEntity != null){
							TextEntity reEvaluated = QTextList.reEvaluate(textEntity, value, this);
							// The local map takes the re-evaluated entity, so a later row with the
							// same key builds on that result rather than on the original.
							if(reEvaluated != textEntity){
								textEntityHashMap.put(key, reEvaluated);
							}
						}else{
							this.writeLog(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", path, row));
						}
					}else{
						this.writeLog(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", path, row));
					}
				}
			}
		}
		// The path is recorded and added to the languages text even when it is empty or the
		// resource is missing; loadData uses the recorded list to replay the scans.
		languagesLoaded.add(path);
		String text = languages.getText();
		if(!text.isEmpty()){
			text = text + " ";
		}
		text += path;
		languages.setText(text);
		QActionBlock.run(actions.changeLanguageActionBlock);
	}

	private void printComments(StringList out) {
		out.add("// "+Resources.getHeaderCommentSurvey(getSurveyName()));
		out.add("// "+Resources.getHeaderCommentProdDate());
		out.add("// "+Resources.getHeaderCommentRevision());
	}

	public Collection<NamedVariable> getVarsAsList() {
		return vars.getVariables();
	}

	/**
	 * Both return false when the condition is null; otherwise the condition's current value
	 * decides.
	 */
	public boolean writeChangelog(){
		return changelogCondition != null && changelogCondition.fltValue();
	}

	public boolean writeData() {
		return dataWriteCondition != null && dataWriteCondition.fltValue();
	}

	public void sendError(PrintWriter out, String msg) {
		if(ConfigStuff.isJsonVersion()){
			JsonRequestHandler.writeAsJson(out, new ResponseFrame(msg));
		} else {
			StringList template = getRessourceAccess().getTextResource(getSurveyName(), "template_error.html");
			if(template == null){
				template = getRessourceAccess().getTextResource(getSurveyName(), "template.html");
			}
			if(template != null){
				HashMap<String, NamedObject> localizer = new HashMap<>();
				localizer.put("$surveyname", new NamedObject("$surveyname", new SimpleString(null, getSurveyName())));
				StringList dataTemplate = template.replace(localizer);
				HTMLTemplate altTemplate = new HTMLTemplate(dataTemplate);
				HashMap<String, DataEntity> map = new HashMap<>();
				DataEntity entity = new DataEntity("@input", msg);
				map.put("@input", entity);
				DataEntity dummy = new DataEntity("@dummy", "");
				map.put("@dummy", dummy);
				StringList stringList = altTemplate.getStringList(map);
				stringList.print(out);
			} else {
				out.println(msg);
			}
		}
	}

	/**
	 * Like sendError, but only template.html is tried. The page also gets a hidden _rpass field
	 * with the random id and a script call that starts co-browsing.
	 */
	public void sendCoBrowsingPage(PrintWriter printWriter, String content){
		if(ConfigStuff.isJsonVersion()){
			JsonRequestHandler.writeAsJson(printWriter, new ResponseFrame((Object) content));
		}else{
			StringList template = getRessourceAccess().getTextResource(getSurveyName(), "template.html");
			if(template == null){
				printWriter.println(content);
			}else{
				HashMap<String, NamedObject> localizer = new HashMap<>();
				localizer.put("$surveyname", new NamedObject("$surveyname", new SimpleString(null, getSurveyName())));
				StringList dataTemplate = template.replace(localizer);
				HTMLTemplate altTemplate = new HTMLTemplate(dataTemplate);
				HashMap<String, DataEntity> map = new HashMap<>();
				DataEntity formIdentifier = new DataEntity("@form", "<input type=\"hidden\" name=\"_rpass\" value=\""+getRandomID()+"\">");
				map.put("@form", formIdentifier);
				DataEntity entity = new DataEntity("@input", content);
				map.put("@input", entity);
				DataEntity cobrowseJS = new DataEntity("@javascript", "QDot.coBrowseInit();");
				map.put("@javascript", cobrowseJS);
				DataEntity dummy = new DataEntity("@dummy", "");
				map.put("@dummy", dummy);
				StringList stringList = altTemplate.getStringList(map);
				stringList.print(printWriter);
			}
		}
	}

	/**
	 * Restores a stored interview. Labels, screen contents and blocks are shuffled first, and the
	 * stored orders then overwrite that result, so restored orders win. The block, question and
	 * screen names listed in the stored orders and jumps must exist here, since the lookups are
	 * used without a null check.
	 */
	public void loadData(InterviewDataObject input, RequestParams params) {
		shuffleLabels();
		screens.shuffleScreencontents();
		routing.shuffle();
		for (DataEntity entry : input.getVariables2DataEntryMap()) {
			String key = entry.getName();
			String value = entry.getValue();

			NamedVariable field = vars.getVariableWithoutCheck(key);

			if (field != null){
				field.setStringValue(value);
				// Group variables are excluded from the missing-value check. Other variables equal
				// to the missingvalue value are cleared after loading.
				if(field.getType() != Variable.VARTYPE.GROUP){
					ValueHolder valueHolder = field.getValueHolder();
					if(missing != null){
						if (valueHolder.valueIs(missing))
							valueHolder.clear();
					}
				}
			}
		}

		Iterator<DataEntity> routingOrderList = input.getRoutingOrder();
		while (routingOrderList.hasNext()) {
			DataEntity entry = routingOrderList.next();
			String key = entry.getName();
			String value = entry.getValue();

			RoutingNode block = routing.find(key);
			block.setOrder(value);
		}

		Iterator<DataEntity> labelOrderList = input.getLabelOrder();
		while (labelOrderList.hasNext()) {
			DataEntity entry = labelOrderList.next();
			String key = entry.getName();
			String value = entry.getValue();

			Question question = questionList.get(key);
			question.setLabelOrder(value, appContext);
		}
		Iterator<DataEntity> screenContentOrder = input.getScreenOrder();
		while (screenContentOrder.hasNext()) {
			DataEntity entry = screenContentOrder.next();
			String key = entry.getName();
			String value = entry.getValue();

			QScreen screen = screens.get(key);
			screen.setContentOrder(value, this);

		}

		String currentPath = input.getCurrentPath();
		if(StringTools.notNullOrEmpty(currentPath)){
			// The stored path is tokenized and handed to the routing to restore the current
			// position.
			Token [] routingPos = Token.copyRight(Token.split(currentPath), 0);
			routing.setPath(routingPos);
		}

		String pbarDefinition = input.getPBarProperties();
		if(StringTools.notNullOrEmpty(pbarDefinition)){
			QScriptTokenizer conductor = new QScriptTokenizer(pbarDefinition, null);
			Token[] tokens = conductor.getTokenArray();
			if(tokens.length == 1 && tokens[0].isParentheses()){
				Token [] pbarDef = tokens[0].toArray();
				// The progress bar definition must be a single parenthesised integer such as
				// "(7)", which becomes the current value.
				if(pbarDef.length == 1 && pbarDef[0].isInt()){
					int cur =pbarDef[0].toInt();
					pBarProperties().setCurrent(cur);
				}
			}
		}

		String pBarValues = input.getPBarValues();
		QScriptTokenizer conductor = new QScriptTokenizer(pBarValues, null);
		Token[] tokens = conductor.getTokenArray();
		if(tokens.length == 1 && tokens[0].isParentheses()){
			Token [] pbarValueDefinition = tokens[0].toArray();
			Collection<QScreen> screenList = routing.getScreens().values();
			Iterator<QScreen> screenIterator = screenList.iterator();
			// Stored values, as written by getPBarValues ("(3) (5) "), are given to screens in
			// routing order. The loop stops at the shorter of the two lists.
			for (int i = 0; screenIterator.hasNext() && i <= pbarValueDefinition.length-1 ; i++) {
				int pbarValue = pbarValueDefinition[i].isParentheses()?
						Token.trimNumerical(pbarValueDefinition[i].toArray())[0].toInt() :
						ParserTools.parseInt(pbarValueDefinition[i].getText());
				QScreen screen = screenIterator.next();
				screen.setPBarValue(pbarValue);
			}
		}

		if(params != null){
			// URL parameters ext1 to ext30 in the request override stored values; absent ones
			// leave the stored value.
			for(int i = 1; i <= 30; i++){
				final String parm = "ext"+i;
				String value = params.getValue(parm);
				if(value != null) {
					NamedVariable variable = vars.getVariableWithoutCheck(parm);
					if(variable != null){
						variable.setStringValue(value);
					}
				}
			}
		}

		String fUICode = input.getFollowUpInitialExitcode();
		// The follow-up fields are restored only when stored, and then a follow-up block must
		// exist.
		if(StringTools.notNullOrEmpty(fUICode)){
			ValueHolder holder = new ValueHolder(fUICode);
			double code = holder.getValue();
			followUp.setDefCmplExitcode(code);
		}

		String fUPreviousScreen = input.getFollowUpPreviousScreen();
		if(StringTools.notNullOrEmpty(fUPreviousScreen))
			followUp.setFollowUpPreviousScreen(fUPreviousScreen);

		for(String lang : input.getLanguagesLoaded()){
			scanLanguageResource(lang);
		}
		for(String question : input.getQuestionsSent().keySet()){
			Question actualQuestion = getQuestion(question);
			if(actualQuestion != null){
				actualQuestion.setTimesSubmitted(input.getQuestionsSent().get(question));
			}
		}
		for(String question : input.getQuestionsVisited()){
			Question actualQuestion = getQuestion(question);
			if(actualQuestion != null){
				actualQuestion.setVisited(true);
			}
		}
		for(String screen : input.getScreensSent().keySet()){
			QScreen actualScreen = getScreen(screen);
			if(actualScreen != null){
				actualScreen.setTimesSubmitted(input.getScreensSent().get(screen));
			}
		}
		for(String screen : input.getScreensVisited()){
			QScreen actualScreen = getScreen(screen);
			if(actualScreen != null){
				actualScreen.setVisited(true);
			}
		}
		for(NextScreenJump jump : input.getNextScreenJumps()){
			QScreen screen = getScreen(jump.getFrom());
			screen.setTemporaryNext(jump.getTo());
		}
		this.quotaVariables.loadCQuotas(input);
		sendInfomailOnUpload = input.sendInfomailOnUpload();
	}

	/**
	 * Gives out the shared progress bar object itself, so changes made by callers show up here.
	 */
	public PBarProperties pBarProperties() {
		return this.pbar;
	}

	public Question getQuestion(String questionName) {
		return questionList.get(questionName);
	}

	/**
	 * Quotas are counted only while the quota write condition holds.
	 */
	public void updateQuota() {
		if(this.quotaWriteCondition.fltValue()){
			this.quotaVariables.incQuotas();
		}
	}

	public String getManualNextScreen(){
		return this.manualNextScreen;
	}

	public void setManualNextScreen(String manualNextScreen) {
		this.manualNextScreen = manualNextScreen;
	}

	public char getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public char getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(char groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public QScreenProperties screenProperties() {
		return this.screenProperties;
	}

	/**
	 * Runs only for proceed, error and backwards renders. Every such render is added to the
	 * history; proceed and error also push onto the stack unless the screen is already on top. For
	 * example, with stack "s1 s2" an error re-render of s2 leaves the stack as it is and adds s2
	 * to the history again.
	 */
	public void initShow(QScreen forShow, SCREENRENDERREASON reason) {
		if(forShow != null && (reason.is(
				SCREENRENDERREASON.backwards,
				SCREENRENDERREASON.error,
				SCREENRENDERREASON.proceed))){
			final String screenName = forShow.getName();
			List<String> screenHistory = screenHistory();
			List<String> screenStack = screenStack();
			if(reason.is(SCREENRENDERREASON.proceed, SCREENRENDERREASON.error)){
				screenHistory.add(screenName);
				boolean pushStack = true;
				if(!screenStack.isEmpty()){
					final String last = screenStack.get(screenStack.size() - 1);
					if(last.equals(screenName)){
						pushStack = false;
					}
				}
				if(pushStack){
					screenStack.add(screenName);
				}
			}
			if(reason == SCREENRENDERREASON.backwards){
				screenHistory.add(screenName);
			}
			screenHistoryVar.setStringValue(String.join(" ", screenHistory));
			screenStackVar.setStringValue(String.join(" ", screenStack));

		}
	}

	/**
	 * Rebuilds the history from its stored text each time; empty pieces are dropped, so runs of
	 * spaces do no harm.
	 */
	List<String> screenHistory(){
		List<String> history = new LinkedList<>();
		for(String name : StringUtils.split(screenHistoryVar.getValueString()," ")){
			if(StringTools.notNullOrEmpty(name)){
				history.add(name);
			}
		}
		return history;
	}

	List<String> screenStack(){
		List<String> stack = new LinkedList<>();
		for(String name : StringUtils.split(screenStackVar.getValueString()," ")){
			if(StringTools.notNullOrEmpty(name)){
				stack.add(name);
			}
		}
		return stack;
	}

	public boolean popScreenStack() {
		return popScreenStack(null);
	}

	/**
	 * Pops the top screen only when no peek value is given or it equals the top. With stack "a b
	 * c", a peek of c leaves "a b" and returns true, and a peek of b returns false without change.
	 */
	public boolean popScreenStack(String peekValue) {
		List<String> screenStack = screenStack();
		if(!screenStack.isEmpty()){
			if(StringTools.nullOrEmpty(peekValue)
			|| (peekValue.equals(screenStack.get(screenStack.size()-1)))){
				screenStack.remove(screenStack.size()-1);
				screenStackVar.setStringValue(String.join(" ", screenStack));
				return true;
			}
			return false;
		}
		return false;
	}

	public Map<String, QuotaVar> getQuotaVars(){
		return this.quotaVariables.getQuotaVars();
	}

	public List<String> getLanguagesLoaded(){
		return this.languagesLoaded;
	}

	public HashMap<Integer, List<String>> getDbTables(){
		return this.dbTables;
	}

	/**
	 * Each distinct database name, null included, gets an id counted up from 1, with its own list
	 * of tables without duplicates. For example, tables t1 with no database name, then t2 in
	 * database x, then t3 with no name give 1 -> [t1, t3] and 2 -> [t2].
	 */
	public void addDbTable(String dbName, String dbTableName) {
		Integer dbId = null;
		for(Map.Entry<Integer, String> entry : this.dbMapping.entrySet()){
			if(Objects.equals(entry.getValue(), dbName)){
				dbId = entry.getKey();
			}
		}
		if(dbId == null){
			dbId = ++dbNumerator;
			dbMapping.put(dbId, dbName);
			dbTables.put(dbId, new LinkedList<>());
		}
		List<String> actualTables = this.dbTables.get(dbId);
		if(!actualTables.contains(dbTableName)){
			actualTables.add(dbTableName);
		}
	}

	public String getDbNameById(int id){
		return dbMapping.get(id);
	}

	public void addNextJump(NextScreenJump entity) {
		this.nextScreenJumps.add(entity);
	}

	/**
	 * Matches are collected first and removed afterwards, so the list is not changed while it is
	 * being iterated.
	 */
	public void removeNextJumps(String screenName) {
		Set<NextScreenJump> temp = new HashSet<>();
		for(NextScreenJump jump : nextScreenJumps){
			if(jump.getFrom().equals(screenName)){
				temp.add(jump);
			}
		}
		this.nextScreenJumps.removeAll(temp);
	}

	public LinkedList<NextScreenJump> getNextScreenJumps() {
		return this.nextScreenJumps;
	}

	public List<String> getCQuota(){
		return this.quotaVariables.getCQuota();
	}

	public String getMode() {
		return ConfigStuff.getMixedMode().name();
	}

	/**
	 * Looked up once and cached; a missing interviewer is stored as an empty string, so it is not
	 * looked up again.
	 */
	public String getInterviewer(){
		if (interviewer == null){
			IResourceAccess idAccess = getIdAccess();
			interviewer = idAccess.getIdInterviewer(getSurveyName(), mainframe.getRespID());
			interviewer = interviewer == null ? "" : interviewer;
		}
		return interviewer;
	}

	public String getEncryptedLfd(){
		return Utils.encryptLfd(getLfd(), getSurveyName());
	}

	public String getLfd(){
		return this.mainframe.getLfd();
	}

	public boolean showHelptext(){
		return showHelptext;
	}

	public boolean showInterviewerHelptext(){
		return showInterviewerHelptext;
	}

	public void performCmplAction() {
		QActionBlock.run(this.actions.cmplActionBlock);
	}

	public void performGlobalBackAction() {
		QActionBlock.run(this.actions.globalBackActionBlock);
	}

	public void performGlobalContinueAction(){
		QActionBlock.run(this.actions.globalContinueActionBlock);
	}

	public void performGlobalInitAction(){
		QActionBlock.run(this.actions.globalInitActionBlock);
	}

	public void performGlobalPreAssertionAction(){
		QActionBlock.run(this.actions.globalPreAssertionActionBlock);
	}

	public void performGlobalScreenBackAction(){
		QActionBlock.run(this.actions.globalScreenBackActionBlock);
	}

	public void performGlobalScreenContinueAction(){
		QActionBlock.run(this.actions.globalScreenContinueActionBlock);
	}

	/**
	 * Unlike the other screen hooks, this one also runs when the language changes, but not for
	 * other render reasons.
	 */
	public void performGlobalScreenInitAction(SCREENRENDERREASON lastReason){
		if(lastReason.is(
			SCREENRENDERREASON.backwards,
			SCREENRENDERREASON.error,
			SCREENRENDERREASON.proceed,
			SCREENRENDERREASON.changelanguage)){
			QActionBlock.run(this.actions.globalScreenInitActionBlock);
		}
	}

	public void performGlobalScreenPreAssertionAction(){
		QActionBlock.run(this.actions.globalScreenPreAssertionActionBlock);
	}

	public LinkedList<DataEntity> getRoutingOrder() {
		LinkedList<DataEntity> routingOrder = new LinkedList<>();
		routing.addOrder(routingOrder);
		return routingOrder;
	}

	/**
	 * Only questions with randomized labels contribute; loadData restores exactly these entries.
	 */
	public LinkedList<DataEntity> getLabelOrder() {
		LinkedList<DataEntity> newMap = new LinkedList<DataEntity>();
		for(Question question : this.questionList.values()){
			if(question.hasRandomLabels()){
				newMap.add(new DataEntity(question.getName(), question.getLabelOrder()));
			}
		}
		return newMap;
	}

	/**
	 * An unknown or null screen name gives an empty path.
	 */
	public String getCurrentPath(String lastScreenName){
		if(lastScreenName != null){
			RoutingNode current = routing.find(lastScreenName);
			if(current != null)
				return current.getCurrentPath();
		}
		return "";
	}

	public boolean hasCurrentPosteditables() {
		return !getCurrentPosteditables().isEmpty();
	}

	/**
	 * Keeps routing order, holding only screens that were visited and allow post editing.
	 */
	public List<QScreen> getCurrentPosteditables(){
		List<QScreen> postEditables = new LinkedList<>();
		LinkedHashMap<String, QScreen> orderedScreens = getOrderedScreenList();
		Collection<QScreen> orderedScreenCollection = orderedScreens.values();
		for(QScreen screen : orderedScreenCollection){
			if(screen.isVisited() && screen.isPostEditable()){
				postEditables.add(screen);
			}
		}
		return postEditables;
	}

	public LinkedHashMap<String, QScreen> getOrderedScreenList(){
		return routing.getScreens();
	}

	/**
	 * Defines are compared exactly, letter case included.
	 */
	public boolean hasDefine(String key){
		if(this.defines == null)
			return false;
		for(String define : defines){
			if(define.equals(key))
				return true;
		}
		return false;
	}

	public List<Question> getQuestions(){
		return this.routing.getQuestions();
	}

	public String getWhitelistFilename(){
		return this.whitelistFilename;
	}

	public ElementList getWhitelist(){
		return this.whitelist;
	}

	/**
	 * Column positions run on: each entry's getNext becomes the start of the next one, and
	 * blacklisted variables are skipped without taking any columns. __maxcol is placed ten past
	 * the final position; if the last entry ends so that position is 41, __maxcol is at 51.
	 */
	public Colmap createColmap(){
		List<String> blacklistedVars = new LinkedList<>();
		Colmap colmap = new Colmap();
		int position = 1;
		Collection<NamedVariable> vars = getVarsAsList();
		for(NamedVariable var : vars){
			ColmapEntry entry = var.getColmapEntry(position);
			if(entry != null){
				if(exportBlacklist != null){
					if(exportBlacklist.contains(var.name)){
						blacklistedVars.add(var.name);
						continue;
					}
				}
				colmap.addEntry(entry);
				position = entry.getNext();
			}
		}
		// setting maxcol
		colmap.addEntry(new ColmapEntry("__maxcol", position + 10, 0, 1, "", DATATYPE.unknown, false));
		// setting missing
		if(missing != null){
			colmap.addEntry(new ColmapEntry("__missing", missing, 0, 1, "", DATATYPE.unknown, false));
		}
		colmap.addToBlacklist(blacklistedVars);
		return colmap;
	}

	/**
	 * The display form starts with the resource header when there is one and takes text entities
	 * with their screen positions from collectTextEntites.
	 */
	public StringList createLrs(boolean displayOnly) {
		if(!displayOnly)
			return createLrs();
		StringList lrs = new StringList();
		String header = Resources.getCsvLrsHeader();
		if(header != null)
			lrs.add(header);
		Map<String, TextEntityPosition> textEntities = collectTextEntites();
		for(TextEntityPosition entity : textEntities.values()){
			String csvLrsRow = entity.getLrsEntry(true);
			if(StringTools.notNullOrEmpty(csvLrsRow))
				lrs.add(csvLrsRow);
		}
		return lrs;
	}

	/**
	 * Plain form: every text entity with a default position, empty entries left out.
	 */
	private StringList createLrs(){
		StringList lrs = new StringList();
		for(TextEntity te : this.textEntities.getAll()){
			TextEntityPosition preset = new TextEntityPosition(te);
			String entry = preset.getLrsEntry(false);
			if(StringTools.notNullOrEmpty(entry))
				lrs.add(entry);
		}
		return lrs;
	}

	/**
	 * Positions from screens come first, with a later screen replacing an earlier one for the same
	 * name. Text entities no screen uses are then added without a position.
	 */
	public Map<String, TextEntityPosition> collectTextEntites(){
		Map<String, TextEntityPosition> collectedEntities = new LinkedHashMap<>();
		for(QScreen screen : getScreens()){
			for(TextEntityPosition pos : screen.getTextEntityPositions()){
				TextEntity textEntity = pos.getTextEntity();
				collectedEntities.put(textEntity.getName(), pos);
			}
		}
		for(TextEntity entity : textEntities.getAll()){
			if(!collectedEntities.containsKey(entity.getName())){
				collectedEntities.put(entity.getName(), new TextEntityPosition(entity));
			}
		}
		return collectedEntities;
	}

	public List<QScreen> getScreens() {
		return screens.getScreens();
	}

	public QuotaGroup getQuotaGroup(String name){
		return quotaGroups.get(name);
	}

	public Map<String, QuotaGroup> getQuotaGroups(){
		return this.quotaGroups;
	}

	public String getPBarProperties(){
		return pbar.getDataString();
	}

	/**
	 * Produces "(v) " per screen in routing order, the form loadData reads back.
	 */
	public String getPBarValues() {
		StringBuilder pbarValues = new StringBuilder();
		Collection<QScreen> screenList = routing.getScreens().values();
		for(QScreen screen : screenList){
			pbarValues.append("(");
			pbarValues.append(screen.getPBarValue());
			pbarValues.append(") ");
		}
		return pbarValues.toString();
	}

	public ForwardEntity getValidForwardEntity(){
		if(this.forwardList != null){
			return this.forwardList.getForwardEntity();
		}
		return null;
	}

	public void clearPBar() {
		Collection<QScreen> screenList = routing.getScreens().values();
		for(QScreen screen : screenList){
			screen.clearPBar();
		}
	}

	public VarArray getVarArray(String name){
		return this.variableArrays.get(name);
	}

	public String getRandomID(){
		NamedVariable variable = vars.getVariableWithoutCheck("_randomid");
		return variable == null ? null : variable.getText();
	}

	public void updateDuration(){
		this.duration.update();
	}

	public void updateDurationPp() {
		this.durationPp.update();
	}

	public QComponent getComponent(String name){
		return components.get(name);
	}

	public void parseJsonString(String jsonString) throws JSONException {
		QJSONDataParser.parseString(jsonString, this);
	}

	public void parseRawJsonString(String jsonString) throws JSONException {
		QJSONDataParser.parseRawString(jsonString, this);
	}

	public IResourceAccess getDatabaseAccess(){
		return this.mainframe.getDatabaseAccess();
	}

	/**
	 * Falls back to SINGLE when _idmode is missing or cannot be matched; the problem goes to the
	 * error log instead of being thrown.
	 */
	public IDMODE getIdMode() {
		IDMODE idmode = IDMODE.SINGLE;
		try{
			NamedVariable variable = getVariable("_idmode");
			idmode = IDMODE.find(variable.getValueString().toLowerCase());
		}catch (Exception e) {
			writeErrorLog("Couldn't estimate IDMODE from _idmode");
		}
		return idmode;
	}

	public boolean getDefaultSortId() {
		return this.defaultSortId;
	}

	public QActionBlock getActionBlock(String name){
		return this.actions.getActionBlock(name);
	}

	public String getJSessionId(){
		TextVar jsid = (TextVar) vars.getVariableWithoutCheck("_jsessionid");
		return jsid == null ? "" : jsid.getText();
	}

	public void setJSessionId(JavaSession jsid){
		TextVar jsidVar = (TextVar) vars.getVariableWithoutCheck("_jsessionid");
		if(jsidVar != null)
			jsidVar.setText(jsid.Value);
	}

	public Set<String> getJsonDataLimit() {
		return jsonDataLimit;
	}

	private ICustomSurveyObject customObject;

	public ICustomSurveyObject getCustomObject() {
		return customObject;
	}

	/**
	 * Counts up before returning, so successive calls give 1, 2, 3 and so on.
	 */
	public int getPropertyCount() {
		return ++propertyCount;
	}

	/**
	 * Instantiates the named class by reflection and gives it the text of customconfig.txt, or
	 * null when that file is absent. It then creates text variables _custom1 up to _customN for
	 * the count the object reports. Any failure is printed and returns false.
	 */
	private boolean initCustomObject(String name, String surveyname, IResourceAccess ressource) {
		boolean ok = false;
		try {
			customObject = (ICustomSurveyObject) Class.forName(name).newInstance();

			StringList customConfig = ressource.getTextResource(surveyname, "customconfig.txt");
			String temp = (customConfig != null) ? customConfig.toString() : null;
			customObject.init(temp, this);
			int cnt = customObject.getVarnum();
			for(int i=0; i<cnt; i++){
				String cname = "_custom" + (i+1);
				TextVar var = new TextVar(cname, this);
				var.setAsciiFormat(null);
				var.setScriptCreator(null);
				vars.addVariable(var);
			}
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	public void notifyTerminate(boolean screenout){
		if(customObject!=null){
			customObject.terminate(this, screenout);
		}
	}

	public void notifyResume(){
		if(customObject!=null){
			customObject.resume(this);
		}
	}

	/**
	 * Returns the entry below the top of the screen stack: with "a b c" it gives b, and with fewer
	 * than two entries null.
	 */
	public String getLastScreen(){
		List<String> screenStack = screenStack();
		int size = screenStack.size();
		if(size <= 1){
			return null;
		}
		return screenStack.get(size - 2);
	}

	/**
	 * Walks back through the history to the first name different from the current one: "a b b"
	 * gives a, and "b b" gives null.
	 */
	public String getLastShownScreen(){
		List<String> screenHistory = screenHistory();
		int size = screenHistory.size();
		if(size <= 1){
			return null;
		}
		final String current = screenHistory.get(size - 1);
		String result = null;
		for(int i = 2; i <= size; i++){
			final String last = screenHistory.get(size - i);
			if(!current.equals(last)){
				result = last;
				break;
			}
		}
		return result;
	}

	private final LinkedList<SetFilter> sfStack;

	private CatiSysVariables catiHeader;

	/**
	 * Used unless a completedexitcode statement sets another value.
	 */
	private int defaultCmplExitCode = 1;

	public LinkedList<SetFilter> getSfStack() {
		return sfStack;
	}

	public CatiSysVariables getCatiHeader() {
		return catiHeader;
	}

	public int getDefaultCmplExitCode() {
		return defaultCmplExitCode;
	}

	public ElementList getBlacklist() {
		return blacklist;
	}

	public int countScreens() {
		return routing.countScreens();
	}

	public void performTimeoutAction() {
		QActionBlock.run(this.actions.timeoutActionBlock);
	}

	public OCCURENCE getViewingTimeMode(){
		return writeViewingTime;
	}

	public POSTEDIT getPostEditMode(){
		return postEdit;
	}

	private boolean inPostEditMode;

	public boolean isInPostEditMode() {
		return inPostEditMode;
	}

	/**
	 * Entering post-edit mode calls update on durationPp but then writes the value string saved
	 * before it back.
	 */
	public void setInPostEditMode(boolean m) {
		this.inPostEditMode = m;
		if(m){
			String cp = this.durationPp.getValueString();
			this.durationPp.update();
			this.durationPp.setStringValue(cp);
		}
	}

	public HELPTEXT_POSITION getHelptextPosition() {
		return helptextPosition;
	}

	public boolean clearOnBack() {
		return clearOnBack;
	}

	public boolean saveIp() {
		return saveip;
	}

	public boolean saveOnBack() {
		return saveOnBack;
	}

	public String getCurrentScreen() {
		TextVar vCurrent = (TextVar) vars.getVariableWithoutCheck("_currentScreen");
		return vCurrent.getText();
	}

	public String getCurrentCoBrowseScreen(){
		TextVar vCurrent = (TextVar) vars.getVariableWithoutCheck("_currentCoBrowseScreen");
		return vCurrent == null ? "" : vCurrent.getText();
	}

	/**
	 * An empty name is ignored. Otherwise a non-empty current screen name moves to _lastScreen
	 * before the new name is stored.
	 */
	public void setCurrentScreen(String name) {
		TextVar vCurrent = (TextVar) vars.getVariableWithoutCheck("_currentScreen");
		if(StringTools.nullOrEmpty(name) || vCurrent == null){
			return;
		}
		String current = vCurrent.getText();
		TextVar vLast = (TextVar) vars.getVariableWithoutCheck("_lastScreen");
		if(StringTools.notNullOrEmpty(current) && vLast != null){
			vLast.setText(current);
		}
		vCurrent.setText(name);
	}

	public void setCurrentCoBrowseScreen(String name){
		TextVar vCurrent = (TextVar) vars.getVariableWithoutCheck("_currentCoBrowseScreen");
		if(StringTools.nullOrEmpty(name) || vCurrent == null){
			return;
		}
		vCurrent.setText(name);
	}

	public String getDefines(){
		return this.defines == null ? "" : String.join(" ", this.defines);
	}

	/**
	 * Clears the finish time and date variables. When the config asks for millisecond dates and
	 * the platform is not Android, _finishtimemillis also gets the current time string.
	 */
	public void setFinishDate() {
		TimeVar finishtime = (TimeVar) vars.getVariableWithoutCheck("_finishtime");
		if(finishtime != null) finishtime.clear();
		CompleteDateVar finishdate = (CompleteDateVar) vars.getVariableWithoutCheck("_finishdate");
		if(finishdate != null) finishdate.clear();
		if(!ConfigStuff.isAndroid() && ConfigFile.INSTANCE.hasValue("datesWithMillis")){
			TextVar finishtimemillis = (TextVar) vars.getVariableWithoutCheck("_finishtimemillis");
			if(finishtimemillis != null) finishtimemillis.setStringValue(StringTools.getDateTimeMillisString());
		}
	}

	/**
	 * Checked only in debug mode, after trimming: a letter first, then letters, digits or
	 * underscores in any case. "q_1" passes and "1q" is reported.
	 */
	public void checkSyntax(String name){
		checkVarNameSyntax(name, "(?i)[a-z][a-z0-9_]*");
	}

	/**
	 * A null name is skipped, so callers may pass the result of getQName directly.
	 */
	public void checkVarNameSyntax(String name, String pattern) throws NullPointerException {
		if(name == null) return;
		if (appContext.debug() && !name.trim().matches(pattern)){
			appContext.syntaxError(String.format("%s [%s]", Resources.getResourceString("ERR_INVALID_VARNAME"), name));
		}
	}

	/**
	 * Lowercase letters only, so "Street" is reported while "street" passes.
	 */
	public void checkCatiSyntax(String name){
		checkVarNameSyntax(name, "[a-z][a-z0-9_]*");
	}

	/**
	 * Also allows umlauts, ß and dots after the first letter, so "a.b" passes.
	 */
	public void checkGTSyntax(String name) {
		checkVarNameSyntax(name, "(?i)[a-z][a-z0-9äöüß_\\.]*");
	}

	/**
	 * Goes through getVariable, so unknown names are reported in debug mode and then skipped.
	 */
	public void applyDataMap(Map<String,String> dataMap) {
		for(String varname : dataMap.keySet()){
			Variable variable = getVariable(varname);
			if(variable != null){
				variable.setStringValue(dataMap.get(varname));
			}
		}
	}

	private Blacklist exportBlacklist;

	private String manualNextScreen;
	private String sendInfoMailbox;
	private boolean sendInfomailOnUpload;

	/**
	 * Three-state: null until catiaddressdata begin, true inside the block and false after its
	 * end.
	 */
	private Boolean addCatiAddressData;
	private boolean ignoreFilter;
	private boolean ignoreNoMissing;
	private boolean disableExitOnAssert;
	private boolean saveOnBack;
	private boolean clearOnBack;
	private boolean feedback;
	private boolean ignoreAssert;
	private boolean backbuttonOnFinish;
	private boolean templatesOnFinish;
	private boolean gridopennomissing;
	/**
	 * Defaults to true and is returned by clearFilteredQuestions; no script command in this class
	 * changes it.
	 */
	private boolean clearOnFlt = true;
	private boolean keyboard;
	private boolean saveip;
	private boolean setfilteronly;
	private boolean autochangepbar;
	private boolean enableCoBrowsing = false;
	private boolean resetOnCmpl;
	private boolean defaultSortId;
    /**
     * Default for defaultnomissing, which questions read through their templates; the
     * defaultnomissing command changes it for the questions that follow.
     */
    private boolean defaultnomissing = true;

	private boolean readyToUpload;
	private boolean instantUpload;
	SingleValueVariable instantUploadSuccess;

    private boolean showHelptext = true;
    private boolean showInterviewerHelptext = true;

    private GRIDERRORTYPE griderrortype = GRIDERRORTYPE.nomissing;

	private String interviewer = null;
	/**
	 * Null means no missingvalue command was given; loaded values are then never cleared, and
	 * createColmap writes no __missing entry.
	 */
	private Integer missing = null;

	private Integer exitByAction;

	/**
	 * Target of the bare export, untranslatable, json, exporttext and exporttitle commands; in
	 * this class it is assigned only when a compute inside catiaddressdata names an existing
	 * compute.
	 */
	NamedVariable currentVar;
	DurationVar duration;
	DurationVar durationPp;
	TextElement languages;

	/**
	 * Allowed for text elements, computes, groups and arrays: the variable gets its default ascii
	 * format, becomes exportable, has its data written and is registered as an export name.
	 */
	private void setExport() {
		if (currentVar==null) {
			appContext.syntaxErrorOnDebug("export: no variable defined");
			return;
		}
		Variable.VARTYPE type = this.currentVar.getType();
		switch (type) {
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				this.currentVar.setAsciiFormat(this.currentVar.getDefaultAsciiFormat());
				this.currentVar.setExportable(true);
				this.currentVar.writeData(true);
				exportVars.addExportVarnames(this.currentVar);
				break;
			default:
				appContext.syntaxErrorOnDebug("export not allowed at variable "+this.currentVar.getName());
				break;
		}
	}

	/**
	 * Only text elements, computes and groups can be marked not translatable.
	 */
	private void setUntranslatable() {
		if (currentVar==null) {
			appContext.syntaxErrorOnDebug("untranslatable: no variable defined");
			return;
		}
		Variable.VARTYPE type = this.currentVar.getType();
		switch (type) {
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
				this.currentVar.setTranslatable(false);
				break;
			default:
				appContext.syntaxErrorOnDebug("untranslatable not allowed at variable "+this.currentVar.getName());
				break;
		}
	}

	/**
	 * The JSON text is stored as given. Parsing it into a Map only checks it, so invalid content
	 * is warned about but kept.
	 */
	private void setJson(Token[] tokens) {
		if (currentVar==null) {
			appContext.syntaxErrorOnDebug("json: no variable defined");
			return;
		}
		Variable.VARTYPE type = this.currentVar.getType();
		switch (type) {
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.Companion.checkForMultipleDefinition(appContext, SCRIPT_COMMAND.json, this.currentVar.getJson());
				String json = ParserTools.getStringParam(tokens, appContext);
				this.currentVar.setJson(json);
				try {
					StringTools.fromJson(json, Map.class);
				} catch (Exception e) {
					appContext.warningOnDebug("Invalid Json content: " + json);
				}
				break;
			default:
				appContext.syntaxErrorOnDebug("json not allowed at variable "+this.currentVar.getName());
				break;
		}
	}

	/**
	 * Reads its text with Token.getStringParam, while exporttitle uses ParserTools.getStringParam;
	 * both check for a repeated definition first.
	 */
	private void setExportText(Token[] tokens) {
		if (currentVar==null) {
			appContext.syntaxErrorOnDebug("ExportText: no variable defined");
			return;
		}
		Variable.VARTYPE type = this.currentVar.getType();
		switch (type) {
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.Companion.checkForMultipleDefinition(appContext, SCRIPT_COMMAND.exporttext, this.currentVar.getExportText());
				String text = Token.getStringParam(tokens, appContext);
				this.currentVar.setExportText(text);
				break;
			default:
				appContext.syntaxErrorOnDebug("exporttext not allowed at variable "+this.currentVar.getName());
				break;
		}
	}

	private void setExportTitle(Token[] tokens) {
		if (currentVar==null) {
			appContext.syntaxErrorOnDebug("ExportTitle: no variable defined");
			return;
		}
		Variable.VARTYPE type = this.currentVar.getType();
		switch (type) {
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.Companion.checkForMultipleDefinition(appContext, SCRIPT_COMMAND.exporttitle, this.currentVar.getExportTitle());
				String title = ParserTools.getStringParam(tokens, appContext);
				this.currentVar.setExportTitle(title);
				break;
			default:
				appContext.syntaxErrorOnDebug("exporttitle not allowed at variable "+this.currentVar.getName());
				break;
		}
	}

	public String getPresetDataDir() {
		return this.mainframe.getPresetDataDir();
	}

	private boolean writeRescueData;
	public boolean isResetOnCmpl(){
		return resetOnCmpl;
	}

	public void setResetOnCmpl(boolean b) {
		this.resetOnCmpl = b;
	}

	public boolean isReadyToUpload(){
		return readyToUpload;
	}

	public void setReadyToUpload(boolean readyToUpload) {
		this.readyToUpload = readyToUpload;
	}

	public boolean isInstantUpload(){
		return instantUpload;
	}

	public void setInstantUpload(boolean instantUpload) {
		this.instantUpload = instantUpload;
	}

	/**
	 * Success is stored as 1.0 and failure as 0.0 in a numeric variable, so any other value reads
	 * as false.
	 */
	public boolean isInstantUploadSuccess() {
		return instantUploadSuccess.getValueHolder().valueIs(1.0);
	}

	public void setInstantUploadSuccess(boolean isSuccess) {
		boolean success = isSuccess;
		instantUploadSuccess.setValueHolder(new ValueHolder(success ? 1.0 : 0.0));
	}

	public JInterview getReportDefinition(){
		JInterview interview = new JInterview();
		RoutingNode main = routing;
		// The main block's report definition is cast to JBlock and becomes the routing of the
		// report.
		JBlock mainBlock = (JBlock) main.getReportDefinition();
		interview.setRouting(mainBlock);
		return interview;
	}

	public JDataObject getReportData(){
		JDataObject dataObject = new JDataObject();
		Collection<Question> questions = questionList.values();
		for(Question question : questions){
			question.getReportData(dataObject.getData());
		}
		return dataObject;
	}

	/**
	 * Every variable is reported by name with its value as a string, in the order the variable
	 * collection gives.
	 */
	public List<DataEntity> getReportRawData(){
		List<DataEntity> entities = new LinkedList<>();
		for(NamedVariable var : getVarsAsList()){
			String name = var.getName();
			String value = var.getValueString();
			DataEntity entity = new DataEntity();
			entity.setName(name);
			entity.setValue(value);
			entities.add(entity);
		}
		return entities;
	}

	private ApplicationContext appContext;
	private int propertyCount;

    /**
     * Insertion ordered, so iteration follows the order questions appear in the script.
     */
    LinkedHashMap<String, Question> questionList;

	public ApplicationContext getApplicationContext() {
		return appContext;
	}

	public LinkedHashMap<String, Question> questionList() {
		return questionList;
	}

	/**
	 * Null is ignored; an existing screen with the same name is replaced.
	 */
	public void addScreen(QScreen screen) {
		if(screen == null)
			return;
		this.screens.put(screen.getName(), screen);
	}

	public GRIDERRORTYPE getGridErrorType(){
		return this.griderrortype;
	}

	public int autosubmitDelay(){
		return this.autosubmitDelay;
	}

	public int maxNumAnswers(){
		return this.maxNumAnswers;
	}

	public int minNumAnswers(){
		return this.minNumAnswers;
	}

	public String missingAlertMessage(){
		return this.missingAlertText;
	}

	public String itemMissingAlertMessage(){
		return this.itemMissingAlertText;
	}

	public DatabaseConnection getDatabaseConnection(String dbConName){
		return dbConnections.get(dbConName);
	}

	public Mailbox getMailbox(String mailboxName){
		return mailboxes.get(mailboxName);
	}

	public SimpleDatabaseConnection getSimpleDatabaseConnection(String sdbConName){
		return sdbConnections.get(sdbConName);
	}

	public boolean createLabelOpenValidation(){
		return createLabelOpenValidation;
	}

	public String labelOpenMsg(){
		return this.labelOpenMsg;
	}

	private RoutingNode routing, followUp;

	public JsonQuestionnaire toJson(List<String> simpleQuestions, boolean screenshot) {
		return new JsonQuestionnaire(this, simpleQuestions, true, screenshot);
	}

	/**
	 * Structural errors are checked in order and the first one ends the check. After that,
	 * warnings compare the digit counts with the value range. For range 0 to 9999 with 1 to 4
	 * digits before the comma nothing is reported; 3 as the maximum would warn, because "9999" has
	 * four digits.
	 */
	private void validateOpenNumFormat(String name, int[] digits, double minV, double maxV) {
		int minBefore = digits[0];
		int maxBefore = digits[1];
		int minAfter = digits[2];
		int maxAfter = digits[3];
		if(minBefore <= 0){
			appContext.syntaxError(String.format("[%s] OpenNumFormat needs at least one digit before comma.", name));
			return;
		}
		if(maxBefore + maxAfter > 15){
			appContext.syntaxError(String.format("[%s] Max digits in total mustn't be bigger than 15.", name));
			return;
		}
		if(minBefore > maxBefore){
			appContext.syntaxError(String.format("[%s] Min digits before comma mustn't be bigger than max digits before comma.", name));
			return;
		}
		if(minAfter > maxAfter){
			appContext.syntaxError(String.format("[%s] Min digits after comma mustn't be bigger than max digits after comma.", name));
			return;
		}
		if(minV > maxV){
			appContext.syntaxError(String.format("[%s] Min value mustn't be bigger than max value.", name));
			return;
		}
		// The cast to long drops decimals, so a maximum of 99.5 counts as two digits.
		double maxAbs = Math.max(Math.abs(minV), Math.abs(maxV));
		if(maxBefore != ("" + (long) maxAbs).length()){
			appContext.warning(String.format("[%s] max #digits before comma (%d) doesn't fit to possible input (%f)", name, maxBefore, maxAbs));
			return;
		}
		double minAbs = Math.min(Math.abs(minV), Math.abs(maxV));
		// range crosses zero: the smallest possible input may have fewer digits
		if((minV < 0) != (maxV < 0)){
			// When the range crosses zero, the value closest to zero can have fewer digits, so
			// only a minimum above its digit count warns. For example, -5 to 100 warns only when
			// minBefore exceeds 1.
			if(minBefore > String.format("%.0f", minAbs).length()){
				appContext.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name, minBefore, minAbs));
			}
		}else if(minBefore != String.format("%.0f", minAbs).length()){
			appContext.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name, minBefore, minAbs));
		}
	}

	public boolean writeRescueData() {
		return writeRescueData;
	}

	public Integer getExitByAction() {
		return exitByAction;
	}

	public void setExitByAction(Integer exitByAction) {
		this.exitByAction = exitByAction;
	}

	public boolean isSetFilterOnly() {
		return setfilteronly;
	}

	public boolean isAutochangePBar() {
		return autochangepbar;
	}

	public boolean clearFilteredQuestions() {
		return clearOnFlt;
	}

	/**
	 * Kept in definition order; CATI pre-quota groups named cati.prequota.<field> are added here
	 * too.
	 */
	private LinkedHashMap<String,QuotaGroup> quotaGroups;
	private HashMap<String, OpenNumFormat> numFormats;
	private HashMap<String, ArraySortOrder> sortOrders;

	private HashMap<String, QComponent> components;

	private QScreenProperties screenProperties;

	private LinkedList<String> languagesLoaded;
	private HashMap<String, DatabaseConnection> dbConnections;
	private HashMap<String, Mailbox> mailboxes;
	private HashMap<String, SimpleDatabaseConnection> sdbConnections;

	/**
	 * dbMapping maps each id to a database name (null allowed), and dbTables maps the same id to
	 * its tables; dbNumerator is the last id handed out.
	 */
	private HashMap<Integer, List<String>> dbTables;
	private HashMap<Integer, String> dbMapping;
	private int dbNumerator;
	private LinkedList<NextScreenJump> nextScreenJumps;
	private char groupingSeparator, decimalSeparator;
	private int autosubmitDelay;
	private String itemMissingAlertText;
	private boolean createLabelOpenValidation;
	private String labelOpenMsg;
	private String missingAlertText;
	private int multiexportlimit;
	private int maxNumAnswers, minNumAnswers;
	private String noAnswerLabel;
	private String[] defines;
	private SurveySettings settings;
	private String whitelistFilename;
	private ElementList blacklist, whitelist;
	private HELPTEXT_POSITION helptextPosition;
	private boolean htpInit;
	/**
	 * wvtInit marks a previous valid writeviewingtime statement; wvtByList tells whether it came
	 * with a screen list.
	 */
	private boolean wvtInit, wvtByList;
	private List<String> wvtScreens;

	/**
	 * Sorted by question name and filled only in debug mode, for checkQuestionOccurences.
	 */
	private Map<String, NamedCounter> questionCount;
	private ConfigConditionNode dataWriteCondition, quotaWriteCondition, dataSendCondition, changelogCondition;
	private Map<String, RoutingNode> routingNodes;

	private OCCURENCE writeViewingTime;
	private POSTEDIT postEdit;
	private boolean peInit;
	private PBarProperties pbar;
	private int pbarmax;

	private boolean initQuotaInstantly;
	private FinishForwardList forwardList;

	public String getNoAnswerLabel(){
		return noAnswerLabel;
	}

	public void addExportVarname(String varname) {
		getExportVars().addExportVarname(varname);
	}

	private final InterviewExportVars exportVars;

	public InterviewExportVars getExportVars() {
		return exportVars;
	}

	private final InterviewVariables vars;

	public InterviewVariables getVars() {
		return vars;
	}

	public boolean debug() {
		return appContext.debug();
	}

	public void warningOnDebug(String msg) {
		appContext.warningOnDebug(msg);
	}

	public void setCancelSysVar(int reason) {
		vars.setCancelSysVar(reason);
	}

	public SingleValueVariable getSingleValueVariable(String name) {
		return vars.getSingleValueVariable(name);
	}

	public void addVariable(NamedVariable namedVariable) {
		vars.addVariable(namedVariable);
	}

	private final InterviewTextEntities textEntities;

	public InterviewTextEntities getTextEntities() {
		return textEntities;
	}

	/**
	 * Numeric system variables behind the finish code, break count and revival counters; each
	 * setter below replaces the variable's ValueHolder rather than changing the old one.
	 */
	SingleValueVariable finishcode;
	SingleValueVariable breakCount;
	SingleValueVariable revivals;
	private final InterviewVarArrays variableArrays;
	private InterviewQuotaVars quotaVariables;
	private InterviewPreQuotaVars preQuotaVariables;
	PreQuotaCache preQuotaCache;
	private final InterviewScreens screens;
	private final InterviewActionBlocks actions;
	private final LinkedList<Chapter> chapters;
	private final ChapterNode chapterNode;
	private final Set<String> jsonDataLimit;

	/**
	 * Store screen history and back stack as space-separated names, so the list helpers split on
	 * spaces when reading them back.
	 */
	TextVar screenHistoryVar;
	TextVar screenStackVar;

	TextElement iabPassword;
	private final JavaSession jsid;

	public void clearCQuota() {
		this.quotaVariables.clearCQuota();
	}

	public void incQuota(String quotaname) {
		this.quotaVariables.incQuota(quotaname);
	}

	private QuotaGroup currentQuotaGroup;

	public void setMainframe(MainFrame mainframe) {
		this.mainframe = mainframe;
	}

	public MainFrame getMainframe() {
		return mainframe;
	}

	public void decQuota(String quotaName) {
		this.quotaVariables.decQuota(quotaName);
	}

	public boolean hasVariable(String variable) {
		return vars.hasVariable(variable);
	}

	public NamedVariable getVariableWithoutCheck(String name) {
		return vars.getVariableWithoutCheck(name);
	}

	public void syntaxErrorOnDebug(String string) {
		appContext.syntaxErrorOnDebug(string);
	}

	private MainFrame mainframe;

	public Map<String, String> getExportMappings() {
		return exportVars.getExportMappings();
	}

	public String getExportName(String varname) {
		return exportVars.getExportName(varname);
	}

	/**
	 * Maps a variable's export name to the name used in metadata; addMetaName refuses a second
	 * mapping for the same source and keeps the first.
	 */
	private final Map<String, String> metanames = new HashMap<>();
	public void addMetaName(String meta, String target) {
		if(StringTools.anyNullOrEmpty(meta, target)) return;
		checkBlacklist(target);
		checkGTSyntax(target);
		if(metanames.containsKey(meta)){
			appContext.syntaxErrorOnDebug(String.format("%s [%s]", Resources.getResourceString("ERR_OVERRIDING_METANAMES"), meta));
			return;
		}
		metanames.put(meta, target);
	}

	public boolean checkPassword(String pw) {
		IResourceAccess idAccess = getIdAccess();
		return idAccess.checkIDPassword(getSurveyName(), mainframe.getRespID(), pw);
	}

	/**
	 * Names without a mapping are returned unchanged.
	 */
	public String getMetaname(String name) {
		if(!metanames.containsKey(name)){
			return name;
		}
		return metanames.get(name);
	}

	public Map<String, String> getMetanames() {
		return metanames;
	}

	/**
	 * Collects those of ext1 to ext30 that exist as variables, in numeric order.
	 */
	public List<NamedVariable> getExtParams() {
		List<NamedVariable> ext = new LinkedList<>();
		for(int i = 1; i < 31; i++)
		{
			String val = "ext" + i;
			NamedVariable variableWithoutCheck = getVariableWithoutCheck(val);
			if(variableWithoutCheck == null){
				continue;
			}
			ext.add(variableWithoutCheck);
		}
		return ext;
	}

	public RoutingNode getRouting(){
		return routing;
	}

	public void setRouting(RoutingNode routing){
		this.routing = routing;
	}

	public RoutingNode getFollowUp() {
		return followUp;
	}

	public void setFollowUp(RoutingNode followUp) {
		this.followUp = followUp;
	}

	public List<DataEntity> getScreenOrder() {
		return screens.getScreenOrder();
	}

	public QScreen findScreen(String screenName) {
		return screens.get(screenName);
	}

	public String getRespID() {
		return mainframe.getRespID();
	}

	public double getFinishcode() {
		ValueHolder value = finishcode.getValueHolder();
		return value.getValue();
	}

	public void setFinishcode(double value){
		finishcode.setValueHolder(new ValueHolder(value));
	}

	public void resetFinishcode() {
		finishcode.setValueHolder(new ValueHolder(0.0));
	}

	public int getBreakCount(){
		ValueHolder breakCountHolder = breakCount.getValueHolder();
		return (int) breakCountHolder.getValue();
	}

	public void setBreakCount(int bc){
		ValueHolder breakCountHolder = breakCount.getValueHolder();
		breakCountHolder = new ValueHolder(bc);
		breakCount.setValueHolder(breakCountHolder);
	}

	/**
	 * No lower bound is applied: a count of 0 becomes -1. incBreakCount and the revival counters
	 * below work the same way.
	 */
	public void decBreakCount() {
		ValueHolder breakCountHolder = breakCount.getValueHolder();
		double now = breakCountHolder.getValue();
		breakCountHolder = new ValueHolder(now - 1);
		breakCount.setValueHolder(breakCountHolder);
	}

	public void incBreakCount() {
		ValueHolder breakCountHolder = breakCount.getValueHolder();
		double now = breakCountHolder.getValue();
		breakCountHolder = new ValueHolder(now + 1);
		breakCount.setValueHolder(breakCountHolder);
	}

	public int getRevivals(){
		ValueHolder revivalsHolder = revivals.getValueHolder();
		return (int) revivalsHolder.getValue();
	}

	public void setRevivals(int bc){
		ValueHolder revivalsHolder = revivals.getValueHolder();
		revivalsHolder = new ValueHolder(bc);
		revivals.setValueHolder(revivalsHolder);
	}

	public void decRevivals() {
		ValueHolder revivalsHolder = revivals.getValueHolder();
		double now = revivalsHolder.getValue();
		revivalsHolder = new ValueHolder(now - 1);
		revivals.setValueHolder(revivalsHolder);
	}

	public void incRevivals() {
		ValueHolder revivalsHolder = revivals.getValueHolder();
		double now = revivalsHolder.getValue();
		revivalsHolder = new ValueHolder(now + 1);
		revivals.setValueHolder(revivalsHolder);
	}

	private HashMap<String, Pattern> regexPatterns = null;
	/**
	 * Compiled patterns are cached by their source text for this interview. A pattern that fails
	 * to compile throws before it is cached.
	 */
	public Pattern getPattern(String val) {
		if(this.regexPatterns == null){
			this.regexPatterns = new HashMap<>();
		}
		Pattern pattern = this.regexPatterns.get(val);
		if(pattern == null){
			pattern = Pattern.compile(val);
			this.regexPatterns.put(val, pattern);
		}
		return pattern;
	}

}
