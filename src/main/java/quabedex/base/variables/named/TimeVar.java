/*
 * Records a time of day as one number in hhmmss form, built from the current system time. In fixed
 * mode the time is taken at construction and again on clear. In flex mode every getValue call
 * refreshes it. CSV and JSON export switch flex off for the duration of the superclass call, so a
 * getValue made during export returns the stored time instead of the moment of export.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.QDate;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.textentries.TextEntity;

public class TimeVar extends NamedVariable {

    protected long val;
    private boolean flex;
    /**
     *
     * @param flex wenn flex, dann wird die systemzeit auch beim speichern gesetzt.
     * ansonsten nur beim erzeugen bzw. beim löschen
     */
    public TimeVar(String ID, boolean flex, InterviewDocument doc) {
        super(ID,doc);
        setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
        this.flex=flex;
        // In fixed mode the creation time is captured now; in flex mode val stays 0 until the
        // first getValue.
        if(!flex) setValue(); // fixed!
    }

    @Override
    public String[] getCSVCells(String lineEnd) {
        // The previous flag is saved and restored, so export leaves the variable's mode as it was.
        boolean b = flex;
        flex = false;
        String[] s = super.getCSVCells(lineEnd);
        flex = b;
        return s;
    }

    @Override
    public List<JsonDataEntity> getJsonDataEntities() {
        boolean b = flex;
        flex = false;
        List<JsonDataEntity> list = super.getJsonDataEntities();
        flex = b;
        return list;
    }

    @Override
    public ValueHolder getValue() {
        // In flex mode each read overwrites val with the current time, so two reads seconds apart
        // give different values.
        if(flex) setValue();
        return new ValueHolder(val);
    }

    @Override
    public String getValueString() {
        return getValue().dataString();
    }

    @Override
    public String getText() {
        return getValueString();
    }

    @Override
    public void setStringValue(String s) {
        // Reads a stored string such as "143005" back into val.
        val = ParserTools.parseInt(s);
    }

    @Override
    public void clear() {
        // In flex mode, clear leaves val alone because the next getValue replaces it anyway.
        if(!flex) setValue();  // value fixed
    }


	@Override
	public GtcIncludeMeta createExportedInc(Colmap colmap, StringList tmpContent) {
		ColmapEntry s = colmap.get(name);
        if(s==null){
            return null;
        }
        int startColumn = s.getStartColumn(); 
        int w = s.getWidthPerValue();
        // Unlike the text variable's line, this one has no alpha keyword.
        tmpContent.add("Variable "+getExportName()+" = "+startColumn+" "+w+";");
        TextEntity textEntity = getExportText();
        TextEntity titleEntity = getExportTitle();
        if(textEntity!= null){
        	String questionText = textEntity.toString();
        	tmpContent.add(String.format("text=\"%s\";",ParserTools.removeInvalidChars(questionText)));
        }
        if(titleEntity!= null){
        	String varLabel = titleEntity.toString();
        	tmpContent.add(String.format("title=\"%s\";",ParserTools.removeInvalidChars(varLabel)));
        }
		return null;
	}
    
    protected void setValue(){
        QDate qd = new QDate();
    	// For example, 14:30:05 gives 14*10000 + 30*100 + 5 = 143005; the largest possible value
    	// is 235959.
    	val = qd.getHour()* 10000 + qd.getMinute()*100+qd.getSecond();
    }

}
