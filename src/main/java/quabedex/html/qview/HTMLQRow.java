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
 * Places its children side by side, all starting on the same template row.
 */
class HTMLQRow extends HTMLQContainer
{

    HTMLQRow(QScreen parentScreen,
            Token[] container, Map<String, Question> questions, QScreenProperties properties,
            ApplicationContext appcontext, ElementList elementlist)
    {

        super(container, questions, properties, parentScreen, appcontext, elementlist, CONTAINER.row);
    }

    @Override
    public int[] getContentDimensions()
    {
        // Returns {columns, rows}: the sum of child widths and the tallest child. A plain element
        // counts its span in columns, or 1 when the span is 0, and one row. Span-0 and span-2
        // elements beside a column of {1,3} give {4,3}.
        int[] dimensions =
        {
            0, 0
        },
                elemdimensions;
        int width, height;
        List<QScreenElement> renderElements = container.getElements(true);

        for (QScreenElement elem : renderElements)
        {
            width = elem.getSpan() == 0 ? 1 : elem.getSpan();
            height = 1;

            if (elem instanceof HTMLQContainer)
            {
                elemdimensions = ((HTMLQContainer) elem).getContentDimensions();
                width = elemdimensions[0];
                height = elemdimensions[1];
            }

            // add the width of the current element
            dimensions[0] += width;

            // use the current height as max height
            if (height > dimensions[1])
            {
                dimensions[1] = height;
            }
        }

        return dimensions;
    }

    @Override
    public int[] createTableTemplate(LinkedHashMap<Integer, LinkedList<HTMLScreenContent>> template, int row, int[] dimensions, boolean stretchAllowed)
    {

        // keep track of max rows used by this row
        int[] spans =
        {
            0, 0
        };

        // no template maps provided, just return the calculated template size
        if (template == null)
        {
            return spans;
        }

        // These are the columns still available from the parent; only the last child may use what
        // remains.
        int colspansleft = dimensions[0];
        int[] spanauto, dimsauto = getContentDimensions();
        QScreenElement elem;
        HTMLScreenContent rowDef;
        LinkedList<HTMLScreenContent> rowContent;
        HTMLQContainer container;
        List<QScreenElement> renderlist = this.container.getElements(true);

        // set the row span of this row, when the available row span is not provided, set the row span
        // to the natual existing row span this row needs
        int span,
         rowspan = stretchAllowed ? dimensions[1] : dimsauto[1];
        // Every plain cell in this row gets this rowspan, so all children have the same height.
        spans[1] = rowspan;

        boolean allowchildstrechout;
        int childElementIndex;
        for (childElementIndex = 0; childElementIndex < renderlist.size(); childElementIndex++)
        {

            // set strechout flag
            allowchildstrechout = childElementIndex == renderlist.size() - 1;

            if (allowchildstrechout)
            {
                dimsauto[0] = colspansleft;
                dimsauto[1] = rowspan;
            }

            elem = renderlist.get(childElementIndex);
            if (elem instanceof HTMLQContainer)
            {
                container = (HTMLQContainer) elem;

                // set the template, and get the dimensions it uses
                spanauto = container.createTableTemplate(template, row, dimsauto, allowchildstrechout);

                // keep track of the max rows
                if (spanauto[1] > spans[1])
                {
                    spans[1] = spanauto[1];
                }

                // increase total columns spanned by this row
                spans[0] += spanauto[0];

                // decrease the number of columns free
                colspansleft -= spanauto[0];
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
                rowDef.setRowspan(rowspan);

                // An explicit span sets the colspan. Stretching applies only to the last child and
                // only when more than one column remains; otherwise the cell takes one column.
                // With 5 columns, span 2 then span 0, the second cell gets colspan 3.
                if ((span = elem.getSpan()) > 0)
                {
                    rowDef.setColspan(span);

                    // increast total columns spanned by this row
                    spans[0] += span;

                    colspansleft -= span;
                } else if (allowchildstrechout && colspansleft > 1)
                {
                    // strechout of the row
                    rowDef.setColspan(colspansleft);

                    // increase residual columns of row
                    spans[0] += colspansleft;

                    colspansleft = 0;
                } else
                {
                    // the element occupies a single column
                    colspansleft--;
                    spans[0]++;
                }
            }
        }

        return spans;
    }
}
