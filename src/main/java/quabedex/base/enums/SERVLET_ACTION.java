/*
 * Names the request actions a servlet can dispatch on, with a case-folded lookup from a request
 * token to its constant. Each action is stored under its all-lower and all-upper token. Tokens
 * missing from the map, including mixed-case spellings and null, resolve to unknown.
 */
package quabedex.base.enums;

import java.util.HashMap;

/**
 * all possible actions for a QC Servlet
 */

public enum SERVLET_ACTION
{
	add2logfile,
	addlanguage,
	addquota,
	admin,
	adminmenu,
	/**
	 * Declared in upper case, so both "ANDROIDADBIMPORT" and "androidadbimport" find it; the other
	 * constants likewise accept their all-lower and all-upper forms.
	 */
	ANDROIDADBIMPORT,
	ANDROIDAPPRESET,
	androiddeletesurvey,
	androidlicensing,
	archivesurvey,
	autostartappblockoff,
	autostartappblockon,
	autostartnetblockoff,
	autostartnetblockon,
	capidelete,
	capidownloadsurvey,
	capigetserversurveylist,
	capiinterviewerlogin,
	capilogin,
	capisaveinterviewer,
	capisaveserversettings,
	capiserverlogin,
	capisurveymainmenu,
	capiuploaddata,
	capturemediaupload,
	changelang,
	changequota,
	changerespid,
	checkskript2,
	clearid,
	clearowner,
	clientrequest,
	countquota,
	createlrs,
	createsurvey,
	deletecase,
	deletecases,
	deletemediaupload,
	deletesurvey,
	deletetranslation,
	dolicense,
	dotranslation,
	downloadarchive,
	downloadbackup,
	deletebackup,
	downloadcolmap,
	downloaddata,
	downloadfile,
	downloadmultis,
	downloadnativelang,
	downloadquota,
	downloadrequestlog,
	downloadserverlog,
	downloadsingles,
	downloadsurveylog,
	downloadvarinc,
	editcase,
	editcolmap,
	editdeletednative,
	editfeedback,
	editnative,
	editnativelang,
	editquota,
	editreporting,
	edituserconfig,
	editvarinc,
	expandskript,
	exportdbtable,
	exportiaddresses,
	exportjson,
	exportlogfile,
	exportopenmedia,
	exportsurvey,
	feedback,
	filemenu,
	freezeinterviews,
	generateids,
	getcaseid,
	getfeedbackscreenshot,
	getfile,
	getjson,
	getlogfile,
	getmetanames,
	getobserverdata,
	getstatus,
	getserverlog,
	getsurveylog,
	getsurveyversion,
	gtcfileupload,
	gtctables,
	iabsupport,
	idspagedatatable,
	importsurvey,
	importtranslation,
	initiallogin,
	lang2lrs,
	livetabs,
	livetabsdata,
	login,
	logout,
	makeowner,
	next,
	openfile,
	ping,
	printcase,
	printcasepdf,
	printfeedback,
	printinterview,
	printquestionnaire,
	progress,
	readfromdatalist,
	rebuildcolmap,
	rebuilddata,
	rebuildnativelang,
	rebuildvarinc,
	recovercase,
	removefromcapicache,
	removerespid,
	resetquota,
	revive,
	savefile,
	savereporting,
	savereportingvisibility,
	savetranslation,
	saveuser,
	saveuserassign,
	savevariable,
	sendinfomail,
	sendsurvey,
	serverinfo,
	serverstatusdata,
	setlanguageswitches,
	setsurveysettings,
	updatesurveysettings,
	setsurveystatus,
	settranslators,
	showgtctable,
	showid,
	showinfomail,
	showquota,
	startappblock,
	startnetblock,
	startreadonly,
	startsurvey,
	stopappblock,
	stopnetblock,
	surveyoverview,
	surveystats,
	translation,
	translation2lrs,
	/**
	 * This is the fallback result of find for unmatched tokens; its own name also maps here.
	 */
	unknown,
	uploadcolmap,
	uploadids,
	uploadpreloads,
	uploadquota,
	userassign,
	validateids,
	downloadlinks;

	static final HashMap<String, SERVLET_ACTION> __map = new HashMap<>();

	static
	{
		// Runs after every constant is constructed, so getTokenString is already filled. Each
		// action is stored under its lower- and upper-case token.
		for (SERVLET_ACTION action : SERVLET_ACTION.values())
		{
			String sas = action.getTokenString();
			__map.put(sas.toLowerCase(), action);
			__map.put(sas.toUpperCase(), action);
		}
	}

	private final String tokenString;

	public String getTokenString()
	{
		return tokenString;
	}

	SERVLET_ACTION()
	{
		this.tokenString = name(); // default
	}

	/**
	 * Lets a constant's request token differ from its Java name, for example when the token is not
	 * a valid identifier.
	 */
	SERVLET_ACTION(String replacement)
	{
		this.tokenString = replacement; // token differs from the constant name
	}

	public static SERVLET_ACTION find(String name)
	{
		// Exact HashMap lookup: "Login" gives unknown, while "login" or "LOGIN" gives login.
		SERVLET_ACTION token = __map.get(name);
		if (token == null)
			token = SERVLET_ACTION.unknown;
		return token;
	}
}
