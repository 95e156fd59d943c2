package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.html.qview.HTMLProperties;
import quabedex.interview.labelentities.ValueLabel;

/**
 * Shared constants and static helpers for the graphical question views.
 */
public class HTMLGDefault {

  public final static String UNSPECIFIED_BUTTON_CHECKED = "unspecified_button_checked";
  public final static String UNSPECIFIED_BUTTON_UNCHECKED = "unspecified_button_unchecked";

  public final static String TYPE_G_SINGLEQ = "gsingleq";
  public final static String TYPE_G_MULTIQ = "gmultiq";
  public final static String TYPE_G_NUMQ = "gnumq";
  public final static String TYPE_G_SINGLEGRIDQ = "gsinglegridq";
  public final static String TYPE_G_MULTIGRIDQ = "gmultigridq";

  public final static String SLIDER = "slider";
  public final static String KEYBOARD_INPUT = "keyboard";
  public final static String LEFT = "left";
  public final static String RIGHT = "right";
  public final static String BOTH = "both";

  // constants for gridHighlighting - the two possible values
  public final static String GRID_HIGHLIGHT_ROW = "row";
  public final static String GRID_HIGHLIGHT_CELL = "cell";

  public final static String KI_ACTIVE = "ki_active";
  public final static String KI_AUTO_COMPLETE = "ki_autoComplete";
  public final static String KI_AUTO_FOCUS = "ki_autoFocus";
  public final static String KI_AUTO_CHECK = "ki_autoCheck";
  /**
   * YES/NO and KI_YES/KI_NO hold the same text, so either pair compares equally.
   */
  public final static String YES = "yes";
  public final static String NO = "no";
  public final static String KI_YES = "yes";
  public final static String KI_NO = "no";

  // set default marker for numq
  public final static int MIN_NUM_ANSWERS_DEFAULT = 0;
  public final static int MAX_NUM_ANSWERS_DEFAULT = 2147483647; // Java-Standard constant Integer.MAX_VALUE

  // default single button paths
  public final static String DEF_BUTTON_CHECKED = "./media/buttonChecked.svg";
  public final static String DEF_BUTTON_UNCHECKED = "./media/buttonUnChecked.svg";
  public final static String DEF_BUTTON_INACTIVE = "./media/buttonInactive.svg";

  // default multiButton paths
  public final static String DEF_MULTI_BUTTON_CHECKED = "./media/multiButtonChecked.svg";
  public final static String DEF_MULTI_BUTTON_UNCHECKED = "./media/multiButtonUnChecked.svg";
  public final static String DEF_MULTI_BUTTON_INACTIVE = "./media/multiButtonInactive.svg";

  /**
   * Enum that contains the Jsonkeys of the HTMLProperties
   */
  public enum HTMLGProperties {
    // annotated G_NUMQ properties
    MINNUMANSWERS,
    MAXNUMANSWERS,
    NUMROWCLASSES,
    // annotated G_GRIDQ properties
    GRIDHIGHLIGHTING,
    // annotated G_SINGLEQ properties
    MOUSEEVENT,
    // unannotated multi properties
    MULTI_BUTTON_UNCHECKED,
    MULTI_BUTTON_CHECKED,
    MULTI_BUTTON_INACTIVE,
    // unannotated single properties
    BUTTON_UNCHECKED,
    BUTTON_CHECKED,
    BUTTON_INACTIVE,
    BUTTON_PREVIEW;
  }

  /**
   * extracts the Jsonkey of the HTMLProperty
   *
   * @param property the htmlgdefaultproperty
   * @return String jsonkey of htmlproperty
   */
  public static String getHTMLGProperty(HTMLGProperties property) {
    String jsonKey = null;
    // Every constant has a case; default returns null, which only a new constant without a case
    // here would reach.
    switch (property) {
      case MINNUMANSWERS:
        jsonKey = "minNumAnswers";
        break;
      case MAXNUMANSWERS:
        jsonKey = "maxNumAnswers";
        break;
      case NUMROWCLASSES:
        jsonKey = "numRowClasses";
        break;
      case GRIDHIGHLIGHTING:
        jsonKey = "gridHighlighting";
        break;
      case MOUSEEVENT:
        jsonKey = "mouseEvent";
        break;
      case MULTI_BUTTON_UNCHECKED:
        jsonKey = "multi_button_unchecked";
        break;
      case MULTI_BUTTON_CHECKED:
        jsonKey = "multi_button_checked";
        break;
      case MULTI_BUTTON_INACTIVE:
        jsonKey = "multi_button_inactive";
        break;
      case BUTTON_UNCHECKED:
        jsonKey = "button_unchecked";
        break;
      case BUTTON_CHECKED:
        jsonKey = "button_checked";
        break;
      case BUTTON_INACTIVE:
        jsonKey = "button_inactive";
        break;
      case BUTTON_PREVIEW:
        jsonKey = "button_preview";
        break;
      default:
        break;
    }
    return jsonKey;
  }

  /**
   * creates default startup-javascript
   *
   * @param jsDocumentObject
   * @return String
   */
  public static String getStartupJS(String jsDocumentObject) {
    String js = "";
    // Example: "initDoc" gives "    initDoc();\n    handleContinueButton();\n", with the document
    // call always first.
    js += "    " + jsDocumentObject + "();\n";
    js += "    handleContinueButton();\n";
    return js;
  }

  /**
   * Clears all four maps, then fills each one per label in list order. Example: labels 1,2,3 with
   * checked "a b" give {1:a,2:b,3:b}; preview "p" gives {1:p,2:null,3:null}, since preview has no
   * fallback.
   */
  public static void buildButtonsHashMap(LinkedList<ValueLabel> valueLabelList, String buttonChecked, String buttonUnchecked, String buttonInactive,
                                         String buttonPreview, HashMap<Integer, String> buttonChecked_map, HashMap<Integer, String> buttonUnchecked_map,
                                         HashMap<Integer, String> buttonInactive_map, HashMap<Integer, String> buttonPreview_map) {

    HTMLGDefault.clearMap(buttonChecked_map);
    HTMLGDefault.clearMap(buttonUnchecked_map);
    HTMLGDefault.clearMap(buttonInactive_map);
    HTMLGDefault.clearMap(buttonPreview_map);
    // The starting value is never read, because the fallback needs index > 0.
    int previousLabelCode = 0;
    for (int i = 0; i < valueLabelList.size(); i++) {
      ValueLabel vl = valueLabelList.get(i);
      HTMLGDefault.initButtonMap(buttonChecked_map, buttonChecked, vl.code(), null, i, previousLabelCode, true);
      HTMLGDefault.initButtonMap(buttonUnchecked_map, buttonUnchecked, vl.code(), null, i, previousLabelCode, true);
      HTMLGDefault.initButtonMap(buttonInactive_map, buttonInactive, vl.code(), null, i, previousLabelCode, true);
      HTMLGDefault.initButtonMap(buttonPreview_map, buttonPreview, vl.code(), null, i, previousLabelCode, false);

      previousLabelCode = vl.code();
    }
  }

  /**
   * clears the given hash map if it exists
   */
  private static void clearMap(HashMap<Integer, String> map) {
    if (map != null)
      map.clear();
  }

  /**
   * fills the given hash map with labels as keys and their corresponding buttons according to the given String buttons
   *
   * @param map               the map to be filled
   * @param buttons           String with whitespace separated list of buttons (NULL for unspecified case -> implicit set via defaultbutton)
   * @param code              the label code used as map-key
   * @param splitButtons      the Array of button paths to save time
   * @param index             the current index of splitButtons
   * @param previousLabelCode the code of the previous valuelabel
   * @param fallBack          specifies if the last map value should be used if current valuelabel was not initialized
   */
  private static void initButtonMap(HashMap<Integer, String> map, String buttons, int code, String[] splitButtons, int index, int previousLabelCode, boolean fallBack) {
    if (map == null) {
      return;
    } else {
      String currentButton = null;
      if (buttons == null) {
        // unspecified case
        map.put(code, currentButton);
      } else {
        // specified case
        if (splitButtons == null) {
          // An empty or blank string splits into one empty entry, so the first label gets null.
          splitButtons = buttons.trim().split("\\s+");
        }
        if (index < splitButtons.length) {
          splitButtons[index] = splitButtons[index].trim();
          if (!splitButtons[index].isEmpty()) {
            // if not set, implicit given multi or single button will be taken
            currentButton = splitButtons[index];
          }
        } else if (fallBack && index > 0) {
          // implicit TAKE LAST -> set current button via the button of the valuelabel before from the map
          currentButton = map.get(previousLabelCode);
        }
        // A code that repeats in the label list is overwritten by its later occurrence.
        map.put(code, currentButton);
      }
    }
  }


  /**
   * Example: "q1" with indexes [0,2] gives "var q1_rows = new Array(); q1_rows.push(0);
   * q1_rows.push(2);". A null list declares no array, and an empty list declares an empty one.
   */
  public static void addQtoKeyboardInput(StringList list, String questionID, String questionName, LinkedList<Integer> categoryIndexes) {
    String categoryInput = questionID + "_rows";
    if (categoryIndexes != null) {
      String js = "    var " + categoryInput + " = new Array();";
      for (Iterator<Integer> iterator = categoryIndexes.iterator(); iterator.hasNext(); ) {
        Integer index = iterator.next();
        js += " " + categoryInput + ".push(" + index.intValue() + ");";
      }
      list.add(js);
    }
    // Registration is put off until the jQuery document-ready event.
    list.add("    $(document).ready( function(){");
    list.add("      keyboard.addQId(\"" + questionID + "\", \"" + questionName + "\");");
    list.add("    });");
  }

  // returns String with the option for the keyboard input
  // which will be added in the head
  public static String getKeyboardInputJavascriptSettings(String keyboardAutoComplete,
                                                          String keyboardAutoFocus, String keyboardAutoCheck) {
    // Each setting is emitted only when its value equals "yes" ignoring case; null or any other
    // value adds nothing. Each line starts with a newline.
    String settings = "";

    if (keyboardAutoComplete != null && keyboardAutoComplete.equalsIgnoreCase(KI_YES)) {
      settings += "\n  keyboard.setAutoComplete(true);";
    }

    if (keyboardAutoFocus != null && keyboardAutoFocus.equalsIgnoreCase(KI_YES)) {
      settings += "\n  keyboard.setAutoFocus(true);";
    }

    if (keyboardAutoCheck != null && keyboardAutoCheck.equalsIgnoreCase(KI_YES)) {
      settings += "\n  keyboard.setAutoCheck(true);";
    }

    return settings;
  }

  public static boolean keyboardInputIsActive(HTMLProperties properties, int qPropVersion) {
    String value = properties.getProperty(KI_ACTIVE, qPropVersion);

    // A missing property counts as inactive.
    return value != null ? value.equalsIgnoreCase(KI_YES) : false;
  }
}
