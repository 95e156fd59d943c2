/*
 * Script commands, each mapped to the token string that appears in a script. A static map built
 * once at class load resolves a token to its constant, and find falls back to unknown for anything
 * unmatched. QTYPE.map reuses these tokens to pick question types, so question commands such as
 * singleq or numq share their spelling with QTYPE constants.
 */
package quabedex.base.enums;

import java.util.HashMap;

public enum SCRIPT_COMMAND
{
	actionblock,
	addlabels,
	anchortext,
	array, // #SItem,#UItem@mapping@ID@Lable@Fargetyp:minNum-maxNum:!
	arrayinitmode,
	arraysortorder,
	/**
	 * assert_ and if_ get their keyword as the token through the second constructor. The trailing
	 * underscore keeps the Java name legal, since assert and if are Java keywords.
	 */
	assert_("assert"),
	autochangepbar,
	autosubmitdelay,
	backactionblock,
	backbuttononfinish,
	badpasswordmsg,
	bipolar,
	block,
	caseinusemsg,
	catiaddressdata,
	changelanguageactionblock,
	changelogcondition,
	chapter,
	checksum,
	clearfilteredquestions,
	clearonflt,
	clearscreenonback,
	cmplactionblock,
	completedexitcode,
	component, // script-component with parameters and own definitions
	compute,
	computemissingaszero,
	continueactionblock,
	coordinates, // set coordinates to a list of belonging grid questions
	createdefaultsortid,
	createlabelopenvalidation,
	css,
	databaseconnection,
	datalist,
	datasendcondition,
	datawritecondition,
	decimalformat,
	/**
	 * Its keys are folded to "decimalseparator" and "DECIMALSEPARATOR", so find never matches the
	 * spelling written here. The same applies to groupingSeparator.
	 */
	decimalSeparator,
	decisionvar,
	defaultlanguage,
	defaultnomissing,
	demoversionmsg,
	dictfilevar, // association of all variables to dictionaries (on global level)
	disableexitonassert,
	enablekeyboard,
	enabletextreplace,
	endchapter,
	endfilter,
	enterpasswordbutton,
	enterpasswordmsg,
	export,
	exportblacklist,
	exportmapping,
	exporttext,
	exporttitle,
	extensions, // java extensions
	feedback, // feedback questionnaire (linked by customcss)
	fileviolation,
	finishforward,
	flt,
	format,
	generalheader,
	globalbackactionblock,
	globalcontinueactionblock,
	globalinitactionblock,
	globalpreassertionactionblock,
	globalscreenbackactionblock,
	globalscreencontinueactionblock,
	globalscreeninitactionblock,
	globalscreenpreassertionactionblock,
	griderrortype,
	griditemrestrict,
	griditems, // list of grid items
	gridlabelfooter,
	gridlabelheader,
	gridlabelrestrict,
	gridlabels,
	gridopennomissing,
	group,
	groupingSeparator,
	gtcdataexportcondition,
	gtcreplaceexistingcases,
	helptextposition,
	html,
	htmllabels,
	htmlpostlabels,
	htmlposttext,
	htmlprelabels,
	htmlpretext,
	idclosedmsg,
	if_("if"), // if visible (script-component)
	ignoreassert,
	ignorefilter,
	ignorenomissing,
	infomailbox,
	initactionblock,
	initquotainstantly,
	insertlabels,
	intrandom,
	invalididmsg,
	invalidinterviewermsg,
	invalidstatemsg,
	invalidnavmsg,
	invalidsinglemsg,
	itemmissingtext,
	javalibclass, // referenced java-class with full scripting allowed
	javascript,
	jshandler,
	json,
	jsondatalimit,
	label,
	labelopenerrormessage,
	labelrepeat,
	labels,
	stackedbacknavigation,
	mailbox,
	maxfilesize,
	maxnumanswers,
	metaname,
	minnumanswers,
	missingtext,
	missingvalue,
	mixedmodemsg,
	multiexportlimit,
	multigridq,
	multiq,
	multiqtextinsert,
	noanswerlabel,
	nomissing,
	numq,
	numqdecimalseparators,
	opennumformat,
	openq,
	oversizearray, // #SItem,#UItem@mapping@ID@Lable@Fargetyp:minNum-maxNum:!
	/**
	 * Its token differs from the QTYPE name PASSWORDQ, which is why QTYPE.map handles it
	 * separately.
	 */
	passwdq,
	pbarmax,
	postedit,
	posteditable,
	posthelptext,
	postinterviewerhelptext,
	preassertionactionblock,
	prehelptext,
	preinterviewerhelptext,
	prequotavar,
	presetfromlast,
	printpdfmsg, // label for pdf button
	quotagroup,
	quotavar,
	quotawritecondition,
	random,
	repeatgridanchor,
	restrict,
	restrictvar,
	resumeactionblock,
	saveip,
	saveonback,
	screen,
	screentext,
	setfilter,
	setfilteronly,
	settext, // custom text entries for bSelected, bOpen, bClear, ...
	sharelabels,
	showallerrors,
	showhelptext,
	showinterviewerhelptext,
	showmaxlabels,
	simpledatabaseconnection,
	singlegridq,
	singleq,
	sortid,
	sortorder,
	srandom, // small random: integer 1..q
	src1,
	src2,
	src3,
	src4,
	srcreplace,
	startactionblock,
	surveyclosedmsg,
	templatesonfinish, // write generated script to e.g. html templates
	text,
	textarray, // #SItem,#UItem@mapping@Fargetyp:minNum-maxNum:!
	textelement,
	textq,
	timeoutactionblock,
	title,
	transpose,
	/**
	 * This is the fallback returned by find. It is also a real key, so "unknown" resolves to this
	 * constant.
	 */
	unknown,
	untranslatable,
	uploadq,
	vararray,
	writeobserverfiles,
	writerescuedata,
	writetimestamp,
	writeviewingtime,
	enablecobrowsing,
	cobrowsingshow

	;

	static final HashMap<String, SCRIPT_COMMAND> __map = new HashMap<>();

	static
	{
		// All constants exist before this block runs, so each tokenString is already set. A later
		// constant with the same folded token would replace the earlier entry.
		for (SCRIPT_COMMAND token : SCRIPT_COMMAND.values())
		{
			String sas = token.getTokenString();
			__map.put(sas.toLowerCase(), token);
			__map.put(sas.toUpperCase(), token);
		}
	}

	private final String tokenString;

	/**
	 * The default token is the constant name as declared, case included.
	 */
	SCRIPT_COMMAND()
	{
		this.tokenString = name(); // default
	}

	SCRIPT_COMMAND(String replacement)
	{
		this.tokenString = replacement; // token differs from the constant name (e.g. if_ = "if")
	}

	public String getTokenString()
	{
		return tokenString;
	}

	public static SCRIPT_COMMAND find(String name)
	{
		// Lookup is exact against the folded keys: "screen" and "SCREEN" match, while "Screen" and
		// null give unknown.
		SCRIPT_COMMAND token = __map.get(name);
		if (token == null)
			token = SCRIPT_COMMAND.unknown;
		return token;
	}
}
