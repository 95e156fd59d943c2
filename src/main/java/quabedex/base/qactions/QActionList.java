/*
 * Builds and runs an ordered list of script actions parsed from tokenized command lines. The
 * token-array constructor unwraps each type 1 token through TokenConductor and passes its inner
 * tokens to parseTokens. parseTokens delegates to the static parseActionCommand, which picks an
 * action by the lowercased first token, checks the shape of the argument tokens and appends one
 * matching IQAction. Once the list is built, init hands the InterviewDocument to every action and
 * perform then runs them, both in insertion order. A command that fails to parse adds nothing, and
 * the failure is reported as a syntax error only in debug mode.
 */
package quabedex.base.qactions;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.PBarProperties;
import quabedex.base.ParserTools;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * Keeps actions in the order they were parsed or added; init and perform both use that order.
 */
class QActionList
{
    /**
     * Created by both constructors and never reassigned; getActions hands out this same object.
     */
    private final ArrayList<IQAction> actionList;

    /**
     * Starts empty; callers fill it through add or parseTokens.
     */
    QActionList()
    {
        actionList = new ArrayList<>();
    }

    /**
     * Treats each top-level token as one command. Only type 1 tokens are unwrapped and parsed; any
     * other token is skipped. One bad command does not stop the later ones from being parsed.
     */
    QActionList(Token[] tokens, InterviewDocument interviewDoc)
    {
        // Read once and used only to decide whether a skipped token is reported.
        ApplicationContext appContext = interviewDoc.getApplicationContext();
        actionList = new ArrayList<>();
        for (Token token : tokens)
        {
            if (token.getType() == 1)
            {
                // toTokenArray casts to TokenConductor, so a type 1 token must be a conductor that
                // holds the command's own tokens.
                Token[] actionTokens = toTokenArray(token);
                parseTokens(actionTokens, interviewDoc);
            }
            else
            {
                // Outside debug mode a token of the wrong type is dropped without any message.
                if (appContext.debug())
                {
                    appContext.syntaxError("invalid action command");
                }
            }
        }
    }

    /**
     * Parses one command's tokens into this list. When parseActionCommand returns false nothing
     * has been appended, and outside debug mode the command is lost silently.
     */
    public void parseTokens(Token[] tokens, InterviewDocument idoc)
    {
        if (!parseActionCommand(tokens, this, idoc))
        {
            if (idoc.getApplicationContext().debug())
            {
                // Token.getString rebuilds the rejected command's text so the message shows what
                // was written.
                idoc.getApplicationContext().syntaxError("invalid action command: " + Token.getString(tokens));
            }
        }
    }

    /**
     * Appends at the end, so an action added later runs after the earlier ones in both init and
     * perform.
     */
    public void add(IQAction action)
    {
        if (actionList != null)
        {
            actionList.add(action);
        }
    }

    /**
     * Returns the internal list, not a copy, so a caller that changes it changes what init and
     * perform iterate over.
     */
    public List<IQAction> getActions()
    {
        return actionList;
    }

    /**
     * Call this before perform. RSAEncryptAction, for example, resolves its variables here and
     * does nothing in perform if this never ran. Every action receives the same document, in list
     * order.
     */
    public void init(InterviewDocument interviewDoc)
    {
        for (IQAction action : actionList)
        {
            action.init(interviewDoc);
        }
    }

    /**
     * Runs every action in list order. An exception thrown by one action propagates out of this
     * loop and leaves the actions after it unrun.
     */
    public void perform()
    {
        for (IQAction action : actionList)
        {
            action.perform();
        }
    }

    /**
     * Unwraps a grouping token into its inner tokens. Any token that is not a TokenConductor
     * throws ClassCastException here instead of producing an error message.
     */
    private static Token[] toTokenArray(Token ctoken)
    {
        TokenConductor cond = (TokenConductor) ctoken;
        return cond.getTokenArray();
    }

    /**
     * Returns true only after it has appended one action to thisList. A two-token command whose
     * second token is type 4 goes through the large argument switch. In that switch many cases
     * accept any inner tokens and leave the checking to the action class, while others test an
     * exact token pattern first. A two-token command that no case accepted through default is
     * tried against performhttprequest and then against the control-structure switch.
     */
    public static boolean parseActionCommand(Token[] tokens, QActionList thisList, InterviewDocument idoc)
    {
        // Fetched once for the actions that need resource access: print, printtext, readdatafile,
        // while, for, foreach and if/else.
        IResourceAccess ria = idoc.getRessourceAccess();
        // EMPTY LINE OR ANYTHING THAT DOESN'T START WITH THE FUNCTION NAME
        if (tokens.length == 0 || tokens[0].getType() != 2)
        {
            return false;
        }
        ApplicationContext appContext = idoc.getApplicationContext();
        // The name is lowercased before getActionBy, so differences of case in the script never
        // reach the lookup.
        String actionName = tokens[0].getText().toLowerCase();
        SCRIPT_ACTION action = InterviewDocument.getActionBy(actionName);
        // All actions with 2 tokens
        if (tokens.length == 2)
        {
            // Parameterized commands. If parsing fails, returns false
            // ( = generate error message )
            if (tokens[1].getType() == 4)
            {
                // Declared once for the whole switch; each case that unwraps tokens[1] reassigns
                // it.
                Token[] innerTokens;
                switch (action)
                {
                    case strcutright:
                        innerTokens = toTokenArray(tokens[1]);
                        // Expects five inner tokens typed 2,7,2,7,2. The from-text sits at 0, the
                        // to-text at 2 and the count at 4, so inner texts a, b and 3 at those
                        // positions build StrCutRightAction(a, b, 3).
                        if (Token.checkTypes(innerTokens, 2, 7, 2, 7, 2))
                        {
                            String intString = innerTokens[4].getText();
                            // A count that fails isValidInt drops to return false and never
                            // reaches parseInt.
                            if (ParserTools.isValidInt(intString))
                            {
                                String fromString = innerTokens[0].getText();
                                String toString = innerTokens[2].getText();
                                int num = ParserTools.parseInt(intString);
                                thisList.add(new StrCutRightAction(fromString, toString, num));
                                return true;
                            }
                        }
                        return false;
                    case strcutleft:
                        innerTokens = toTokenArray(tokens[1]);
                        // Same pattern and integer check as strcutright, but it builds
                        // StrCutLeftAction.
                        if (Token.checkTypes(innerTokens, 2, 7, 2, 7, 2))
                        {
                            String intString = innerTokens[4].getText();
                            if (ParserTools.isValidInt(intString))
                            {
                                String fromString = innerTokens[0].getText();
                                String toString = innerTokens[2].getText();
                                int num = ParserTools.parseInt(intString);
                                thisList.add(new StrCutLeftAction(fromString, toString, num));
                                return true;
                            }
                        }
                        return false;
                    case replaceall:
                        {
                            innerTokens = toTokenArray(tokens[1]);
                            // The whole conductor is passed rather than the unwrapped tokens, so
                            // ReplaceAllAction reads its arguments from the group itself.
                            TokenConductor cond = (TokenConductor) tokens[1];
                            thisList.add(new ReplaceAllAction(cond, idoc));
                            return true;
                        }
                    case print:
                        innerTokens = toTokenArray(tokens[1]);
                        // An empty argument group is rejected; one or more inner tokens are all
                        // handed to PrintVarAction.
                        if (innerTokens.length >= 1)
                        {
                            thisList.add(new PrintVarAction(innerTokens, idoc, ria));
                            return true;
                        }
                        return false;
                    case printtext:
                        // Takes the text of the argument token itself without unwrapping it,
                        // unlike the cases around it.
                        String text = tokens[1].getText();
                        thisList.add(new PrintTextAction(text, idoc, ria));
                        return true;
                    case set:
                        innerTokens = toTokenArray(tokens[1]);
                        // From set to add, the unwrapped arguments go to the action unchecked, and
                        // these cases always return true here.
                        thisList.add(new SetAction(innerTokens, idoc));
                        return true;
                    case load:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new LoadAction(innerTokens, idoc));
                        return true;
                    case inc:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new IncAction(innerTokens, idoc));
                        return true;
                    case dec:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new DecAction(innerTokens, idoc));
                        return true;
                    case add:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new AddAction(innerTokens, idoc));
                        return true;
                    case setnextscreen:
                        // warningOnDebug issues the deprecation notice, then control falls through
                        // to setnext, so both names build the same SetNextAction.
                        appContext.warningOnDebug("SetNextScreen() is deprecated. Use SetNext() instead.");
                        // fall through
                    case setnext:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SetNextAction(innerTokens, idoc));
                        return true;
                    case settext:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SetTextAction(innerTokens, idoc));
                        return true;
                    case fromdb:
                        innerTokens = toTokenArray(tokens[1]);
                        // The three-token form (form at 0, variable at 2) is tried first. If it
                        // fails, the five-token form with a hotfolder at 4 is tried; anything else
                        // returns false.
                        if (Token.checkTypes(innerTokens, 2, 7, 3))
                        {
                            String dbFormString = innerTokens[0].getText();
                            String dbVarString = innerTokens[2].getText();
                            thisList.add(new FromDbAction(dbFormString, dbVarString));
                            return true;
                        }
                        else
                        {
                            if (Token.checkTypes(innerTokens, 2, 7, 3, 7, 3))
                            {
                                String dbFormString = innerTokens[0].getText();
                                String dbVarString = innerTokens[2].getText();
                                String hotfolder = innerTokens[4].getText();
                                thisList.add(new FromDbAction(dbFormString, dbVarString, hotfolder));
                                return true;
                            }
                        }
                        return false;
                    case todb:
                        innerTokens = toTokenArray(tokens[1]);
                        // Same two forms as fromdb, building ToDbAction with or without a
                        // hotfolder.
                        if (Token.checkTypes(innerTokens, 2, 7, 3))
                        {
                            String dbFormString = innerTokens[0].getText();
                            String dbVarString = innerTokens[2].getText();
                            thisList.add(new ToDbAction(dbFormString, dbVarString));
                            return true;
                        }
                        else
                        {
                            if (Token.checkTypes(innerTokens, 2, 7, 3, 7, 3))
                            {
                                String dbFormString = innerTokens[0].getText();
                                String dbVarString = innerTokens[2].getText();
                                String hotfolder = innerTokens[4].getText();
                                thisList.add(new ToDbAction(dbFormString, dbVarString, hotfolder));
                                return true;
                            }
                        }
                        return false;
                    case sendmail:
                        innerTokens = toTokenArray(tokens[1]);
                        // Needs the nine-token pattern. From, to, subject, body and template
                        // directory sit at 0, 2, 4, 6 and 8, with type 7 tokens between them.
                        if (Token.checkTypes(innerTokens, 2, 7, 2, 7, 3, 7, 3, 7, 3))
                        {
                            String fromString = innerTokens[0].getText();
                            String toString = innerTokens[2].getText();
                            String subjectString = innerTokens[4].getText();
                            String bodyString = innerTokens[6].getText();
                            String templateDirString = innerTokens[8].getText();
                            thisList.add(
                                    new SendMailAction(fromString, toString, subjectString, bodyString, templateDirString));
                            return true;
                        }
                        return false;
                    case readjsondatafile:
                        innerTokens = toTokenArray(tokens[1]);
                        if (innerTokens.length == 1)
                        {
                            // Needs exactly one inner token, resolved under the preset data
                            // directory; a directory d and a token x.json give d/x.json.
                            String fileName = idoc.getPresetDataDir() + "/" + innerTokens[0].getText();
                            thisList.add(new ReadJsonAction(fileName));
                            return true;
                        }
                        return false;
                    case readrawjsondatafile:
                        innerTokens = toTokenArray(tokens[1]);
                        if (innerTokens.length == 1)
                        {
                            // Unlike readjsondatafile, the token text is used as the file name
                            // unchanged, with no directory prefix.
                            String rawFileName = innerTokens[0].getText();
                            thisList.add(new ReadJsonRawAction(rawFileName));
                            return true;
                        }
                        return false;
                    case writejsontosurvey:
                        // Declared at switch scope, so the readtextressource case further down
                        // reuses this same variable.
                        String fileName;
                        innerTokens = toTokenArray(tokens[1]);
                        // Short form: a suffix at 0 and a grouped argument at 2, with the survey
                        // name as the file name. The long form below takes an explicit path at 0
                        // (type 2 or 3), the suffix at 2 and the group at 4. In both forms the
                        // group must be a TokenConductor, because toTokenArray unwraps it.
                        if (Token.checkTypes(innerTokens, 3, 7, 4))
                        {
                            fileName = idoc.getSurveyName();
                            String suffixString = innerTokens[0].getText();
                            Token[] capiTokens = toTokenArray(innerTokens[2]);
                            thisList.add(new WriteJsonAction(fileName,suffixString,capiTokens));
                            return true;
                        }    
                        else if (Token.checkTypes(innerTokens, 2, 7, 3, 7, 4)
                                || Token.checkTypes(innerTokens, 3, 7, 3, 7, 4))
                        {
                            String pathString = innerTokens[0].getText();
                            String suffixString = innerTokens[2].getText();
                            Token[] capiTokens = toTokenArray(innerTokens[4]);
                            thisList.add(new WriteJsonAction(pathString,suffixString,capiTokens));
                            return true;
                        }    
                        return false;
                    case postjson:
                        innerTokens = toTokenArray(tokens[1]);
                        // Only the pattern 3,7,3 is accepted, and the action receives all inner
                        // tokens, the separator included.
                        if (Token.checkTypes(innerTokens, 3, 7, 3))
                        {
                            thisList.add(new PostJsonAction(innerTokens));
                            return true;
                        }
                        return false;
                    case readtextressource:
                        innerTokens = toTokenArray(tokens[1]);
                        if (innerTokens.length == 1)
                        {
                            // Reuses fileName from the writejsontosurvey case; it is assigned here
                            // before use, so no earlier value is carried over.
                            fileName = innerTokens[0].getText();
                            thisList.add(new TextRessourceAction(fileName,idoc));
                            return true;
                        }
                        return false;
                    case dialerplaybackon:
                        // This cond is declared at switch scope and is reused by dialerrecordon
                        // and exec. The argument is passed as a conductor, not unwrapped.
                        TokenConductor cond = (TokenConductor) tokens[1];
                        thisList.add(new DialerPlaybackOnAction(cond));
                        return true;
                    case dialerplaybackoff:
                        // The argument token is ignored here; the off variants build their action
                        // without parameters.
                        thisList.add(new DialerPlaybackOffAction());
                        return true;
                    case dialerrecordon:
                        cond = (TokenConductor) tokens[1];
                        thisList.add(new DialerRecordOnAction(cond));
                        return true;
                    case dialerrecordoff:
                        thisList.add(new DialerRecordOffAction());
                        return true;
                    case instantcapiupload:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new InstantCapiUploadAction(innerTokens, idoc));
                        return true;
                    case preparecapiupload:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new PrepareCapiUploadAction(innerTokens, idoc));
                        return true;
                    case resetcapiupload:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ResetCapiUploadAction(innerTokens, idoc));
                        return true;
                    case resetoncmpl:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ResetOnCmplAction(innerTokens, idoc));
                        return true;
                    case case2json:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new Case2JSONAction(innerTokens, idoc));
                        return true;
                    case readdatafile:
                        innerTokens = toTokenArray(tokens[1]);
                        // Needs three inner tokens with a type 7 token in the middle: the file
                        // name at 0 and the column separator at 2. The survey name is passed
                        // alongside them.
                        if (innerTokens.length==3 && innerTokens[1].getType()==7)
                        {
                            String readFileName = innerTokens[0].getText();
                            String colSep = innerTokens[2].getText();
                            String survName = idoc.getSurveyName();
                            thisList.add(new DataFileAction(survName, readFileName,colSep,ria, idoc));
                            return true;
                        }
                        return false;
                    case appendtext:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new AppendTextAction(innerTokens));
                        return true;
                    case file2text:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new File2TextAction(innerTokens, idoc));
                        return true;
                    case getcountvalue:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new CountValueAction(innerTokens, idoc));
                        return true;
                    case clear:
                        innerTokens = toTokenArray(tokens[1]);
                        // The lowercased action name is forwarded, as it is for the other array
                        // actions that take actionName.
                        thisList.add(new ClearAction(actionName, innerTokens, idoc));
                        return true;
                    case loadarray:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayLoadAction(actionName, innerTokens, idoc));
                        return true;
                    case loadarrayex:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayExclLoadAction(actionName, innerTokens, idoc));
                        return true;
                    case syncsort:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArraySyncSortAction(innerTokens, idoc));
                        return true;
                    case shuffle:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayShuffleAction(actionName, innerTokens, idoc));
                        return true;
                    case remove:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayRemoveAction(actionName, innerTokens, idoc));
                        return true;
                    case lalign:
                        innerTokens = toTokenArray(tokens[1]);
                        // lalign and ralign share ArrayAlignAction and differ only in the last
                        // argument: 1 for lalign, 2 for ralign.
                        thisList.add(new ArrayAlignAction(actionName, innerTokens, idoc, 1));
                        return true;
                    case ralign:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayAlignAction(actionName, innerTokens, idoc, 2));
                        return true;
                    case rotateleft:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayRotateAction(actionName, innerTokens, idoc));
                        return true;
                    case removeduplicates:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayRemoveDuplicateAction(actionName, innerTokens, idoc));
                        return true;
                    case findminvalindex:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayFindMinAction(actionName, innerTokens, idoc));
                        return true;
                    case findmaxvalindex:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ArrayFindMaxAction(actionName, innerTokens, idoc));
                        return true;
                    case aesencrypt:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new AESEncryptAction(innerTokens, idoc));
                        return true;
                    case aesdecrypt:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new AESDecryptAction(innerTokens, idoc));
                        return true;
                    case aesrandomkey:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new AESKeyAction(innerTokens, idoc));
                        return true;
                    case writelogfile:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new WriteLogAction(innerTokens));
                        return true;
                    case rsaencrypt:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new RSAEncryptAction(innerTokens, idoc));
                        return true;
                    case runapp:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new RunAppAction(innerTokens));
                        return true;
                    case exec:
                        cond = (TokenConductor) tokens[1];
                        // Like the dialer cases, exec gets the conductor itself rather than its
                        // unwrapped tokens.
                        thisList.add(new ExecAction(cond));
                        return true;
                    case insertlabels:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new InsertLabelsAction(innerTokens, idoc));
                        return true;
                    case setpassword:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SetPasswordAction(innerTokens, idoc));
                        return true;
                    case setdecimalseparator:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SetDecimalSeparatorAction(innerTokens, idoc));
                        return true;
                    case setgroupingseparator:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SetGroupingSeparatorAction(innerTokens, idoc));
                        return true;
                    case incquota:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new IncQuotaAction(innerTokens, idoc));
                        return true;
                    case decquota:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new DecQuotaAction(innerTokens, idoc));
                        return true;
                    case clearscreen:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ClearScreenAction(innerTokens, idoc));
                        return true;
                    case setcurrentscreen:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SetCurrentScreenAction(innerTokens, idoc));
                        return true;
                    case script:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ScriptAction(innerTokens, idoc));
                        return true;
                    case changepbar:
                        innerTokens = toTokenArray(tokens[1]);
                        // Accepts either two inner tokens (group, step) or three tokens with a
                        // type 10 token in the middle; any other shape returns false.
                        if (innerTokens.length==2 
                                || (innerTokens.length==3 && innerTokens[1].getType()==10) )
                        {
                            // The 0 is always overwritten by one of the two branches below.
                            int step = 0;
                            // three tokens mean a negative step
                            if (innerTokens.length==3)
                            {
                                // Example: with three inner tokens whose last text is 5, the step
                                // is -5; with two tokens, a text of 5 gives 5.
                                step = -1*ParserTools.parseInt(innerTokens[2].getText());
                            }
                            else
                            {
                                step = ParserTools.parseInt(innerTokens[1].getText());
                            }
                            // The first inner token must be a TokenConductor, or the cast in
                            // toTokenArray throws.
                            Token[] varTokens = toTokenArray(innerTokens[0]);
                            PBarProperties pb = idoc.pBarProperties();
                            thisList.add(new PBarAction(varTokens, step, pb));
                            return true;
                        }
                        return false;
                    case exit:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ExitAction(innerTokens, idoc));
                        return true;
                    case sendinfomailonupload:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new SendInfomailOnUploadAction(innerTokens, idoc));
                        return true;
                    case resetinfomailonupload:
                        innerTokens = toTokenArray(tokens[1]);
                        thisList.add(new ResetInfomailOnUploadAction(innerTokens, idoc));
                        return true;
                    // An action with no case above leaves the switch here and goes on to the
                    // performhttprequest check and the control-structure switch.
                    default:
                        break;
                }
            }
            // Reached when tokens[1] is not type 4 or when the action hit default.
            // performhttprequest is the only action accepted with a type 6 argument.
            if (tokens[1].getType() == 6 && action==SCRIPT_ACTION.performhttprequest)
            {
                thisList.add(new HttpRequestAction(toTokenArray(tokens[1])));
                return true;
            }
        }
        // Control structures
        switch (action)
        {
            // while needs exactly three tokens: a type 4 condition group and a type 6 body. Both
            // are unwrapped, so both must be conductors.
            case while_:
                if (tokens.length == 3 
                        && tokens[1].getType() == 4
                        && tokens[2].getType() == 6)
                {
                    Token[] argTokens = toTokenArray(tokens[1]);
                    Token[] actionTokens = toTokenArray(tokens[2]);
                    thisList.add(new WhileAction(argTokens, actionTokens, idoc, ria));
                    return true;
                }
                return false;
            // for uses the same three-token outer shape as while. Its header must hold five inner
            // tokens: a variable, a type 8 token, a start value, a token tested against "to" and
            // an end value.
            case for_:
                if (tokens.length == 3 
                        && tokens[1].getType() == 4
                        && tokens[2].getType() == 6)
                {
                    Token[] innerTokens = toTokenArray(tokens[1]);
                    if (innerTokens.length==5
                            && innerTokens[0].getType()==2
                            && innerTokens[1].getType()==8
                            && innerTokens[2].getType()==2
                            && innerTokens[3].equals("to") 
                            && innerTokens[4].getType()==2)
                    {
                        // Start and end are kept as text and passed to ForAction unparsed.
                        String varname = innerTokens[0].getText();
                        String from = innerTokens[2].getText();
                        String to = innerTokens[4].getText();
                        // Only in debug mode, an existing variable of the same name or a start
                        // text equal to the end text (for example 1 and 1) is reported. The loop
                        // is still built either way.
                        if (appContext.debug())
                        {
                            if (idoc.getVariableWithoutCheck(varname)!=null)
                            {
                                appContext.syntaxError("Variable "+varname+" already exists");
                            }
                            // This is a text comparison, so 1 and 01 count as different here.
                            if (to.equals(from))
                            {
                                appContext.syntaxError("Identical start and end in for-loop");
                            }
                        }
                        Token[] actionTokens = toTokenArray(tokens[2]);
                        thisList.add(new ForAction(varname, from, to, actionTokens, idoc, ria));
                        return true;
                    }
                }
                return false;
            case foreach_:
                // foreach needs tokens typed 2, 4 and 6. Its argument group must hold more than
                // two tokens, starting with types 2 and 8, and ForEachAction receives the whole
                // group conductor.
                if (Token.checkTypes(tokens, 2, 4, 6))
                {
                    TokenConductor cfunctions = (TokenConductor)tokens[1];
                    Token[] innerFuncTokens = cfunctions.getTokenArray();
                    if (innerFuncTokens.length>2 
                            && innerFuncTokens[0].getType()==2
                            && innerFuncTokens[1].getType()==8)
                    {
                        Token[] actionTokens = toTokenArray(tokens[2]);
                        thisList.add(new ForEachAction(cfunctions, actionTokens, idoc, ria));
                        return true;
                    }
                }
                return false;
            case if_:
                // A three-token if with a type 4 condition and a type 6 body builds IfAction. Any
                // other length tries the five-token else form.
                if (tokens.length == 3)
                {
                    if (tokens[1].getType() == 4 && tokens[2].getType() == 6)
                    {
                        Token[] argTokens = toTokenArray(tokens[1]);
                        Token[] actionTokens = toTokenArray(tokens[2]);
                        thisList.add(new IfAction(argTokens, actionTokens, idoc, ria));
                        return true;
                    }
                }
                else
                {
                    // The fourth token must be type 2 and must read else after toLowerCase, so
                    // Else or ELSE also match; its second body at 4 becomes the else branch.
                    if (tokens.length == 5 
                            && tokens[1].getType() == 4
                            && tokens[2].getType() == 6 
                            && tokens[3].getType() == 2
                            && tokens[3].toLowerCase().equals("else")
                            && tokens[4].getType() == 6)
                    {
                        Token[] argTokens = toTokenArray(tokens[1]);
                        Token[] actionTokens = toTokenArray(tokens[2]);
                        Token[] elseTokens = toTokenArray(tokens[4]);
                        thisList.add(new IfElseAction(argTokens, actionTokens, elseTokens, idoc, ria));
                        return true;
                    }
                }
                return false;
            // Every other action that reaches this point is rejected, including a two-token
            // command that matched nothing above.
            default:
                return false;
        }
    }
}
