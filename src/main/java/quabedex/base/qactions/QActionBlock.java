/*
 * Wraps a parsed action list as a block, optionally named and typed, that is initialised and
 * performed as one unit and can count references to itself. When the block is typed as a language
 * change, init searches the list, including nested sub-action lists, for text-resource actions. It
 * disables every one it finds and reports a debug error.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.enums.ABTYPE;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

public class QActionBlock {
    /**
     * Only incReferenceCounter changes this counter; nothing in this class reads it except the
     * getter.
     */
    private int referenceCounter = 0;
    private QActionList actionList;
    private String name;
    private ABTYPE type;

    public QActionBlock(String name, Token[] tokens, InterviewDocument vs) {
        this.actionList = new QActionList(tokens, vs);
        this.name = name;
    }

    public QActionBlock(Token[] tokens, InterviewDocument vs) {
        this(null, tokens, vs);
    }

    public void incReferenceCounter() {
        this.referenceCounter++;
    }

    public int getReferenceCounter() {
        return this.referenceCounter;
    }

    public void init(InterviewDocument vs) {
        this.actionList.init(vs);
        // setType must be called before init for this check to apply, because type starts as null.
        if (this.type == ABTYPE.CHANGELANGUAGE) {
            if (containsReadTextRessource(this.actionList)) {
                vs.getApplicationContext()
                        .syntaxErrorOnDebug(
                                "ChangeLanguageActionBlock must not contain ReadTextRessource();");
            }
        }
    }

    private boolean containsReadTextRessource(final QActionList actionList) {
        if (actionList == null) {
            return false;
        }
        boolean result = false;
        // The loop does not stop at the first match, so every text-resource action in the list and
        // its nested lists gets disabled.
        for (final IQAction action : actionList.getActions()) {
            if (action instanceof TextRessourceAction) {
                ((TextRessourceAction) action).setDisabled(true);
                result = true;
            }
            if (action instanceof SubAction) {
                // The search recurses into each SubAction's actionList, so actions nested at any
                // depth are found.
                if (containsReadTextRessource(((SubAction) action).actionList)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public void perform() {
        this.actionList.perform();
    }

    public String getName() {
        return name;
    }

    public ABTYPE getType() {
        return type;
    }

    public void setType(ABTYPE type) {
        this.type = type;
    }
}
