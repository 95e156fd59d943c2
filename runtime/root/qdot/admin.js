/*
 * Views of the admin page's JSON pages: GUI.show (qdot.js) calls GUI.views[page](data, frame) with the page's
 * JSON. Each view shows the page's heading, labels and data as plain fields and tables, inputs named as the
 * server's handler reads them, one button per follow-up action, and the page's messages.
 */

/* ---------- surveys: start interview, edit survey, new survey, user assignment, feedback, reporting setup, users ---------- */


/* ---------- IDs and data: showids, exportdata, editdata, editcase, editdeleteddata, editcolmap, editvarinc ---------- */


/* ---------- translation: translationmain, translation, translationssaved, editnativelang ---------- */


/* ---------- quotas, tables and server: changequota, gtcselection, serverstatus, serverlog, licenseresult, doc ---------- */

