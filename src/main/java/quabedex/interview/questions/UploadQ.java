/*
 * Builds a file-upload question that keeps the template's maximum file size, allowed extensions
 * and a violation message text entity named after the question with "_fileviolation" appended.
 * initStuff stores answers in a TextVar and registers it with the interview.
 */
package quabedex.interview.questions;

import java.util.List;

import quabedex.interview.assertions.Assertion;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.TextVar;

public class UploadQ extends OpenQ {

    private int maxfilesize;
    private List<String> extensions;
    private TextEntity fileViolationMsg;

    public UploadQ(QTemplate template) {
        super(template);
        view = interview.getApplicationContext().createUploadQView(this, template.getScreenProperties());
        maxfilesize = template.getMaxfilesize();
        extensions = template.getExtensions();
        fileViolationMsg = interview.getTextEntities().createTextEntity(getName() + "_fileviolation", template.getFileViolationMsg());
    }

    @Override
    public void initStuff(QTemplate template) {
        String name = getName();
        if (template.nomissing()) {
            // Passes only when the variable has a value and hasMediaUpload reports an upload; the
            // assertion is prepended ahead of existing ones.
            String condition = String.format("(num(%s) ge 1 AND hasMediaUpload(%s) eq 1) \"%s\"", name, name, template.missingAlertMessage());
            assertions.addFirst(new Assertion(name + "_assrt_nomiss", condition, interview, Assertion.OWNER_QUESTION, name, Assertion.TYPE_NOMISSING));
        }

        variable = new TextVar(name, interview);
        variable.setScriptCreator(this);

        interview.getVars().addVariable(variable, true);
    }

    public TextEntity getFileViolationMsg() {
        return fileViolationMsg;
    }

    public int getMaxfilesize() {
        return maxfilesize;
    }

    public List<String> getExtensions() {
        return extensions;
    }

}
