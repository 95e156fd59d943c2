/*
 * Holds a free-text answer as a string and exposes it for CSV, JSON and a column-map export.
 * setValue and setStringValue store the text, and getText and getValueString return it unchanged.
 * getValue yields a number only when the text parses as a float; otherwise it returns the missing
 * value. CSV and JSON output turn double quotes into single quotes, and createExportedInc writes
 * an alpha variable line plus optional text and title lines.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.AsciiOpenDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.textentries.TextEntity;

public class TextVar extends NamedVariable{

    /**
     * Starts as the empty string, which clear also restores through setStringValue.
     */
    protected String value = "";
    public TextVar(String VarName, InterviewDocument doc) {
        super(VarName,doc);
        asciiFormat = new AsciiOpenDescriptor();
    }

    @Override
    public void setValue(ValueHolder v) {
        value = v.toString();
    }

    @Override
    public AsciiFormatDescriptor getDefaultAsciiFormat() {
        return new AsciiOpenDescriptor();
    }

    @Override
    public String[] getCSVHeader() {
        return new String[]{"@"+getExportName()};
    }

    @Override
    public String[] getCSVCells(String s) {
        // Wraps the text in double quotes after turning inner double quotes into single ones, so
        // He said "hi" becomes the single cell "He said 'hi'".
        return new String[]{"\""+s.replaceAll("\"", "'")+"\""};
    }

    @Override
    public List<JsonDataEntity> getJsonDataEntities() {
        List<JsonDataEntity> list = new ArrayList<>(1);
        String qn = getExportName();
        String val = getText();
        // Uses the same quote replacement as the CSV cells, but without surrounding quotes.
        list.add(new JsonDataEntity(DATATYPE.t,qn,val.replaceAll("\"", "'")));
        return list;
    }

    @Override
    public ValueHolder getValue() {
        String text = getText();
        // Numeric text such as "3.5" becomes a number value, while text such as "abc" gives the
        // missing value.
        if (ParserTools.isValidFloat(text)) {
            return new ValueHolder(ParserTools.parseDouble(text));
        }
        return ValueHolder.getMissing();
    }

    @Override
    public int getNum() {
        // Length of the text, or 0 when it is null; for example, "hello" gives 5.
        return value==null? 0: value.length();
    }

    @Override
    public String getText() {
        return value;
    }

    @Override
    public String getValueString() {
        return value;
    }

    @Override
    public void setStringValue(String s) {
        value = s;
    }

    @Override
    public void clear() {
        setStringValue("");
    }

	@Override
	public GtcIncludeMeta createExportedInc(Colmap colmap, StringList tmpContent) {
		// When the column map has no entry for this name, nothing is written; in every case the
		// method returns null, so its only output is the lines added to tmpContent.
		ColmapEntry s = colmap.get(name);
        if(s!=null){
        	int startColumn = s.getStartColumn(); 
            int w = s.getWidthPerValue();
            // For example, start column 12 and width 40 give "Variable X = alpha 12 40;" with X as
            // the export name.
            tmpContent.add("Variable "+getExportName()+" = alpha "+startColumn+" "+w+";");
            TextEntity textEntity = getExportText();
            TextEntity titleEntity = getExportTitle();
            if(textEntity!= null){
            	String questionText = textEntity.toString();
            	// removeInvalidChars is applied before the text is placed inside the quoted text=
            	// statement; the title line below does the same.
            	tmpContent.add(String.format("text=\"%s\";",ParserTools.removeInvalidChars(questionText)));
            }
            if(titleEntity!= null){
            	String varLabel = titleEntity.toString();
            	tmpContent.add(String.format("title=\"%s\";",ParserTools.removeInvalidChars(varLabel)));
            }
        }
		return null;
	}
    
}
