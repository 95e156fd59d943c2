package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * this base class contains functions and data shared by the JS generators.
 */
public abstract class HTMLGJSHelper {

    protected String jsHandler;
    protected String qdiv;
    protected String qn;
    protected String id;
    protected String internalVarname;
    protected String mouseEvent;
    protected boolean autoOpenLabel;
    protected String mediaPath;
    protected String gridHighlighting;
    /**
     * One label button: its value, image, type, and whether it starts checked.
     */
    static class LabelSet {
        public int val;
        public String img;
        public LabelType type;
        public boolean checked;

        public LabelSet(int labelValue, String img, LabelType type, boolean checked){
            this.val = labelValue;
            this.img = img;
            this.type = type;
            this.checked = checked;
        }
    }

    /**
     * label types.
     */
    protected enum LabelType {
        NORMAL, SINGLE
    }
    protected LinkedList<LabelSet> labelSets;
    protected HashMap<Integer, String> button_checked;
    protected HashMap<Integer, String> button_unchecked;
    protected HashMap<Integer, String> button_inactive;
    protected HashMap<Integer, String> button_preview;
    protected String allButtonIDs;
    protected String lValues;
    protected String slValues;
    protected String allValues;

    protected String biaArr;
    protected String bucArr;
    protected String bprArr;
    protected String bcArr;
    /**
     * imageId arrays for single labels
     */
    protected String sglImgIdArr;
    protected String imgIdArr;

    protected String postfix;

    /**
     * name of the init function.
     */
    protected String init;
    /**
     * name of the startup function.
     */
    protected String startup;

    protected String bChecked;
    protected String cArrName;
    protected String numChecked;

    protected String mode;
    // number of row classes, for alternating background colors
    protected int numRowClasses;
    // name of function for minimum number of answers
    protected String handleMinNumAnswers;
    // minimum number of answers
    protected int minNumAnswers;

    /**
     * Common initialization, applicable for all Gxxx implementations.
     *
     */
    protected void init() {
        labelSets = new LinkedList<LabelSet>();
        mouseEvent = "";
        gridHighlighting = "";
        id = qn + "ID";
        lValues = "lvalues_" + qn;
        slValues = "slvalues_" + qn;
        allValues = "allValues_" + qn;
        allButtonIDs = "allButtonIDs_" + qn;
        bcArr = "Button_Checked_" + qn;
        bucArr = "Button_Unchecked_" + qn;
        biaArr = "Button_Inactive_" + qn;
        bprArr = "Button_Preview_" + qn;
        imgIdArr = "ImgIds_" + qn;
        sglImgIdArr = "SglImgIds_" + qn;
        bChecked = "checked_" + qn;
        numChecked = "numChecked_" + qn;
        mode = "mode_" + qn;
        cArrName = "colors_" + qn;
        qdiv = "qdiv_" + qn;
        handleMinNumAnswers = "handleMinNumAnswers_" + qn;
        init = "init_" + qn;
        startup = "startup_" + qn;
    }

    /**
     * Label sets keep the order they were added in; duplicates are not checked.
     */
    protected void addImageId(String img, int val, boolean checked) {
        addImageId(img, val, checked, LabelType.NORMAL);
    }

    protected void addImageId(String img, int val, boolean checked, LabelType type) {
        labelSets.add(new LabelSet(val, img, type, checked));
    }

    protected void setAutoOpenLabel(boolean b) {
        autoOpenLabel = b;
    }

    /**
     * sets the mouse event used for selection: "mouseup" if the handler mentions it, otherwise "mousedown".
     * @param handler the requested event
     */
    protected void setMouseEvent(String handler) {
        // The match is case-insensitive and looks for "mouseup" anywhere in the string. Null or
        // any other value falls back to "mousedown".
        mouseEvent = "mousedown";
        if (handler != null && handler.toLowerCase().contains("mouseup")) {
            mouseEvent = "mouseup";
        }
    }

    /**
     * sets the JS code called after a question has been answered; a trailing semicolon is appended if missing.
     * @param handler JS code that will be called.
     */
    protected void setJsHandler(String handler) {
        // Only handlers longer than one character get the semicolon, e.g. "f()" becomes "f();".
        // Null becomes an empty handler.
        if (handler == null) {
            handler = "";
        }
        jsHandler = handler;
        if (jsHandler.length() > 1 && !jsHandler.endsWith(";")) {
            jsHandler = jsHandler.concat(";");
        }
    }

    protected void setInternalVarname(String vn) {
        internalVarname = vn;
    }

    protected void setNumRowClasses(int num) {
        numRowClasses = num;
    }

    protected void setGridHighlighting(String highlighting) {
        if (highlighting == null) {
            highlighting = "";
        }
        // Only the exact, case-sensitive value "row" is kept. Null or any other value becomes
        // "cell".
        gridHighlighting = highlighting.equals("row") ? highlighting : "cell"; // cell -> default
    }
}
