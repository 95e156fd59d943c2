package quabedex.base.colmap;

import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.StringTools;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.named.NamedVariable;

public class ColmapEntry
{
 private String name;
 private DATATYPE type;

  private boolean valid;
 private int startColumn;
 private int widthPerValue;
 private int numValues;
 private String format;
 private boolean alpha;
 private DecimalFormat decimalFormat;
 private boolean open;
 private boolean maxcol;
 private boolean missing;

 /**
  * The width comes before the count, matching the len, num order the descriptors pass. No
  * DecimalFormat is created here.
  */
 public ColmapEntry(String name, int startpos, int widthPerValue, int numValues, String format, DATATYPE dt, boolean is_open)
  {
	this.name= name;
   	this.startColumn = startpos;
   	this.widthPerValue = widthPerValue;
   	this.numValues = numValues;
   	this.format = format;
   	this.type = dt;
   	this.alpha = dt == DATATYPE.t;
   	this.valid = true;
   	this.open = is_open;
   	// The __maxcol and __missing markers are never open.
   	if (name.equals("__maxcol"))
   	{
	 this.maxcol = true;
	 this.open = false;
   	} else if (name.equals("__missing")) {
	  missing = true;
   	  this.open = false;
   	}

  }

 /**
  * read entry from list of string which contains strings like<br>
  * attribut startpos bytes format<br>
  * __maxcol 350<br>
  * V00010 4 80 1  0;1
  * 
  * @param entry
  */
 public ColmapEntry(String entry)
  {
	if (StringTools.nullOrEmpty(entry)) return;
	// Runs of spaces are collapsed, so the token count depends only on the fields present.
	String[] ex_sp = StringUtils.split(entry, " ");
	this.name = ex_sp[0];
	this.type = DATATYPE.unknown;

	// "name value" or "name - value". The latter yields a negative number, e.g. "__missing - 9"
	// gives -9. Other open lines keep start column 0.
	if (ex_sp.length == 2 || ex_sp.length==3  && ex_sp[1].equals("-")) // open question or __maxcol/__missing marker
	{
	  String length;
	  if (ex_sp.length==2) length=ex_sp[1];
	  else length="-"+ex_sp[2];
 	  this.valid = true;
	  this.open = true;
	  if (this.name.equals("__maxcol"))
  		{
		  this.maxcol = true;
		  this.open = false;
		  this.startColumn = parseInt(length);
  		}
	  else if (this.name.equals("__missing"))
	  {
	    this.missing = true;
	    this.open=false;
	    this.startColumn=parseInt(length);
	  }
	}
	else if (ex_sp.length == 5 || ex_sp.length==6)
	{
	  this.valid = true;
	  this.startColumn = parseInt(ex_sp[1]);
	  this.widthPerValue = parseInt(ex_sp[2]);
	  this.numValues = parseInt(ex_sp[3]);
	  this.format=ex_sp[4].replace("\"", "");

	  this.alpha = this.format.contains("text");
	  if (!this.alpha && !this.isPlot()) // do not use decimal formats in alpha and plot case
	   {
		// US symbols keep the decimal point independent of locale. An invalid pattern makes
		// DecimalFormat throw IllegalArgumentException.
		this.decimalFormat = new DecimalFormat(this.format,Resources.DECIMAL_SYMBOLS_US);	// erst mal einmal speichern
	   }

	  if (ex_sp.length==6){
		  try
		   {
			String val = ex_sp[5];
			// An unknown type name leaves the type as unknown.
			this.type = DATATYPE.valueOf(val);
		   }
		  catch (Exception e)
		   {
			System.out.println("Value of error");
		   }
	  }
	}
  } // - ende

 /**
  * Unparseable numbers mark the entry invalid and yield 0.
  */
 private int parseInt(String text)
  {
	Integer a = ParserTools.parseInt(text, null);
	if (a == null)
	 {
	  valid = false;
	  return 0;
	 }
	return a.intValue();
  }
public boolean isPlot(){
	return this.format!=null&&this.format.equals("plot");
}

public String getName()
  {
	return name;
  }

public String getFormat()
  {
	return this.format;
  }

 /**
  * @return true if the variable is open
  */
 public boolean isOpen()
  {
	return open;
  }
 /**
  * @return true if the variable is alphanumeric
  */
 public boolean isAlpha()
  {
   return alpha; 
  }

 public boolean isValid(){
	return this.valid;
 }
 
 public DATATYPE getType()
  {
	return type;
  }

 public DecimalFormat getDecimalFormat()
  {
	return decimalFormat;
  }

 /**
  * write data line from interviewdataobject into stringbuilder according to this colmap 
  * @param interviewdataobject
  * @param column_delimiter
  * @param buffer
  */
 public void toDataCSV(InterviewDataObject interviewdataobject, char column_delimiter, StringBuilder buffer)
  {
	if (!valid) return;
	if (this.maxcol) return;
	if (interviewdataobject==null) return;

	DataEntity dataEntity = interviewdataobject.getVariable(name);
	String value;
	if (dataEntity == null) value="";
	else value = dataEntity.getValue();
	
	// Text and open values are one quoted field, with inner quotes doubled.
	if (this.alpha || this.open) // alphanumeric case
	 {
		String replaced = StringUtils.replace(value, "\"", "\"\""); // double double quotes
	   	buffer.append("\"").append(replaced).append("\"").append(column_delimiter);
	  return;
	 }
	if(isPlot()){//jetzt plot
		buffer.append(plotTOCsv(value, column_delimiter));
		return;
	}
	// numeric case
	String[] hlp = StringUtils.split(value, null);

	ValueHolder vh = new ValueHolder(0.0);

	for (int i = 0; i < numValues; i++)
	 {
	  if (i < hlp.length && !hlp[i].isEmpty())
	   {
		vh.loadDataString(hlp[i]);
		if (vh.isNotMissing())
		 {
		  if (decimalFormat == null) decimalFormat = new DecimalFormat(this.format, Resources.DECIMAL_SYMBOLS_US);
		  buffer.append(decimalFormat.format(vh.getValue()));
		 }
	   }
	  buffer.append(column_delimiter);
	 }
  }

 /**
  * Writes the count, then x and y pairs, then empty fields up to numValues, each followed by the
  * delimiter. For example, 5 values with 1 point give "1;x;y;;;".
  */
 private String plotTOCsv(String jsondata, char column_delimiter) {//derzeit nur ein gulaesch. derzeit keinerlei prüfung ob ueberschreiten der grenzen des Feldes der colmap passiert. TODO!
	 StringJoiner baseBuffer = new StringJoiner(String.valueOf(column_delimiter),"",String.valueOf(column_delimiter));
	 List<Coordinates> buffer ;
	 try{
		 buffer = StringTools.fromJson(jsondata,new TypeToken<List<Coordinates>>() {}.getType());//liest ein
		 if(buffer==null){
			 throw new Exception("gulaesch");
		 }
	 }catch(Exception e){
		 buffer = new ArrayList<>();
	 }

	 int nc = (numValues-1)/2;
	 if(nc > buffer.size()){
		 nc = buffer.size();//damit man am ende nicht mehr frisst als da ist
	 }
	 baseBuffer.add(""+nc);
	 
	 for (int i = 0; i < nc; i++) {
		Coordinates curr = buffer.get(i);
		baseBuffer.add(curr.getX().toString());
		baseBuffer.add(curr.getY().toString());
	}
	for (int i = 2*nc + 1;i < numValues; i++) {
		baseBuffer.add("");
	}
	 
	return baseBuffer.toString();
}

/**
 * The field count must match toDataCSV for the same entry. Lookup in the friendly names is keyed
 * by the export name, not the raw name.
 */
public void toHeaderCSV(Map<String,String>exportFriendlyNames, char column_delimiter, StringBuilder buffer)
  {
	if(!valid){
	  return;
	}
	if (maxcol){
	  return;
	}
	if(missing){
	  return;
	}
	String name_to_use=NamedVariable.getExportName(this.name);
	if(exportFriendlyNames.containsKey(name_to_use)){
	  name_to_use=exportFriendlyNames.get(name_to_use);
	}
	
	if (alpha || open)
	{
  	  buffer.append("@").append(name_to_use).append(column_delimiter);
      return;
	}
	if(isPlot()){//jetzt plot
	  //ab hier expliziten header kreieren nach format a la ".n"
	  buffer.append(name_to_use).append(".counter").append(column_delimiter);
	  // The counter plus the pairs equals numValues fields for odd numValues; for even numValues one
	  // empty field follows, matching the data.
	  for (int i = 0; i < ((numValues-1)/2); i++) {
		buffer.append(String.format("%s.p%d.x%c", name_to_use,(i+1),column_delimiter));
		buffer.append(String.format("%s.p%d.y%c", name_to_use,(i+1),column_delimiter));
	  }
	  if (numValues > 0 && numValues % 2 == 0) buffer.append(column_delimiter);
	  return;
	}
	// Only type m gets per-value names, e.g. "$MV1_1", "$MV1_2".
	String prf = this.type == DATATYPE.m ? "$M" : "";

	for (int i = 0; i < numValues; i++)
	{
	 String suff = this.type == DATATYPE.m ? "_" + (i + 1) : "";
	 buffer.append(prf).append(name_to_use).append(suff).append(column_delimiter);
	}
  }

 @Override
public String toString()
  {
	if (!valid) return "";
	// Every branch re-parses in the string constructor: markers as two tokens, open entries as
	// "name open", others as six tokens.
	if (maxcol || missing) return this.name.concat(" ").concat(String.valueOf(startColumn));

	if (open) return this.name + " open";
	
	return this.name.concat(" ").concat(String.valueOf(startColumn)).concat(" ")
		.concat(String.valueOf(widthPerValue)).concat(" ").concat(String.valueOf(numValues)).concat(" ")
		.concat(format).concat(" ")
		.concat(type.name());
  }
/**
 * This is the first column after this entry, e.g. start 10 with 3 values of width 2 gives 16.
 */
public int getNext()
  {
   return getStartColumn()+getNumValues()*getWidthPerValue();
  }
public int getStartColumn()
  {
	return startColumn;
  }

public int getNumValues()
  {
	return numValues;
  }
public int getWidthPerValue()
  {
	return widthPerValue;
  }

}
