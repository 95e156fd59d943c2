/*
 * Turns script action commands into IQAction objects, keeps them in the order they were parsed,
 * and runs them in two passes. The token constructor walks the top-level tokens and sends each
 * LIST group to parseTokens, which calls parseActionCommand with this list as the target.
 * parseActionCommand reads the first token as a case-insensitive command name and picks an action
 * class from the shape of the tokens that follow: one parentheses group, one curly group, or a
 * control structure with a condition and a body. Callers must call init with the document before
 * perform, because many actions resolve their variables only in init.
 */
package quabedex.interview.qactions;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 * This class contains a list of script actions,
 * i.e. value changes, or special syntax like for..., foreach..., while...
 */
class QActionList
{
    /**
     * Ordered store of parsed actions, shared by add, getActions, init and perform; init and
     * perform both walk it front to back, so run order is parse order.
     */
    private final ArrayList<IQAction> actionList = new ArrayList<>();


    /**
     * Starts empty; actions arrive later through add or parseTokens.
     */
    QActionList()
    {
    }


    /**
     * Each LIST token holds one command, for example the (...) groups in (...)(...)(...). Any
     * other token is skipped and reported only when debug mode is on.
     */
    QActionList(Token t[], InterviewDocument sr)
    {
        ApplicationContext applicationContext = sr.getApplicationContext();
        for (Token s : t) {
            if (s.is(Tok.LIST))                 // (...)(...)(...)
            {
                parseTokens(s.toArray(), sr);   // parse this token
            } else if (applicationContext.debug()) {
                applicationContext.syntaxError("invalid action command");
            }
        }
    }



    /**
     * parseActionCommand signals an unknown or malformed command by returning false. That command
     * is then dropped, and the failure is reported only in debug mode.
     */
    public void parseTokens(Token t[], InterviewDocument sr)
    {
        if (!parseActionCommand(t, this, sr)){
                if (sr.getApplicationContext().debug()) {
                    sr.getApplicationContext().syntaxError("invalid action command: " + Token.getString(t));
                }
           }    
    }
    
    
    /**
     * Returns true when the command was recognized, and false for an unknown name or a wrong
     * argument shape. Two-token commands of the form name(...) or name{...} are tried first.
     * Anything not matched there goes on to the second switch, which handles while, if, for and
     * foreach with their bodies.
     */
    public static boolean parseActionCommand(Token t[], QActionList al, InterviewDocument sr)
    {
        IResourceAccess ressourceAccess = sr.getRessourceAccess();

        // An empty array or a non-text head fails at once, before any name lookup.
        if (t.length == 0 || !t[0].isText()) {
            return false;
        }

        ApplicationContext applicationContext = sr.getApplicationContext();
        // Lowercasing makes names case-insensitive, so "SetNext" and "setnext" pick the same
        // constant. Several actions also receive t0 as their command name.
        final String t0 = t[0].getText().toLowerCase();
        SCRIPT_ACTION sc = SCRIPT_ACTION.find(t0);

        Token t1[];

        // The plain call form: a name plus exactly one bracket group, e.g. clear(x) gives a text
        // token and a parentheses token.
        if (t.length == 2) {
            if (t[1].isParentheses()) {
                // Cases that only check the argument shape end in break on a mismatch. The second
                // switch has no case for these constants, so the method ends with false.
                switch (sc) {
                    case clear:
                        al.add(new ClearAction(t0, t[1].toArray()));
                        return true;
                    case remove:
                        al.add(new ArrayRemoveAction(t0, t[1].toArray()));
                        return true;
                    case removeduplicates:
                        al.add(new ArrayRemoveDuplicateAction(t0, t[1].toArray()));
                        return true;
                    case replaceall:
                        // replaceall, exec, dialerrecordon and dialerplaybackon get the bracket
                        // token itself, cast to ITokenConductor, rather than its element array.
                        al.add(new ReplaceAllAction((ITokenConductor) t[1]));
                        return true;
                    case ralign:
                        al.add(new ArrayAlignAction(t0, t[1].toArray(), QArray.ALIGN_RIGHT));
                        return true;
                    case lalign:
                        al.add(new ArrayAlignAction(t0, t[1].toArray(), QArray.ALIGN_LEFT));
                        return true;
                    case findmaxvalindex:
                        al.add(new ArrayFindMaxAction(t0, t[1].toArray()));
                        return true;
                    case findminvalindex:
                        al.add(new ArrayFindMinAction(t0, t[1].toArray()));
                        return true;
                    case rotateleft:
                        al.add(new ArrayRotateAction(t0, t[1].toArray()));
                        return true;
                    case shuffle:
                        al.add(new ArrayShuffleAction(t0, t[1].toArray()));
                        return true;
                    case syncsort:
                        // Some actions get the document here at construction, while others receive
                        // it only later through init.
                        al.add(new ArraySyncSortAction(t[1].toArray(), sr));
                        return true;
                    case loadarray:
                        al.add(new ArrayLoadAction(t0, t[1].toArray()));
                        return true;
                    case insertlabels:
                        al.add(new InsertLabelsAction(t[1].toArray()));
                        return true;
                    case loadarrayex:
                        al.add(new ArrayExclLoadAction(t0, t[1].toArray()));
                        return true;
                    case add:
                        al.add(new AddAction(t[1].toArray()));
                        return true;
                    case inc:
                        al.add(new IncAction(t[1].toArray(), sr));
                        return true;
                    case dec:
                        al.add(new DecAction(t[1].toArray(), sr));
                        return true;
                    case printtext:
                        // printtext gets the text of the bracket token, not its element array.
                        al.add(new PrintTextAction(t[1].getText(), sr, ressourceAccess));
                        return true;
                    case print:
                        // An empty print() adds nothing and falls to the false result.
                        t1 = t[1].toArray();
                        if (t1.length >= 1) {
                            al.add(new PrintVarAction(t1, sr, ressourceAccess));
                            return true;
                        }
                        break;
                    case setpassword:
                        al.add(new SetPasswordAction(t[1].toArray()));
                        return true;
                    case resetoncmpl:
                        al.add(new ResetOnCmplAction(t[1].toArray(), sr));
                        return true;
                    case sendinfomailonupload:
                        al.add(new SendInfomailOnUploadAction(t[1].toArray(), sr));
                        return true;
                    case resetinfomailonupload:
                        al.add(new ResetInfomailOnUploadAction(t[1].toArray(), sr));
                        return true;
                    case preparecapiupload:
                        al.add(new PrepareCapiUploadAction(t[1].toArray(), sr));
                        return true;
                    case resetcapiupload:
                        al.add(new ResetCapiUploadAction(t[1].toArray(), sr));
                        return true;
                    case runapp:
                        al.add(new RunAppAction(t[1].toArray()));
                        return true;
                    case setnextscreen:
                        // SetNextScreen adds no action but still returns true, so only a debug
                        // warning shows and no syntax error is raised.
                        applicationContext.warningOnDebug("SetNextScreen() is deprecated. Use SetNext() instead.");
                        return true;
                    case setnext:
                        al.add(new SetNextAction(t[1].toArray(), sr));
                        return true;
                    case instantcapiupload:
                        al.add(new InstantCapiUploadAction(t[1].toArray(), sr));
                        return true;
                    case set:
                        al.add(new SetAction(t[1].toArray()));
                        return true;
                    case settext:
                        al.add(new SetTextAction(t[1].toArray()));
                        return true;
                    case exit:
                        al.add(new ExitAction(t[1].toArray(), sr));
                        return true;
                    case exec:
                        al.add(new ExecAction((ITokenConductor) t[1]));
                        return true;
                    case decquota:
                        al.add(new DecQuotaAction(t[1].toArray()));
                        return true;
                    case incquota:
                        al.add(new IncQuotaAction(t[1].toArray()));
                        return true;
                    case clearscreen:
                        al.add(new ClearScreenAction(t[1].toArray()));
                        return true;
                    case fromdb:
                        // Two shapes are accepted: (name, "text") and (name, "text", "text").
                        // Indexes 0, 2 and 4 skip the commas, so [TEXT v, COMMA, QUOTE a] yields
                        // the texts of tokens 0 and 2.
                        Token[] tokens = t[1].toArray();
                        if (Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA, Tok.QUOTE)) {
                            al.add(new FromDbAction(tokens[0].getText(), tokens[2].getText()));
                            return true;
                        }
                        if (Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE)) {
                            al.add(new FromDbAction(tokens[0].getText(), tokens[2].getText(), tokens[4].getText()));
                            return true;
                        }
                        break;
                    // Same two shapes as fromdb, with the texts taken from indexes 0, 2 and 4.
                    case todb:
                        Token[] tokens2 = t[1].toArray();
                        if (Token.checkTypes(tokens2, Tok.TEXT, Tok.COMMA, Tok.QUOTE)) {
                            al.add(new ToDbAction(tokens2[0].getText(), tokens2[2].getText()));
                            return true;
                        }
                        if (Token.checkTypes(tokens2, Tok.TEXT, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE)) {
                            al.add(new ToDbAction(tokens2[0].getText(), tokens2[2].getText(), tokens2[4].getText()));
                            return true;
                        }
                        break;
                    case sendmail:
                        Token[] tk = t[1].toArray();
                        // Nine tokens in all: two variable names and three quoted texts, separated
                        // by four commas; the texts come from the even indexes 0 to 8.
                        if (Token.checkTypes(tk, Tok.TEXT, Tok.COMMA, Tok.TEXT, Tok.COMMA,
                                             Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE)) {
                            /*
                             * parameter: sendmail(<variable>, <variable>, "<text>", "<text>", "<text>")
                             **/
                            al.add(new SendMailAction(tk[0].getText(), tk[2].getText(), tk[4].getText(), tk[6].getText(),
                                    tk[8].getText()));
                            return true;
                        }
                        break;
                    case dialerrecordon:
                        al.add(new DialerRecordOnAction((ITokenConductor) t[1]));
                        return true;
                    case dialerrecordoff:
                        al.add(new DialerRecordOffAction());
                        return true;
                    case dialerplaybackon:
                        al.add(new DialerPlaybackOnAction((ITokenConductor) t[1]));
                        return true;
                    case dialerplaybackoff:
                        al.add(new DialerPlaybackOffAction());
                        return true;
                    case aesencrypt:
                        al.add(new AESEncryptAction(t[1].toArray()));
                        return true;
                    case aesdecrypt:
                        al.add(new AESDecryptAction(t[1].toArray()));
                        return true;
                    case aesrandomkey:
                        al.add(new AESKeyAction(t[1].toArray()));
                        return true;
                    case rsaencrypt:
                        al.add(new RSAEncryptAction(t[1].toArray()));
                        return true;
                    case setdecimalseparator:
                        al.add(new SetDecimalSeparatorAction(t[1].toArray()));
                        return true;
                    case setgroupingseparator:
                        al.add(new SetGroupingSeparatorAction(t[1].toArray()));
                        return true;
                    case setcurrentscreen:
                        al.add(new SetCurrentScreenAction(t[1].toArray()));
                        return true;
                    case strcutleft:
                        // The variable tokens declared in the fromdb case is in scope for the
                        // whole switch block, so later cases reuse it. Each case assigns it before
                        // reading it.
                        tokens = t[1].toArray();
                        // strcutleft(var, var, integer): the count is read from token 4 as an int
                        // here, at parse time.
                        if (Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA, Tok.TEXT, Tok.COMMA, Tok.INTEGER)) {
                            al.add(new StrCutLeftAction(tokens[0].getText(), tokens[2].getText(), tokens[4].toInt()));
                            return true;
                        }
                        break;
                    case strcutright:
                        tokens = t[1].toArray();
                        if (Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA, Tok.TEXT, Tok.COMMA, Tok.INTEGER)) {
                            al.add(new StrCutRightAction(tokens[0].getText(), tokens[2].getText(), tokens[4].toInt()));
                            return true;
                        }
                        break;
                    case readjsondatafile:
                        tokens = t[1].toArray();
                        if (tokens.length == 1) {
                            // The file name is joined to the preset data directory with "/", so
                            // directory "d" and argument "x.json" give "d/x.json".
                            // readrawjsondatafile below passes its name on unchanged.
                            String basename = sr.getPresetDataDir() + "/" + tokens[0].getText();
                            al.add(new ReadJsonAction(basename));
                            return true;
                        }
                        break;
                    case readrawjsondatafile:
                        tokens = t[1].toArray();
                        if (tokens.length == 1) {
                            String basename = tokens[0].getText();
                            al.add(new ReadJsonRawAction(basename));
                            return true;
                        }
                        break;
                    case readtextressource:
                        tokens = t[1].toArray();
                        if (tokens.length == 1) {
                            String basename = tokens[0].getText();
                            al.add(new TextRessourceAction(basename));
                            return true;
                        }
                        break;
                    case getcountvalue:
                        tokens = t[1].toArray();
                        al.add(new CountValueAction(tokens));
                        return true;
                    case changepbar:
                        tokens = t[1].toArray();
                        int val = 0;
                        // Accepts (target, n) or (target, -, n); the minus sign is a separate
                        // token. For (p, -, 5) the value is 5 * -1 = -5, and for (p, 3) it is 3.
                        // The target token is expanded with toArray.
                        if (tokens.length == 2 || (tokens.length == 3 && tokens[1].is(Tok.MINUS))) {
                            val = tokens.length == 3 ? tokens[2].toInt() * -1 : tokens[1].toInt();

                            al.add(new PBarAction(tokens[0].toArray(), val, sr.pBarProperties()));
                            return true;
                        }
                        // Any other argument count fails here directly instead of through the
                        // second switch.
                        return false;
                    case appendtext:
                        tokens = t[1].toArray();
                        al.add(new AppendTextAction(tokens));
                        return true;
                    case script:
                        al.add(new ScriptAction(t[1].toArray()));
                        return true;
                    case writelogfile:
                        tokens = t[1].toArray();
                        al.add(new WriteLogAction(tokens));
                        return true;
                    case writejsontosurvey:
                        tokens = t[1].toArray();
                        // The two-argument form ("name", (...)) uses the document's survey name as
                        // the first WriteJsonAction argument. The three-argument form takes that
                        // first argument from token 0, which may be a variable or a quoted text.
                        if (Token.checkTypes(tokens, Tok.QUOTE, Tok.COMMA, Tok.PARENTHESES)) {
                            String surveyName = sr.getSurveyName();
                            al.add(new WriteJsonAction(surveyName, tokens[0].getText(), tokens[2].toArray()));
                            return true;
                        }
                        if (Token.checkTypes(tokens, Tok.TEXT, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.PARENTHESES) ||
                                Token.checkTypes(tokens, Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.PARENTHESES)) {
                            al.add(new WriteJsonAction(tokens[0].getText(), tokens[2].getText(), tokens[4].toArray()));
                            return true;
                        }
                        return false;
                    case case2json:
                        tokens = t[1].toArray();
                        al.add(new Case2JSONAction(tokens, sr));
                        return true;
                    case postjson:
                        tokens = t[1].toArray();
                        // Exactly two quoted texts separated by a comma. The whole token array
                        // goes to PostJsonAction.
                        if (Token.checkTypes(tokens, Tok.QUOTE, Tok.COMMA, Tok.QUOTE)) {
                            al.add(new PostJsonAction(tokens));
                            return true;
                        }
                        break;
                    case load:
                        tokens = t[1].toArray();
                        al.add(new LoadAction(tokens));
                        return true;
                    case file2text:
                        tokens = t[1].toArray();
                        al.add(new File2TextAction(tokens));
                        return true;
                    case readdatafile:
                        tokens = t[1].toArray();
                        // readdatafile(file, var): three tokens with a comma in the middle; the
                        // survey name comes from the document.
                        if (tokens.length == 3 && tokens[1].isComma()) {
                            String filename = tokens[0].getText();
                            String varname = tokens[2].getText();
                            String sname = sr.getSurveyName();
                            al.add(new DataFileAction(sname, filename, varname));
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (t[1].isCurlyBrackets())
                if (sc == SCRIPT_ACTION.performhttprequest) {
                    t1 = t[1].toArray();
                    al.add(new HttpRequestAction(t1));
                    return true;
                }
        }

        // Reached by every command not matched above, including two-token calls whose argument
        // shape was rejected.
        switch (sc) {
            case while_:
                // Needs exactly (condition){body}; any other shape ends with false.
                if (t.length == 3)
                    if (t[1].isParentheses() && t[2].isCurlyBrackets()) {
                        al.add(new WhileAction(t[1].toArray(), t[2].toArray()));
                        return true;
                    }
                break;
            case if_:
                // IfAction.build checks the token array itself. Its SyntaxError is reported
                // whatever the debug setting. In debug mode parseTokens then reports the same
                // command a second time as invalid.
                try {
                    al.add(IfAction.build(t, sr));
                    return true;
                } catch (SyntaxError e) {
                    applicationContext.syntaxError(e.getMessage());
                    return false;
                }
            case for_:
                // Only the three-token shape for(...){...} is accepted.
                if (t.length != 3 || !t[1].isParentheses() || !t[2].isCurlyBrackets())
                    return false;
                t1 = t[1].toArray();
                // The parentheses must hold five tokens: a name, "=", an integer or text start,
                // the word compared against "to", and an integer or text end, e.g. for(i = 1 to
                // n){...}.
                if (t1.length != 5 || !t1[0].isText() || !t1[1].isAssign() || (!t1[2].isInt() && !t1[2].isText()) ||
                        !t1[3].equals("to") || (!t1[4].isText() && !t1[4].isInt()))
                    return false;

                String varname = t1[0].getText();
                String start = t1[2].getText();
                String end = t1[4].getText();
                // In debug mode an existing variable with the loop name, or start text equal to
                // end text, is reported. The loop is still added and true is returned.
                if (applicationContext.debug()) {
                    if (sr.getVariableWithoutCheck(varname) != null)
                        applicationContext.syntaxError("Variable " + varname + " already exists");
                    if (end.equals(start))
                        applicationContext.syntaxError("Identical start and end in for-loop");
                }
                // The start and end tokens are passed unevaluated, so ForAction decides how an
                // integer or a variable bound is read.
                al.add(new ForAction(varname, t1[2], t1[4], t[2].toArray(), sr));
                return true;
            case foreach_:
                // The inner group needs more than two tokens, starting with a name and "=", e.g.
                // foreach(x = list){...}.
                if (Token.checkTypes(t, Tok.TEXT, Tok.PARENTHESES, Tok.CURLY_BRACES)) {
                    ITokenConductor tc = (ITokenConductor) t[1];
                    t1 = tc.getTokenArray();
                    if (t1.length > 2 && t1[0].isText() && t1[1].isAssign()) {
                        al.add(new ForEachAction(tc, t[2].toArray()));
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        // All unmatched shapes and names end here.
        return false;
    }


    /**
     * Appends at the end, so the order of add calls sets the order of init and perform.
     */
    public void add(IQAction action)
    {
        if (actionList != null)
            actionList.add(action);
    }


    /**
     * Returns the internal list itself, not a copy, so changes made by callers affect later init
     * and perform runs.
     */
    public List<IQAction> getActions()
    {
        return actionList;
    }


    /**
     * Must run before perform, because actions resolve their tokens against the document here;
     * RSAEncryptAction, for example, does nothing in perform unless init succeeded.
     */
    public void init(InterviewDocument sr)
    {
        for (IQAction action : actionList)
            action.init(sr);
    }


    /**
     * No exception handling here, so an exception thrown by one action stops the actions after it.
     */
    public void perform()
    {
        for (IQAction action : actionList)
            action.perform();
    }
}
