package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.grid.GridInputCell;
import quabedex.base.grid.GridMatrix;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQView;
import quabedex.html.qview.graphical.HTMLGDefault.HTMLGProperties;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.screens.QScreenProperties;

/**
 * Shows MultiGridQ on HTML web site 
 *
 */
public class HTMLGMultiGridQ extends HTMLQView
{
	/**
	 * One JavaScript helper per grid row, filled in _addToForm and read again in _addToHeader and
	 * _addToBody.
	 */
	private List<HTMLGMultiQJSHelper> mJsHelperList;
	private HTMLGGridQJSHelper gJsHelper;
	
	private int minNumAnswers;
	private int maxNumAnswers;
	private int numRowClasses;
	
	/**
	 * Property version. It is passed to every HTMLProperties lookup, so it must be set before any
	 * property is read.
	 */
	private int v;
	private HashMap<Integer, String> button_unchecked;
	private HashMap<Integer, String> button_checked;
	private HashMap<Integer, String> button_inactive;
	private HashMap<Integer, String> button_preview;
	private String gridHighlighting;
	
	private GridMatrix matr;
	
	private HTMLProperties hp;
	
	// list of all questions and value labels for which it is possible to enter an answer on the javascript keyboard.
	private LinkedList<Integer> validGridItems = new LinkedList<Integer>();
	private LinkedList<Integer> labelIndices = new LinkedList<Integer>();

	public HTMLGMultiGridQ(GridQ q, QScreenProperties p, InterviewDocument doc) 
	{
		super(q, (HTMLProperties) p);
	}
	
	@Override
	public void _addToHeader(StringList str)
	{
		// hp, v and mJsHelperList are only assigned in _addToForm, so the header must be built
		// after the form.
		String qname = ((MultiGridQ) question).getName();
		
		// keyboard is active, add question to global keyboard object:
		if(HTMLGDefault.keyboardInputIsActive(hp, v))
			HTMLGDefault.addQtoKeyboardInput(str, qname, "gmultigridq", validGridItems);
		
		// add question's data to the javascript object: 
		for(HTMLGMultiQJSHelper h: mJsHelperList)
			h.addHeader(str);
	}
	
	@Override
	protected void _addToForm(StringList str, boolean previous, boolean prevGotoPrev, InterviewDocument doc) 
	{
		MultiGridQ q = (MultiGridQ) question;
		String qname = q.getName();
		String mediaPath = q.getMediaPath();
		
		String jsHandler = question.getJsHandler();
		
		hp = (HTMLProperties) question.getScreenProperties();
		v = question.getPropertyVersion();
		String javascriptSingleMode = hp.javascriptSingleMode(v);
		boolean showLabelValues = hp.showLabelValues(v) || doc.keyboard();
		numRowClasses = hp.numRowClasses(v);
		gridHighlighting = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.GRIDHIGHLIGHTING), v);
		String unchecked = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MULTI_BUTTON_UNCHECKED), v);
		// An empty or missing multi-specific button image falls back to the generic button image.
		// The same applies to checked and inactive.
		if(unchecked == null || unchecked.length() == 0)
			unchecked = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.BUTTON_UNCHECKED), v);
		
		String checked = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MULTI_BUTTON_CHECKED), v);
		if(checked == null || checked.length() == 0)
			checked = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.BUTTON_CHECKED), v);
		
		String inactive = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MULTI_BUTTON_INACTIVE), v);
		if(inactive == null || inactive.length() == 0)
			inactive = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.BUTTON_INACTIVE), v);
		
		String preview = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.BUTTON_PREVIEW), v);
		
		String mouseEvent = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MOUSEEVENT), v);
		
		// Without the property the limits are 0 and Integer.MAX_VALUE. A non-numeric property
		// value makes Integer.parseInt throw NumberFormatException.
		minNumAnswers = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MINNUMANSWERS), v) != null ? 
				Integer.parseInt(hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MINNUMANSWERS), v)) : 0;
		maxNumAnswers = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MAXNUMANSWERS), v) != null ? 
				Integer.parseInt(hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MAXNUMANSWERS), v)) : Integer.MAX_VALUE;
		
		// For the nomissing error type, the matrix flag is true only if the question is no-missing
		// and we came back via previous. Otherwise any previous or prevGotoPrev navigation sets
		// it.
		matr = q.getMatrix(q.getGridErrorType() == GRIDERRORTYPE.nomissing ? 
				q.isNoMissing() && (previous || prevGotoPrev) : previous || prevGotoPrev
		   );

		HTMLGGridMatrixHTMLConverter conv = new HTMLGGridMatrixHTMLConverter();
		mJsHelperList = new LinkedList<HTMLGMultiQJSHelper>();
		gJsHelper = new HTMLGGridQJSHelper(qname, mediaPath, q.isTransposed());
		gJsHelper.setMouseEvent(mouseEvent);
		gJsHelper.setJsHandler(jsHandler);
		gJsHelper.setNumRowClasses(numRowClasses);
		// Cleared so a repeated render does not append the same items to the keyboard list twice.
		validGridItems.clear();
		labelIndices.clear();
		
		LinkedList<LabelGroup> labelGroups = q.gridLabels();
		int lgS = labelGroups.size();
		HTMLGMultiQJSHelper mHelper = null;
		
		List<List<GridInputCell>> data = matr.getInputCells();
		// iterate over the data set that contains the grid items
		// that will be displayed; the label groups are used cyclically per row.
		for(int it = 0; it < data.size(); it++)
		{
			// Rows take label groups cyclically, e.g. 5 rows and 2 groups use groups 0,1,0,1,0.
			// With no label groups this throws ArithmeticException (modulo by zero).
			LabelGroup lg = labelGroups.get(it % lgS);
			LinkedList<ValueLabel> labels = lg.getValueLabelList();

			// Only the first cell of a row creates that row's helper. The remaining cells of the
			// row reuse mHelper.
			boolean setQId = true;
			
			for(GridInputCell gic : data.get(it))
			{
				if(setQId)
				{
					validGridItems.add(gic.itemVal);
					labelIndices.add(gic.labelGroupIndex);
					
					// With qname "q1", item 3 and group 2: qid "q1_3_2", internal name "q1.3.2".
					String qid = qname + "_" + gic.itemVal + "_" + gic.labelGroupIndex;
					String internalQName = qname + "." + gic.itemVal + "." + gic.labelGroupIndex;
					
					// always create new arrays; otherwise changes in one row would 
					// affect all other rows...
					button_unchecked = new HashMap<Integer, String>();
					button_checked = new HashMap<Integer, String>();
					button_inactive = new HashMap<Integer, String>();
					button_preview = new HashMap<Integer, String>();
					
					if(labels != null)
					{
						// fill image names for each grid row:
						HTMLGDefault.buildButtonsHashMap(labels, unchecked, checked, inactive, preview,
								button_unchecked, button_checked, button_inactive, button_preview);
					}

					// create new javascript helper for the question with the specific array 
					mHelper = new HTMLGMultiQJSHelper(qid, "mg", mediaPath, button_checked,
							button_unchecked, button_inactive, button_preview, javascriptSingleMode, minNumAnswers, maxNumAnswers);
					mHelper.setInternalVarname(internalQName);
					mHelper.setMouseEvent(mouseEvent);
					mHelper.setGridHighlighting(gridHighlighting);
					mHelper.setJsHandler(jsHandler);
					
					// set all the variable entries as ordered image Ids 
					QArray qa = (QArray) doc.getVariable(qname + "." + gic.itemVal + "." + gic.labelGroupIndex);
					for(ValueHolder h : qa.getList())
					{
						// Values are truncated to int. With value 5 this gives "q1_bid3_2_5",
						// seeded in the stored answer order.
						String imgId = qname + "_bid" + gic.itemVal + "_" + gic.labelGroupIndex + "_" + ((int) h.getValue());
						mHelper.addOrderedImageId(imgId, (int) h.getValue(), true);
					}
					
					mJsHelperList.add(mHelper);
				
					setQId = false;
				}
			
				// get the button code:
				String btnId = qname + "_b" + gic.getIdString();
				
				// Single (exclusive) codes are registered apart from ordinary multi codes.
				if(gic.single)
					mHelper.addSingleImageId(btnId, gic.labelVal, gic.checked);
				else
					mHelper.addImageId(btnId, gic.labelVal, gic.checked);
				
				// A hidden input is written for every cell, even when createInput is false and no
				// table is rendered.
				str.add(mHelper.getHiddenInput(gic.labelVal, gic.checked, btnId, true));
			} // for(addcellvalues)
			
		} // for(labels)
		
		super.addTitle(str, hp);
		
		HTMLGGridParams p = new HTMLGGridParams();
		p.jsHandler = jsHandler;
		p.qname = qname;
		// These are the maps of the last row built. If the matrix has no rows they are still null.
		p.image = button_unchecked;
		p.cimage = button_checked;
		p.mediaPath = mediaPath;
		p.loRows = hp.labelOpenRows(v);
		p.loCols = hp.labelOpenCols(v);
		
		// Stored in the field because _addToBody reads it to decide on the separate label-open
		// script.
		createInput = hp.createInput(v);
		
		if(createInput)
			conv.convert(str, matr, p, doc, q.isTransposed(), showLabelValues);
	}//addToForm

	@Override
	public void _addToBody(InterviewDocument doc, StringList str)
	{
		gJsHelper.addBody(str);
		
		for(HTMLGMultiQJSHelper h: mJsHelperList)
			h.addBodyGrid(str);
		
		// Without the input table, the open-label fields still need their init script.
		if(!createInput)
		{
			str.add("<script type='text/javascript'>");
			addLabelOpenInitJs(str);
			str.add("</script>");
		}
	}
	
	/**
	 * Parameter order differs from output order. ("q1", 2, 3, "mg") gives "q1_3_2mg", item value
	 * before group index.
	 */
	public String createKeyString(String qName, int lgIndex, int itemValue, String type)
	{
		return qName + "_" + itemValue + "_" + lgIndex + type;
	}
	
	/**
	 * capture the userdata and set the question values
	 * for each label group and each value label.
	 */
	@Override
	protected void _captureData(RequestParams params, InterviewDocument doc)
	{
		GridQ q = (GridQ) question;
		// Previous answers are dropped first, so a code absent from the request ends up
		// unselected.
		q.clearValues();
		
		int maxIndex;
		
		LinkedList<ValueLabel> labels = q.labels().getValueLabelList();

		// for each row of the grid:
		// loop over the code, and look for matches in the labelgroups list.
		// the parameter name: <qname>_<itemval>_<lgindex>mg<code>
		maxIndex = q.labelGroups.size();
				
		// Group indices are 1-based in parameter names and setValue, hence the get(lgIndex - 1).
		for(int lgIndex = 1; lgIndex <= maxIndex; lgIndex++)
		{
			LabelGroup lg = q.labelGroups.get(lgIndex - 1);
			
			// try to get the value from the parameters;
			// if there is something, set the corresponding entry
			// if not, just continue.
			for(ValueLabel l : labels)
			{
				// Rebuilt per row. It maps code to the submitted number, and the null check reads
				// a duplicate code only once.
				HashMap<Integer, Integer> vals = new HashMap<Integer, Integer>();
				Integer val;
				
				for(ValueLabel mlabel : lg.getValueLabelList())
				{
					int code = mlabel.code();
					
					if(vals.get(code) == null)
					{
						// Reads e.g. "q1_3_2mg5". A missing or non-numeric parameter yields null
						// and leaves the code unselected.
						val = ParserTools.parseInt(params.getValue(createKeyString(q.getName(), 
								lgIndex, l.code(), "mg").concat("" + code)), null);
						if(val != null) vals.put(code, val);
					}
				}
				
				// sort data
				ValueComparator vc =  new ValueComparator(vals);
				// TreeMap keeps a single entry for keys its comparator reports as equal.
				TreeMap<Integer, Integer> s = new TreeMap<Integer, Integer>(vc);
				s.putAll(vals);
				
				// This v is the code and hides the property-version field. Codes are stored in the
				// TreeMap's sorted order.
				for(int v : s.keySet())
				{
					q.setValue(lgIndex, l.code(), new ValueHolder(v));
				}
				
			} // for(label list)
			
		} // for (label groups)
		
		// need to capture possible openfield data:
		captureOpenData(params, ((GridQ) question).labels(), question.getName(), doc);
	}

} // HTMLGMultiGridQ
