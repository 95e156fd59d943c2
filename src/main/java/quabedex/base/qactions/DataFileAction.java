/*
 * Loads predefined data for a key into the interview. init looks up the key variable by name and,
 * in debug mode, has the resource access check the survey's predefined data file. perform fetches
 * the data for the key variable's current text, passing "text" as the third argument, and hands
 * the result to the interview to read as external data.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;

/**
 * Reads the predefined data of a file for the value of a key variable into the interview.
 */
class DataFileAction implements IQAction {

    private Variable keyVar;
    private final InterviewDocument interview;
    private final IResourceAccess ressourceAccess;
    private final String filename;
    private final String survey;
    private final String keyvarname;

    DataFileAction(String survey, String filename, String keyvarname, IResourceAccess ressourceAccess, InterviewDocument interview) {
        this.survey = survey;
        this.filename = filename;
        this.keyvarname = keyvarname;
        this.ressourceAccess = ressourceAccess;
        this.interview = interview;
    }

    @Override
    public void init(final InterviewDocument vs) {
        keyVar = vs.getVariable(keyvarname);
        if (interview.getApplicationContext().debug()) {
            ressourceAccess.checkPredefData(interview, survey, filename);
        }
    }

    @Override
    public void perform() {
        // keyVar is only set in init and is not checked here, so init must run first and the name
        // must resolve to a variable.
        interview.readExternalData(ressourceAccess.getPredefData(survey, filename, "text",keyVar.getText()));
    }

}
