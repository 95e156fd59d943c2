package de.jalvivan.q.webcati.enums;

/**
 * Actions of the WebCATI server API (request parameter action, matched in lower case).
 */
public enum WEBCATI_ACTION {
	getcurrentinterviews,
	getsurveylist,
	getfinishcodes,
	postedit,
	getquota,
	changequota,
	connectprojects,
	deletecasesbyrespid,
	discardaddresslabels,
	getscreen,
	getscreenlist
}
