/*
 * Renders a single-choice question as clickable image buttons in a label grid, as a two-row table,
 * or as a select list, and reads the chosen code back from the request. _addToForm reads the view
 * properties and sets the shared fields (format, version, createInput, htmlProperties, jsHelper
 * and the button maps). _addToHeader and _addToBody rely on those fields, so they need _addToForm
 * to have run first on the same instance. _captureData parses the posted answer, which arrives
 * under the question name plus "s", the same name the select list uses.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.StringList;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQView;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.TextLabel;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.variables.Variable;

public class HTMLGSingleQ extends HTMLQView {
	//----------------------------------------------------------------------------
	//	Graphical version (g) of a single choice question
	//----------------------------------------------------------------------------
	private HashMap<Integer, String> button_unchecked = new HashMap<Integer, String>();
	/**
	 * The four maps are filled by HTMLGDefault.buildButtonsHashMap in _addToForm from the button
	 * property strings. They are then handed to the JS helper, which uses them for the unchecked,
	 * checked, inactive and preview images.
	 */
	private HashMap<Integer, String> button_checked = new HashMap<Integer, String>();
	private HashMap<Integer, String> button_inactive = new HashMap<Integer, String>();
	private HashMap<Integer, String> button_preview = new HashMap<Integer, String>();
	/**
	 * These fields are set in _addToForm and read later by _addToHeader and _addToBody. Until
	 * _addToForm runs, they hold Java defaults (0, false, null).
	 */
	private int format, version, minNumAnswers, numRowClasses;
	private boolean createInput;
	private HTMLProperties htmlProperties;
	private HTMLGSingleQJSHelper jsHelper;

	public HTMLGSingleQ(SingleQ q, HTMLProperties p) {
		super(q,p);
	}

	public HTMLGSingleQ(SingleQ q, QScreenProperties p) {
		// The cast throws ClassCastException if the screen properties are not HTMLProperties.
		super(q, (HTMLProperties)p);
	}

	@Override
	//  Capture data for this question --
	protected void _captureData(RequestParams param, InterviewDocument doc) {
		SingleQ q = (SingleQ) question;										//-- local copy of question is a single-choice-q
		// Clearing first means an empty submission leaves the question with no value, instead of
		// keeping an older one.
		q.clear();															//------------------- clear all previous data from the question--
		captureOpenData(param, q.labels(), question.getName(), doc);		//------------------- "open"-data (data from "other" fields)
		// The parameter is the question name plus "s", matching the name attribute built in
		// singleQSelect.
		String ans = param.getValue(question.getName() + "s");				//--------- fetch the selected single-value answer
		if (StringTools.nullOrEmpty(ans))									//------- was no value given or the empty string ?
			return;	 														//--------- if yes -> leave the function (nothing to store)
		// parseDouble throws NumberFormatException for non-numeric text. For example, "3" is
		// stored as 3.0.
		q.setValue(new ValueHolder(Double.parseDouble(ans)));				//---- store the data; write it into the question
	}
	//------------------------------------------------------------ captureData --

	@Override
	public void _addToHeader(StringList s) {
	//---------------------------------------------------- addToHeader --
		if (HTMLGDefault.keyboardInputIsActive(htmlProperties, version))
			HTMLGDefault.addQtoKeyboardInput(s,question.getName(), "gsingleq", null);
		// The select format has no JS-driven buttons, so the helper adds nothing to the header.
		if (format != HTMLProperties.SINGLEQ_SELECT) jsHelper.addHeader(s);
	}
	//----------------------------------------------------------------------------

	@Override
	protected void _addToForm(StringList code, boolean previewMode, boolean editMode, InterviewDocument doc) {
	//----------------------------------------------- addToForm --
		SingleQ q = (SingleQ) question;
		String qname = q.getName(), imgname, cellId;
		String imgprefix = "id_" + qname;
		String prefix = q.getMediaPath();
		LinkedList<ValueLabel> valuelabels = q.labels().getValueLabelList();
		LinkedList<LabelEntity> labels = q.labels().getList(doc.ignoreFilter(), q.maxLabelNum());
		ValueHolder v = doc.getVariable(question.getName()).getValueHolder();
		int code1, codelength = 0, maxcode = 0, ncols;
		String mouseevent, jsCode;
		boolean hasOpen = false;
		// A single pass finds the highest value code and whether any label has an open field. Both
		// values size the layout below.
		for (LabelEntity l : labels){//---- find highest code
			if (l.hasInputField()) hasOpen = true;
			if (l.getType() == LabelEntity.VALUE) {
				code1 = ((ValueLabel) l).code();
				maxcode = (code1 > maxcode) ? code1 : maxcode;
			}
		}
		// This gives the digit count of the highest code, used for zero padding. For example,
		// maxcode 12 gives 2, so code 5 prints as "05". With no value labels, maxcode stays 0 and
		// the length is 1.
		codelength = ("" + maxcode).length();
		htmlProperties = (HTMLProperties) question.getView().getProperties();
		version = question.getPropertyVersion();
		format = htmlProperties.singleQFormat(version);
		createInput = htmlProperties.createInput(version);
		// Keyboard mode forces codes to be shown, so respondents can see which number to type.
		boolean showValues = htmlProperties.showLabelValues(version) || doc.keyboard();
		int open_size = htmlProperties.openFieldSize(version), open_rows = htmlProperties.labelOpenRows(version), open_cols = htmlProperties.labelOpenCols(version);
		jsCode = question.getJsHandler();
		numRowClasses = htmlProperties.numRowClasses(version);
		minNumAnswers = q.getMinNumAnswers();
		String prop = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.MINNUMANSWERS), version);
		// A MINNUMANSWERS property overrides the question's own minimum. Integer.parseInt throws
		// if the property is not an integer.
		minNumAnswers = (prop != null) ? Integer.parseInt(prop) : minNumAnswers;
		prop = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.MOUSEEVENT), version);
		mouseevent = prop;
		prop = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.BUTTON_UNCHECKED), version);
		String unchecked_files = prop;
		prop = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.BUTTON_CHECKED), version);
		String checked_files = prop;
		prop = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.BUTTON_INACTIVE), version);
		String inactive_files = prop;
		prop = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.BUTTON_PREVIEW), version);
		String preview_files = prop;
		HTMLGDefault.buildButtonsHashMap(valuelabels, unchecked_files, checked_files, inactive_files, preview_files, button_unchecked, button_checked, button_inactive, button_preview);
		//---------------------------------- create image container --
		jsHelper = new HTMLGSingleQJSHelper(this.question.getName(), "s", prefix, button_checked, button_unchecked, button_inactive, button_preview, minNumAnswers);
		// The helper keeps the button maps and the minimum answer count. Each image id added below
		// is registered with it, so it can write the hidden input and the body script.
		jsHelper.setMouseEvent(mouseevent);
		jsHelper.setAutoSubmit(htmlProperties.singleQSubmit(version), q.getAutosubmitDelay());
		jsHelper.setNumRowClasses(numRowClasses);

		jsHelper.setAutoOpenLabel(htmlProperties.javascriptAutoOpenLabel(version));
		if (jsCode != null) jsHelper.setJsHandler(jsCode);
		// In select format the select element posts the value itself, so no hidden input is
		// needed.
		if (format != HTMLProperties.SINGLEQ_SELECT) code.add(jsHelper.getHiddenInput(v));
		StringList cells = new StringList();
		ValueLabel l;
		Iterator<LabelEntity> iter = labels.iterator();
		if (format == HTMLProperties.SINGLEQ_STANDARD) {
		//-------------------------------- generate one label per cell --
			ncols = 2;
			if (hasOpen) ncols++;
			if (showValues) ncols++;
			Map <String, String> attr;
			while (iter.hasNext()) {
				LabelEntity lab = iter.next();
				String openField = "";
				// When any label has an open field, labels without one span two columns so the
				// rows line up. A label with its own field drops back to 1 and adds a separate
				// open cell.
				int colspan = (hasOpen) ? 2 : 1;
				if (lab.getType() == LabelEntity.VALUE) {
					l = (ValueLabel) lab;
					code1 = l.code();
					cellId = imgprefix + code1;
					imgname = imgprefix + "_bi" + code1;
					// The third argument is true when the stored value equals this code, so that
					// button starts out checked.
					jsHelper.addImageId(imgname, code1, v.valueIs(code1));
					String img = HTMLTools.htmlGetImgTag(imgname);
					String text = l.text();
					if (l.hasInputField()) {
						//----------------------------------------- add text-field ------
						openField = HTMLTools.htmlGetOpenTextInput(doc, q.getOpenName(code1), open_size, open_rows, open_cols);
						colspan = 1;
					} else {
						openField = "";
					}
					String oneCell;
					// The format string becomes "%0Nd" with N = codelength. For example,
					// codelength 2 and code 7 give "07".
					if (showValues) oneCell = "\n"	+ "  " + HTMLTools.htmlGetTdTag(null, cellId, 1, 1, String.format("%0" + codelength + "d", code1), CSSClass.QVLABELCELL) + "\n";
					else oneCell = "\n";
					attr = new HashMap<String, String>();
					attr.put("name", cellId);
					attr.put("value", "" + code1);
					oneCell += "  " + HTMLTools.htmlGetTdTag(attr, img,qname, CSSClass.QBUTTONCELL) + "\n";
					oneCell += "  "+ HTMLTools.htmlGetTdTag(null, cellId, colspan,1, text, CSSClass.QLABELTEXTCELL) + "\n";
					if (openField.length() > 0)
						oneCell += "  " + HTMLTools.htmlGetTdTag(null, cellId, 1, 1,openField, CSSClass.QOPENCELL) + "\n";
					cells.add(oneCell);
				} else if (lab.getType() == LabelEntity.TEXT) {
					String text = ((TextLabel) lab).text();
					String celltext = (showValues) ? "\n" + "  "
							+ HTMLTools.htmlGetTdTag(null, null, 1, 1,"&nbsp;",CSSClass.QTEXTLABELCELL) + "\n" : "\n";
					// A text label spans colspan + 1, covering the button column as well as the
					// text (and open) columns of the value rows.
					celltext += "  "+ HTMLTools.htmlGetTdTag(null, null, colspan + 1, 1, text, CSSClass.QTEXTLABELCELL)+ "\n";
					cells.add(celltext);
				}
			}
			int maxRows = htmlProperties.maxLabelsPerCol(version);
			String trclass = htmlProperties.singleMultiTrClass(version);
			// When createInput is false, no markup is written here. The cells are still built,
			// though, and image ids are still registered with the helper.
			if (createInput) {
				super.addTitle(code, htmlProperties);
				code.add("<table class=\""
						+ HTMLTools.htmlGetClasses(CSSClass.QTABLE) + "\">\n");
				HTMLTools.createTable(code, maxRows, cells, trclass, labels, ncols);
				code.add("</table>\n");
			}
		}
		//------------------------------------------------------ labels and values in two rows --
		else if (format == HTMLProperties.SINGLEQ_TABLE) {
			boolean labels_first = htmlProperties.singleQTableLabelsFirst(version);
			String labelInfo = "<tr>\n", valueInfo = "<tr>\n", openField;
			int colspan;
			for (LabelEntity lab : labels) {
				// Each label cell spans the cells below it in the value row: the code cell when
				// codes are shown, plus the button cell, plus one more for an open field. For
				// example, with shown codes and an open field, colspan is 3.
				colspan = showValues ? 2 : 1;
				if (lab.getType() == LabelEntity.VALUE) {
					l = (ValueLabel) lab;
					code1 = l.code();
					cellId = imgprefix + code1;
					imgname = imgprefix + "_bi" + code1;
					jsHelper.addImageId(imgname, code1, v.valueIs(code1));
					String img = HTMLTools.htmlGetImgTag(imgname);
					String text = l.text();
					if (l.hasInputField()) {
						//----------------------------------------- add text-field ------
						colspan++;
						openField = HTMLTools.htmlGetOpenTextInput(doc, q.getOpenName(code1), open_size, open_rows, open_cols);
					} else {
						openField = "";
					}
					//-------------------------------------- build label info & value info --
					labelInfo += "  "+ HTMLTools.htmlGetTdTag(null, cellId, colspan, 1, text, CSSClass.QLABELTEXTCELL) + "\n";
					if (showValues) valueInfo += "  " + HTMLTools.htmlGetTdTag(null, cellId, 1, 1, String.format("%0" + codelength + "d", code1), CSSClass.QVLABELCELL) + "\n";
					// image cell --
					HashMap<String, String> attr = new HashMap<String, String>();
					attr.put("name", cellId);
					attr.put("value", "" + code1);
					valueInfo += "  " + HTMLTools.htmlGetTdTag(attr, img,qname, CSSClass.QBUTTONCELL) + "\n";
					if (openField.length() > 0)
						valueInfo += "  " + HTMLTools.htmlGetTdTag(null, cellId, 1, 1,openField, CSSClass.QOPENCELL) + "\n";
				}
				// Text labels get a blank one-column cell in the value row to keep both rows the
				// same length.
				if (lab.getType() == LabelEntity.TEXT) {
					labelInfo += "  "+ HTMLTools.htmlGetTdTag(null, null, 1, 1, ((TextLabel) lab).text(), CSSClass.QTEXTLABELCELL) + "\n";
					valueInfo += "  "+ HTMLTools.htmlGetTdTag(null, null, 1, 1, "&nbsp;", CSSClass.QTEXTLABELCELL) + "\n";
				}
			}
			labelInfo += "</tr>\n";
			valueInfo += "</tr>\n";
			// labels_first decides whether the label row is placed above or below the row of codes
			// and buttons.
			String rows = (labels_first) ? labelInfo + valueInfo : valueInfo + labelInfo;
			//-------------------------------------------------- close table --
			if (createInput) {
				super.addTitle(code, htmlProperties);
				code.add("<table class=\"" + HTMLTools.htmlGetClasses(CSSClass.QTABLE) + "\">\n");
				code.add(rows);
				code.add("</table>\n");
			}
		} else if (format == HTMLProperties.SINGLEQ_SELECT && createInput) {
			super.addTitle(code, htmlProperties);
			code.add(singleQSelect(qname, v, showValues, labels));
		}
	}
	//--------------------------------------------------------------- addToForm ----
	public String singleQSelect(String name, ValueHolder answered, boolean showValues, List<LabelEntity> labels) {
		StringBuilder bld = new StringBuilder();

		// The name is the question name plus "s", the parameter _captureData reads. Only value
		// labels become options.
		bld.append(String.format("<select qvariable qtype='single' varname='%s' name='%ss' class='%s'>", name,name,HTMLTools.htmlGetClasses(CSSClass.QSELECT)));
		for (LabelEntity le : labels) {
			if (le.getType() != LabelEntity.VALUE) {
				continue; // no ValueLabel
			}

			ValueLabel vl = (ValueLabel) le;
			int code = vl.code(); 

			String value = "";
			// For example, code 3 with text "Yes" and shown codes gives "(3) Yes".
			String valueString = (showValues ? "(" + code + ")"+" ":"")+vl.text();

			// The option whose code matches the stored answer gets the selected attribute, so the
			// list opens on the previous answer.
			if (answered.valueIs(code)) {
				value = "selected";
			}
			bld.append(String.format("<option value='%d' %s>%s</option>", code, value, valueString));
		}
		bld.append("</select>");
		return bld.toString();
	}
	//----------------------------------------------------------------------------
	@Override
	public void _addToBody(InterviewDocument doc, StringList html) {
	//------------------------------------------- addToBody --
		if (format != HTMLProperties.SINGLEQ_SELECT) jsHelper.addBody(html);
		// Without created input, only a script block is written. It sets up open-label JS and, for
		// select format, restores the stored answer.
		if (!createInput) {
			html.add("<script type='text/javascript'>");
			Variable v = doc.getVariable(question.getName());
			// If there is no variable under the question name, the script block stays empty.
			if (v != null) {
				addLabelOpenInitJs(html);
				if (format == HTMLProperties.SINGLEQ_SELECT) {
					ValueHolder vh = v.getValueHolder();
					if (vh.isNotMissing())
						html.add(jsTryCatch(String.format("document.test[\"%s\"].value = %d;",question.getName() + "s", (int) vh.getValue())));
				}
			}
			html.add("</script>");
		}
	}
}
