/*
 * Holds the HTML rendering settings of an interview screen and fills them from parsed script
 * commands. After construction, init must run first: it creates each ParameterSetEntity field with
 * a default and the current version number, and it stores the interview whose text entities
 * parseTokens later uses. parseTokens walks the token lists of an "html" block and matches each
 * list's first word, ignoring case, against a fixed set of commands. For a match it usually raises
 * the inherited version counter and passes the new value plus that version to the matching entity.
 * The accessors hand a caller's version number to the entity's getValue, and getProperty does the
 * same for free-form named properties kept in a map.
 */
package quabedex.html.qview;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.html.qview.helper.NamedStringProperty;
import quabedex.html.qview.helper.ParameterSetEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 * Basic properties for html interviews.
 */

public class HTMLProperties extends QScreenProperties {
  /**
   * Selectors for getLayoutParam: CSS_LAYOUT picks the quoted layout text at token index 2 of a
   * csslayout command, and CSS_NUMROWCLASSES picks the integer at index 4.
   */
  public static final int CSS_LAYOUT = 1;
  public static final int CSS_NUMROWCLASSES = 2;

  /**
   * Codes stored in singleQFormat by the singleqformat command for the values "standard", "table"
   * and "select"; init's default of 1 equals SINGLEQ_STANDARD.
   */
  public static final int SINGLEQ_STANDARD = 1, SINGLEQ_TABLE = 2;
  public static final int SINGLEQ_SELECT = 3;
  /**
   * Button label texts and image sources. init gives the texts German defaults and the sources
   * empty strings, and each has its own lower-case command in parseTokens.
   */
  private ParameterSetEntity<String> cancelButtonText, cancelButtonSrc;
  private ParameterSetEntity<String> continueButtonText, continueButtonSrc;
  private ParameterSetEntity<String> backButtonText, backButtonSrc;
  private ParameterSetEntity<String> singleQClass;
  private ParameterSetEntity<String> multiQClass;
  private ParameterSetEntity<String> numQClass;
  private ParameterSetEntity<String> openQClass, singleGridQClass;
  private ParameterSetEntity<String> multiGridQClass, singleQSelectStyle;
  private ParameterSetEntity<String> gridErrorColor;
  private ParameterSetEntity<String> titlePreText, titlePostText;
  /**
   * Free string parameters, each empty after init and set by the command of the same name, fp1 to
   * fp10.
   */
  private ParameterSetEntity<String> fp1, fp2, fp3, fp4;
  private ParameterSetEntity<String> fp5, fp6, fp7, fp8;
  private ParameterSetEntity<String> fp9, fp10;
  private ParameterSetEntity<String> singleMultiTrClass;
  /**
   * Only "deactivate", the default, or "deselect" is ever stored here, because parseTokens rejects
   * any other value.
   */
  private ParameterSetEntity<String> javascriptSingleMode;
  private ParameterSetEntity<String> errorPreText;
  /**
   * Set only by the cancelmenudefault and cancelmenuerrormsg commands; the defaults are "---" and
   * a German error text.
   */
  private ParameterSetEntity<String> cancelMenuDefault, cancelMenuErrorMsg;

  private ParameterSetEntity<String> errorPostText;
  /**
   * singleQFormat holds one of the SINGLEQ_ codes. The other integers are plain sizes or counts
   * taken from ParserTools.getIntParam.
   */
  private ParameterSetEntity<Integer> singleQFormat, gridItemWidth;
  private ParameterSetEntity<Integer> gridItemHeight, gridButtonWidth;
  private ParameterSetEntity<Integer> gridInsetWidth, textAreaCols;
  private ParameterSetEntity<Integer> textAreaRows, labelOpenCols;
  private ParameterSetEntity<Integer> labelOpenRows, openFieldSize;
  /**
   * buttonMode is set to 0 in init, and no command in parseTokens changes it.
   */
  private ParameterSetEntity<Integer> pbarwidth, buttonMode;
  private ParameterSetEntity<Integer> maxLabelsPerCol;
  private ParameterSetEntity<Integer> singleMultiTableWidth, singleMultiCellpadding;
  private ParameterSetEntity<Integer> singleMultiCellspacing, singleMultiButtonColWidth;
  /**
   * Yes/no settings filled through ParserTools.getYesNoParam. Some command names differ from the
   * field names: continuebutton sets showContButton, selectlanguage sets langSelect, input sets
   * createInput, and highlighttable sets tableHighlight.
   */
  private ParameterSetEntity<Boolean> createInput, showQuestionName, showLabelValues;
  /**
   * Stays null until a gridbgcolors command with a parenthesised list is parsed.
   */
  private ParameterSetEntity<StringList> gridBGColors;
  private ParameterSetEntity<Boolean> singleQSubmit, showContButton, showBackButton;
  private ParameterSetEntity<Boolean> showCancelButton, langSelect, tableHighlight;
  private ParameterSetEntity<Boolean> numQTable, javascriptSingleCheck, writeQText;
  private ParameterSetEntity<Boolean> writeTitle, writePreText, writePostText;
  private ParameterSetEntity<Boolean> javascriptAutoOpenLabel, labelSpan, highlightGridError;
  private ParameterSetEntity<Boolean> singleValuesAlwaysActivated;
  private ParameterSetEntity<Boolean> singleQTableLabelsFirst;
  private ParameterSetEntity<Boolean> individualErrors;
  private ParameterSetEntity<String> tableHighlightColor;
  /**
   * The three button conditions start as null. Their commands fall back to "none" through the
   * three-argument getStringParam, so after a command a null value no longer appears.
   */
  private ParameterSetEntity<String> continueButtonCnd;
  private ParameterSetEntity<String> backButtonCnd, cancelButtonCnd;
  /**
   * Null after init; only the csslayout command fills it, together with numRowClasses.
   */
  private ParameterSetEntity<String> cssLayout;
  /**
   * Text entities named _cm_0, _cm_1 and so on, built by the cancelmenu command; null until then.
   */
  private ParameterSetEntity<List<TextEntity>> cancelMenu;
  private ParameterSetEntity<Integer> numRowClasses;
  /**
   * A plain string, not versioned: finishedscreen overwrites it, and finishedScreen() returns the
   * latest text whatever version a caller works with.
   */
  private String finishedScreen;
  /**
   * Free-form properties keyed by their exact, case-sensitive name as written in the script,
   * whereas the command words themselves are lower-cased before matching.
   */
  private HashMap<String, NamedStringProperty> namedProperties;
  /**
   * Supplied by the constructor and returned unchanged by getLanguages; nothing in this class
   * reads or alters it.
   */
  private Map<String, String> languages;
  /**
   * Attached from outside through setTemplate; this class only stores and returns it.
   */
  private HTMLTemplate template;
  /**
   * Set by init. parseTokens takes its text entities from this field and does not use its own
   * interview parameter.
   */
  private InterviewDocument interview;

  /**
   * Only stores the language map and starts the inherited version counter at 1. The settings stay
   * null until init runs, so calling any accessor or parseTokens before init dereferences null.
   */
  public HTMLProperties(Map<String, String> languages) {
    super();
    this.languages = languages;
    version = 1; // initial version
  }

  /**
   * Creates each ParameterSetEntity with its default and the current version, so any later update
   * carries a higher number. Calling init again replaces all entities and empties namedProperties,
   * discarding values parsed earlier, but it does not reset the version counter.
   */
  @Override
  public void init(InterviewDocument param) {
    interview=param;
    // Example: right after construction version is 1, so every default here is stored with version
    // 1, and the first parsed command raises the counter to 2.
    continueButtonText = new ParameterSetEntity<>("weiter", version);
    backButtonText = new ParameterSetEntity<>("zur\u00fcck", version);
    cancelButtonText = new ParameterSetEntity<>("abbrechen", version);
    cancelButtonSrc = new ParameterSetEntity<>("", version);
    continueButtonSrc = new ParameterSetEntity<>("", version);
    backButtonSrc = new ParameterSetEntity<>("", version);
    singleQClass = new ParameterSetEntity<>("default", version);
    multiQClass = new ParameterSetEntity<>("default", version);
    numQClass = new ParameterSetEntity<>("default", version);
    openQClass = new ParameterSetEntity<>("default", version);
    singleGridQClass = new ParameterSetEntity<>("default", version);
    multiGridQClass = new ParameterSetEntity<>("default", version);
    singleQSelectStyle = new ParameterSetEntity<>("", version);
    gridErrorColor = new ParameterSetEntity<>("FF0000", version);
    titlePreText = new ParameterSetEntity<>("", version);
    titlePostText = new ParameterSetEntity<>("", version);
    fp1 = new ParameterSetEntity<>("", version);
    fp2 = new ParameterSetEntity<>("", version);
    fp3 = new ParameterSetEntity<>("", version);
    fp4 = new ParameterSetEntity<>("", version);
    fp5 = new ParameterSetEntity<>("", version);
    fp6 = new ParameterSetEntity<>("", version);
    fp7 = new ParameterSetEntity<>("", version);
    fp8 = new ParameterSetEntity<>("", version);
    fp9 = new ParameterSetEntity<>("", version);
    fp10 = new ParameterSetEntity<>("", version);
    // Null instead of a string, so cssLayout(ver) yields null when no csslayout command was given.
    cssLayout = new ParameterSetEntity<>(null, version);
    singleMultiTrClass = new ParameterSetEntity<>("none", version);
    javascriptSingleMode = new ParameterSetEntity<>("deactivate", version);
    errorPreText = new ParameterSetEntity<>("", version);
    errorPostText = new ParameterSetEntity<>("", version);
    cancelMenuDefault = new ParameterSetEntity<>("---", version);
    cancelMenuErrorMsg = new ParameterSetEntity<>("Fehler bei cancelMenu", version);
    singleQFormat = new ParameterSetEntity<>(1, version);
    // The default row-class count comes from HTMLTools rather than from a literal here.
    numRowClasses = new ParameterSetEntity<>(HTMLTools.DEF_NUM_ROWCLASSES, version);
    gridItemWidth = new ParameterSetEntity<>(200, version);
    gridItemHeight = new ParameterSetEntity<>(100, version);
    gridButtonWidth = new ParameterSetEntity<>(120, version);
    gridInsetWidth = new ParameterSetEntity<>(40, version);
    textAreaCols = new ParameterSetEntity<>(60, version);
    textAreaRows = new ParameterSetEntity<>(8, version);
    labelOpenCols = new ParameterSetEntity<>(60, version);
    labelOpenRows = new ParameterSetEntity<>(1, version);
    openFieldSize = new ParameterSetEntity<>(20, version);
    pbarwidth = new ParameterSetEntity<>(200, version);
    buttonMode = new ParameterSetEntity<>(0, version);
    // Integer.MAX_VALUE is also the value the maxlabelspercol command stores for "default", so
    // that word restores this initial setting.
    maxLabelsPerCol = new ParameterSetEntity<>(Integer.MAX_VALUE, version);
    singleMultiTableWidth = new ParameterSetEntity<>(0, version);
    singleMultiCellpadding = new ParameterSetEntity<>(1, version);
    singleMultiCellspacing = new ParameterSetEntity<>(1, version);
    singleMultiButtonColWidth = new ParameterSetEntity<>(0, version);
    showLabelValues = new ParameterSetEntity<>(Boolean.FALSE, version);
    showQuestionName = new ParameterSetEntity<>(Boolean.FALSE, version);
    singleQSubmit = new ParameterSetEntity<>(Boolean.FALSE, version);
    createInput = new ParameterSetEntity<>(Boolean.TRUE, version);
    showContButton = new ParameterSetEntity<>(Boolean.TRUE, version);
    showBackButton = new ParameterSetEntity<>(Boolean.FALSE, version);
    showCancelButton = new ParameterSetEntity<>(Boolean.FALSE, version);
    langSelect = new ParameterSetEntity<>(Boolean.FALSE, version);
    tableHighlight = new ParameterSetEntity<>(Boolean.FALSE, version);
    numQTable = new ParameterSetEntity<>(Boolean.TRUE, version);
    highlightGridError = new ParameterSetEntity<>(Boolean.FALSE, version);
    javascriptSingleCheck = new ParameterSetEntity<>(Boolean.FALSE, version);
    javascriptAutoOpenLabel = new ParameterSetEntity<>(Boolean.FALSE, version);
    writeQText = new ParameterSetEntity<>(Boolean.TRUE, version);
    writeTitle = new ParameterSetEntity<>(Boolean.TRUE, version);
    writePreText = new ParameterSetEntity<>(Boolean.TRUE, version);
    writePostText = new ParameterSetEntity<>(Boolean.TRUE, version);
    labelSpan = new ParameterSetEntity<>(Boolean.FALSE, version);
    singleValuesAlwaysActivated = new ParameterSetEntity<>(Boolean.TRUE, version);
    singleQTableLabelsFirst = new ParameterSetEntity<>(Boolean.TRUE, version);
    individualErrors = new ParameterSetEntity<>(Boolean.FALSE, version);
    tableHighlightColor = new ParameterSetEntity<>("FFFFFF", version);
    continueButtonCnd = new ParameterSetEntity<>(null, version);
    backButtonCnd = new ParameterSetEntity<>(null, version);
    cancelButtonCnd = new ParameterSetEntity<>(null, version);
    cancelMenu = new ParameterSetEntity<>(null, version);
    gridBGColors = new ParameterSetEntity<>(null, version);
    // finishedScreen is reset here without a version, unlike the entities above.
    finishedScreen = null;
    namedProperties = new HashMap<>();
  }

  /**
   * Only acts when id is "html"; any other id makes the whole call do nothing. Each token that is
   * a LIST is one command, and its first word, lower-cased, selects a case, so
   * "ContinueButtonText" and "continuebuttontext" match alike. Tokens of other types and empty
   * lists are skipped without a message. A matched and well-formed case clears badSyntax;
   * otherwise an "invalid html property" error is reported in debug mode only, and parsing goes on
   * with the next list.
   */
  @Override
  public void parseTokens(ITokenConductor conductor, String id, ApplicationContext context, InterviewDocument interview) {
    List<Token> tok;
    // Read before the loop from the field set by init; if init has not run, this dereferences null
    // even when id is not "html".
    InterviewTextEntities textEntities = this.interview.getTextEntities();
    tok = conductor.getTokens();
    if (id.equals("html")) {
      for (Token t : tok) {
        if (t.is(Tok.LIST)) {
          // badSyntax starts true for every list, so a command that matches no case, or a case
          // whose checks fail, falls through to the error check after the switch.
          boolean badSyntax = true;
          Token[] entry = t.toArray();
          if (entry.length > 0) {
            // Only entry[0] is lower-cased; the argument tokens are handed to ParserTools as they
            // are.
            String s = entry[0].toLowerCase();
            context.printlnOnDebug("... html: " + s);
            switch (s) {
              case "cancelbuttontext":
                // The counter is raised before the update so that each change gets a version one
                // above the previous one. For example, with version at 5 this command stores its
                // text under version 6.
                version++;
                cancelButtonText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "cancelbuttonsrc":
                version++;
                cancelButtonSrc.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "continuebuttontext":
                version++;
                continueButtonText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "continuebuttonsrc":
                version++;
                continueButtonSrc.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "backbuttontext":
                version++;
                backButtonText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "backbuttonsrc":
                version++;
                backButtonSrc.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "continuebutton":
                version++;
                // getYesNoParam turns the argument into the Boolean stored for yes/no settings;
                // how it treats other words is decided in ParserTools.
                showContButton.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "backbutton":
                version++;
                showBackButton.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "cancelbutton":
                version++;
                showCancelButton.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "errorpretext":
                version++;
                errorPreText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "errorposttext":
                version++;
                errorPostText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "showquestionname":
                version++;
                showQuestionName.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "singleqautosubmit":
                version++;
                singleQSubmit.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlemultitrclass":
                version++;
                singleMultiTrClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlemultitablewidth":
                version++;
                // getIntParam supplies the integer argument; what it returns for a non-number is
                // decided in ParserTools, not here.
                singleMultiTableWidth.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlemulticellpadding":
                version++;
                singleMultiCellpadding.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlemulticellspacing":
                version++;
                singleMultiCellspacing.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlemultibuttoncolwidth":
                version++;
                singleMultiButtonColWidth.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "griditemwidth":
                version++;
                gridItemWidth.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "griditemheight":
                version++;
                gridItemHeight.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "gridbuttonwidth":
                version++;
                gridButtonWidth.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "gridinsetwidth":
                version++;
                gridInsetWidth.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "singleqformat":
                version++;
                // s is reused for the argument. Only the exact lower-case words "standard",
                // "table" and "select" change singleQFormat. Any other text leaves the format
                // unchanged, yet still counts as valid and still raises the version.
                s = ParserTools.getStringParam(entry, context);
                switch (s) {
                  case "standard":
                    singleQFormat.update(SINGLEQ_STANDARD,version);
                    break;
                  case "table":
                    singleQFormat.update(SINGLEQ_TABLE,version);
                    break;
                  case "select":
                    singleQFormat.update(SINGLEQ_SELECT,version);
                    break;
                }
                badSyntax = false;
                break;
              case "continuebuttoncnd":
                version++;
                // A command without a value stores "none" here instead of null, unlike the null
                // default set in init.
                s = ParserTools.getStringParam(entry, context, "none");
                continueButtonCnd.update(s,version);
                badSyntax = false;
                break;
              case "backbuttoncnd":
                version++;
                s = ParserTools.getStringParam(entry, context, "none");
                backButtonCnd.update(s,version);
                badSyntax = false;
                break;
              case "cancelbuttoncnd":
                version++;
                s = ParserTools.getStringParam(entry, context, "none");
                cancelButtonCnd.update(s,version);
                badSyntax = false;
                break;
              case "maxlabelspercol":
                version++;
                s = ParserTools.getStringParam(entry, context);
                // "default" in any letter case maps back to Integer.MAX_VALUE. For example, "6"
                // stores 6 and "Default" stores 2147483647.
                Integer max = s.equalsIgnoreCase("default") ? Integer.MAX_VALUE : ParserTools.parseInt(s);
                maxLabelsPerCol.update(max,version);
                badSyntax = false;
                break;
              case "fp1":
                version++;
                fp1.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp2":
                version++;
                fp2.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp3":
                version++;
                fp3.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp4":
                version++;
                fp4.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp5":
                version++;
                fp5.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp6":
                version++;
                fp6.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp7":
                version++;
                fp7.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp8":
                version++;
                fp8.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp9":
                version++;
                fp9.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "fp10":
                version++;
                fp10.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "csslayout":
                version++;
                // getLayoutParam is called twice on the same tokens, once per selector, and both
                // entities receive the same version number.
                cssLayout.update(getLayoutParam(entry, CSS_LAYOUT, context),version);
                // The second call's integer text is converted with ParserTools.parseInt before it
                // is stored.
                numRowClasses.update(ParserTools.parseInt(getLayoutParam(entry, CSS_NUMROWCLASSES, context)),version);
                badSyntax = false;
                break;
              case "singleqclass":
                version++;
                singleQClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "multiqclass":
                version++;
                multiQClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "numqclass":
                version++;
                numQClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "openqclass":
                version++;
                openQClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlegridqclass":
                version++;
                singleGridQClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "multigridqclass":
                version++;
                multiGridQClass.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "javascriptsinglemode":
                // The value is lower-cased before the check, so "Deselect" is stored as
                // "deselect". Any other value leaves both the setting and the version untouched
                // and keeps badSyntax true.
                s = ParserTools.getStringParam(entry, context).toLowerCase();
                if (s.equals("deactivate") ||
                    s.equals("deselect")) {
                  version++;
                  javascriptSingleMode.update(s,version);
                  badSyntax = false;
                }
                break;
              case "javascriptsinglecheck":
                version++;
                javascriptSingleCheck.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "javascriptautoopenlabel":
                version++;
                javascriptAutoOpenLabel.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "highlightgriderror":
                version++;
                highlightGridError.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "showindividualerrors":
                version++;
                individualErrors.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "singlevaluesalwaysactivated":
                version++;
                singleValuesAlwaysActivated.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "singleqtablelabelsfirst":
                version++;
                singleQTableLabelsFirst.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "singleqselectstyle":
                version++;
                singleQSelectStyle.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "titlepretext":
                version++;
                titlePreText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "titleposttext":
                version++;
                titlePostText.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "highlighttable":
                version++;
                tableHighlight.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "highlightcolor":
                version++;
                tableHighlightColor.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "writeqtext":
                version++;
                writeQText.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "writetitle":
                version++;
                writeTitle.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "griderrorcolor":
                version++;
                gridErrorColor.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "pbarwidth":
                version++;
                pbarwidth.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "selectlanguage":
                version++;
                langSelect.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "writepretext":
                version++;
                writePreText.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "writeposttext":
                version++;
                writePostText.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              // Expects exactly two tokens, the command and a parenthesised pair such as
              // addProperty (name value). The first inner token is the key and the second is the
              // value, and any other shape leaves badSyntax set.
              case "addproperty":
                if (context.debug()) {
                  context.warning("deprecated command: " + s + ". Use 'setProperty' instead.");
                }
                if (entry.length == 2) {
                  if (entry[1].isParentheses()) {
                    entry = entry[1].toArray();
                    if (entry.length == 2) {
                      String ss = entry[0].getText();
                      String nsv = entry[1].getText();
                      if (context.debug()) {
                        // In debug mode a duplicate name is reported, yet the put below still
                        // replaces the earlier property.
                        if (namedProperties.keySet().contains(ss))
                          context.syntaxError("duplicate property: " + ss);
                        if (ss.equalsIgnoreCase("maxNumAnswers") ||
                            ss.equalsIgnoreCase("minNumAnswers")) {
                          context.warning("deprecated property " + ss + ". Use HTML parameter instead.");
                        }
                      }
                      version++;
                      // This is always a new object, so a second addProperty for the same name
                      // replaces the first entirely instead of adding a version to it.
                      NamedStringProperty nsp = new NamedStringProperty(ss, nsv,version);
                      namedProperties.put(ss, nsp);
                      badSyntax = false;
                    }
                  }
                }
                break;
              case "setproperty":
                // Takes the same shape as addproperty. An existing property keeps its object and
                // is updated with the next version, and an unknown name is created, so setproperty
                // never reports a duplicate.
                if (entry.length == 2) {
                  if (entry[1].isParentheses()) {
                    entry = entry[1].toArray();
                    if (entry.length == 2) {
                      String ss = entry[0].getText();
                      String nsv = entry[1].getText();
                      NamedStringProperty nsp = namedProperties.get(ss);
                      if (nsp==null) {
                        // create new property
                        namedProperties.put(ss, new NamedStringProperty(ss,nsv,++version));
                      }
                      else {
                        // set new value
                        nsp.update(nsv,++version);
                      }
                      // The name check ignores case. The warning is only issued in debug mode, and
                      // the property is stored either way.
                      if (ss.equalsIgnoreCase("sl_image")) {
                        if(context.debug()) context.warning("deprecated property 'sl_slider'. Use @slider() in labeltext instead.");
                      }
                      badSyntax = false;
                    }
                  }
                }
                break;
              case "changeproperty":
                if (context.debug()) {
                  context.warning("deprecated command: " + s + ". Use 'setProperty' instead.");
                }
                if (entry.length == 2) {
                  if (entry[1].isParentheses()) {
                    entry = entry[1].toArray();
                    if (entry.length == 2) {
                      String ss = entry[0].getText();
                      String nsv = entry[1].getText();
                      // Unlike setproperty, an unknown name is not created. Debug mode reports it,
                      // and because badSyntax stays true, the generic invalid-property error
                      // follows as well.
                      NamedStringProperty nsp = namedProperties.get(ss);
                      if (context.debug() && nsp == null)
                        context.syntaxError("unknown property: " + ss);
                      if (nsp != null) {
                        nsp.update(nsv,++version);
                        badSyntax = false;
                      }
                    }
                  }
                }
                break;
              case "input":
                version++;
                createInput.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              case "textareacols":
                version++;
                textAreaCols.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "textarearows":
                version++;
                textAreaRows.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "labelopencols":
                version++;
                labelOpenCols.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "labelopenrows":
                version++;
                labelOpenRows.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "openfieldsize":
                version++;
                openFieldSize.update(ParserTools.getIntParam(entry, context),version);
                badSyntax = false;
                break;
              case "numqtable":
                version++;
                numQTable.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
              // Accepted for compatibility: it raises the version but stores nothing, and it warns
              // in debug mode.
              case "htmltable":
                version++;
                if (context.debug()) {
                  context.warning(s + " is obsolete");
                }
                badSyntax = false;
                break;
              case "gridbgcolors":
                version++;
                // Needs at least three tokens, with an assignment and then a parenthesised list;
                // each inner token's text becomes one entry, so gridBGColors = (red green) gives a
                // two-element list. The version is raised even when this check fails.
                if (entry.length >= 3 && entry[1].isAssign() && entry[2].isParentheses()) {
                  Token[] entry1 = entry[2].toArray();
                  String[] ss = new String[entry1.length];
                  for (int i = 0; i < entry1.length; i++)
                    ss[i] = entry1[i].getText();
                  gridBGColors.update(new StringList(ss),version);
                  badSyntax = false;
                }
                break;
              case "finishedscreen":
                // The ConfigStuff mode decides. In WebCATI mode the value is dropped with a
                // debug-only error; otherwise it is stored with a deprecation warning. Either way
                // the command counts as valid, and the version is not raised.
                if (ConfigStuff.isWebCati()) {
                  context.syntaxErrorOnDebug("FinishedScreen is not supported in WebCATI.");
                } else {
                  context.warningOnDebug("FinishedScreen is deprecated. Please use file finished.msg instead.");
                  finishedScreen = ParserTools.getStringParam(entry, context);
                }
                badSyntax = false;
                break;
              case "cancelmenu":
                // Requires exactly three tokens, with an assignment at index 1. The tokens inside
                // entry[2] become text entities named by their position, so three entries give
                // _cm_0, _cm_1 and _cm_2. The list and a new version are stored only when the
                // shape matches.
                if (entry.length == 3 && entry[1].isAssign()) {
                  entry = entry[2].toArray();
                  List<TextEntity> lst = new LinkedList<>();
                  for (int i = 0; i < entry.length; i++) {
                    String text = entry[i].getText();
                    // createTextEntity is called on the interview's text entities, so a repeated
                    // cancelmenu command asks for the same _cm_ names again.
                    TextEntity npe = textEntities.createTextEntity("_cm_" + i, text);
                    lst.add(npe);
                  }
                  version++;
                  cancelMenu.update(lst,version);
                  badSyntax = false;
                }
                break;
              case "cancelmenudefault":
                version++;
                cancelMenuDefault.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "cancelmenuerrormsg":
                version++;
                cancelMenuErrorMsg.update(ParserTools.getStringParam(entry, context),version);
                badSyntax = false;
                break;
              case "browsernavigationmessage":
                version++;
                // The browser navigation message is kept in the interview's text entities, not in
                // a versioned entity here; the version is raised but not passed on.
                TextEntity bemsg = textEntities.getBrowserNavMsg();
                s = ParserTools.getStringParam(entry, context);
                // With no message yet, a new entity named _browsermsg is created. Otherwise
                // QTextList.reEvaluate derives one from the old message and the new text, and the
                // result is stored back only when a different object comes back.
                if (bemsg == null) {
                  textEntities.createTextEntity("_browsermsg", s);
                } else {
                  // reEvaluate receives the interview stored by init, not the parameter of this
                  // method.
                  TextEntity msg_new = QTextList.reEvaluate(bemsg, s, this.interview);
                  if (bemsg != msg_new)
                    textEntities.setBrowserNavMsg(msg_new);
                }
                badSyntax = false;
                break;
              case "numqinputtype":
                // Accepted with no effect besides a debug-mode warning; the version does not
                // change.
                context.warningOnDebug("NumQInputType is obsolete.");
                badSyntax = false;
                break;
              case "showlabelvalues":
              // Both names set the same field. The old name also warns in debug mode, which works
              // because s still holds the command word in this case.
              case "showsingleqvalues":
                version++;
                showLabelValues.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                if (context.debug() && "showsingleqvalues".equals(s)) {
                  context.warning("ShowSingleQValues is obsolete. Use ShowLabelValues instead.");
                }
                break;
              case "labelspan":
                version++;
                labelSpan.update(ParserTools.getYesNoParam(entry, context),version);
                badSyntax = false;
                break;
            }
            // Reached after every non-empty list. With debug off, unknown or malformed commands
            // pass without any message.
            if (badSyntax && context.debug())
              context.syntaxError("invalid html property");
          }
        }
      }
    }
  }


  /**
   * Returns the map given to the constructor as it is.
   */
  public Map<String, String> getLanguages() {
    return languages;
  }

  /**
   * Each accessor passes the caller's version number straight to its entity's getValue, so that
   * class decides how versions are resolved. None of the accessors checks whether init has run.
   */
  public String continueButtonText(int ver) {
    return continueButtonText.getValue(ver);
  }

  public String backButtonText(int ver) {
    return backButtonText.getValue(ver);
  }

  public String cancelButtonText(int ver) {
    return cancelButtonText.getValue(ver);
  }

  public String cancelButtonSrc(int ver) {
    return cancelButtonSrc.getValue(ver);
  }

  public String continueButtonSrc(int ver) {
    return continueButtonSrc.getValue(ver);
  }

  public String backButtonSrc(int ver) {
    return backButtonSrc.getValue(ver);
  }

  public String highlightColor(int ver) {
    return tableHighlightColor.getValue(ver);
  }

  public String continueButtonCnd(int ver) {
    return continueButtonCnd.getValue(ver);
  }

  public String backButtonCnd(int ver) {
    return backButtonCnd.getValue(ver);
  }

  public String cancelButtonCnd(int ver) {
    return cancelButtonCnd.getValue(ver);
  }

  public String singleQClass(int ver) {
    return singleQClass.getValue(ver);
  }

  public String multiQClass(int ver) {
    return multiQClass.getValue(ver);
  }

  public String numQClass(int ver) {
    return numQClass.getValue(ver);
  }

  public String openQClass(int ver) {
    return openQClass.getValue(ver);
  }

  public String singleGridQClass(int ver) {
    return singleGridQClass.getValue(ver);
  }

  public String multiGridQClass(int ver) {
    return multiGridQClass.getValue(ver);
  }

  public String singleQSelectStyle(int ver) {
    return singleQSelectStyle.getValue(ver);
  }

  public String gridErrorColor(int ver) {
    return gridErrorColor.getValue(ver);
  }

  public String titlePreText(int ver) {
    return titlePreText.getValue(ver);
  }

  public String titlePostText(int ver) {
    return titlePostText.getValue(ver);
  }

  /** for the user defined free parameters */

  public String fp1(int ver) {
    // These return the texts set by fp1 to fp10, which are empty strings by default.
    return fp1.getValue(ver);
  }

  public String fp2(int ver) {
    return fp2.getValue(ver);
  }

  public String fp3(int ver) {
    return fp3.getValue(ver);
  }

  public String fp4(int ver) {
    return fp4.getValue(ver);
  }

  public String fp5(int ver) {
    return fp5.getValue(ver);
  }

  public String fp6(int ver) {
    return fp6.getValue(ver);
  }

  public String fp7(int ver) {
    return fp7.getValue(ver);
  }

  public String fp8(int ver) {
    return fp8.getValue(ver);
  }

  public String fp9(int ver) {
    return fp9.getValue(ver);
  }

  public String fp10(int ver) {
    return fp10.getValue(ver);
  }

  public String singleMultiTrClass(int ver) {
    return singleMultiTrClass.getValue(ver);
  }

  /**
   * Yields null unless a csslayout command was parsed.
   */
  public String cssLayout(int ver) {
    return cssLayout.getValue(ver);
  }

  public String javascriptSingleMode(int ver) {
    return javascriptSingleMode.getValue(ver);
  }

  public String getErrorPreText(int ver) {
    return errorPreText.getValue(ver);
  }

  public String getCancelMenuDefault(int ver) {
    return cancelMenuDefault.getValue(ver);
  }

  public String getCancelMenuErrorMsg(int ver) {
    return cancelMenuErrorMsg.getValue(ver);
  }

  public String getErrorPostText(int ver) {
    return errorPostText.getValue(ver);
  }

  /**
   * Set together with cssLayout; its default is HTMLTools.DEF_NUM_ROWCLASSES.
   */
  public int numRowClasses(int ver) {
    return numRowClasses.getValue(ver);
  }

  public int gridItemWidth(int ver) {
    return gridItemWidth.getValue(ver);
  }

  public int gridItemHeight(int ver) {
    return gridItemHeight.getValue(ver);
  }

  public int gridButtonWidth(int ver) {
    return gridButtonWidth.getValue(ver);
  }

  public int gridInsetWidth(int ver) {
    return gridInsetWidth.getValue(ver);
  }

  public int textAreaCols(int ver) {
    return textAreaCols.getValue(ver);
  }

  public int textAreaRows(int ver) {
    return textAreaRows.getValue(ver);
  }

  public int labelOpenCols(int ver) {
    return labelOpenCols.getValue(ver);
  }

  public int labelOpenRows(int ver) {
    return labelOpenRows.getValue(ver);
  }

  public int openFieldSize(int ver) {
    return openFieldSize.getValue(ver);
  }

  /**
   * Returns one of the SINGLEQ_ codes, 1 (SINGLEQ_STANDARD) by default.
   */
  public int singleQFormat(int ver) {
    return singleQFormat.getValue(ver);
  }

  public int pBarWidth(int ver) {
    return pbarwidth.getValue(ver);
  }

  /**
   * Returns Integer.MAX_VALUE unless maxlabelspercol gave a number.
   */
  public int maxLabelsPerCol(int ver) {
    return maxLabelsPerCol.getValue(ver);
  }

  /**
   * Returns the value from init, 0, since parseTokens has no command for it.
   */
  public int buttonMode(int ver) {
    return buttonMode.getValue(ver);
  }

  public int singleMultiTableWidth(int ver) {
    return singleMultiTableWidth.getValue(ver);
  }

  public int singleMultiCellpadding(int ver) {
    return singleMultiCellpadding.getValue(ver);
  }

  public int singleMultiCellspacing(int ver) {
    return singleMultiCellspacing.getValue(ver);
  }

  public int singleMultiButtonColWidth(int ver) {
    return singleMultiButtonColWidth.getValue(ver);
  }

  /** for showing and hiding parameters */

  public boolean createInput(int ver) {
    // Auto-unboxes the stored Boolean; init gives every boolean entity a non-null default. The
    // value is set by the input command.
    return createInput.getValue(ver);
  }

  public boolean showQuestionName(int ver) {
    return showQuestionName.getValue(ver);
  }

  public boolean showLabelValues(int ver) {
    return showLabelValues.getValue(ver);
  }

  public boolean singleQSubmit(int ver) {
    return singleQSubmit.getValue(ver);
  }

  /**
   * Reads showContButton, which the continuebutton command sets; it is true by default.
   */
  public boolean continueButton(int ver) {
    return showContButton.getValue(ver);
  }

  public boolean backButton(int ver) {
    return showBackButton.getValue(ver);
  }

  public boolean cancelButton(int ver) {
    return showCancelButton.getValue(ver);
  }

  /**
   * Reads langSelect, which the selectlanguage command sets; it is false by default.
   */
  public boolean selectLanguage(int ver) {
    return langSelect.getValue(ver);
  }

  public boolean tableHighlight(int ver) {
    return tableHighlight.getValue(ver);
  }

  public boolean numQTable(int ver) {
    return numQTable.getValue(ver);
  }

  public boolean highlightGridError(int ver) {
    return highlightGridError.getValue(ver);
  }

  public boolean javascriptAutoOpenLabel(int ver) {
    return javascriptAutoOpenLabel.getValue(ver);
  }

  public boolean javascriptSingleCheck(int ver) {
    return javascriptSingleCheck.getValue(ver);
  }

  public boolean singleValuesAlwaysActivated(int ver) {
    return singleValuesAlwaysActivated.getValue(ver);
  }

  public boolean singleQTableLabelsFirst(int ver) {
    return singleQTableLabelsFirst.getValue(ver);
  }

  public boolean individualErrors(int ver) {
    return individualErrors.getValue(ver);
  }

  public boolean writeQText(int ver) {
    return writeQText.getValue(ver);
  }

  public boolean writeTitle(int ver) {
    return writeTitle.getValue(ver);
  }

  public boolean writePreText(int ver) {
    return writePreText.getValue(ver);
  }

  public boolean writePostText(int ver) {
    return writePostText.getValue(ver);
  }

  public boolean labelSpan(int ver) {
    return labelSpan.getValue(ver);
  }

  /**
   * Null until a well-formed gridbgcolors command is parsed.
   */
  public StringList gridBGColors(int ver) {
    return gridBGColors.getValue(ver);
  }

  /**
   * Null until a cancelmenu command is parsed; the entities in the list were created through the
   * interview's text entities.
   */
  public List<TextEntity> getCancelMenu(int ver) {
    return cancelMenu.getValue(ver);
  }

  /**
   * Looks the name up exactly as written, with case mattering. It returns null for a name never
   * set by addproperty or setproperty, and otherwise the property's value for the given version.
   */
  public String getProperty(String name, int ver) {
    NamedStringProperty nsp = namedProperties.get(name);
    return nsp != null ? nsp.getValue(ver) : null;
  }

  /**
   * Validates a csslayout command of exactly five tokens, name = "text" , integer, and returns the
   * text at index 2 or 4 depending on param. For any other shape, or an unknown param, it returns
   * null. A malformed command also raises a debug-mode syntax error naming t[0], so t must not be
   * empty.
   */
  public static String getLayoutParam(Token[] t, int param, ApplicationContext context) {
    String result = null;
    boolean valid = false;
    if (t.length == 5) {
      // checkTypes is given start index 1, so the four types are matched against t[1] to t[4].
      if (Token.checkTypes(1, t, new Tok[] {Tok.ASSIGN, Tok.QUOTE, Tok.COMMA, Tok.INTEGER})) {
        valid = true;
        switch (param) {
          case CSS_LAYOUT:
            // t[2] is the quoted layout token; its getText result is returned unchanged.
            result = t[2].getText();
            break;
          case CSS_NUMROWCLASSES:
            // t[4] is the integer token, returned as text; the caller in parseTokens converts it.
            result = t[4].getText();
            break;
        }
      }
    }
    // Checked after both branches so that a wrong length and wrong token types lead to the same
    // message.
    if (context.debug() && !valid)
      context.syntaxError(t[0].getText());
    return result;
  }

  /**
   * Returns the last finishedscreen text given outside WebCATI mode, or null; it takes no version.
   */
  public String finishedScreen() {
    return finishedScreen;
  }

  /**
   * Null until setTemplate is called.
   */
  public HTMLTemplate template() {
    return template;
  }

  /**
   * Replaces any earlier template; nothing in this class checks the argument for null.
   */
  public void setTemplate(HTMLTemplate ht) {
    template = ht;
  }

}
