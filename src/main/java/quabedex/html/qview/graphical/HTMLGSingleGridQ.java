/*
 * Renders and reads back a single-choice grid question. _addToForm must run before _addToHeader
 * and _addToBody. It loads the screen properties into fields, builds the grid matrix, creates one
 * row helper per matrix row plus one grid helper, records each row's item value and label group
 * index, and writes hidden inputs, the title and, when createInput holds, the grid HTML.
 * _addToHeader then relies on htmlProperties, version, validGridItems and the row helpers, and
 * _addToBody writes the body scripts of the same helpers. _captureData clears the question and
 * rereads posted values under keys built by createKeyString.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.grid.GridInputCell;
import quabedex.base.grid.GridMatrix;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQView;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.GridQ;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.variables.named.SingleValueVariable;

public class HTMLGSingleGridQ extends HTMLQView {

  private String gridHighlighting;

  /**
   * The four button maps are replaced for each row, so after _addToForm they hold the images of
   * the last row, which is what params.image and params.cimage receive.
   */
  private HashMap<Integer, String> button_checked;
  private HashMap<Integer, String> button_unchecked;
  private HashMap<Integer, String> button_inactive;
  private HashMap<Integer, String> button_preview;
  private HTMLGGridQJSHelper gJsHelper;
  /**
   * Each non-empty matrix row adds one entry to validGridItems and one to labelIndices; both lists
   * are cleared at the start of every _addToForm call.
   */
  private LinkedList<Integer> validGridItems = new LinkedList<>();
  private LinkedList<Integer> labelIndices = new LinkedList<>();
  private int minNumAnswers;
  private List<HTMLGSingleQJSHelper> sJsHelperList;
  private GridMatrix gridMatrix;
  private HTMLProperties htmlProperties;
  private int version;
  private int numRowClasses;

  public HTMLGSingleGridQ(GridQ aQuestion, QScreenProperties aProps, InterviewDocument doc) {
    super(aQuestion, (HTMLProperties) aProps);
  }

  @Override
  protected void _captureData(RequestParams aParams, InterviewDocument doc) {
    // isMulti returns false in this class, so keys carry the "sg" suffix.
    String gridPrefix = isMulti() ? "mg" : "sg";

    GridQ gridq = (GridQ) this.question;

    // Clearing first ensures that a cell with no posted integer ends up empty instead of keeping
    // an earlier value.
    gridq.clearValues();

    LinkedList<ValueLabel> valList = gridq.labels().getValueLabelList();

    // Groups are numbered from 1. For question Q7, group 2 and code 3, the prefix is "Q7_3_2sg".
    // Every valid integer under that prefix is passed to setValue; other strings are ignored.
    for (int k = 1; k <= gridq.labelGroups.size(); k++) {
      for (ValueLabel vLabel : valList) {
        int valueLabelInt = vLabel.code();
        StringList parts = aParams.getPrefixValueList(createKeyString(this.question.getName(), k, valueLabelInt, gridPrefix));
        parts.reset();
        while (parts.hasNext()) {
          String valStr = parts.next();
          if (ParserTools.isValidInt(valStr)) {
            gridq.setValue(k, valueLabelInt, new ValueHolder(ParserTools.parseInt(valStr)));
          }
        }
      }
    }

    // Open label texts are read after the grid values, using the same label set.
    captureOpenData(aParams, ((GridQ) this.question).labels(), this.question.getName(), doc);
  }

  @Override
  public void _addToHeader(StringList aForm) {
    String qname = ((SingleGridQ) question).getName();

    // check if we have to enable the popup keyboard for the grid
    if (HTMLGDefault.keyboardInputIsActive(htmlProperties, version)) {
      HTMLGDefault.addQtoKeyboardInput(aForm, qname, "gsinglegridq", validGridItems);
    }

    for (HTMLGSingleQJSHelper jsHelper : sJsHelperList) {
      jsHelper.addHeader(aForm);
    }
  }

  @Override
  protected void _addToForm(StringList aForm, boolean showSingleValue, boolean showAllMissings, InterviewDocument doc) {
    SingleGridQ sgq = (SingleGridQ) this.question;
    String qname = sgq.getName();
    String mediaPath = sgq.getMediaPath();
    String jsHandler = this.question.getJsHandler();

    htmlProperties = (HTMLProperties) this.question.getScreenProperties();
    version = this.question.getPropertyVersion();

    numRowClasses = htmlProperties.numRowClasses(version);
    gridHighlighting = htmlProperties.getProperty(HTMLGDefault.getHTMLGProperty(HTMLGDefault.HTMLGProperties.GRIDHIGHLIGHTING), version);

    // Label values are shown if the properties ask for them or if the document uses the keyboard.
    final boolean showLabelValues = htmlProperties.showLabelValues(version) || doc.keyboard();

    String minCell = htmlProperties.getProperty("minNumAnswers", version);
    // A missing minNumAnswers property means 0.
    minNumAnswers = minCell != null ? Integer.parseInt(minCell) : 0;

    String mouseEvent = htmlProperties.getProperty("mouseEvent", version);

    final String checkedImg = htmlProperties.getProperty("button_checked", version);
    final String uncheckedImg = htmlProperties.getProperty("button_unchecked", version);
    final String inactiveImg = htmlProperties.getProperty("button_inactive", version);
    final String previewImg = htmlProperties.getProperty("button_preview", version);

    // For the nomissing error type, the question must also report isNoMissing; for example,
    // nomissing with isNoMissing false gives false even when showAllMissings is true. Other types
    // need only one of the two flags.
    boolean singleOne = sgq.getGridErrorType() == GRIDERRORTYPE.nomissing ? sgq.isNoMissing() && (showSingleValue || showAllMissings) : showSingleValue
        || showAllMissings;

    gridMatrix = sgq.getMatrix(singleOne);

    HTMLGGridMatrixHTMLConverter converter = new HTMLGGridMatrixHTMLConverter();

    sJsHelperList = new LinkedList<>();
    gJsHelper = new HTMLGGridQJSHelper(qname, mediaPath, sgq.isTransposed());
    gJsHelper.setMouseEvent(mouseEvent);
    gJsHelper.setJsHandler(jsHandler);
    gJsHelper.setNumRowClasses(numRowClasses);

    validGridItems.clear();
    labelIndices.clear();

    LinkedList<LabelGroup> labelGroups = sgq.gridLabels();
    int groupsLength = labelGroups.size();

    List<List<GridInputCell>> cells = gridMatrix.getInputCells();
    for (int row = 0; row < cells.size(); row++) {
      // Label groups repeat cyclically over rows; with 3 groups, row 4 uses group index 1.
      LinkedList<ValueLabel> list = labelGroups.get(row % groupsLength).getValueLabelList();
      HTMLGSingleQJSHelper jsHelper = null;
      SingleValueVariable varx = null;
      boolean firstClicker = true;

      for (GridInputCell cell : cells.get(row)) {
        // the first cell of a row creates the helper for the whole row
        if (firstClicker) {
          validGridItems.add(cell.itemVal);
          labelIndices.add(cell.labelGroupIndex);
          // The variable key looks like "Q7.4.2". If no variable is found, the row still gets a
          // helper but no hidden input.
          varx = sgq.getSingleVariables().get(String.format("%s.%d.%d", qname, cell.itemVal, cell.labelGroupIndex));
          String innerName = qname + "_" + cell.itemVal + "_" + cell.labelGroupIndex;

          String intVarname = qname + "." + cell.itemVal + "." + cell.labelGroupIndex;

          button_checked = new HashMap<>();
          button_unchecked = new HashMap<>();
          button_inactive = new HashMap<>();
          button_preview = new HashMap<>();

          if (list != null) {
            HTMLGDefault.buildButtonsHashMap(list, uncheckedImg, checkedImg, inactiveImg, previewImg, button_unchecked, button_checked, button_inactive, button_preview);
          }

          jsHelper = new HTMLGSingleQJSHelper(innerName, "sg", mediaPath, button_checked, button_unchecked, button_inactive, button_preview, minNumAnswers);
          jsHelper.setInternalVarname(intVarname);
          jsHelper.setMouseEvent(mouseEvent);
          jsHelper.setGridHighlighting(gridHighlighting);
          jsHelper.setJsHandler(jsHandler);
          sJsHelperList.add(jsHelper);

          firstClicker = false;
        }

        // Every cell of the row, including the first, registers its button id with its label value
        // and checked state on the row helper.
        jsHelper.addImageId(qname + "_b" + cell.getIdString(), cell.labelVal, cell.checked);
      }

      if (jsHelper != null && varx != null) {
        aForm.add(jsHelper.getHiddenInput(varx.getValueHolder()));
      }
    }

    super.addTitle(aForm, htmlProperties);

    HTMLGGridParams params = new HTMLGGridParams();
    params.jsHandler = jsHandler;
    params.qname = qname;
    params.image = button_unchecked;
    params.cimage = button_checked;
    params.mediaPath = mediaPath;

    params.loRows = htmlProperties.labelOpenRows(version);
    params.loCols = htmlProperties.labelOpenCols(version);

    // createInput is read only after the helpers are built; the value set here decides both
    // whether the grid HTML is written and what _addToBody emits.
    createInput = htmlProperties.createInput(version);

    if (createInput) {
      converter.convert(aForm, gridMatrix, params, doc, sgq.isTransposed(), showLabelValues);
    }
  }

  @Override
  public void _addToBody(InterviewDocument aDoc, StringList aForm) {
    // gJsHelper and sJsHelperList are created in _addToForm, so this method depends on that call
    // coming first.
    gJsHelper.addBody(aForm);
    for (HTMLGSingleQJSHelper helper : sJsHelperList) {
      helper.addBodyGrid(aForm);
    }

    if (!createInput) {
      aForm.add("<script type='text/javascript'>");
      addLabelOpenInitJs(aForm);
      aForm.add("</script>");
    }

  }

  public boolean isMulti() {
    return false;
  }

  /**
   * For question Q7, group 2, code 3 and prefix "sg", this yields "Q7_3_2sg", matching the prefix
   * _captureData reads.
   */
  public String createKeyString(String qname, int group, int vLabelInt, String gridPrefix) {
    return qname + "_" + vLabelInt + "_" + group + gridPrefix;
  }
}
