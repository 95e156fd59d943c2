/*
 * Parses a tokenised condition once, in init, into a tree of CNValueNode objects, then answers
 * value, range and filter questions by delegating to that root node. Parsing tries forms in a
 * fixed order: an optional flt prefix is stripped and its filter text, noexport and changepbar
 * options recorded, enclosing parentheses are removed, then existence calls, single tokens,
 * and/or/xor splits, not, and finally comparison keywords. The defining tokens are released after
 * init, so describe and the export strings read the parsed tree from then on. The restrict flag
 * must be set before init because parsing consults it.
 */
package quabedex.interview.conditions;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qactions.PBarAction;
import quabedex.interview.quotas.QuotaGroup;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.singletons.TrueToken;

/**
 * Evaluates a condition and returns the result. Additionally, can change the progress bar and holds the
 * filter text and export settings of a filter statement.
 */
public abstract class ConditionNode
{
    /**
     * Tolerance for equals: values closer than this count as equal, so 2.00005 and 2.0 match while
     * 2.0002 and 2.0 do not.
     */
    public static final double EPSILON = 0.0001;

    /**
     * Quoted text taken from a flt statement; only the first quoted token is stored here.
     */
    private String fltText = null;
    /**
     * Set by the noexport option of a flt statement; exportFlt returns its negation.
     */
    private boolean noFltExport = false;
    /**
     * Guards init so the tokens are parsed once; it is set before parsing starts, so a failed
     * parse is not retried.
     */
    private boolean initialised = false;
    /**
     * Root of the parsed condition; stays null when no form matched, and then every evaluation
     * returns false.
     */
    private CNValueNode content = null;
    /**
     * Built from a changepbar option and performed by fltValue whenever the filter evaluates
     * false.
     */
    private PBarAction pbar = null;            //optional
    /**
     * Read while parsing, so it must be set through setRestrictNode before init; it is passed to
     * and/or/xor nodes and decides whether a bare variable is reported.
     */
    private boolean isRestrictNode;
    /**
     * True when the tokens began with flt; describe then prefixes its output with flt=.
     */
    private boolean isFilter = false;
    /**
     * Tokens still to be parsed; replaced by the stripped tokens of a flt statement and set to
     * null when init finishes.
     */
    private Token[] defTokens;


    public ConditionNode(final Token[] defTokens)
    {
        this.defTokens = defTokens;
    }


    /**
     * Splits the text with Token.split; nothing is parsed until init is called.
     */
    public ConditionNode(final String defText)
    {
        this(Token.split(defText));
    }


    /**
     * Checks whether the token line is a filter ("flt") statement.
     *
     * @param line the line's content to be tested
     * @return true if is a filter statement
     */
    private static boolean isFlt(final Token[] line)
    {
        // Requires the keyword plus at least two more tokens, because parseFltExpression starts
        // reading at the third token.
        return line.length >= 3 && line[0].isText() && line[0].is("flt");
    }


    /**
     * Some source lines may contain several pairs of parentheses around
     * the whole condition. These outer parentheses are removed to allow further processing.
     *
     * @param line string token array of some source line
     * @return the condition without enclosing parentheses
     */
    private static Token[] unpackTokens(Token[] line)
    {
        // A line holding only ((a eq 1)) is unwrapped twice to the three tokens a eq 1; a line of
        // two or more tokens is returned untouched.
        while (line.length == 1 && line[0].isParentheses()) {
            line = line[0].toArray();
        }
        return line;
    }


    /**
     * is the difference small enough?
     *
     * @param v1 number 1
     * @param v2 number 2
     * @return true if difference is less than 0.0001
     */
    public static boolean equals(final double v1, final double v2)
    {
        return Math.abs(v1 - v2) < EPSILON;
    }


    public void init(final InterviewDocument page)
    {
        // Repeat calls return at once, so the content and any changepbar action are created only
        // once.
        if(initialised) {
            return;
        }
        initialised = true;

        final ApplicationContext context = page.getApplicationContext();
        String debugMsg = "";

        // The condition text is rendered only in debug mode; otherwise the syntax error reported
        // in finally carries an empty suffix.
        if(context.debug()) {
            debugMsg = Token.getString(defTokens);
            printDebugInfoMsg(context, debugMsg);
        }

        // Every early return still passes through finally, which reports a null content as a
        // syntax error, initialises a parsed content and releases the tokens.
        try {

            // An empty token array leaves content null, so finally reports it as invalid.
            if(defTokens.length <= 0) {
                return;
            }

            Token[] line = defTokens;

            isFilter = isFlt(line);

            if(isFilter) {
                // Removes flt and its options, leaving only the condition tokens.
                line = parseFltExpression(page, line);
            }

            /* top level parentheses are a real saviour. */
            line = unpackTokens(line);

            // Existence form: a keyword followed by one parenthesised argument, such as exists
            // (x); an unknown keyword yields null and parsing falls through to the next form.
            if(line.length == 2 && line[1].isParentheses()) {
                content = parseExistenceConditions(page, line);
            }

            if(content != null) {
                return;
            }

            // A single token may be true, false, validquotavars, or the name of a quota group or
            // variable.
            if(line.length == 1) {
                content = parseSingleTokenExpression(page, context, line);
            }

            if(content != null) {
                return;
            }

            /* OR or AND */
            /* Top level parentheses were removed, therefore the top level logic statements are the same */
            line = unpackTokens(line);
            // Splitting on and/or/xor is tried before not and comparisons, so a line containing a
            // top-level logic keyword never reaches parseCompareNode.
            content = parseLogicExpression(line);

            if(content != null) {
                return;
            }

            // Only the tokens inside the parentheses after not are handed to the not node.
            if(isNot(line)) {
                content = new CN_NOT_Node(this, line[1].toArray(), page);
            }

            if(content != null) {
                return;
            }

            // Last resort; returns null when no comparison keyword is found, leaving the condition
            // invalid.
            content = parseCompareNode(page, line);

        }
        finally {
            if(content == null) {
                page.syntaxErrorOnDebug("Invalid condition #2: " + debugMsg);
            }
            else {
                // The nested nodes are initialised only after the whole root has been built.
                content.init(page);
            }
            //dereference defining token array
            defTokens = null;
        }
    }


    private void debugCompareContentStrings(ApplicationContext ctx, final String orgCode)
    {
        if(orgCode.startsWith(" strcmp ")) {
        }

        final String compareString = describe();

        ctx.println("summary-------------------");
        ctx.println(">>>>  " + orgCode);
        ctx.println("<<<<  " + compareString);

        String clean1 = debugClean(orgCode);
        String clean2 = debugClean(compareString);

        if(!clean1.equals(clean2)) {
            ctx.syntaxErrorOnDebug("##ORG " + clean1);
            ctx.syntaxErrorOnDebug("##NEW " + clean2);
            ctx.println(describe());
        }
        ctx.println("---------------------------");
        ctx.println("");
    }


    private String debugClean(final String s)
    {
        return s.toLowerCase().replace("\t", "").replace("\"", "").replace(" ", "")
                .replace("(", "").replace(")", "").replace("[", "").replace("]", "");
    }


    /**
     * Printed only in debug mode; the prefix comes from getCheckScriptText, which subclasses
     * override to name their kind of condition.
     */
    protected void printDebugInfoMsg(final ApplicationContext context, final String debugMsg)
    {
        if(context.debug()) {
            context.println(getCheckScriptText() + debugMsg);
        }
    }


    protected String getCheckScriptText()
    {
        return "initializing condition:  ";
    }


    private CNValueNode parseExistenceConditions(final InterviewDocument page, final Token[] line)
    {
        // Keyword matching ignores case; the contents of the parenthesised token become the
        // argument of the created node.
        switch(line[0].toLowerCase()) {
            case "containstext":
                return new CNContainsTextNode(line[1].toArray(), page);
            case "exists":
                return new CNVarExistsNode(this, line[1].toArray(), page);
            case "haslabel":
                return new CNHasLabelNode(line[1].toArray(), page);
            case "nodeexists":
                return new CNNodeExistsNode(line[1].toArray(), page);
            default:
                return null;
        }

    }


    /**
     * For the tokens after the first two, (a eq 1) "Shown" noexport changepbar (5) leaves just (a
     * eq 1), with fltText Shown, noFltExport set and a PBarAction built with 5. The stripped
     * tokens are stored in defTokens and also returned as a separate array.
     */
    private Token[] parseFltExpression(final InterviewDocument page, final Token[] line)
    {
        //don't use a Stack here! it will reverse the conditions!
        final List<Token> tmpList = new LinkedList<>();

        // Starts at index 2 to skip the flt keyword and the token after it.
        for(int i = 2; i < line.length; i++) {
            boolean skipCurrentToken = false;

            switch(line[i].getTypeTok()) {

                case QUOTE:
                    if(fltText != null) {
                        page.syntaxErrorOnDebug("filter text defined several times");
                    }
                    else {
                        fltText = line[i].getText();
                        skipCurrentToken = true;

                    }
                    break;
                case TEXT:
                    // noexport is matched ignoring case, while changepbar uses Token.is; a
                    // repeated noexport is reported and still dropped.
                    if(line[i].equalsIgnoreCase("noexport")) {
                        if(noFltExport) {
                            page.syntaxErrorOnDebug("noexport defined several times");
                        }
                        else {
                            noFltExport = true;
                        }
                        skipCurrentToken = true;

                    }
                    else if(line[i].is("changepbar")) {
                        if(pbar != null) {
                            page.syntaxErrorOnDebug("changepbar defined several times");
                            skipCurrentToken = true;
                        }
                        else {
                            // Consumes the following token as the argument, so neither the keyword
                            // nor its argument is added to the condition.
                            i++;
                            if(i < line.length && line[i].isParentheses()) {
                                final Token[] changePBar = line[i].toArray();

                                // The argument must reduce to one token under Token.trimNumerical;
                                // spaces are removed before it is parsed as an int.
                                if(Token.trimNumerical(changePBar).length == 1) {
                                    final String textStr = Token.getString(changePBar);
                                    final String valueStr = StringUtils.remove(textStr, " ");
                                    final int n = ParserTools.parseInt(valueStr);

                                    // Zero creates no action and falls through to the invalid
                                    // changepbar report; otherwise the action is built over a lone
                                    // true token and initialised at once with the page's
                                    // progress-bar properties.
                                    if(n != 0) {
                                        pbar = new PBarAction(new Token[] { TrueToken.getInstance() }, n, page.pBarProperties());
                                        pbar.init(page);
                                        skipCurrentToken = true;
                                    }
                                }
                            }
                            if(!skipCurrentToken) {
                                page.syntaxErrorOnDebug("invalid changepbar statement");
                            }
                            skipCurrentToken = true;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Tokens of any other type, and text that is not an option, stay in the condition.
            if(!skipCurrentToken) {
                tmpList.add(line[i]);
            }
        }
        defTokens = tmpList.toArray(new Token[0]);
        return tmpList.toArray(new Token[0]);
    }


    private boolean isNot(final Token[] line)
    {
        // Matches not followed by exactly one parenthesised token, ignoring case; not a eq 1
        // without parentheses does not match.
        return line.length == 2 && line[0].equalsIgnoreCase("not") && line[1].isParentheses();
    }


    private CNValueNode parseCompareNode(final InterviewDocument page, final Token[] line)
    {
        //SeparatorNodes
        for(int sepIndex = 0; sepIndex < line.length; sepIndex++) {
            if(line[sepIndex].isText()) {
                switch(line[sepIndex].toLowerCase()) {
                    case "eq":
                        return new CN_EQ_Node(line, sepIndex, page);
                    case "lt":
                        return new CN_LT_Node(line, sepIndex, page);
                    case "gt":
                        return new CN_GT_Node(line, sepIndex, page);
                    case "ge":
                        return new CN_GE_Node(line, sepIndex, page);
                    case "le":
                        return new CN_LE_Node(line, sepIndex, page);
                    case "ne":
                        return new CN_NE_Node(line, sepIndex, page);
                    case "in":
                        return new CN_IN_Node(line, sepIndex, page);
                    case "inlistfile":
                        // inlistfile needs exactly three tokens, the variable name, the keyword
                        // and the list address; any other length makes the condition invalid.
                        if(line.length == 3) {
                            final String varName = line[0].getText();
                            final String addrStr = line[2].getText();
                            return new CN_LISTFILE_Node(varName, addrStr, page);
                        }
                        return null;
                }
            }
        }
        return null;
    }


    private CNValueNode parseLogicExpression(final Token[] line)
    {
        // An and is returned at once at its first position, while or and xor only record their
        // first positions; in a or b and c the split is at index 3, the and.
        int orIndex = -1, xorIndex = -1;

        for(int i = 0; i < line.length; i++) {
            if(line[i].isText()) {
                switch(line[i].getText().toLowerCase()) {
                    case "and":
                        return new CN_AND_Node(isRestrictNode, line, i);
                    case "or":
                        if(orIndex == -1) {
                            orIndex = i;
                        }
                        break;
                    case "xor":
                        if(xorIndex == -1) {
                            xorIndex = i;
                        }
                        break;
                }
            }
        }

        // The split therefore prefers and, then or, then xor.
        if(orIndex != -1) {
            return new CN_OR_Node(isRestrictNode, line, orIndex);
        }
        if(xorIndex != -1) {
            return new CN_XOR_Node(isRestrictNode, line, xorIndex);
        }
        return null;
    }


    private CNValueNode parseSingleTokenExpression(
            final InterviewDocument page, final ApplicationContext context, final Token[] line)
    {
        //single node
        switch(line[0].toLowerCase()) {

            case "false":
                return new CN_FALSE();
            case "true":
                return new CN_TRUE();
            case "validquotavars":
                // The validation node is initialised here, as soon as it is created.
                CNValueNode validationNode = new CNQuotaValidationNode();
                validationNode.init(page);
                return validationNode;
            default:
                final String name = line[0].getText();
                // A quota group name takes priority over a variable of the same name, and the
                // quota group itself serves as the node.
                final QuotaGroup quota = page.getQuotaGroup(name);
                if(quota != null) {
                    return quota;
                }
                final NamedVariable var = page.getVariableWithoutCheck(name);
                if(var != null) {
                    // A bare variable is reported outside restrict nodes, but it still becomes the
                    // content.
                    if(!this.isRestrictNode()) {
                        context.syntaxErrorOnDebug("Invalid condition #1: " + getTokenArrayAsString());
                    }
                    return new CN_VAR_NODE(var);
                }
                return null;
        }

    }


    public boolean exportFlt()
    {
        return !noFltExport;
    }


    /**
     * get filter state
     *
     * @return true if question may be shown.
     */
    public boolean fltValue()
    {
        // Null content counts as false.
        boolean result = (content != null) && content.fltValue();
        // The progress-bar action runs on every call that yields false, not only the first.
        if(pbar != null && result == false) {
            pbar.perform();
        }
        return result;
    }


    public boolean hasValue(final ValueHolder value)
    {
        // Delegates to the parsed content; false when parsing produced none.
        return (content != null) && content.hasValue(value);
    }


    public boolean hasValueBetween(final ValueHolder valueFrom, final ValueHolder valueTo)
    {
        return (content != null) && content
                .hasValueBetween(valueFrom, valueTo);
    }


    /**
     * Encoding for developers: return the condition in original token array encoding
     *
     * @return the defining tokens as text, or the description once they have been released
     */
    public String getTokenArrayAsString()
    {
        // Before init this is the token text, stripped of flt options if any; after init the
        // tokens are gone and the parsed description is returned.
        if(defTokens == null) {
            return describe();
        }
        return Token.getString(defTokens);
    }


    /**
     * Describes the parsed condition including its filter settings.
     *
     * @return the description of the condition
     */
    public String describe()
    {
        // A filter with text Shown, noexport and changepbar gives flt=<content> "Shown" noexport
        // changepBar(k). Any exception while describing, such as one from a null content, is
        // returned as text.
        if(initialised) {
            try {
                final StringBuilder desc = new StringBuilder();
                if(isFilter) {
                    desc.append("flt=");
                }

                desc.append(content.describe());

                if(!StringTools.nullOrEmpty(fltText)) {
                    desc.append(" \"");
                    desc.append(fltText);
                    desc.append("\"");
                }
                if(noFltExport) {
                    desc.append(" noexport");

                }
                if(pbar != null) {
                    desc.append(" changepBar(").append(getPBar().getK()).append(")");
                }
                return desc.toString();
            } catch(final Exception e) {
                return "Exception ConditionNode = " + e.getMessage();
            }
        }
        // Before init the raw tokens are appended to a marker.
        return "###CondNotInitialized()### =" + Token.getString(defTokens);
    }


    public String getFltText()
    {
        return fltText;
    }


    public boolean isRestrictNode()
    {
        return isRestrictNode;
    }


    public void setRestrictNode(boolean isRestrictNode)
    {
        this.isRestrictNode = isRestrictNode;
    }


    public String getGTCScriptString()
    {
        // Starts from the token text, or the description after init; indexed references are then
        // quoted even with spaces inside the brackets, so q7 [ 3 ] becomes "q7 $3".
        String scriptString = getTokenArrayAsString();

        // Everything from the changepbar keyword on, found ignoring case, is cut together with the
        // character before it; a match at position 0 is not cut.
        final int changepbar = StringUtils.indexOfIgnoreCase(scriptString, "changepbar");
        if(changepbar > 0) {
            scriptString = scriptString.substring(0, changepbar - 1);
        }

        //choice: id[1] becomes "id $1"
        return scriptString.replaceAll("([^\\s()]+)\\s*\\[\\s*(\\d+)\\s*]", "\"$1 \\$$2\"");
    }


    public String getJsonExportString()
    {
        String scriptString = getTokenArrayAsString();

        // Same changepbar cut as getGTCScriptString, but indexed references are left as they are.
        final int changepbar = StringUtils.indexOfIgnoreCase(scriptString, "changepbar");
        if(changepbar > 0) {
            scriptString = scriptString.substring(0, changepbar - 1);
        }

        return scriptString;
    }


    /**
     * Null unless a valid changepbar option was parsed.
     */
    public PBarAction getPBar()
    {
        return pbar;
    }
}
