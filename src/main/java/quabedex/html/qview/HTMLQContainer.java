/*
 * Lays out a row or a column of screen elements as an HTML table and passes the interview logic on
 * to a wrapped QContainer. Most methods forward directly to that container. The table layout is
 * left to the subclasses, which supply getContentDimensions and createTableTemplate. addToForm
 * first asks for the dimensions, then has the subclass fill a map from row index to the cells that
 * start in that row. It then writes one tr for each row index from 0 to the highest key and one td
 * for each cell. Header, body, component and filter calls are passed to each child cast as
 * HTMLQElement, so every child must be one.
 */
package quabedex.html.qview;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.StringList;
import quabedex.base.enums.CONTAINER;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.ElementList;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * Base class for HTMLQRow and HTMLQColumn implementations.
 */
public abstract class HTMLQContainer extends HTMLQElement
{
    /**
     * Owns the parsed child elements; subclasses read its render list through getElements(true)
     * when they size and place cells.
     */
    protected QContainer container;

    public HTMLQContainer(Token[] token, Map<String, Question> questions,
            QScreenProperties properties, QScreen parentScreen,
            ApplicationContext appcontext,
            ElementList elementlist, CONTAINER type)
    {
        super(properties);
        // Each container builds its own QContainer from the tokens and passes its CONTAINER type,
        // which the subclasses fix as row or column.
        container = new QContainer(token, questions, properties, parentScreen, appcontext, elementlist, type);
    }

    @Override
    public void performPreAssertActBlk()
    {
        container.performPreAssertActBlk();
    }

    @Override
    public void getReportDefinition(List<JQuestion> definitionList)
    {
        container.getReportDefinition(definitionList);
    }

    @Override
    public void getReportData(List<JAnswer> jAnswerList)
    {
        container.getReportData(jAnswerList);
    }

    @Override
    public void getNotFilteredQuestionNames(Set<String> nameSet)
    {
        container.getNotFilteredQuestionNames(nameSet);
    }

    @Override
    public void cleanData(Set<String> notCleanQuestionNames)
    {
        container.cleanData(notCleanQuestionNames);
    }

    @Override
    public void getVarList(List<NamedVariable> e)
    {
        container.getVarList(e);
    }

    @Override
    public void countQuestions(Map<String, NamedCounter> counter)
    {
        container.countQuestions(counter);
    }

    @Override
    public boolean hasRandomContent()
    {
        return container.hasRandomContent();
    }

    @Override
    public String getOrder()
    {
        return container.getOrder();
    }

    @Override
    public void setOrder(String order, InterviewDocument doc)
    {
        container.setOrder(order, doc);
    }

    @Override
    public String getSortId()
    {
        return container.getSortId();
    }

    @Override
    public void setSortId(String id)
    {
        container.setSortId(id);
    }

    @Override
    public void setSortOrder(String id)
    {
        container.setSortOrder(id);
    }

    @Override
    public void shuffle()
    {
        container.shuffle();
    }

    @Override
    public void setNotFlt()
    {
        // Walks getElements() without the flag, unlike the rendering methods, which use the render
        // list. Only children whose filter condition holds are marked as not filtered.
        for (QScreenElement elem : container.getElements())
        {
            // A child that is not an HTMLQElement makes this cast throw ClassCastException.
            HTMLQElement e = (HTMLQElement) elem;
            if (e.fltCondition())
            {
                e.setNotFlt();
            }
        }
    }

    @Override
    public void addComponents(LinkedList<QComponent> componentList)
    {
        for (QScreenElement elem : container.getElements())
        {
            HTMLQElement e = (HTMLQElement) elem;
            e.addComponents(componentList);
        }
    }

    @Override
    public void addToHeader(InterviewDocument doc, StringList page)
    {
        HTMLQElement e;
        // Only the render list is visited, so header content follows the same element set that the
        // table is built from.
        for (QScreenElement elem : container.getElements(true))
        {
            e = (HTMLQElement) elem;
            e.addToHeader(doc, page);
        }
    }

    @Override
    public void addToBody(InterviewDocument doc, StringList page)
    {
        HTMLQElement e;
        for (QScreenElement elem : container.getElements(true))
        {
            e = (HTMLQElement) elem;
            e.addToBody(doc, page);
        }
    }

    /**
     * Renders the content of this container as a table into the form
     */
    @Override
    public void addToForm(StringList page, AssertionResult result, boolean demo, InterviewDocument doc)
    {
        String tdcss, row, col;

        int rowspan, rowmax = 0, rowidx;
        int rownum = 0, cellnum;

        // use a serialized dimension to render, as screen design adjustments
        // cannot change this like the elements can
        int[] dimensions = getContentDimensions();

        // Maps a table row index to the cells that begin in that row. Rows covered only by a
        // rowspan from above get no key.
        LinkedHashMap<Integer, LinkedList<HTMLScreenContent>> template = new LinkedHashMap<>();

        // create the template to render
        this.createTableTemplate(template, 0, dimensions, false);

        // acquire the highest row index of the template
        for (Integer index : template.keySet())
        {
            // Keys can skip values, so the highest row is found by scanning rather than from the
            // map size. For example, a column whose first child spans 3 rows puts it at row 0 and
            // the next child at row 3; the keys are {0, 3}, so rowmax is 3.
            if (index != null && index > rowmax)
            {
                rowmax = index;
            }
        }

        // acquire the current row/columns
        LinkedList<HTMLScreenContent> cells;

        // render this table
        page.add("  <table class=\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSCREEN) + "\">");
        // The bound is inclusive, and every index up to rowmax gets a tr even when it has no key,
        // so in the example rows 1 and 2 are written as empty tr elements.
        for (rowidx = 0; rowidx <= rowmax; rowidx++)
        {
            // Returns null for rows that are fully covered by a rowspan from an earlier row.
            cells = template.get(rowidx);

            // start a row
            page.add(String.format("    <tr class=\"%s-%d\">", HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSCREENROW, HTMLTools.CSSClass.QSCREENROW), ++rownum));

            // print the row; rows covered by a rowspan may have no cells of their own
            cellnum = 0;
            if (cells != null)
            {
                for (HTMLScreenContent rowelem : cells)
                {
                    cellnum++;
                    rowspan = rowelem.getRowspan();
                    // A rowspan of 0 or less counts as 1. The attribute is written only above 1,
                    // so rowspan 1 writes nothing and colspan 3 writes colspan="3".
                    rowspan = rowspan > 1 ? rowspan : 1;

                    row = rowspan > 1 ? " rowspan=\"" + rowelem.getRowspan() + "\"" : "";
                    col = rowelem.getColspan() > 1 ? " colspan=\"" + rowelem.getColspan() + "\"" : "";

                    //assign a cellspecific css class
                    tdcss = HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QSCREENCELL, HTMLTools.CSSClass.QSCREENCELL);
                    // The class gets row and cell suffixes, so the first cell of the second row
                    // ends in "-2-1". The counters start at 1 even though the template indexes
                    // start at 0.
                    page.add(String.format("      <td class=\"%s-%d-%d\"%s%s>", tdcss, rownum, cellnum, row, col));
                    // A filtered element still gets an empty td, which keeps the grid aligned with
                    // the spans in the template; ignoreFilter renders every cell.
                    if (rowelem.getView().fltCondition() || doc.ignoreFilter())
                    {
                        rowelem.getView().addToForm(page, result, demo, doc);
                    }
                    page.add("      </td>");
                }
            }
            // close the row
            page.add("    </tr>");
        }

        page.add("  </table>");
    }

    @Override
    public void isValid(AssertionResult result, int assertType)
    {
        container.isValid(result, assertType);
    }

    @Override
    public void initConditions(InterviewDocument doc)
    {
        container.initConditions(doc);
    }

    @Override
    public void getQuestionList(List<Question> result)
    {
        container.getQuestionList(result);
    }

    @Override
    public void init_show(SCREENRENDERREASON renderreason) throws Exception
    {
        container.init_show(renderreason);
    }

    @Override
    public TextEntity getQText()
    {
        return container.getQText();
    }

    @Override
    public TextEntity getPreHelptext()
    {
        return container.getPreHelptext();
    }

    @Override
    public TextEntity getPostHelptext()
    {
        return container.getPostHelptext();
    }

    @Override
    public TextEntity getPreInterviewerHelptext()
    {
        return container.getPreInterviewerHelptext();
    }

    @Override
    public TextEntity getPostInterviewerHelptext()
    {
        return container.getPostInterviewerHelptext();
    }

    @Override
    public void captureData(RequestParams getParams, InterviewDocument doc)
    {
        // The two-argument form passes false as the clone-detected flag.
        container.captureData(getParams, doc, false);
    }

    @Override
    public void captureData(RequestParams getParams, InterviewDocument doc, boolean cloneDetected)
    {
        container.captureData(getParams, doc, cloneDetected);
    }

    @Override
    public void performBackActionList()
    {
        container.performBackActionList();
    }

    @Override
    public void performContinueActionList()
    {
        // The continue action is passed to the container's performActionList.
        container.performActionList();
    }

    /**
     * Returns {columns, rows}, the natural size of the content. The subclasses sum along their own
     * direction and take the maximum across it.
     */
    public abstract int[] getContentDimensions();

    /**
     * Places the children into the template from the given start row and returns the {columns,
     * rows} they used; a null template returns {0, 0}. When the flag is set, the given dimensions
     * are used in place of the natural size, and the last child may stretch to fill the space that
     * is left.
     */
    public abstract int[] createTableTemplate(LinkedHashMap<Integer, LinkedList<HTMLScreenContent>> template, int row, int[] dimensions, boolean allowelemstrechout);
}
