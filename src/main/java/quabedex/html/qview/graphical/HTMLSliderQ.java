package quabedex.html.qview.graphical;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.html.qview.HTMLNumQ;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.NumLabelLines;
import quabedex.html.qview.NumQLabelLine;
import quabedex.html.qview.NumQTextLabel;
import quabedex.html.qview.NumQValueLabel;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.NumQInputEntity;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;

/**
 * Create a slider question quabedex.screen.
 */
public class HTMLSliderQ extends HTMLNumQ {
	public static final String SL_IMAGE = "sl_image";
	private static enum ShowValuesEnum { NONE, LEFT, RIGHT, BOTH, SLIDER }

	//screen properties
	private final String SL_UNSPECIFIED_BUTTON_CHECKED = "sl_unspecified_button_checked";
	private final String SL_UNSPECIFIED_BUTTON_UNCHECKED = "sl_unspecified_button_unchecked";
	private final String SL_SHOWVALUES = "sl_showValues";
	private final String SL_MODE = "sl_mode";
	private final String SL_STARTVALUES = "sl_startValues";
	private final String SL_STEPSIZE = "sl_stepSize";
	private final String SL_MAXSUM = "sl_maxSum";
	private final String SL_BARWIDTH = "sl_barWidth";
	private final String SL_BARHEIGHT = "sl_barHeight";
	private final String SL_IMAGEWIDTH = "sl_imageWidth";
	private final String SL_IMAGEHEIGHT = "sl_imageHeight";
	private final String SL_COLOR = "sl_color";
	private final String SL_BARCOLOR = "sl_barColor";
	private final String SL_BARCOLORLEFT = "sl_barColorLeft";
	private final String SL_BARIMAGE = "sl_barImage";
	private final String SL_BARIMAGELEFT = "sl_barImageLeft";
	private final String SL_VISIBILITY = "sl_visibility";
	private final String VI_HIDDEN = "hidden";
	private final String VI_VISIBLE = "visible";

	private Gr1NumQJSHelper jsHelper;
	private boolean screenError;
	private final HashMap<Integer, String> button_unchecked = new HashMap<Integer, String>();
	private final HashMap<Integer, String> button_checked = new HashMap<Integer, String>();
	private final Pattern pattern = Pattern.compile("@slider\\((.*)\\)", Pattern.CASE_INSENSITIVE);

	/**
	 * @param nQ numeric question to display
	 */
	public HTMLSliderQ(NumQ nQ, QScreenProperties props) {
		super(nQ, props, false);
	}
	
	/**
	 * Add header to javascript
	 * @param header buffer to add the output to
	 */
	@Override
	public void _addToHeader(StringList header)
	{
		// jsHelper and screenError are only set in _addToForm, so _addToForm must run for this
		// question before the header or body is written.
		jsHelper.addHeader(header, screenError);
	}

	/**
	 * Add body to javascript
	 * @param InterviewDocument ivd
	 * @param body buffer to add the output to
	 */
	@Override
	public void _addToBody(InterviewDocument ivd, StringList body)
	{
		// Relies on the jsHelper that _addToForm built for this question.
		jsHelper.addBody(body, screenError);
	}
	
	/**
	 * Write to document
	 * 
	 * @param form buffer to add the output to
	 * @param screenError is question not valid
	 */
	@Override
	protected void _addToForm(StringList form, boolean style, boolean screenError, InterviewDocument ivd)
	{
		this.screenError = screenError;
		FileAccess ra = (FileAccess)ivd.getRessourceAccess();
		String surveyName = ivd.getSurveyName();
		NumQ nQ = (NumQ)question;
		boolean noMissing = nQ.isNoMissing();
		String mediaPath = nQ.getMediaPath();
		String quid = nQ.getName();
		LinkedList<ValueLabel> labelList = nQ.labels().getValueLabelList();
		int numOfCategories = labelList.size();
		int beforeTitle, sumInTitleCount, restInTitleCount;

		//parse quabedex.screen properties
		HTMLProperties props = (HTMLProperties) nQ.getScreenProperties();
		int cpv = nQ.getPropertyVersion();//current property version
		boolean createInput = props.createInput(cpv);
		boolean writeTitle = props.writeTitle(cpv);
		String unspecifiedBtnLabel = nQ.getNoAnswerLabel();
		int rowClasses = props.numRowClasses(cpv);
		
		//read image names
		String imgUnchecked = props.getProperty(SL_UNSPECIFIED_BUTTON_UNCHECKED, cpv);
		String imgChecked = props.getProperty(SL_UNSPECIFIED_BUTTON_CHECKED, cpv);
		HTMLGDefault.buildButtonsHashMap(labelList, imgUnchecked, imgChecked, null, null,
				button_unchecked, button_checked, null, null);
		// Entries without a configured image get the default path. All others get mediaPath
		// prefixed.
		this.createImageMap(button_checked, HTMLGDefault.DEF_BUTTON_CHECKED, mediaPath);
		this.createImageMap(button_unchecked, HTMLGDefault.DEF_BUTTON_UNCHECKED, mediaPath);
		
		//read max sum
		Double maxSum = null;
		try
		{
			// An absent property throws NullPointerException in parseDouble, which leaves maxSum
			// null.
			maxSum = Double.parseDouble(props.getProperty(SL_MAXSUM, cpv));
		}
		catch(NullPointerException | NumberFormatException e) { }
		
		//get slider mode: normal, modify or block
		String sliderMode = this.getSliderMode(props, cpv);
				
		//create default arrays
		String defaultBorder = "1px solid #000000";
		String[] handleBorder = new String[numOfCategories];
		// The fill happens before the bar image handling that follows, so a bar image never
		// changes the handle borders. Only a handle image sets them to "none".
		Arrays.fill(handleBorder, defaultBorder); //fill with default border
		
		//read bar and image sizes
		int barWidth = ParserTools.parseInt(props.getProperty(SL_BARWIDTH, cpv), 250);
		int barHeight = ParserTools.parseInt(props.getProperty(SL_BARHEIGHT, cpv), 15);
		String barColorLeft = props.getProperty(SL_BARCOLORLEFT, cpv); //color of area left of slider handle
		boolean isBarColorLeft = barColorLeft != null;
		barColorLeft = getBarColor(barColorLeft);
		String barColor = props.getProperty(SL_BARCOLOR, cpv); //color of area right of slider handle
		barColor = getBarColor(barColor);
		String barImage = props.getProperty(SL_BARIMAGE, cpv); //right side image to use
		barImage = barImage == null ? "" : barImage;
		//right side image?
		if(!barImage.isEmpty())
		{
			// A right-side bar image always drops the bar border. Its dimensions replace the bar
			// size only when they can be read.
			defaultBorder = "none";
			File path = new File(ra.getMediaRoot(surveyName) + "/" + barImage);
			int[] dim = PlatformSpecTools.getInstance().getImageDimension(path); //w_h
			imageW:
			{
				if(dim != null)
				{
					barWidth = dim[0];
					barHeight = dim[1];
				}
				barImage = "url(" + mediaPath + barImage + ") 50% 50% repeat";
			}
		}
		//left side image?
		String barImageLeft = props.getProperty(SL_BARIMAGELEFT, cpv); 
		barImageLeft = barImageLeft == null ? "" : barImageLeft;
		// This is handled after the right-side image, so when both images are readable the left
		// image's dimensions decide the bar size. An unreadable left image leaves the block
		// through the break, and then no border, size or left-colour change is applied.
		imageW:
		if(barImageLeft.length() > 0)
		{
			File path = new File(ra.getMediaRoot(surveyName) + "/" + barImageLeft);
			int[] dim = PlatformSpecTools.getInstance().getImageDimension(path); //w_h
			if(dim != null)
			{
				barWidth = dim[0];
				barHeight = dim[1];
				barImageLeft = "url(" + mediaPath + barImageLeft + ") left repeat";
				defaultBorder = "none";
				isBarColorLeft = true;
			}
			else
				break imageW;
		}
				
		//read slider handle images, widths, heights and colors
		Integer[] sliderWidth = getImageWidths(numOfCategories, props, cpv);
		String[] image = this.getStringToArr(props.getProperty(SL_IMAGE, cpv));
		Integer[] sliderHeight = getImageHeights(numOfCategories, props, cpv);
		String[] sliderColor = getColors(numOfCategories, props, cpv);
		//////////////////////////////////
		int[] leftMargins = new int[numOfCategories];
		int[] topMargin = new int[numOfCategories];
		String[] sliderImage = new String[numOfCategories];
		
		//modify sliderColor and handle border only for text style/image for quabedex.slider handle
		for(int i = 0; i < numOfCategories ; i++)
		{
			try
			{
				// A missing entry repeats the previous handle's image, so a single name applies to
				// all handles.
				sliderImage[i] = !image[i].trim().isEmpty() ? image[i] : "";
			}
			catch(IndexOutOfBoundsException e)
			{
				sliderImage[i] = i > 0 ? sliderImage[i - 1] : "";
			}
			// Only colour handles get the "#" prefix here, because getColors returns bare hex
			// values.
			if(sliderImage[i].isEmpty())
			{
				//handle without border
				sliderColor[i] = "#" + sliderColor[i];
				leftMargins[i] = -1;
				topMargin[i] = -1;
			}
			else
			{
				File path = new File(ra.getMediaRoot(surveyName) + "/" + sliderImage[i]);
				int[] dim = PlatformSpecTools.getInstance().getImageDimension(path); //w_h
				imageH:
				{	
					if(dim == null)
					{
						break imageH;
					}
					sliderWidth[i] = dim[0];
					sliderHeight[i] = dim[1];
					sliderColor[i] = "transparent";
					handleBorder[i] = "none";
				}
			}
		}
		//prepend mediaPath to handle images
		for(int i = 0; i < numOfCategories ; i++)
		{
			if(!sliderImage[i].isEmpty())
			{
				sliderImage[i] = "url(" + mediaPath + sliderImage[i] + ") 50% 50%";
			}
		}
		
		//calculate margins
		for(int i = 0; i < numOfCategories ; i++)
		{
			//border around images is subtracted from image
			//the space that the border around the bar consts is taken into account by jquery ui
			leftMargins[i] = -sliderWidth[i]/2;
			topMargin[i] = (barHeight - sliderHeight[i])/2;
		}
		
		//read slider visibility
		String[] visibility = this.getVisibilities(props, cpv, numOfCategories);
		
		String qdiv = "#qdiv_" + quid;
		form.add("<style type=\"text/css\">");
		form.add(qdiv + " .ui-slider-horizontal{ height:" + barHeight + "px; width:" + barWidth + "px; }");
		form.add(qdiv + " .ui-widget-content{ border:" + defaultBorder + "; background: " + barColor + " " + barImage + "; }");
		form.add(qdiv + " .ui-widget-header{ background: " + barColorLeft + " " + barImageLeft + "; }");
		form.add("</style>");
				
		ShowValuesEnum show_values = getShowValuesEnum(props, cpv);
		Double[] startValues = getStartValues(props, cpv);
		String[] stepSizeString = this.getStringToArr(props.getProperty(SL_STEPSIZE, cpv));
		
		jsHelper = new Gr1NumQJSHelper(quid, sliderMode, maxSum, isBarColorLeft, button_unchecked, button_checked);
		jsHelper.setNumRowClasses(rowClasses);
		jsHelper.showValuesOnSlider(show_values == ShowValuesEnum.SLIDER);

		boolean oneLeft = false;
		boolean oneRight = false;
		boolean oneNA = false;
		// Starts at -1 and is advanced only on value lines, not text lines. It is therefore the
		// slider's position among the value labels, and that position indexes the step sizes,
		// start values, visibilities and handle arrays.
		int sliderCount = -1;
		
		//check all categories
		for(ValueLabel vl : labelList)
		{
			//get variable information
			int varCount = vl.code();
			String element = getEntityName(quid, vl.code());
			NumQInputEntity ne = inputEntities.get(element);
			ne.checkValue(nQ.getValueHolder(varCount), vl.numFormat());
			//slider label
			NumQValueLabel ql = new NumQValueLabel(vl.code(), vl.text(), vl.hasInputField(), vl.numFormat());
			if(!oneLeft)
				oneLeft = ql.hasLeft();
			if(!oneRight)
				oneRight = ql.hasRight();
			if(!oneNA)
			{
				OpenNumFormat ef_tmp = vl.numFormat();
				boolean tmp = ef_tmp.isAcceptNA();
				oneNA = tmp;
			}
		}
		
		//colspan without input fields
		int colspan = 4;
		// Base of 4 cells: left value, slider, right value and state cell. With left text, right
		// text and an NA button all present the colspan is 4 + 1 + 1 + 2 = 8.
		if(oneLeft)
			colspan++; //left
		if(oneRight)
			colspan++; //right
		if(oneNA)
			colspan += 2; //unspecified button + text
		
		if(createInput)
		{
			//number of characters for open text fields
			int openFieldSize = props.openFieldSize(cpv);					
				
			StringList numStrings = new StringList(); //rows of table
			// Process label lines
			LinkedList<LabelEntity> lines = nQ.labels().getList(ivd.ignoreFilter(), nQ.maxLabelNum());
			NumLabelLines lineAccess = new NumLabelLines(lines);
			for(Iterator<NumQLabelLine> it = lineAccess.iterator(); it.hasNext();)
			{
				String prepend = "";
				NumQLabelLine labelLine = it.next();
				if(labelLine.isText())
				{
					String text = ((NumQTextLabel)labelLine).text();
					String textClass = HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL);
					prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, colspan, 1, text, textClass);
				}
				else //value label
				{
					sliderCount += 1;
					NumQValueLabel valueLabel = (NumQValueLabel) labelLine;
					int varCount = valueLabel.code();
					ValueLabel vl = nQ.labels().findValueLabel(new ValueHolder(varCount));
					//add to javascript helper
					jsHelper.addValueLabel(vl);

					//calculate this slider's scaling
					OpenNumFormat nf = valueLabel.numFormat();
					int decimals = nf.getParams()[3];
					int factor = jsHelper.getFactor(decimals);
					double unspecifiedValue = nf.getNaVal();

					//get variable information
					String element = getEntityName(quid, valueLabel.code());
					NumQInputEntity ne = inputEntities.get(element); //get NumQInputEntity

					//css class of the value fields
					String nonNumericClass;
					if(ne.valid)
						nonNumericClass = HTMLTools.htmlGetClasses(HTMLTools.CSSClass.NUMINPUT);
					else
						nonNumericClass = HTMLTools.htmlGetClasses(HTMLTools.CSSClass.NUMERROR);

					ValueHolder currentValue = ValueHolder.createWithMissing();
					ValueHolder startValue = ValueHolder.createWithMissing();
					String answer = String.valueOf(ne.value);
					//if an answer is present, fill it into the javascript
					double stepSize = 1.0/Math.pow(10, decimals);
					try
					{
						if(stepSizeString.length > sliderCount)
						{
							double step = Double.parseDouble(stepSizeString[sliderCount]);
							if(step > 0)
								stepSize = step;
						}
					}
					catch(NumberFormatException e){ }//no value given
					jsHelper.addStepSize(stepSize);
					// With no answer, the start position comes from sl_startValues by slider
					// position. A null startValue tells the helper that there is no start
					// position.
					if(answer == null || !ne.value.isNotMissing() || answer.length() <= 0)
					{
						//no answer present
						if(sliderCount < startValues.length && startValues[sliderCount] != null)
						{
							//startValue is present
							startValue.set(new ValueHolder(startValues[sliderCount]));
						}
						else
						{
							//no answer or startValue
							startValue = null;
						}
					}
					else
					{
						try
						{
							// The comma is replaced so that answers stored with a decimal comma
							// still parse. If parsing fails, currentValue stays missing.
							double answerParsed = Double.parseDouble(answer.replace(',', '.'));
							//answer is present
							currentValue.set(new ValueHolder(answerParsed));
							startValue = currentValue;
						}
						catch(NumberFormatException e){
							//invalid question
						}
					}
					jsHelper.addStartpos(startValue);
					//add whether the question is missing
					if(noMissing && currentValue.isMissing())
						jsHelper.addMissing(true);
					else
						jsHelper.addMissing(false);
					// An NA answer hides the bar and any real answer shows it, even if
					// sl_visibility said hidden. A missing answer keeps the configured visibility.
					if(oneNA && currentValue.valueIs(unspecifiedValue))
					{
						visibility[sliderCount] = VI_HIDDEN; //hide the slider bar
					}
					else if(currentValue.isNotMissing())
					{
						visibility[sliderCount] = VI_VISIBLE;
					}
					//only NA value given => show question mark on quabedex.slider
					//current value is never not missing and no javascript takes action
						
					//set decimal values
					String formatString = "#.";
					for(int i = 0; i < decimals; i++)
					{
						formatString += "0";
					}
					DecimalFormat df = new DecimalFormat(formatString);
					//format all possible values to set from quabedex.javascript (without some)
					String showValues;
					if(currentValue.isMissing())
					{
						//no answer
						showValues = "";
					}
					else
					{
						//set answer as value
						showValues = formatDouble(df, currentValue.getValue());
					}
					// A missing or NA answer is always shown as "?", overriding the formatted
					// value.
					if(currentValue.isMissing() || (oneNA && currentValue.valueIs(unspecifiedValue)))
					{
						//the NA value is set => show a question mark in the quabedex.slider
						showValues = "?";
					}
						
					//javascript to set the current quabedex.slider value
					String showSliderValues = "";
					if(show_values == ShowValuesEnum.SLIDER)
					{
						showSliderValues += "\n    <script type='text/javascript'>";
						showSliderValues += "\n      $(document).ready(function() { $(\"#" + element + "_slider\")";
						showSliderValues += ".find(\".ui-slider-handle\").text(\"" + showValues + "\"); });";
						showSliderValues += "\n    </script>";
					}
					
					// The id suffix "_slider" has to match the ready-script above and the per-row
					// CSS selectors below.
					String qslider = "<div id=\"" + element + "_slider\"></div>";

					//only display value if show_values is "right" or "both"
					String qsliderright = "<input readonly=\"readonly\" value=\"" + showValues + "\" type=\""
											+ (show_values == ShowValuesEnum.RIGHT || show_values == ShowValuesEnum.BOTH ? "text" : "hidden")
											+ "\" class=\"" + nonNumericClass + "\" size=\"" + (nf.getMaxDigits() + 5)
											+ "\" name=\"" + element + "nShow\">"
											+ "<input type=\"hidden\" qvariable qtype=\"num\" varname=\"" + quid
											+ "." + varCount + "\" value=\""
											+ (currentValue.isMissing() ? "" : formatDouble(df, currentValue.getValue()))
											+ "\" name=\"" + element + "n\">";
					//only display value if show_values is "left" or "both"
					String qsliderleft = "<input readonly=\"readonly\" value=\"" + showValues + "\" type=\""
										+ ""+(show_values == ShowValuesEnum.LEFT || show_values == ShowValuesEnum.BOTH ? "text" : "hidden")
										+ "\" class=\"" + nonNumericClass + "\" size=\"" + (nf.getMaxDigits() + 5)
										+ "\" name=\"" + element + "nShowLeft\">";
					
					String qleft = valueLabel.left();
					String qright = valueLabel.right();
					if(valueLabel.open())
					{
						//insert open fields into left and right label
						Variable v = ivd.getVariable(nQ.getOpenName(varCount));
						String value;
						if(v == null)
							value = "";
						else
							value = v.getText();
						qleft = this.createOpenLine(nQ, qleft, varCount, openFieldSize, value);
						qright = this.createOpenLine(nQ, qright, varCount, openFieldSize, value);
					}
					
					//search for image definition
					Matcher matcher = this.pattern.matcher(qleft);
					// A @slider(...) marker in the left text overrides that row's handle image.
					// All matches are removed from the text, but only the first capture is used.
					// When its dimensions cannot be read, the break skips the size, colour, border
					// and margin changes.
					imageH:
					if(matcher.find())
					{
						//new slider handle image?
						String tmp = matcher.group(1);
						sliderImage[sliderCount] = tmp;
						qleft = matcher.replaceAll("");
						File path = new File(ra.getMediaRoot(surveyName) + "/" + sliderImage[sliderCount]);
						int[] dim = PlatformSpecTools.getInstance().getImageDimension(path); //w_h
						if(dim == null)
						{
							sliderImage[sliderCount] = "url(" + mediaPath + tmp + ") 50% 50%";
							break imageH;
						}
						sliderWidth[sliderCount] = dim[0];
						sliderHeight[sliderCount] = dim[1];
						sliderColor[sliderCount] = "transparent";
						handleBorder[sliderCount] = "none";
						//prepend mediaPath to handle images:
						sliderImage[sliderCount] = "url(" + mediaPath + sliderImage[sliderCount] + ") 50% 50%";
						//recalculate margins
						leftMargins[sliderCount] = -sliderWidth[sliderCount]/2;
						topMargin[sliderCount] = (barHeight - sliderHeight[sliderCount])/2;
					}
					
					//add css for quabedex.slider div in every row to be able to set background and border
					//for all slider handles separately
					form.add("<style type=\"text/css\">");
					// Each row gets its own rule, scoped by question and element id, so handles
					// can differ per slider. Top is shifted by one more pixel than the computed
					// margin.
					form.add("  #qdiv_" + quid + " #" + element + "_slider .ui-slider-handle {width:"
							+ sliderWidth[sliderCount] + "px; height:" + sliderHeight[sliderCount] 
							+ "px; line-height:" + sliderHeight[sliderCount] + "px; border:" + handleBorder[sliderCount] + "; "
							+ "background:" + sliderColor[sliderCount] + " " + sliderImage[sliderCount] + "; "
							+ "top:" + (topMargin[sliderCount] - 1) + "px; margin-left: " + leftMargins[sliderCount] + "px; "
							+ "visibility:" + visibility[sliderCount] + ";}");
					form.add("  #qdiv_" + quid + " .ui-state-default, #qdiv_" + quid + " .ui-widget-content .ui-state-default{ "
							+ "border:" + handleBorder[sliderCount] + "; background:" + sliderColor[sliderCount] + " "
							+ sliderImage[sliderCount] + "; }");
					form.add("</style>");
					
					prepend += showSliderValues;//javascript
					//prepend slider's display value to the left part of the line
					prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, qsliderleft, 
							HTMLTools.CSSClass.QSLIDERVALUECELL);
					//prepend the left text
					if(oneLeft)
					{
						prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, qleft,
								HTMLTools.CSSClass.QLABELTEXTCELL, HTMLTools.CSSClass.QSLIDERLEFTLABELCELL);
					}
					//prepend the slider itself
					prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, qslider,
							"padding: 0px " + sliderWidth[sliderCount]/2 + "px;", "", HTMLTools.CSSClass.QSLIDERCELL);
					//prepend the right text
					if(oneRight)
					{
						prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, qright,
								HTMLTools.CSSClass.QLABELTEXTCELL, HTMLTools.CSSClass.QSLIDERRIGHTLABELCELL);
					}
					//prepend the display value for the non-quabedex.slider components to the right
					//prepend the unspecified button
					if(oneNA)
					{
						String buttonImage;
						if(ne.value.isMissing())
						{
							buttonImage = button_unchecked.get(varCount);
						}
						else if(ne.value.getValue() == unspecifiedValue)
						{
							buttonImage = button_checked.get(varCount);
						}
						else
						{
							buttonImage = button_unchecked.get(varCount);
						}
						// The NA value is scaled by the same factor as the slider, e.g. NA 99 with
						// factor 100 passes 9900.0.
						String function = quid + "_unspecify(" + varCount + ", " + (unspecifiedValue*factor) + ");";
						prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, "<img onclick=\""+function+"\" "
								+ "align=\"center\" id=\""+quid+"_bi_"+varCount+"\" src=\""+buttonImage+"\">",
								HTMLTools.CSSClass.QSLIDERUNSPECIFYBUTTONCELL);
						prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, unspecifiedBtnLabel,
								HTMLTools.CSSClass.QSLIDERUNSPECIFYTEXTCELL);
					}
					//prepend the non-quabedex.slider display value to the right
					prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, qsliderright,
							HTMLTools.CSSClass.QSLIDERVALUECELL);
					//prepend missing symbol cell
					//the object will be replaced if a value for missing is selected
					prepend += "\n    " + HTMLTools.htmlGetTdTag(null, null, 1, 1, "",
							HTMLTools.CSSClass.QSLIDERSTATECELL);
				}
				// Text lines and value lines are both added, so numStrings keeps the order of
				// lines for createTable.
				numStrings.add(prepend);
			}
							
			String title;
			sumInTitleCount = 0;
			restInTitleCount = 0;
			if(writeTitle) // html tag <div> for title
			{
				TextEntity t = nQ.getTitle();
				if(t != null)
					title = t.toString();
				else
					title = "";
				if(title.length() > 0)
				{
					//if @slider_sum is in the quabedex.screen title
					String lowerCaseTitle = title.toLowerCase();
					if(lowerCaseTitle.contains("@slider_sum"))
					{
						// Every occurrence is replaced, but the count only records that the marker
						// was present.
						title = title.replaceAll("(?i)@slider_sum",
								createInput(quid, "inline-block", "sum", HTMLTools.CSSClass.QSLIDERSUM));
						sumInTitleCount++;
					}
					//if @slider_rest is in the quabedex.screen title
					if(lowerCaseTitle.contains("@slider_rest"))
					{
						// The split with limit 2 only tests for a marker with an optional numeric
						// argument. The minuend is read with a case-sensitive split, so it is only
						// taken from a lower-case "@slider_rest(...)". For example,
						// "@slider_rest(100)" sets 100.
						String[] split = title.split("(?i)@slider_rest(\\(\\s*-?\\d*\\.?\\d+\\s*\\))?", 2);
						if(split.length > 1)
						{
							String afterRest = title.split("@slider_rest", 2)[1];
							try
							{
								Double minuend = Double.parseDouble(afterRest.substring(1, afterRest.indexOf(')')));
								jsHelper.setRestMinuend(minuend);
							}
							catch(NumberFormatException | IndexOutOfBoundsException e) { }
						}
						title = title.replaceAll("(?i)@slider_rest(\\(\\s*-?\\d*\\.?\\d+\\s*\\))?",
								createInput(quid, "inline-block", "rest", HTMLTools.CSSClass.QSLIDERREST));
						restInTitleCount++;
					}
					title = HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV, title, HTMLTools.CSSClass.QTITLE);
					form.add("  " + title + "\n");
				}
			}

			// When the title has no marker, the sum and rest spans are still written, hidden, so
			// they always exist for this question.
			if(sumInTitleCount == 0)
			{
				form.add(this.createInput(quid, "none", "sum", HTMLTools.CSSClass.QSLIDERSUM));
			}
			if(restInTitleCount == 0)
			{
				form.add(this.createInput(quid, "none", "rest", HTMLTools.CSSClass.QSLIDERREST));
			}

			beforeTitle = props.maxLabelsPerCol(cpv);
	
			form.add("<table class=\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTABLE) + "\">\n");
			HTMLTools.createTable(form, beforeTitle, numStrings, "none", lines, colspan);
			form.add("</table>\n");
		}
	}
	
	/**
	 * Get slider mode: 'none', 'block' or 'modify'.
	 * @param props screen properties
	 * @return slider mode
	 */
	private String getSliderMode(HTMLProperties props, int cpv) {
		String sliderMode = props.getProperty(SL_MODE, cpv);
		// Any other value, including null, gives "none". A matched value is returned in its
		// original casing.
		if (sliderMode != null && (sliderMode.equalsIgnoreCase("block")
					|| sliderMode.equalsIgnoreCase("modify")))
			return sliderMode;
		else
			return "none";
	}
	
	/**
	 * Return the given color if it is set.
	 * @param color hex color
	 * @return hex color
	 */
	private static String getBarColor(String color) {
		// Colours are configured without "#". Null, empty, "transparent" and "none" (matched
		// case-sensitively) all give "transparent".
		return (color == null || color.length() == 0 ||
			color.equals("transparent") || color.equals("none")) ?
				"transparent" : "#" + color;
	}

	/**
	 * Read start values.
	 * @param props screen properties
	 * @return start values, null if no start value defined/valid
	 */
	private Double[] getStartValues(HTMLProperties props, int cpv) {
		String[] startValuesString = this.getStringToArr(props.getProperty(SL_STARTVALUES, cpv));
		// Entries that do not parse stay null, so the positions stay aligned with the sliders.
		Double[] startValues = new Double[startValuesString.length];//null if no value given
		for(int i = 0; i < startValuesString.length; i++)
		{
			try
			{
				startValues[i] = Double.parseDouble(startValuesString[i]);
			}
			catch(NumberFormatException e)
			{
				startValues[i] = null;
			}
		}
		return startValues;
	}

	/**
	 * Parse a whitespace separated list of values.
	 * @param values string with list of values
	 * @return string array
	 */
	private String[] getStringToArr(String values) {
		if(values == null)
			return new String[0];
		values = values.trim();
		// Splits on whitespace with no empty tokens, so an empty or blank value gives an empty
		// array.
		return StringUtils.split(values);
	}

	/**
	 * Create mapping from category number to image name.
	 * @param image mapping from category number to image name
	 * @param def default image name
	 * @param mediaPath path to media folder
	 */
	private void createImageMap(HashMap<Integer, String> image, String def, String mediaPath) {
		// Only values of existing keys are replaced, so the map is not structurally changed while
		// iterating.
		for(Map.Entry<Integer, String> entry : image.entrySet())
		{
			String value;
			if(entry.getValue() == null)
				value = def;
			else
				value = mediaPath + entry.getValue();
			image.put(entry.getKey(), value);
		}
	}

	/**
	 * Read handle widths.
	 * @param numOfCategories number of categories
	 * @param props screen properties
	 * @return values, 15 as default if no width specified
	 */
	private Integer[] getImageWidths(int numOfCategories, HTMLProperties props, int cpv) {
		// A missing or non-numeric entry repeats the previous width, and the first defaults to 15.
		// For example, "20 x" gives 20 for every handle.
		String[] sliderWidthString = this.getStringToArr(props.getProperty(SL_IMAGEWIDTH, cpv));
		Integer[] sliderWidth = new Integer[numOfCategories];
		for(int i = 0; i < numOfCategories; i++)
		{
			//values missing for the rest of the handles
			try
			{
				sliderWidth[i] = Integer.parseInt(sliderWidthString[i]);
			}
			catch(NumberFormatException e)
			{
				int lastValue = i > 0 ?
						sliderWidth[i - 1] : 15;
				sliderWidth[i] = lastValue;
			}
			catch(IndexOutOfBoundsException e)
			{
				//values missing for the rest of the handles
				int lastValue = i > 0 ?
						sliderWidth[i - 1] : 15;
				sliderWidth[i] = lastValue;
			}
		}
		return sliderWidth;
	}

	/**
	 * Read handle heights.
	 * @param numOfCategories number of categories
	 * @param props screen properties
	 * @return values, 25 as default if no height specified
	 */
	private Integer[] getImageHeights(int numOfCategories, HTMLProperties props, int cpv) {
		// A missing or non-numeric entry repeats the previous height, and the first defaults to
		// 25.
		String[] sliderHeightString = this.getStringToArr(props.getProperty(SL_IMAGEHEIGHT, cpv));
		Integer[] sliderHeight = new Integer[numOfCategories];
		for(int i = 0; i < numOfCategories; i++)
		{
			int lastValue;
			try
			{
				sliderHeight[i] = Integer.parseInt(sliderHeightString[i]);
			}
			catch(NumberFormatException e)
			{
				lastValue = i > 0 ?
						sliderHeight[i - 1] : 25;
				sliderHeight[i] = lastValue;
			}
			catch(IndexOutOfBoundsException e)
			{
				//values missing for the rest of the handles
				lastValue = i > 0 ?
						sliderHeight[i - 1] : 25;
				sliderHeight[i] = lastValue;
			}
		}
		return sliderHeight;
	}

	/**
	 * Read handle colors.
	 * @param numOfCategories number of categories
	 * @param props screen properties
	 * @return values, 'e6e6e6' as default if no color specified
	 */
	private String[] getColors(int numOfCategories, HTMLProperties props, int cpv) {
		// A missing entry repeats the previous colour, and the first defaults to e6e6e6.
		String[] sliderColorString = this.getStringToArr(props.getProperty(SL_COLOR, cpv));
		String[] sliderColor = new String[numOfCategories];
		for(int i = 0; i < numOfCategories; i++)
		{
			try
			{
				sliderColor[i] = sliderColorString[i].trim().length() > 0 ? sliderColorString[i] : "e6e6e6";
			}
			catch(IndexOutOfBoundsException e)
			{
				//values missing for the rest of the handles
				sliderColor[i] = i > 0 ? sliderColor[i - 1] : "e6e6e6";
			}
		}
		return sliderColor;
	}

	/**
	 * Get visibility for each slider bar.
	 * @param props screen properties
	 * @param numOfCategories number of categories
	 * @return visibility values
	 */
	private String[] getVisibilities(HTMLProperties props, int cpv, int numOfCategories) {
		// Only "hidden", in any case, hides a bar. Other values and missing entries give visible.
		String[] visibility = new String[numOfCategories];
		String[] visibilityString = this.getStringToArr(props.getProperty(SL_VISIBILITY, cpv));
		for(int i = 0; i < numOfCategories; i++)
		{
			visibility[i] = VI_VISIBLE;
			try
			{
				if(visibilityString[i].trim().equalsIgnoreCase(VI_HIDDEN))
					visibility[i] = VI_HIDDEN;
			}
			catch(IndexOutOfBoundsException e) { }
		}
		return visibility;
	}

	/**
	 * Get show values mode ('none', 'left', 'right', 'both', 'slider') enum value.
	 * @param props screen properties
	 * @return show values mode
	 */
	private ShowValuesEnum getShowValuesEnum(HTMLProperties props, int cpv) {
		// "yes" is treated as "right". Null or unknown values give NONE.
		ShowValuesEnum show_values = ShowValuesEnum.NONE;
		String show_values_string = props.getProperty(SL_SHOWVALUES,cpv);
		if(show_values_string != null)
		{
			show_values_string = show_values_string.trim();
			if(show_values_string.equalsIgnoreCase("yes") || show_values_string.equalsIgnoreCase("right"))
				show_values = ShowValuesEnum.RIGHT;
			else if(show_values_string.equalsIgnoreCase("left"))
				show_values = ShowValuesEnum.LEFT;
			else if(show_values_string.equalsIgnoreCase("both"))
				show_values = ShowValuesEnum.BOTH;
			else if(show_values_string.equalsIgnoreCase("slider"))
				show_values = ShowValuesEnum.SLIDER;
		}
		return show_values;
	}
	
	/**
	 * Format NumberFormat double to xx.xx for use in javascript.
	 * @param df decimal format
	 * @param value value to format
	 * @return formatted double value
	 */
	private String formatDouble(DecimalFormat df, double value) {
		// DecimalFormat follows the default locale, so a decimal comma is normalised to "." for
		// JavaScript.
		String showValues = df.format(value);
		showValues = showValues.replace(",", ".");
		if(showValues.endsWith("."))
			showValues = showValues.replace(".", "");
		if(showValues.startsWith("."))
			showValues = 0 + showValues;
		return showValues;
	}

	/**
	 * See quabedex.html.qview.HTMLNumQ
	 * @param q question
	 */
	public String createOpenLine(Question q, String qtxt, int varCount, int os, String value)
    {
            // Only the first "@open" is replaced. The stored value is HTML-escaped into the input.
            int p = qtxt.indexOf("@open");
            if (p > -1)
            {
                    String fs = qtxt.substring(0, p);
                    String name = q.getOpenName(varCount);
                    fs += "<input type=\"text\" name=\"" + name +
                                    "\" size=\"" + os + "\" value=\"" + StringEscapeUtils.escapeHtml4(value) + "\">" + qtxt.substring(p + "@open".length());
                    qtxt = fs;
            }
            return qtxt;
    }
	
	/**
	 * Create a [id]_sum (also _rest) text field input surrounded by a span.
	 * Used to sum up/subtract from the slider values.
	 * @param quid question id
	 * @param display 'block', 'inline-block', 'inline', etc.
	 * @param field_cat field identifier category
	 * @param cssClasses valid quabedex.html classes
	 */
	private String createInput(String quid, String display, String field_cat, HTMLTools.CSSClass ... cssClasses) {
		// The span starts with the text 0.
		String s = "";
		s += "<span name=\"" + quid + "_" + field_cat + "\" class=\""
				+ HTMLTools.htmlGetClasses(cssClasses) + "\" style=\"display:"
				+ display + ";\">0</span>";
		return s;
	}
	
	/**
	 * Add open field entries to labels for this slider
	 */
	public void addLabelOpenText(StringList form, LinkedList<ValueLabel> labels, String quid,
			InterviewDocument ivd)
	{
		for(ValueLabel l : labels)
		{
			// Labels whose open variable does not exist are skipped. The text is escaped for a
			// JavaScript string literal.
			if(l.hasInputField())
			{
				String key = question.getOpenName(l.code());		
				Variable v = ivd.getVariable(key);
				if (v != null)
					form.add("document.test." + key + ".value=" + "\"" + StringEscapeUtils.escapeEcmaScript(v.getText()) + "\";"); 

			}
		}
	}
	
}
