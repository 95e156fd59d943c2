/*
 * Builds its file name the way ReadJsonAction does, but loads the file through the document's
 * resource access for the current survey and passes it to the raw JSON parser.
 */
package quabedex.interview.qactions;

import quabedex.base.StringList;

class ReadJsonRawAction extends ReadJsonAction
{


    ReadJsonRawAction(String basename)
    {
        super(basename);
    }

    @Override
    public void perform()
    {
        try {
            String filename = te.toString();

            StringList sl = sr.getRessourceAccess().getFile(sr.getSurveyName(), filename, "UTF-8");
            // A missing or empty file, or any exception, leaves the interview unchanged.
            if ((sl == null) || sl.isEmpty()) return;

            sr.parseRawJsonString(sl.toString());
        } catch (Exception e) { }
    }

}
