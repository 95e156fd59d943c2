package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;

/**
 * Action to read data from an external source. Uses the information from a
 * specific interface for accessing the external resource.
 *
 */
class DataFileAction implements IQAction
{
    private final String survey;
    private final String filename;
    private final String keyvarname;

    private IResourceAccess ressourceAccess;
    private Variable keyVar;

    private InterviewDocument interview;

    /**
     * @param survey    which survey to perform
     * @param filename  name of the file to read data from
     * @param keyvarname name of the variable containing a key value to search
     *                   for
     */
    DataFileAction(final String survey, final String filename, final String keyvarname)
    {
        this.survey = survey;
        this.filename = filename;
        this.keyvarname = keyvarname;
    }

    /**
     * Performs the action.
     */
    public void perform()
    {
        if (keyVar == null)
            return;
        // The key is the current text of keyVar when performed. The data returned for it is handed
        // to the interview to read.
        interview.readExternalData(ressourceAccess.getPredefData(survey, filename, "text", keyVar.getText()));
    }

    @Override
    public void init(final quabedex.interview.InterviewDocument interview)
    {
        this.ressourceAccess = interview.getRessourceAccess();
        this.interview = interview;
        // Looked up by name once at init; perform uses this reference.
        keyVar = interview.getVariable(keyvarname);
        // The data resource is checked ahead of time only in debug mode.
        if (this.interview.getApplicationContext().debug()) {
            ressourceAccess.checkPredefData(this.interview, survey, filename);
        }
    }

}
