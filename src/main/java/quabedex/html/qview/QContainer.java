/*
 * Builds a row or column of screen elements from a token list and forwards the interview lifecycle
 * to them. The constructor fills content either from a range "A to B" of questions or from a
 * sequence of question names, nested row()/column() groups and attribute keywords that modify the
 * element added just before them. Calls such as initConditions, init_show, captureData, validation
 * and reporting are passed to each child in content order. A second list, shuffled, holds the
 * display order; shuffle, order or setOrder fill it, and getOrder/setOrder turn it into a string
 * and back so that order can be saved and restored.
 */
package quabedex.html.qview;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.StringList;
import quabedex.base.enums.CONTAINER;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.StringTools;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

public class QContainer {
    /**
     * TOP and LEFT are both 1, and BOTTOM and RIGHT are both 3, so a value alone does not tell
     * which axis it belongs to.
     */
    public static final int TOP = 1;
    public static final int LEFT = 1;
    public static final int CENTER = 2;
    public static final int BOTTOM = 3;
    public static final int RIGHT = 3;
    public static final int ROW = 1;
    public static final int COLUMN = 2;

    /**
     * content keeps parse order and is what every forwarding loop walks; shuffled starts empty and
     * is replaced by shuffle, order or setOrder.
     */
    protected LinkedList<QScreenElement> content = new LinkedList<>();
    protected LinkedList<QScreenElement> shuffled = new LinkedList<>();

    /**
     * sortId is this container's own key when it is nested in a parent whose sort order picks
     * children by id.
     */
    protected String sortId;
    protected ISortableSource sortOrder;
    /**
     * Holds the raw sort source name until initConditions resolves it into sortOrder; order does
     * nothing before that.
     */
    protected String sortSrcString;

    private CONTAINER type;

    public QContainer(Token[] tokens, Map<String,Question> map, QScreenProperties screenProperties, QScreen qScreen, ApplicationContext ctx, ElementList referencedElements, CONTAINER type) {
        this.type = type;

        //check for "to" command
        boolean isRangeCommand = false;
        // Exactly three tokens with "to" in the middle are read as a range, so "q3 to q7" takes
        // the range path, while a list containing "to" among other tokens does not.
        if ((tokens.length == 3) && (tokens[1].equalsIgnoreCase("to"))) {
            if (map.containsKey(tokens[0].getText()) && map.containsKey(tokens[2].getText())) {
                boolean inRange = false;
                boolean lastQuestion = false;

                // The range follows the iteration order of map.values(), not the order of the
                // names in the tokens.
                Iterator<Question> it = map.values().iterator();

                while (it.hasNext()) {
                    Question q = it.next();

                    if (q.getName().equals(tokens[0].getText()) || q.getName().equals(tokens[2].getText()))
                            lastQuestion = true;
                    else
                        lastQuestion = false;

                    // the first boundary opens the range, the second one closes it
                    if (!inRange && lastQuestion) {
                        inRange = true;
                        // Resetting the flag here keeps the loop from breaking on the opening
                        // boundary; the closing boundary sets it again, is added below, then ends
                        // the loop. For example, values q1..q5 with "q2 to q4" yield q2, q3, q4.
                        lastQuestion = false;
                    }

                    if (inRange) {
                        content.add(q.getView());
                    }

                    if (lastQuestion)
                        break;
                }
            } else {
                ctx.syntaxErrorOnDebug("Screen " + qScreen.getName() + ": Invalid range of questions");
            }

            // Set even when the range is invalid, so the three tokens are never parsed as ordinary
            // names.
            isRangeCommand = true;
        }

        if (!isRangeCommand) {
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].toLowerCase();

                switch (token) {
                    case "sortid":
                        // "sortid = x" uses three tokens: the index steps past the keyword and "="
                        // so the value is read, and the loop increment moves past it.
                        ++i;
                        if(tokens[i].isAssign()) {
                            ++i;
                            if(this.content.isEmpty()) {
                                ctx.syntaxErrorOnDebug("Invalid screen. Missing row/column before 'sortid' attribute.");
                            } else {
                                // Attribute keywords modify the most recently added element, so
                                // they must follow the row, column or question they belong to.
                                this.content.getLast().setSortId(tokens[i].getText());
                            }
                        } else {
                            ctx.syntaxErrorOnDebug("Invalid screen. Syntax error at 'sortid', missing '='.");
                        }
                        break;

                    case "sortorder":
                        ++i;
                        if(tokens[i].isAssign()) {
                            ++i;
                            if(this.content.isEmpty()) {
                                ctx.syntaxErrorOnDebug("Invalid screen. Missing row/column before 'sortorder' attribute.");
                            } else {
                                this.content.getLast().setSortOrder(tokens[i].getText());
                            }
                        } else {
                            ctx.syntaxErrorOnDebug("Invalid screen. Syntax error at 'sortorder', missing '='.");
                        }
                        break;

                    case "random":
                        if(this.content.isEmpty()) {
                            ctx.syntaxErrorOnDebug("Invalid screen. Missing row/column before 'random' attribute.");
                        } else {
                            this.content.getLast().setRandom(true);
                        }
                        break;

                    case "column":
                        i++;

                        if((type == CONTAINER.column) && (ctx.debug())){
                            ctx.syntaxError("Invalid screen. 'column()' as child of 'column()' is forbidden.");
                        }

                        // The body is expected in the following parenthesized token; if it is
                        // anything else, nothing is added, but that token is still consumed.
                        if (tokens[i].isParentheses()) {
                            content.add(ctx.createQColumn(qScreen, tokens[i].toArray(), map, screenProperties, qScreen, referencedElements));
                        }
                        break;

                    case "row":
                        i++;

                        if((type == CONTAINER.row)){
                            ctx.syntaxErrorOnDebug("Invalid screen. 'row()' as child of 'row()' is forbidden.");
                        }

                        if (tokens[i].isParentheses()) {
                            content.add(ctx.createQRow(qScreen, tokens[i].toArray(), map, screenProperties, qScreen, referencedElements));
                        }
                        break;

                    default:
                        String questionName = tokens[i].getText();
                        // A span stays 0 unless a bracket holding exactly one positive integer
                        // follows the name; for "q1 [2]" span becomes 2, while "q1 [0]" or "q1 [1
                        // 2]" leave it 0.
                        int span = 0;

                        if (tokens.length > i + 1) {
                            if (tokens[i + 1].isSquareBrackets()) {
                                List<Token> spanList = ((ITokenConductor) tokens[i + 1]).getTokens();

                                if (spanList.size() == 1) {
                                    int scanned_span = spanList.get(0).toInt();
                                    if (scanned_span > 0)
                                        span = scanned_span;
                                }
                                else {
                                    // since this does not have an influence on further scanning,
                                    // just report the error
                                    if (ctx.debug())
                                        ctx.syntaxError(String.format("Invalid screen syntax: %s%s.", tokens[i].getText(), tokens[i + 1].getText()));
                                }

                                // The bracket token is consumed whether or not its contents were
                                // valid, so it is never read as a question name.
                                i++;
                            }
                        }

                        // Questions already placed in referencedElements are skipped, so the same
                        // question is not added twice through this shared list.
                        if (!referencedElements.containsQuestion(questionName)) {
                            Question q = map.get(questionName);

                            if (q == null) {
                                ctx.syntaxErrorOnDebug("Element " + questionName + " in screen " + qScreen.getName() + " not found");
                            } else {
                                // The span is written onto the question's view object itself, so
                                // the last container that adds the question decides its span.
                                q.getView().setSpan(span);
                                content.add(q.getView());
                            }
                        }

                        break;
                } // switch
            } // for
        }

        //issue a warning if the container is empty
        if ((ctx.debug())) {
            if (content.size() == 0)
                ctx.warning("Screen " + qScreen.getName() + ": Empty row or column");
        }
    }

    public LinkedList<QScreenElement> getElements() {
        return content;
    }

    public LinkedList<QScreenElement> getElements(boolean shuffled) {
        return shuffled ? this.shuffled : content;
    }

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public void setSortOrder(String sortSrcString) {
        this.sortSrcString = sortSrcString;
    }

    public void initConditions(InterviewDocument document) {
        // Resolves the sort source by name; it must run before init_show, or order will leave
        // shuffled untouched.
        if(this.sortSrcString != null) {
            this.sortOrder = document.getSortSrc(this.sortSrcString);
        }

        Set<String> sortIdList = new HashSet<>();
        ApplicationContext ctx = document.getApplicationContext();

        for(QScreenElement e : this.content) {
            String sortId = e.getSortId();

            // Duplicate sortIds are only checked among direct children; a repeated id is reported
            // and every element is still initialized.
            if(StringTools.notNullOrEmpty(sortId)) {
                if(!sortIdList.contains(sortId)) {
                    sortIdList.add(sortId);
                } else {
                    if(ctx.debug())
                        ctx.syntaxErrorOnDebug(String.format("Duplicate sortId [%s] in screen", sortId));
                }
            }

            e.initConditions(document);
        }
    }

    public void performPreAssertActBlk() {
        for (QScreenElement e : content)
            e.performPreAssertActBlk();
    }

    /**
     * Children are prepared first so that nested containers build their own order before this
     * container sorts its elements.
     */
    public void init_show(SCREENRENDERREASON rr) throws Exception {
        for (QScreenElement e : content)
            e.init_show(rr);

        //content orders
        this.order();
    }

    public void order() {
        if(this.sortOrder != null) {
            //check if the order of the screen elements should be changed
            this.shuffled = QContainer.sortScreen(this.content, this.sortOrder);
        }
    }

    /**
     * Builds a list whose order follows the sort source: for each id in that order, the first
     * element of input carrying that id is taken. With order [b, a] and input ids a, b, c the
     * result is [b, a]; elements whose id is not listed, or that have no id, are left out.
     */
    public static LinkedList<QScreenElement> sortScreen(final LinkedList<QScreenElement> input, final ISortableSource sort) {
        final StringList sortedOrder = sort.getSortOrder();
        final LinkedList<QScreenElement> screenElements = new LinkedList<>();
        // The sort order list keeps a cursor, so it is rewound before it is read.
        sortedOrder.reset();

        while(sortedOrder.hasNext()) {
            String orderId = sortedOrder.next();

            for(QScreenElement qse : input) {
                if((qse.getSortId() != null) && qse.getSortId().equals(orderId)) {
                    screenElements.add(qse);
                    break;
                }
            }
        }
        return screenElements;
    }

    public TextEntity getQText() {
        // Text and help text come from the first element only; an empty container returns null.
        if (!content.isEmpty()) {
            QScreenElement elem = content.get(0);
            return elem.getQText();
        }
        return null;
    }

    public TextEntity getPreHelptext() {
        if (!content.isEmpty()) {
            QScreenElement elem = content.get(0);
            return elem.getPreHelptext();
        }
        return null;
    }


    public TextEntity getPostHelptext() {
        if (!content.isEmpty()) {
            QScreenElement elem = content.get(0);
            return elem.getPostHelptext();
        }
        return null;
    }

    public TextEntity getPreInterviewerHelptext() {
        if (!content.isEmpty()) {
            QScreenElement elem = content.get(0);
            return elem.getPreInterviewerHelptext();
        }
        return null;
    }

    public TextEntity getPostInterviewerHelptext() {
        if (!content.isEmpty()) {
            QScreenElement elem = content.get(0);
            return elem.getPostInterviewerHelptext();
        }
        return null;
    }

    public void isValid(AssertionResult r, int assertType) {
        // Only elements for which fltCondition() returns true are validated; the rest add nothing
        // to the result.
        for (QScreenElement e : content)
            if (e.fltCondition())
                e.isValid(r, assertType);
    }

    public void captureData(RequestParams params, InterviewDocument document, boolean forced) {
        for (QScreenElement e : content)
            e.captureData(params, document, forced);
   }

    public void performBackActionList() {
        for (QScreenElement e : content)
            e.performBackActionList();
    }

    public void performActionList() {
        for (QScreenElement e : content)
            e.performContinueActionList();

    }

    public void getQuestionList(List<Question> l) {
        for (QScreenElement e : content)
            e.getQuestionList(l);
    }

    public void getNotFilteredQuestionNames(Set<String> l) {
        for (QScreenElement e : content)
            e.getNotFilteredQuestionNames(l);
    }

    public void cleanData(Set<String> filter) {
        for (QScreenElement e : content) {
            e.cleanData(filter);
        }
    }

    public void getVarList(List<NamedVariable> l) {
        for (QScreenElement e : content)
            e.getVarList(l);
    }

    public void countQuestions(Map<String, NamedCounter> countMap) {
        for (QScreenElement e : content)
            e.countQuestions(countMap);
    }

    public CONTAINER getType() {
        return type;
    }

    public void setType(CONTAINER t) {
        type = t;
    }

    public void getReportDefinition(List<JQuestion> l) {
        for (QScreenElement e : content)
            e.getReportDefinition(l);
    }

    public void getReportData(List<JAnswer> l) {
        for(QScreenElement e : content)
            e.getReportData(l);
    }

    public boolean hasRandomContent() {
        // Each element is asked whether it has random content; the first true answer ends the
        // search.
        if(this.content == null)
            return false;

        for(QScreenElement qse : this.content) {
            if(qse.hasRandomContent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Random elements are permuted among the slots that random elements held, while all other
     * elements keep their position. With content [a*, b, c*] mixed holds [a, c] and may become [c,
     * a], giving shuffled [c, b, a].
     */
    public void shuffle() {
        if(content == null)
            return;

        LinkedList<QScreenElement> mixed = new LinkedList<>();

        //collect data
        for(QScreenElement e : this.content) {
            if(e.isRandom())
                mixed.add(e);

            // Nested containers shuffle their own children; the container itself moves only if it
            // is marked random.
            if(e instanceof HTMLQContainer)
                e.shuffle();
        }

        Collections.shuffle(mixed);

        //store mixed elements
        int i = 0;
        this.shuffled = new LinkedList<>();

        for(QScreenElement e : this.content) {
            if(e.isRandom()) {
                // Walking content again and taking the next permuted element at each random slot
                // keeps non-random elements in place.
                e = mixed.get(i++);
            }

            this.shuffled.add(e);
        }
    }

    /**
     * Writes shuffled as question names separated by spaces, with each nested container in
     * parentheses, e.g. "q1 (q3 q2) q4"; an empty shuffled list gives "".
     */
    public String getOrder() {
        if(this.shuffled == null)
            return null;

        //empty string
        String result = "";

        for(QScreenElement e : this.shuffled) {
            if(e instanceof HTMLQContainer) {
                result = result.concat(String.format(" (%s)", e.getOrder()));
            } else {
                result = result.concat(String.format(" %s", ((HTMLQView)e).getQuestion().getName()));
            }
        }

        return result.trim();
    }

    /**
     * Rebuilds shuffled from a string made by getOrder. Each top-level token must match the
     * element at the same position in content, or an error is logged and shuffled is left
     * unchanged.
     */
    public void setOrder(String shuffled, InterviewDocument doc) {
        //nothing to set
        if(StringTools.nullOrEmpty(shuffled))
            return;

        Token[] messyContent = Token.split(shuffled);

        // The token count must equal the number of direct children; nested groups count as one
        // token each.
        if(messyContent.length != this.content.size()) {
            doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (screen structure changed): " + shuffled);
            return;
        }

        Map<String, QScreenElement> assignedHTMLQContent = new HashMap<>();

        //verify
        for(int i = 0; i < this.content.size(); i++) {
            // A container slot needs a parenthesized token and a question slot needs a name, so
            // any change in screen structure is detected here before anything is assigned.
            if(this.content.get(i) instanceof HTMLQContainer && messyContent[i].isText()) {
                //cannot be
                doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (screen structure changed): " + shuffled);
                return;
            }

            if(this.content.get(i) instanceof HTMLQView && messyContent[i].isParentheses()) {
                //cannot be
                doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (screen structure changed): " + shuffled);
                return;
            }

            if(messyContent[i].isText()) {
                String qName = messyContent[i].getText();

                //check if the question exists
                QScreenElement qse = this.findQView(qName);
                // Names are resolved only among direct question views, and every name is checked
                // before shuffled is replaced, so a failed restore has no partial effect.
                if(qse == null) {
                    doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (question missing): " + shuffled);
                    return;
                }

                assignedHTMLQContent.put(qName, qse);
            }
        }

        this.shuffled = new LinkedList<>();

        for(int i = 0; i < this.content.size(); i++) {
            QScreenElement e = this.content.get(i);

            if(e instanceof HTMLQContainer) {
                this.shuffled.add(e);
                // Nested containers stay at their position and restore their own order from the
                // contents of their parentheses.
                e.setOrder(Token.getString(messyContent[i].toArray()), doc);
            } else {
                String qName = messyContent[i].getText();
                this.shuffled.add(assignedHTMLQContent.get(qName));
            }
        }
    }

    /**
     * Linear search of direct children only, matching the question name; returns null for a null
     * or empty name.
     */
    private QScreenElement findQView(String qName) {
        if(this.content == null || StringTools.nullOrEmpty(qName))
            return null;

        for(QScreenElement e : this.content) {
            if(e instanceof HTMLQView && qName.equals(((HTMLQView)e).getQuestion().getName()))
                return e;
        }

        return null;
    }
}
