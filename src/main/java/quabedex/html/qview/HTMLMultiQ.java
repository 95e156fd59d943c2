/*
 * Renders a multiple-choice question as a table of checkboxes, writes the page script that colors
 * rows on hover and keeps exclusive options apart from ordinary ones, and reads the ticked boxes
 * back into the MultiQ. _addToForm walks the filtered labels twice with the same counter: first it
 * registers each checkbox id in a fresh HTMLMultiQJSEntity, then it writes the cells, so an id
 * such as "b_id_q53" is the same in script and markup. _addToHeader writes script from that
 * entity, so the form must be produced before the header. _addToBody restores ticks when no inputs
 * are built and runs the exclusive-option check once at load. _captureData rebuilds the answer
 * from the request fields named by entityName.
 */
package quabedex.html.qview;

import java.util.HashMap;
import java.util.LinkedList;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.TextLabel;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.screens.QScreenProperties;

/**
 * class for Multi questions, ie html-documents
 */
class HTMLMultiQ extends HTMLQView {

    /**
     * Button ids registered during _addToForm, split into exclusive ("single") and ordinary
     * options; _addToHeader reads them to write the click script.
     */
    private HTMLMultiQJSEntity jsMulti;
    /**
     * True when the configured single-option mode is "deselect". Clicking an exclusive box then
     * unticks the others through checks_ and checkn_; otherwise conflicting boxes are disabled
     * through __checkSingle_ and __check3_.
     */
    private boolean singleDeselect;
    /**
     * Name of the per-question script function that colors a row's two cells, e.g. "__setColor_q5"
     * for question q5.
     */
    private String jsSetColor;


    public HTMLMultiQ(MultiQ q, QScreenProperties p, InterviewDocument doc) {
        super(q, (HTMLProperties) p);
        HTMLProperties htmlProperties = (HTMLProperties) properties;
        jsSetColor = "__setColor_" + question.getName();
        // The mode string is compared exactly, so any other value, including one that differs only
        // in case, selects the disabling behaviour.
        singleDeselect = htmlProperties.javascriptSingleMode(propertyVersion).equals("deselect");

    }


    @Override
    protected void _captureData(RequestParams rp, InterviewDocument doc) {
        MultiQ q = (MultiQ) question;
        // The answer is rebuilt from scratch on each submit, so a box that arrives unticked is
        // dropped.
        q.clear();
        LabelGroup g = q.labels();
        String n = question.getName();
        Integer value;
        String s;
        // Records codes already taken. When two labels share a code, the same request field is
        // read only until one parse succeeds, so the value is added once.
        HashMap<Integer, Integer> hm = new HashMap<Integer, Integer>();
        int code;
        // Walks every value label, not the filtered list the form used; hidden labels have no
        // field in the request and are skipped at the null check.
        for (ValueLabel vl : g.getValueLabelList()) {
            code = vl.code();
            if (hm.get(code) == null) {
                s = rp.getValue(entityName(n, code));
                // A missing field (an unticked box) or non-numeric text yields null. The value
                // stored is the parsed field content, which the form sets to the label code, e.g.
                // field "q5_3m" carrying "3".
                value = ParserTools.parseInt(s, null);
                if (value == null) {
                    continue;
                }
                hm.put(code, value);
                q.addValue(new ValueHolder(value.intValue()));
            }
        }
        captureOpenData(rp, g, n, doc);
    }


    @Override
    public void _addToHeader(StringList sl) {
        String scriptMultiQName = question.getName();
        // Holds exactly one entity, the one built in _addToForm; if _addToForm has not run, it
        // holds null.
        LinkedList<HTMLMultiQJSEntity> entities = new LinkedList<HTMLMultiQJSEntity>();
        entities.add(jsMulti);
        HTMLProperties p = (HTMLProperties) properties;

        // Both cells of a row, the checkbox cell and the label cell, take the same color, so the
        // whole row looks highlighted.
        sl.add("function " + jsSetColor + "(zelle1, zelle2, farbe)");
        sl.add("{");
        sl.add("   document.getElementById(zelle1).style.backgroundColor=farbe;");
        sl.add("   document.getElementById(zelle2).style.backgroundColor=farbe;");
        sl.add("}");
        if (singleDeselect) {
            for (HTMLMultiQJSEntity e : entities) {
                e.createJS2(sl, question.getName());
            }
        } else {
            sl.add("function __checkSingle_" + scriptMultiQName + "()");
            sl.add("{");
            // With single checks switched off, __checkSingle_ is still written but left empty, so
            // the calls to it from __check3_ and _addToBody still find a function.
            if (p.javascriptSingleCheck(propertyVersion)) {
                HTMLMultiQJSEntity.addJS(sl, entities);
            }
            sl.add("}");

            sl.add("function __check3_" + scriptMultiQName + "(zelle)");
            sl.add("{");
            // Toggles the box only when it is enabled, so options disabled by __checkSingle_
            // cannot be ticked by clicking; afterwards the disabling is recomputed.
            sl.add("   box=document.getElementById(zelle);");
            sl.add("   if(box.disabled==false)");
            sl.add("   {");
            sl.add("      if(box.checked==false)");
            sl.add("      {");
            sl.add("         box.checked=true;");
            sl.add("      }");
            sl.add("      else if(box.checked==true)");
            sl.add("      {");
            sl.add("         box.checked=false;");
            sl.add("      }");
            sl.add("      __checkSingle_" + scriptMultiQName + "();");
            sl.add("   }");
            sl.add("}");
        }
    }


    @Override
    protected void _addToForm(StringList sl, boolean inGrid, boolean inGroup, InterviewDocument doc) {
        // Recreated on each form build so that ids from an earlier render do not pile up.
        jsMulti = new HTMLMultiQJSEntity();

        String id = "id_" + question.getName();
        MultiQ q = (MultiQ) question;
        LinkedList<LabelEntity> labList;
        // Same filtered, length-limited list as the rendering loop below; both loops count only
        // value labels, so the n-th value label gets id suffix n in both.
        labList = q.labels().getList(doc.ignoreFilter(), q.maxLabelNum());
        int num = 1;
        ValueLabel valueLabel;
        String buttonName;
        for (LabelEntity labEntity : labList) {
            if (labEntity.getType() == LabelEntity.VALUE) {
                valueLabel = (ValueLabel) labEntity;
                // For question q5 and the third value label this gives "b_id_q53", the same string
                // the rendering loop builds from inputId.
                buttonName = "b_" + id + num;
                if (valueLabel.isSingle()) {
                    jsMulti.addSingle(buttonName);
                } else {
                    jsMulti.addNormal(buttonName);
                }
                num++;
            }
        }
        if (createInput) {
            StringList inputs = new StringList();
            HTMLProperties properties = (HTMLProperties) this.properties;
            int sizeOpen = properties.openFieldSize(propertyVersion);


            super.addTitle(sl, properties);
            StringList bgcolors = properties.gridBGColors(propertyVersion);
            if (bgcolors != null) {
                // Starts the color cycle afresh for each render.
                bgcolors.reset();
            }
            String eists = "id_" + question.getName();
            String highlightColor = properties.highlightColor(propertyVersion);
            boolean labelSpan = properties.labelSpan(propertyVersion);

            String bgColor = "";

            String output, outputNormalCol, outputNumCol, onclick, highlight1, highlight2;
            String tableElem, value, cellId, cellId2;
            String inputId;

            num = 1;

            String questionName;
            for (LabelEntity labEntity : labList) {
                if (bgcolors != null) {
                    // Colors repeat: with two colors and five labels the rows get c1, c2, c1, c2,
                    // c1. Text rows use up a color too.
                    if (bgcolors.hasNext() == false) {
                        bgcolors.reset();
                    }
                    bgColor = bgcolors.next();
                    outputNumCol = " bgcolor=" + bgColor;
                } else {
                    outputNumCol = "";
                }
                outputNormalCol = outputNumCol + ">";
                if (labEntity.getType() == LabelEntity.VALUE) {
                    inputId = eists + num;
                    cellId = "'" + inputId + "'";
                    // Each value row has two cells: the checkbox cell with id inputId and the
                    // label cell with inputId plus "_2". The hover function colors both.
                    cellId2 = "'" + inputId + "_2'";
                    buttonName = "b_" + inputId;
                    tableElem = "'" + buttonName + "'";
                    num++;

                    questionName = question.getName();
                    valueLabel = (ValueLabel) labEntity;
                    value = "" + valueLabel.code();
                    String name = entityName(questionName, valueLabel.code());

                    // Picks the click handler by mode. Exclusive boxes call checks_ and ordinary
                    // ones call checkn_; in disabling mode every box calls __check3_.
                    if (singleDeselect) {
                        if (valueLabel.isSingle()) {
                            onclick = "checks_" + question.getName();
                        } else {
                            onclick = "checkn_" + question.getName();
                        }
                    } else {
                        onclick = "__check3_" + question.getName();
                    }

                    // Without highlighting, no mouse or click handlers are written at all: onclick
                    // is emptied and the label cell gets no id.
                    if (highlight) {
                        highlight1 = "onMouseOver=\"" + jsSetColor + "(" + cellId + ", " + cellId2 + ", '" + highlightColor + "')\" " +
                                "onMouseOut=\"" + jsSetColor + "(" + cellId + ", " + cellId2 + ", '" + bgColor + "')\" " +
                                "onClick=\"" + onclick + "(" + tableElem + ")\"";
                        highlight2 = highlight1 + " id=" + cellId2;
                        onclick = "onClick=\"" + onclick + "(" + tableElem + ")\"";
                    } else {
                        highlight2 = "";
                        highlight1 = "";
                        onclick = "";
                    }

                    output = "<input type=\"checkbox\" name=\"" + name +
                            "\" value=\"" + value + "\" id=" + tableElem + " " + onclick +
                            (((MultiQ) question).hasValue(new ValueHolder(valueLabel.code())) ? " checked" : "") + "></td>";
                    // Closes the checkbox cell and opens the label cell. The next statement
                    // prepends the opening checkbox cell, giving two complete td elements per row.
                    output += "<td" + outputNumCol + " " + highlight2 + ">";

                    output = "<td align=\"center\"" + outputNumCol + " " + highlight1 +
                            " id=" + cellId + ">" + output + "<label for=" + tableElem + ">" +
                            getLabelText(valueLabel, sizeOpen, labelSpan, onclick) + "</label></td>";


                    inputs.add(output);
                } else if (labEntity.getType() == LabelEntity.TEXT) {
                    String ob2, cb2;
                    if (labelSpan) {
                        ob2 = "<span class=\"tltext\">";
                        cb2 = "</span>";
                    } else {
                        ob2 = "";
                        cb2 = "";
                    }
                    // A text label fills the same two columns, with an empty first cell and the
                    // text in the second.
                    inputs.add("<td" + outputNumCol + ">&nbsp;</td><td" + outputNormalCol + ob2 + ((TextLabel) labEntity).text() + cb2 + "</td>");
                }
            }
            int labelsPerColumn = properties.maxLabelsPerCol(propertyVersion);
            int cellpadding = properties.singleMultiCellpadding(propertyVersion);
            int cellspacing = properties.singleMultiCellspacing(propertyVersion);
            int colWidth = properties.singleMultiButtonColWidth(propertyVersion);
            int tableWidth = properties.singleMultiTableWidth(propertyVersion);
            String clazz = properties.singleMultiTrClass(propertyVersion);

            // Table width is a percentage and is omitted when zero or negative. The colgroup below
            // is likewise written only for a positive button column width.
            String tableWidthAttr = tableWidth > 0 ? " width=\"" + tableWidth + "%\"" : "";

            sl.add("<table" + tableWidthAttr + " border=\"0\" cellpadding=\"" + cellpadding + "\" cellspacing=\"" + cellspacing + "\">");
            if (colWidth > 0) {
                sl.add("<colgroup><col width=\"" + colWidth + "\"><col></colgroup>");

            }
            // The last argument, 2, matches the two cells each entry contributes.
            HTMLTools.createTable(sl, labelsPerColumn, inputs, clazz, labList, 2);
            sl.add("</table>");
        }
    }

    @Override
    public void _addToBody(InterviewDocument doc, StringList sl) {
        // Without generated inputs, the ticks are set by script on fields of the form named test,
        // one statement per stored code.
        if (createInput == false) {

            sl.add("<script type='text/javascript'>");
            addLabelOpenInitJs(sl);
            MultiQ q = (MultiQ) question;
            String javaScript;
            int code;
            String q_name = question.getName();
            String inputName;
            for (ValueLabel vl : q.labels().getValueLabelList()) {
                code = vl.code();
                if (q.hasValue(new ValueHolder(code))) {
                    inputName = entityName(q_name, code);
                    javaScript = "document.test." + inputName + ".checked=true;";
                    sl.add(jsTryCatch(javaScript));
                }
            }
            sl.add("</script>");
        }
        // Runs the exclusive check once on load so that disabled states match the boxes already
        // ticked.
        if (singleDeselect == false) {
            sl.add("<script type='text/javascript'>");
            sl.add("__checkSingle_" + question.getName() + "();");
            sl.add("</script>");
        }
    }

    /**
     * Request field name of one checkbox; e.g. question q5 and code 3 give "q5_3m".
     */
    private String entityName(String question_name, int label) {
        return question_name + "_" + label + "m";
    }

}
