/*
 * Base for actions that write a line to the action log through resource access, tagged with the
 * survey name captured at construction. Subclasses supply the text through getText, which perform
 * calls each time. Subclasses also set their own command name, which defaults to "print" and
 * appears in their error messages.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;

abstract class PrintAction implements IQAction {
    private final IResourceAccess ressourceAccess;
    private final String survey;
    private String command;

    PrintAction(final InterviewDocument vs,
            final IResourceAccess ressourceAccess) {
        this.ressourceAccess = ressourceAccess;
        this.survey = vs.getSurveyName();
        this.setCommand("print");
    }

    @Override
    public void init(final InterviewDocument vs) {
        // derived does init
    }

    @Override
    public void perform() {
        ressourceAccess.printActionLog(this.survey, getText());
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public abstract String getText();
}
