/*
 * Logs a text entity built from the given source text. init creates and prepares the entity, so it
 * must run before perform. getText renders the entity with toString on every perform.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.textentries.TextEntity;

class PrintTextAction extends PrintAction {
    private final String text;
    private TextEntity te;

    PrintTextAction(String text, InterviewDocument vs,
            IResourceAccess ra) {
        super(vs, ra);
        this.text = text;
        setCommand("printtext");
    }

    @Override
    public void init(InterviewDocument vs) {
        te = vs.createTextEntity(null, text);
        te.initVar(vs);
    }

    @Override
    public String getText() {
        return te.toString();
    }

}
