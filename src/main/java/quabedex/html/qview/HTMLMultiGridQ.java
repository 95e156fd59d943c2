/*
 * Renders a multi-answer grid question as HTML, together with the JavaScript that manages its
 * single (exclusive) answers. The constructor picks deselect mode or classic mode from the
 * javascriptSingleMode property and names the script functions after the question. _addToForm
 * rebuilds jsEntities, one per group of input cells, and _addToHeader turns those entities into
 * scripts, so the form must be built first for the header to see the current cells. In classic
 * mode, _addToBody calls the generated check function once after the form.
 */
package quabedex.html.qview;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.grid.GridInputCell;
import quabedex.base.grid.GridMatrix;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.screens.QScreenProperties;

class HTMLMultiGridQ extends HTMLGridQ
{    
    /**
     * True when the single-mode property equals "deselect"; it selects per-entity createJS2
     * scripts over the one _checkSingle_ function.
     */
    private boolean singleDeselect;
    private LinkedList<HTMLMultiQJSEntity> jsEntities;

    public HTMLMultiGridQ(MultiGridQ q, QScreenProperties properties, InterviewDocument interview)
    {
        super(q, properties, interview);
        jsCheckSingle = "_checkSingle_" + question.getName();
        singleDeselect = htmlProperties.javascriptSingleMode(propertyVersion).equals("deselect");
        if (singleDeselect)
        {
        	jsSingleCheck = "checks_" + question.getName();
        	// jsCheck is reassigned only in deselect mode; otherwise it keeps the value set by the
        	// superclass.
        	jsCheck = "checkn_" + question.getName();
        }
        else
        {
        	jsSingleCheck = "__check_" + question.getName();
        }
        jsEntities = new LinkedList<HTMLMultiQJSEntity>();
    }

    @Override
    protected void _addToForm(StringList result, boolean withValues, boolean withLabels, InterviewDocument interview)
    {
    	// Cleared on every render so that repeated renders do not pile up entities from earlier
    	// passes.
    	jsEntities.clear();
    	super.addTitle(result, (HTMLProperties)properties);
    	if (createInput)
    	{
    		HTMLProperties htmlProps = (HTMLProperties)properties;
	    	int buttonWidth = htmlProps.gridItemWidth(propertyVersion);
	    	int buttonHeight = htmlProps.gridButtonWidth(propertyVersion);
	    	int textfieldWidth = htmlProps.gridInsetWidth(propertyVersion);
	    	int stepWidth = htmlProps.gridItemHeight(propertyVersion);
	    	StringList colors = htmlProps.gridBGColors(propertyVersion);
	    	String highlightColor = htmlProps.highlightColor(propertyVersion);
	    	String errorColor = htmlProps.gridErrorColor(propertyVersion);
	    	GridParams gridParams = new GridParams();
	    	gridParams.hcol = highlightColor;
	    	gridParams.ecol = errorColor;
	    	gridParams.jsSetColor = jsSetColor;
	    	gridParams.jsCheck = jsCheck;
	    	gridParams.jsSingleCheck = jsSingleCheck;
	    	gridParams.qname = question.getName();
	    	gridParams.openFieldSize = htmlProps.openFieldSize(propertyVersion);
	    	gridParams.highlightError = htmlProps.highlightGridError(propertyVersion);
    		// The matrix carries labels when either values or labels are requested.
    		boolean labels = withValues || withLabels;
    	    GridMatrix matrix = ((GridQ)question).getMatrix(labels);
    	    MultiGridMatrixHTMLConverter converter = new MultiGridMatrixHTMLConverter();
            converter.convert(result, matrix, buttonWidth, buttonHeight, textfieldWidth,
            		        stepWidth, colors, highlight, gridParams, interview);
            for (List<GridInputCell> icells : matrix.getInputCells())
            {
                HTMLMultiQJSEntity entity = new HTMLMultiQJSEntity();
            	jsEntities.add(entity);
                for (GridInputCell igcell : icells)
                {
            		// The button id joins matrix name, item value, label group index and label
            		// value, e.g. q1, 3, 0, 2 gives "bid_q1_3_0mg_2".
            		String bid = "bid_" + matrix.getName() + "_" + igcell.itemVal + "_" + igcell.labelGroupIndex + "mg_"
            				+ igcell.labelVal;
                	// Cells flagged single go to the entity's single list and all others to its
                	// normal list.
                	if (igcell.single)
                	{
                		entity.addSingle(bid);
                	}
                	else
                	{
                		entity.addNormal(bid);
                	}
                }
            }
    	}
    }
    @Override
    public void _addToHeader(StringList result)
    {
    	super._addToHeader(result);
        if (singleDeselect)
        {
        	for (HTMLMultiQJSEntity entity : jsEntities)
        	{
        		entity.createJS2(result, question.getName());
        	}
        }
        else
        {
	        // Classic mode emits one function named _checkSingle_ plus the question name; its body
	        // stays empty unless javascriptSingleCheck is set.
	        result.add("function " + jsCheckSingle + "()");
	        result.add("{");
	        if (htmlProperties.javascriptSingleCheck(propertyVersion))
	        {
	        	HTMLMultiQJSEntity.addJS(result, jsEntities);
	        }
	        result.add("}");
        }
    }
    
    @Override
    public void _addToBody(InterviewDocument interview, StringList result)
    {
    	super._addToBody(interview, result);
    	// Only classic mode has a single check function to call, so the call runs once right after
    	// the body.
    	if (!singleDeselect)
    	{
    	result.add("<script type='text/javascript'>");
        result.add(jsCheckSingle + "();");
        result.add("</script>");
    	}
    }
    
    @Override
    public boolean isMulti()
    {
    	return true;
    }
}
