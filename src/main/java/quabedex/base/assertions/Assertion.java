/*
 * Parses one assertion into a condition, an error message and optional exit and attempts settings,
 * then checks it against the interview and records failures in a shared AssertionResult. create
 * splits the tokens: those before the first string token form the ConditionNode, the string
 * becomes the message, and the word/number pairs after it set the exit code or the attempt count.
 * validate can run many times on one object, because it lowers the remaining attempts as mutable
 * state. It only ever sets result fields to failure or exit, so one result can gather the outcome
 * of several assertions.
 */
package quabedex.base.assertions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class Assertion {

    /**
     * Assertion kinds kept in type; only TYPE_NOMISSING is tested here, and it decides which
     * interview switch can skip validate.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_NOMISSING = 1;
    public final static int TYPE_STANDARD = 2;
    public final static int TYPE_EXIT = 3;

    /**
     * Owner kinds copied into each result entity; AssertionResult.getEntityList matches on them,
     * and a caller asking with OWNER_ALL also receives entities of other owner kinds.
     */
    public final static int OWNER_QUESTION = 1;
    public final static int OWNER_SCREEN = 2;
    public final static int OWNER_BLOCK = 3;
    public final static int OWNER_ALL = 4;

    // Die Aktion, die die Assertion erzeugt hat
    public final static int OWNER_ACTION = 5;


    private int owner;
    private String ownerName;
    /**
     * Remaining attempts; Integer.MAX_VALUE means unlimited, and any other positive value is
     * lowered by one on each check whose condition is false.
     */
    private int attempts;
    private int type;
    private ConditionNode cnd;
    private TextEntity msg;
    private int exitCode;
    private InterviewDocument interview;

    /**
     * Set only when an exit parameter was parsed; makes a failure also request an exit with
     * exitCode.
     */
    protected boolean exit;

    /**
     * Leaves every field unset except exit, so a subclass must call create itself, as
     * ConditionalAssertion does through its init.
     */
    Assertion() {
        this.exit = false;
    }

    public Assertion(String btxt,String therest,InterviewDocument interview,int owner, String ownerName, int type) {
        this(btxt,Token.split(therest),interview,owner, ownerName, type);
    }

    public Assertion(String btxt,Token [] tll,InterviewDocument interview,int owner, String ownerName, int type) {
        create(btxt,tll,interview,owner, ownerName, type);
    }

    /**
     * Fills all fields from the token array. The defaults are exit code 0 and unlimited attempts,
     * so an assertion without parameters fails every time its condition is false.
     */
    protected void create(String btxt,Token [] tll,InterviewDocument interview,int owner, String ownerName, int type) {
        this.interview=interview;
        ApplicationContext appCtx=interview.getApplicationContext();
        this.owner=owner;
        this.ownerName=ownerName;
        this.type=type;

        List<Token> condDef = new LinkedList<>();

        exitCode=0;
        attempts=Integer.MAX_VALUE;
        boolean fehler=false;
        // True while tokens still belong to the condition; the first string token ends that phase
        // for good.
        boolean inBedingung = true;
        for (int i = 0; i < tll.length; ++i) {
            Token tok=tll[i];

            if (inBedingung) {
                // Tokentyp 3: Zeichenkette (Fehlermeldung)
                if (tok.getType()==3) {
                    msg=interview.createTextEntity(btxt,tok.getText());
                    inBedingung = false;
                    if (appCtx.debug() && condDef.isEmpty()) {
                        appCtx.syntaxError("[assert] missing condition before error message");
                        fehler=true;
                    } else if (appCtx.debug() && tll.length-i-1>4) {
                        appCtx.syntaxError("[assert] too many parameters");
                        fehler=true;
                    }
                } else {
                    condDef.add(tok);
                    continue;
                }
            } else if (!fehler) {
                // Es wird validiert, dass gültige Parameter übergeben wurden
                // Tokentyp 2: Wort (Parametername)
                if (tok.getType()!=2) {
                    if (appCtx.debug()) appCtx.syntaxError("[assert] unknown parameter " + tok.getText());
                    continue;
                }

                // Names are matched case-insensitively, and i now points at the value; a continue
                // after this step also skips that value token, so an unknown name consumes the
                // token after it.
                String par=tok.getText().toLowerCase();
                i=i+1;

                if (!par.equals("exit") && !par.equals("attempts")) {
                    if (appCtx.debug()) appCtx.syntaxError("[assert] unknown parameter " + par);
                    continue;
                }

                if (i >= tll.length) {
                    if (appCtx.debug()) appCtx.syntaxError("[assert] " + par +" missing belonging value");
                    continue;
                }

                // Nächster Token muss Zahl sein
                tok=tll[i];
                int val = 0;
                try {
                    val = Integer.parseInt(tok.getText());
                } catch (NumberFormatException ignore) {
                    // Outside debug mode a bad number only skips its own pair, and other pairs
                    // still apply; in debug mode fehler blocks every later pair.
                    if (appCtx.debug()) {
                        appCtx.syntaxError(String.format("[assert] number belonging to %s invalid (%s)",par,tok.getText()));
                        fehler = true;
                    }
                    continue;
                }

                // Parameter gültig
                if (!fehler) {
                    if (par.equals("exit")) {
                        exit = true;
                        exitCode = val;
                    } else
                        attempts = val;
                }
            }
        }
        // The condition is built from the tokens collected before the message, whatever their
        // number.
        cnd=new ConditionNode(condDef.toArray(new Token[] {}));
    }

    public void initCondition(InterviewDocument iv) {
        if (cnd != null) cnd.init(iv);
    }


    /**
     * Adds this assertion's outcome to result only when its condition is false; the interview
     * switches checked first can skip the check entirely.
     */
    public void validate(AssertionResult result) {

        if (!isNoMissing() && interview.ignoreAssert()) return;

        if (isNoMissing() && interview.ignoreNoMissing()) return;

        // Nur wenn Bedingung unwahr ist, muss die Assertion behandelt werden
        if (!cnd.fltValue()) {

            // returnValue true means the check counts as passed despite the false condition, which
            // happens only when limited attempts are used up and no exit is set; a passing check
            // never resets result.valid, so an earlier failure in the same result stays.
            boolean returnValue=false;
            boolean addText;

            // Unbegrenzte Versuche: immer als Fehler behandeln
            if (attempts==Integer.MAX_VALUE) {if (exit) {result.exit=exit; result.code=exitCode;} result.valid=false; returnValue=false; addText=true;}
            else
            {
                // Versuche reduzieren.
                if (attempts > 0) attempts--;
                // Example with attempts 2 and no exit: the first false check lowers it to 1 and
                // fails with the message, the second lowers it to 0 and passes silently, as do all
                // later ones; with exit set, reaching 0 instead fails with the exit code every
                // time.
                if (attempts > 0) {addText=true; returnValue=false;}
                    else if (exit) {addText=true; result.exit = exit; result.code = exitCode; returnValue=false;}
                        else {addText=false; returnValue=true;}
            }

            // Ergebnis nur bei Fehlschlag als ungültig markieren
            if (!returnValue) result.valid = returnValue;

            // Texte hinzufügen ?
            if (result.valid || !addText) return;

            // Reached only for failures that carry a message.
            StringBuilder finish = new StringBuilder();

            // When the interview disables exits, the code is shown in the message instead, and the
            // result's exit request is cleared, including one set by an earlier assertion in the
            // same result.
            if (this.exit && interview.disableExitOnAssert()) {
                finish.append("[Screenout ").append(exitCode).append("] ");
                result.exit=false;
                result.code=0;
            }

            finish.append(msg.toString());

            // The owner kind and name let AssertionResult.getEntityList hand the message to the
            // matching owner.
            result.entities.add(new AssertionResultEntity(finish.toString(), owner, ownerName ));
        }

    }

    public ConditionNode getCnd() {
        return cnd;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isNoMissing() {
        return this.type == TYPE_NOMISSING;
    }

    public boolean isTypeScreenout() {
        return exit;
    }

    public TextEntity getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return "Assertion "+cnd.getDefString()+" "+msg;
    }

    public int getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Returns the remaining count, which validate lowers over time.
     */
    public int getAttempts() {
        return attempts;
    }
}
