package quabedex.html.qview;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.CONTAINER;
import quabedex.base.misc.ElementList;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;
import quabedex.tokenizer.tokens.Token;

/**
 * Stacks its children vertically, each starting on a new template row below the previous one.
 */
class HTMLQColumn extends HTMLQContainer
{
    HTMLQColumn(QScreen parentScreen,
            Token[] container, Map<String, Question> questions,
            QScreenProperties properties, ApplicationContext appcontext,
            ElementList elements)
    {
        super(container, questions, properties, parentScreen, appcontext, elements, CONTAINER.column);
    }

    @Override
    public int[] getContentDimensions()
    {
        // Returns {columns, rows}: the widest child and the sum of child heights. A plain element
        // counts one column and its span in rows, or 1 when the span is 0. A span-2 element above
        // a row of {3,1} gives {3,3}.
        int[] dimensions =
        {
            0, 0
        },
                elemdimensions;
        List<QScreenElement> renderElements = container.getElements(true);

        int width, height;
        for (QScreenElement elem : renderElements)
        {
            width = 1;
            height = elem.getSpan() == 0 ? 1 : elem.getSpan();

            if (elem instanceof HTMLQContainer)
            {
                elemdimensions = ((HTMLQContainer) elem).getContentDimensions();
                width = elemdimensions[0];
                height = elemdimensions[1];
            }

            // increase span of the rows
            dimensions[1] += height;

            // increase the max column count
            if (width > dimensions[0])
            {
                dimensions[0] = width;
            }
        }

        return dimensions;
    }

    @Override
    public int[] createTableTemplate(LinkedHashMap<Integer, LinkedList<HTMLScreenContent>> template, int row, int[] dimensions, boolean allowelemstrechout)
    {

        // keep track of max columns used by this column
        int[] spans =
        {
            0, 0
        };

        // no template maps provided, just return the calculated template size
        if (template == null)
        {
            return spans;
        }

        // These are the rows still available from the parent; only the last child may use what
        // remains.
        int rowspansleft = dimensions[1];
        int[] spanauto, dimsauto = getContentDimensions();
        QScreenElement elem;
        HTMLQContainer container;
        HTMLScreenContent rowDef;
        LinkedList<HTMLScreenContent> rowContent;
        List<QScreenElement> renderlist = this.container.getElements(true);

        // set the column span of this column, when the available column span is not provided, set the column span
        // to the natual existing column span this column needs
        int span, colspan = allowelemstrechout ? dimensions[0] : dimsauto[0];
        spans[0] = colspan;

        boolean allowChildStrechout;
        int childElementIndex;
        for (childElementIndex = 0; childElementIndex < renderlist.size(); childElementIndex++)
        {

            // set strechout flag
            allowChildStrechout = childElementIndex == renderlist.size() - 1;

            if (allowChildStrechout)
            {
                dimsauto[0] = colspan;
                dimsauto[1] = rowspansleft;
            }

            elem = renderlist.get(childElementIndex);
            if (elem instanceof HTMLQContainer)
            {
                container = (HTMLQContainer) elem;

                // set the template, and get the dimensions it uses
                spanauto = container.createTableTemplate(template, row, dimsauto, allowChildStrechout);

                spans[1] += spanauto[1];

                // keep track of the max columns
                if (spanauto[0] > spans[0])
                {
                    spans[0] = spanauto[0];
                }

                // create the indexes depending on this subtemplate
                row += spanauto[1] - 1;

                // decrease the number of rows free
                rowspansleft -= spanauto[1];
            } else
            {
                rowDef = new HTMLScreenContent((HTMLQView) elem);

                // create a place to create cell definitions
                if (!template.containsKey(row))
                {
                    template.put(row, new LinkedList<HTMLScreenContent>());
                }

                rowContent = template.get(row);
                rowContent.add(rowDef);

                rowDef.setColspan(colspan);

                // An explicit span wins. Stretching applies only to the last child and only when
                // more than one row remains; otherwise the cell takes one row. With 4 rows and two
                // span-0 elements, the second gets rowspan 3.
                if ((span = elem.getSpan()) > 0)
                {
                    rowDef.setRowspan(span);

                    // increast total rows spanned by this column
                    spans[1] += span;

                    rowspansleft -= span;
                    row += span - 1;
                } else if (allowChildStrechout && rowspansleft > 1)
                {
                    // strechout of the row
                    rowDef.setRowspan(rowspansleft);

                    // increast total rows spanned by this column
                    spans[1] += rowspansleft;

                    rowspansleft = 0;
                } else
                {
                    // the element occupies a single row
                    rowspansleft--;
                    spans[1]++;
                }
            }

            // increase the row in which we check for cellspecs
            row++;
        }

        return spans;
    }
}
