/*
 * Renders a single-choice grid question. It writes the inherited title block, then, when inputs
 * are created, gathers grid sizes, colours and script names from the properties into a GridParams.
 * It then passes the question's matrix to SingleGridMatrixHTMLConverter, which writes the grid
 * HTML.
 */
package quabedex.html.qview;

import quabedex.base.StringList;
import quabedex.base.grid.GridMatrix;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.screens.QScreenProperties;

class HTMLSingleGridQ extends quabedex.html.qview.HTMLGridQ
{
	public HTMLSingleGridQ(SingleGridQ q, QScreenProperties props, InterviewDocument inv)
	{
		super(q,props,inv);
	}

	@Override
	protected void _addToForm(StringList sb, boolean errorBool, boolean forceCreateInput, InterviewDocument inv)
	{
		// Called first so the title block precedes the grid; addTitle itself adds nothing when
		// inputs are not created.
		super.addTitle(sb,(HTMLProperties)properties);

		if (createInput) {
			HTMLProperties hprops=(HTMLProperties)properties;

			int itemWidth=hprops.gridItemWidth(propertyVersion);
			int buttonWidth=hprops.gridButtonWidth(propertyVersion);
			int insetWidth=hprops.gridInsetWidth(propertyVersion);
			int itemHeight=hprops.gridItemHeight(propertyVersion);
			StringList colorList=hprops.gridBGColors(propertyVersion);

			String highlightColor=hprops.highlightColor(propertyVersion);
			String errHighlightColor=hprops.gridErrorColor(propertyVersion);
			boolean highlightError=hprops.highlightGridError(propertyVersion);

			GridParams gparams=new GridParams();
			gparams.hcol=highlightColor;
			gparams.ecol=errHighlightColor;
			gparams.jsSetColor=jsSetColor;
			gparams.jsCheck=jsCheck;
			gparams.qname=question.getName();
			gparams.jsHandler=question.getJsHandler();
			gparams.openFieldSize=hprops.openFieldSize(propertyVersion);
			gparams.highlightError=highlightError;

			// The matrix is requested with redraw set when the question has errors or input
			// creation is forced.
			boolean redraw=errorBool || forceCreateInput;

			GridMatrix matrix=((GridQ)question).getMatrix(redraw);
			SingleGridMatrixHTMLConverter matrixConverter=new SingleGridMatrixHTMLConverter();

			matrixConverter.convert(sb,matrix,itemWidth,buttonWidth,insetWidth,itemHeight,colorList,highlight,gparams,inv);
		}
	}
}
