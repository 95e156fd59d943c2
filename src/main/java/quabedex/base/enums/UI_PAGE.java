package quabedex.base.enums;

/**
 * Page of the admin and CAPI user interface that a JSON page object describes.
 */
public enum UI_PAGE
{
	main, android, capilogin, capiserverlogin, capiserversurveylist, capisurveylist, capisurveymainmenu, changequota, doc, editcase, editcolmap, editdata, editdeleteddata, editnativelang, editsurvey, edituser, editvarinc, error, exportdata, feedback, gtcselection, licenseresult, newsurvey, serverlog, serverstatus, showids, startinterview, tableassign, translation, translationmain, translationssaved, userassign, userconfig
}
