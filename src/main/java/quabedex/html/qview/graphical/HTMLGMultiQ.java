/*
 * Renders a multiple-choice question as a table of clickable image buttons, each backed by a
 * hidden input, and reads the submitted choices back into the question. _addToForm is the only
 * method that sets hp, v and jsHelper, so it has to run before _addToHeader and _addToBody, which
 * read them. _captureData works on its own: it reads one request parameter per value label code,
 * orders the codes found, and adds them to the question as its values.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQView;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.graphical.HTMLGDefault.HTMLGProperties;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.TextLabel;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.screens.QScreenProperties;

public class HTMLGMultiQ extends HTMLQView
{
	// image arrays for the buttons:
	private HashMap<Integer, String> button_unchecked = new HashMap<Integer, String>();
	private HashMap<Integer, String> button_checked = new HashMap<Integer, String>();
	private HashMap<Integer, String> button_inactive = new HashMap<Integer, String>();
	private HashMap<Integer, String> button_preview = new HashMap<Integer, String>();
	
	private HTMLGMultiQJSHelper jsHelper;
	
	private String javascriptSingleMode;
	
	/**
	 * Taken from the question first and overridden in _addToForm by the HTML properties when those
	 * are set.
	 */
	private int minNumAnswers;
	private int maxNumAnswers;
	private int numRowClasses;
	private String mouseEvent;
	
	private int v;
	
	private HTMLProperties hp;

	public HTMLGMultiQ(MultiQ q, QScreenProperties p, InterviewDocument doc) 
	{
		super(q, (HTMLProperties) p);
	}//constructor

	@Override
	public void _addToHeader(StringList str)
	{
		if(HTMLGDefault.keyboardInputIsActive(hp, v))
			HTMLGDefault.addQtoKeyboardInput(str, question.getName(), "gmultiq", null);
		
		jsHelper.addHeader(str);
	}

	@Override
	protected void _addToForm(StringList str, boolean previous, boolean prevGotoPrev, InterviewDocument doc) 
	{
		MultiQ q = (MultiQ) question;
		
		String qname = q.getName();
		String idTag = "id_" + qname;
		String mediaPath = q.getMediaPath();
		LinkedList<ValueLabel> labels =  q.labels().getValueLabelList();
		
		LinkedList<LabelEntity> entities = q.labels().getList(doc.ignoreFilter(), q.maxLabelNum());	
		QArray array = (QArray) doc.getVariable(qname);
		
		// number of digits needed to print the maximum code value:
		int m = 0;
		boolean oinput = false;
		for(LabelEntity le: entities)
		{
			if(le.hasInputField())
				oinput = true;
			
			// type 2: value label
			if(le.getType() == LabelEntity.VALUE)
			{
				int c = ((ValueLabel) le).code();
				
				if(c > m)
					m = c;
			}
		}
		int nd = ("" + m).length();
		
		// hp and v are kept in fields because _addToHeader needs them later to decide on keyboard
		// input.
		hp = (HTMLProperties) question.getScreenProperties();
		v = question.getPropertyVersion();
		createInput = hp.createInput(v);
		
		boolean showLabelVals = hp.showLabelValues(v) || doc.keyboard();
		javascriptSingleMode = hp.javascriptSingleMode(v);
		int oFieldSize = hp.openFieldSize(v);	
		int loRows = hp.labelOpenRows(v); 		
		int loCols = hp.labelOpenCols(v);
		
		String jsHandler = question.getJsHandler();
		
		numRowClasses = hp.numRowClasses(v); 
		
		minNumAnswers = q.getMinNumAnswers(); 
		maxNumAnswers = q.getMaxNumAnswers(); 
		
		// A property value that is not a number makes Integer.parseInt throw NumberFormatException
		// here.
		String prop = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MINNUMANSWERS), v);
		if(prop != null) minNumAnswers = Integer.parseInt(prop);
		prop = hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MAXNUMANSWERS), v);
		if(prop != null) maxNumAnswers = Integer.parseInt(prop);
		
		mouseEvent = hp.getProperty("mouseEvent", v);
		
		// use utility method to fill image arrays for all the maps:
		HTMLGDefault.buildButtonsHashMap(labels, hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MULTI_BUTTON_UNCHECKED), v), 
				hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MULTI_BUTTON_CHECKED), v),
				hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.MULTI_BUTTON_INACTIVE), v),
				hp.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGProperties.BUTTON_PREVIEW), v),
				button_unchecked, button_checked, button_inactive, button_preview);
		
		jsHelper = new HTMLGMultiQJSHelper(qname, "m", mediaPath, button_checked,
				button_unchecked, button_inactive, button_preview, javascriptSingleMode, minNumAnswers, maxNumAnswers);
		jsHelper.setMouseEvent(mouseEvent);
		jsHelper.setNumRowClasses(numRowClasses);
		jsHelper.setAutoOpenLabel(hp.javascriptAutoOpenLabel(v));
		
		if(jsHandler != null) jsHelper.setJsHandler(jsHandler);
		
		// add ordered list of checked ids
		for(ValueHolder c: array.getList())
		{
			String id = idTag + "_" + "bi" + ((int) c.getValue());
			jsHelper.addOrderedImageId(id, (int) c.getValue(), true);
		}
		
		// also, create data for javascript updating
		StringList preData = new StringList();
		
		Iterator<LabelEntity> labelit = entities.iterator();
		// Columns are button and label text, plus one for open fields if any label has one, plus
		// one for the code when label values are shown. With both open fields and label values,
		// ncols is 4.
		int ncols = oinput ? 3 : 2;
		if(showLabelVals) ncols++;
		
		// loop over list of allowed labels; the list order is the display order
		while(labelit.hasNext())
		{
			LabelEntity elem = labelit.next();
			// When any label has an open field, a label without one spans two cells so its row
			// fills the open-field column. colSpan drops to 1 at the assignment below when this
			// label brings its own field.
			int colSpan = oinput ? 2 : 1;
			
			String cellData = null;
			// check which type of element is present (2: value label, 3: text label):
			if(elem.getType() == LabelEntity.VALUE)
			{
				ValueLabel vl = (ValueLabel) elem;
				int code = vl.code();
				double dcode = code;
				
				// build the different input cells separately
				String iid = idTag + code;
				String fid = idTag + "_bi" + code;
				
				// The hidden input, the image id and the button cell all use the same fid, so all
				// three refer to one button.
				str.add(jsHelper.getHiddenInput(code, array.valueEqualTo(new ValueHolder(dcode)), 
						fid, false));
				
				if(vl.isSingle())
					jsHelper.addSingleImageId(fid, code, array.valueEqualTo(new ValueHolder(dcode)));
				else
					jsHelper.addImageId(fid, code, array.valueEqualTo(new ValueHolder(dcode)));
				
				String altText = HTMLTools.htmlGetImgTag(fid);
				
				String labeltext = vl.text();
				
				String inputField = "";
				
				if(vl.hasInputField())
				{
					inputField = HTMLTools.htmlGetOpenTextInput(doc, q.getOpenName(vl.code()), 
							oFieldSize, loRows, loCols);
					colSpan = 1;
				}
				
				String labelcode = "\n";
				if(showLabelVals)
				{
					// The format pads the code with zeros to nd digits, so codes line up in the
					// column.
					labelcode = "\n  " + HTMLTools.htmlGetTdTag(null , iid, 1, 1, 
						String.format("%0" + nd + "d", code), HTMLTools.CSSClass.QVLABELCELL) + "\n";
				}
				
				Map<String, String> attrs = new HashMap<String, String>();
				attrs.put("name", iid);
				attrs.put("value", "" + vl.code());
								
				cellData = labelcode.concat("  " + HTMLTools.htmlGetTdTag(attrs, altText, qname, HTMLTools.CSSClass.QBUTTONCELL )) + "\n";								
				cellData = cellData.concat("  " + HTMLTools.htmlGetTdTag(null , iid, colSpan, 1, labeltext, HTMLTools.CSSClass.QLABELTEXTCELL)) + "\n";
				
				if(inputField.length() > 0)
					cellData = cellData.concat("  " + HTMLTools.htmlGetTdTag(null, iid, 1, 1, inputField, HTMLTools.CSSClass.QOPENCELL)) + "\n";
				
			}
			else if(elem.getType() == LabelEntity.TEXT)
			{
				TextLabel tl = (TextLabel) elem;
				String labeltext = tl.text();
				
				if(showLabelVals)
					cellData = "\n  " + HTMLTools.htmlGetTdTag(null, null, 1, 1, "&nbsp;", HTMLTools.CSSClass.QTEXTLABELCELL) + "\n";
				else
					cellData = "\n";
				
				// A text label has no button, so its cell spans colSpan + 1 to cover the button
				// column as well as the text column.
				cellData = cellData.concat(
						"  " + HTMLTools.htmlGetTdTag(null, null, colSpan + 1, 1, 
								labeltext, HTMLTools.CSSClass.QTEXTLABELCELL)
						) + "\n";
			}
			// Entities that are neither value nor text labels leave cellData null and get no row.
			if(cellData != null) preData.add(cellData);
		}
		
		// restrict max number of elements per row of the input:
		int numRowCols = hp.maxLabelsPerCol(v);	
		String rowStyleClass = hp.singleMultiTrClass(v);
		
		// When createInput is false, no title or table is written here; _addToBody writes the
		// label-open init script instead.
		if(createInput)
		{
		
			// Question text is written in the upper part of the web page:
			super.addTitle(str, hp);
			
			str.add("<table class=\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTABLE) + "\">\n");
			HTMLTools.createTable(str, numRowCols, preData, rowStyleClass, entities, ncols);
			str.add("</table>\n");
		}
		
	}//addToForm

	@Override
	public void _addToBody(InterviewDocument doc, StringList str)
	{
		jsHelper.addBody(str);
		
		if(!createInput)
		{
			str.add("<script type='text/javascript'>");
			addLabelOpenInitJs(str);
			str.add("</script>");
		}
	}
	
	/**
	 * Builds the request parameter name for one code, for example "q1_3m" for question q1 and code
	 * 3; _captureData uses it.
	 */
	private String entityName(String qname, int code)
	{
		return qname + "_" + code + "m";
	}
	
	////////////////////////////////////////////////////////////////////
	// Protected methods
	////////////////////////////////////////////////////////////////////

	// import data from userInput and set it as values to question object.
	@Override
	protected void _captureData(RequestParams params, InterviewDocument doc)
	{
		MultiQ q = (MultiQ) question;
		// The question is cleared first, so codes left out of this submission do not stay set from
		// an earlier one.
		q.clear(); 
		LabelGroup labels = q.labels();
		
		String qname = question.getName();
		
		// Collect values and put into hashMap, then sort by the submitted values
		HashMap<Integer, Integer> vals = new HashMap<Integer, Integer>();
		Integer value;
		
		for(ValueLabel l: labels.getValueLabelList())
		{
			int code = l.code();
			// The null check skips a code that appears twice in the label list, so only its first
			// parameter is read.
			if(vals.get(code) == null)
			{
				// A missing or non-numeric parameter gives null, and that code is left out of the
				// answer.
				value = ParserTools.parseInt(params.getValue(entityName(qname, code)), null);
				if(value != null) vals.put(code, value);
			}
		}
		
		// Values are added in the key order of the TreeMap built with ValueComparator over vals,
		// not in label order.
		ValueComparator vc =  new ValueComparator(vals);
		TreeMap<Integer, Integer> s = new TreeMap<Integer, Integer>(vc);
		s.putAll(vals);
		for(int v: s.keySet())
		{
			q.addValue(new ValueHolder(v));
		}
		
		// try to capture data of open fields:	
		captureOpenData(params, labels, qname, doc);
		
	}
	
}//HTMLGMultiQ
