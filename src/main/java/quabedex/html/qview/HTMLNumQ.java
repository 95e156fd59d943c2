/*
 * Renders a numeric question as one text input per value label, optionally inside a table with
 * label text to the left and right and open text fields, and validates the submitted numbers. Each
 * value label gets a NumQInputEntity, keyed by question name and code, that holds the typed text
 * and whether it passed the check. _captureData fills the entity from the request, and _addToForm
 * rechecks it against the stored value and marks invalid inputs. _addToForm also records the codes
 * of rendered rows in validItems, which _addToHeader passes to keyboard input, so the form must be
 * built before the header. Without generated inputs, _addToBody fills existing fields by jQuery.
 */
package quabedex.html.qview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.graphical.HTMLGDefault;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.NumQInputEntity;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.NumQ;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.variables.Variable;

public class HTMLNumQ extends HTMLQView {
    /**
     * One entity per value label, keyed like "q7_2" for question q7 and code 2; the input fields
     * themselves are named with a trailing "n".
     */
    protected HashMap<String, NumQInputEntity> inputEntities;

    /**
     * Codes of the value rows written by the last _addToForm; empty until the form is built.
     */
    private LinkedList<Integer> validItems=new LinkedList<Integer>();
    
    public HTMLNumQ(NumQ q, QScreenProperties p) {
        super(q, (HTMLProperties)p);
        createInputEntities(true);        
    }
    
    public HTMLNumQ(NumQ q, QScreenProperties p, boolean createValues) {
        super(q, (HTMLProperties)p);
        createInputEntities(createValues);
    }
       
    /**
     * Builds entities for every value label, not just the filtered ones, so later lookups by name
     * find an entry for any shown label. With createMissingValues each entity starts with a
     * missing value; without labels the map stays empty.
     */
    protected void createInputEntities(boolean createMissingValues) {
        inputEntities = new HashMap<String, NumQInputEntity>();        
        LabelGroup g = ((NumQ) question).labels();
        String q_name = question.getName();
        NumQInputEntity e;
        String numName;
        if (g != null) {
            for (ValueLabel vl : g.getValueLabelList()) {
                numName = getEntityName(q_name, vl.code());
                e = new NumQInputEntity(numName);
                if (createMissingValues) {
                    e.setValue(ValueHolder.createWithMissing());
                }
                inputEntities.put(numName, e);
            }
        }    
    }
    
    protected String getEntityName(String q_name, int label) {
        return q_name + "_" + label;
    }
    /**
     * liest numeric-Wert ein, untersucht auf Gueltigkeit
     * und schreibt entsprechende Fehler
     */

    @Override
    protected void _captureData(RequestParams rp, InterviewDocument doc) {
        NumQ q = (NumQ) question;
        // The question is reset to valid before the per-field checks in setValue.
        q.setValid();
        OpenNumFormat f;
        String q_name = question.getName();
        int code;
        LabelGroup g;
        ValueLabel vl;
        String value;
        NumQInputEntity inputEntity;
        String inputName;
        
        g = q.labels();
        LinkedList<LabelEntity> labList;
        // Only labels shown on the form are read, using the same filter and limit as _addToForm.
        labList = g.getList(doc.ignoreFilter(), q.maxLabelNum());
        for (LabelEntity labEntity : labList) {
            if (labEntity.getType() == LabelEntity.VALUE) {
                vl = (ValueLabel) labEntity;
                code = vl.code();
                inputName = getEntityName(q_name, vl.code());
                // A missing field counts as empty text rather than null.
                value = rp.getValue(inputName + "n");
                if (value == null) {
                    value = "";
                }
                // A decimal comma is accepted: "3,5" becomes "3.5" before parsing.
                value = value.replace(",", ".");
                inputEntity = inputEntities.get(inputName);
                // The raw text is kept so that an invalid entry can be shown again as typed.
                inputEntity.setText(value);                
                f = vl.numFormat();
                q.setValue(code, value, f, inputEntity);
            }
        }
        captureOpenData(rp, q.labels(), q_name, doc);
    }
    
    @Override
    public void _addToHeader(StringList sl) {
        // Keyboard input receives validItems, the codes collected by the preceding _addToForm.
        if(HTMLGDefault.keyboardInputIsActive((HTMLProperties)properties, propertyVersion)) {
            HTMLGDefault.addQtoKeyboardInput(sl, question.getName(),"numq", validItems);
        }
    }    

    @Override
    public void _addToBody(InterviewDocument doc, StringList sl) {
        if (createInput == false) {
            sl.add("<script type='text/javascript'>");
            addLabelOpenInitJs(sl);
            NumQ q = (NumQ) question;
            OpenNumFormat f;
            String value;
            String numName;
            for (ValueLabel vl : q.labels().getValueLabelList()) {
                f = vl.numFormat();
                // Formats the stored value for each label; a null result means nothing is written
                // for that field.
                value = f.getValueString(q.getValueHolder(vl.code()));
                if (value != null) {
                    numName = question.getName() + "_" + vl.code()+"n";
                    // The value is placed inside a single-quoted script string.
                    sl.add("$('input[name="+numName+"]').val('"+value+"');");
                }
            }
            sl.add("</script>");
        }
    }
    
    @Override
    protected void _addToForm(StringList sl, boolean inGrid, boolean inGroup, InterviewDocument doc) {
        String q_name = question.getName();
        NumQ q = (NumQ) question;
        String numName;
        OpenNumFormat f;
        NumQInputEntity inputEntity;
        int code;
        ValueHolder c;
        // Runs whether or not inputs are generated, rechecking each entity against the stored
        // value and format for every value label.
        for (ValueLabel vl2 : ((NumQ)question).labels().getValueLabelList()) {
            code=vl2.code();
            numName = getEntityName(q_name, vl2.code());
            c = q.getValueHolder(code);
            inputEntity = inputEntities.get(numName);
            inputEntity.checkValue(c, vl2.numFormat());
        }
        List<LabelEntity> labelList= new LinkedList<LabelEntity>();
        NumQ q2 = (NumQ) question;
        LinkedList<LabelEntity> labList;
        labList = q2.labels().getList(doc.ignoreFilter(), q2.maxLabelNum());
        for (LabelEntity labEntity : labList) {
            if (labEntity.getType() == LabelEntity.VALUE) {
                labelList.add(labEntity);
            }
        }
        if (createInput) {            
            HTMLProperties p = (HTMLProperties) properties;
            String cell_end;
            String v_start;
            String v_end;
            String title_start;
            String title_end;
            String table_start;
            String table_end;
            int open_size;
            String left, right;
            int table_cols;
            String code_check;

            NumQValueLabel qvl;
            // Rebuilt on every render, so it lists only the codes shown this time.
            validItems.clear();
            StringList inputs = new StringList();
            super.addTitle(sl, p);
            StringList bgcolors = p.gridBGColors(propertyVersion);
            if (bgcolors != null) {
                bgcolors.reset();
            }
            boolean numq_table = p.numQTable(propertyVersion);
            String bgColor;
            int table_border = 0;
            open_size = p.openFieldSize(propertyVersion);
            int rows=p.labelOpenRows(propertyVersion);
            int cols=p.labelOpenCols(propertyVersion);

            String cell_start;
            int openFieldColspan = 1;
            // In table mode each part sits in its own cell and open fields span three columns.
            // Otherwise parts are joined without cell markup and the span is 1.
            if (numq_table) {
                cell_start = "<td>";
                openFieldColspan = 3;
                table_start = "<table class=numqtable border=" + table_border + ">";
                table_end = "</table>";
                cell_end = "</td>";
            } else {
                cell_start = "";                
                cell_end = "";
                table_start = "";
                table_end = "";
            }
            if (p.labelSpan(propertyVersion)) {
                v_start = "<span class=\"vltext\">";
                v_end = "</span>";
                title_start = "<span class=\"tltext\">";
                title_end = "</span>";
            } else {
                v_start = "";
                v_end = "";
                title_start = "";
                title_end = "";
            }
            NumQLabelLine nqll;

            NumLabelLines nll = new NumLabelLines(labList);
            table_cols = nll.cols();
            Iterator<NumQLabelLine> lineIterator = nll.iterator();
            while (lineIterator.hasNext()) {
                // Background colors cycle only in table mode, one per line, restarting when
                // exhausted; in table mode without colors each cell keeps a plain "<td>".
                if (numq_table && bgcolors != null) {
                    if (bgcolors.hasNext() == false) {
                        bgcolors.reset();
                    }
                    bgColor = bgcolors.next();
                    cell_start = "<td bgcolor=" + bgColor + ">";
                }
                nqll = lineIterator.next();
                // Split-column lines produce no entry.
                if (nqll.isSplitColumn() == false) {
                    if (nqll.isText()) {
                        // ## Textzeile innerhalb Label-Liste
                        StringBuilder nl_line = new StringBuilder(cell_start + title_start +
                                ((NumQTextLabel) nqll).text() + title_end + cell_end);
                        // Pads the text row with empty cells up to the table's column count; e.g.
                        // three columns give the text cell plus two empty ones.
                        for (int i = 1; i < table_cols; i++) {
                            nl_line.append(cell_start).append(cell_end);
                        }
                        inputs.add(nl_line.toString());
                    } else {
                        // ## Wertzeile mit Eingabefeld, ggf. Open-Felder vor oder hinter Label
                        qvl = (NumQValueLabel) nqll;
                        validItems.add(Integer.valueOf(qvl.code()));
                        left = qvl.left();
                        right = qvl.right();
                        if (qvl.open()) {
                            // An open answer is prefilled with the text of its variable, or left
                            // empty when no variable exists.
                            Variable var = doc.getVariable(q2.getOpenName(qvl.code())); 
                            String af0 = var != null ? var.getText() : "";
                            // Both sides are passed, since the "@open" marker may sit before or
                            // after the input.
                            left = createOpenLine(left, qvl.code(), open_size, rows, cols, af0, v_start, v_end);
                            right = createOpenLine(right, qvl.code(), open_size, rows, cols, af0, v_start, v_end);
                        }
                        String a0 = "";
                        String a1 = "";
                        if (qvl.hasLeft()) {
                            a0 = cell_start + v_start + left + v_end + cell_end;
                        }
                        f = qvl.numFormat();
                        code = qvl.code();
                        String value1;
                        String numName1=this.question.getName() + "_" + code;
                        // The script variable name uses a dot, e.g. "q7.2", while the field name
                        // uses an underscore plus "n", e.g. "q7_2n".
                        String numNameFull=this.question.getName() + "." + code;
                        numName = numName1 + "n";
                        
                        inputEntity = inputEntities.get(numName1);
                        // An entity that failed the check gets the extra class numerror; otherwise
                        // the two tags are identical. The type is number only on Android for
                        // formats without decimals, and text otherwise. The size is the maximum
                        // digits plus five, e.g. 4 digits give size 9.
                        if (inputEntity.valid) {
                            code_check = "<input qvariable qtype=\"num\" varname=\"" + numNameFull +
                                "\" " + "type=\"" + (!ConfigStuff.isAndroid() || f.hasDecimals() ? "text" : "number")
                                + "\" class=\"numinput\" " + "size=" + (f.getMaxDigits() + 5) + " name=" + numName;
                        } else {
                            code_check = "<input qvariable qtype=\"num\" varname=\"" + numNameFull +
                                "\" " + "type=\"" + (!ConfigStuff.isAndroid() || f.hasDecimals() ? "text" : "number")
                                + "\" class=\"numinput numerror\" "
                                + "size=" + (f.getMaxDigits() + 5) + " name=" + numName;
                        }
                        // Shows the entity's text for this format, escaped; the value attribute is
                        // omitted when that text is null or empty.
                        value1 = inputEntity.getText(f);
                        if(StringTools.notNullOrEmpty(value1)) {
                            code_check+=" value=\"" + escapeHtml(value1) + "\"";
                        }
                        code_check+=" >";
                        a1 = cell_start + code_check + cell_end + cell_start + v_start + right + v_end + cell_end;
                        // Without left text an empty cell is appended, so every value row has
                        // three cells: left, input, right, or input, right, empty.
                        if (qvl.hasLeft() == false)
                        {
                            a1 += cell_start + cell_end;
                        }
                        inputs.add(a0 + a1);
                    }
                }
            }
            code = p.maxLabelsPerCol(propertyVersion);
            sl.add(table_start);
            // Uses the configured labels per column, "numqrow" as row class and the open-field
            // span chosen above.
            HTMLTools.createTable(sl, code, inputs, "numqrow", labList, openFieldColspan);
            sl.add(table_end);
        }
    }    

    public String createOpenLine(String left_right, int num, int openfield_size,
            int rows, int cols, String af0, String v_start, String v_end) {
        // Die Methode sucht den Key "@open" im String left_right
        // und ersetzt ihn durch ein textfield oder ein textarea
        // bei rows=1 wird ein textfield, ansonsten ein textarea erzeugt
        // das Textarea hat <rows> Zeilen und <cols> Spalten
        String a1 = left_right;
        
        // Only the first "@open" is replaced; text without the marker is returned unchanged.
        int ind=a1.indexOf("@open");
        if(ind>-1) {
            // The open text is escaped before it goes into the value attribute or the textarea
            // body.
            af0 = escapeHtml(af0);
            String of_name = question.getOpenName(num);
            // One row gives a single-line input sized by openfield_size; more rows give a textarea
            // of rows by cols. For example, "other @open" becomes "other " followed by the field.
            if (rows == 1) {
                a1 = a1.substring(0, ind) + v_start + "<input type=\"text\" qvariable qtype=\"open\" " + 
                        "varname=\"" + of_name + "\" " +
                        "label=\"" + num + "\" name=\"" 
                    + of_name + "\" size=\"" + openfield_size + "\" " + "value=\"" + af0 + "\">" + v_end
                    + a1.substring(ind+5); // "@open" hat fuenf Zeichen
            }
            else {
                a1 = String.format("%s%s<textarea qvariable qtype=\"open\" varname=\"%s\" label=\"%d\" name=\"%s\" rows=\"%d\" cols=\"%d\">%s</textarea>%s%s",
                        a1.substring(0, ind), v_start, of_name, 
                        num, of_name, rows, cols, af0, v_end, a1.substring(ind+5));
            }
        }        
        return a1;
    }    
    
    /**
     * Returns the map itself, so changes made by callers affect this view's entities.
     */
    public HashMap<String, NumQInputEntity> getInputEntities() {
        return inputEntities;
    }

    /**
     * Escapes the five HTML special characters, e.g. a"b<c becomes a&quot;b&lt;c; null stays null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    
}
