/*
 * Static helpers that build the HTML and JavaScript fragments used by the question views. They map
 * CSSClass constants to class strings, map a question's type string to a rendering variant, wrap
 * content in span, div and td tags, render open text inputs, and lay out input cells as table
 * rows. The type-string lookups lowercase their input and treat null as an empty string, so
 * matching ignores case and an unknown or missing type falls back to the DEFAULT variant. Every
 * method is stateless; the only shared data are the constants declared here.
 */
package quabedex.html.qview;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.StringList;
import quabedex.interview.InterviewDocument;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.PasswdQ;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.questions.TextQ;
import quabedex.interview.questions.UploadQ;
import quabedex.interview.variables.Variable;

public class HTMLTools
{

public static final int DEF_NUM_ROWCLASSES = 2;

// grids
public final static String MGQ_POSTFIX = "mg";
/**
 * MGQ_POSTFIX above is appended by MultiGridMatrixHTMLConverter to each checkbox name it builds,
 * between the label group index and the label value.
 */
public final static String SGQ_POSTFIX = "sg";

/**
 * htmlEvaluateColor returns this value unchanged instead of giving it a '#' prefix.
 */
public final static String COLOR_TRANSPARENT = "transparent";

/**
 * Each constant becomes a CSS class name through htmlGetClass, which lowercases the constant name;
 * for example QGRIDHEADER becomes "qgridheader".
 */
public enum CSSClass 
{
  NONE,
  CHECKABLE,
  TEXTQ,
  OPENQ,
  NUMQ,
  PASSWDQ,
  SINGLEQ,
  MULTIQ,
  SINGLEGRIDQ,
  MULTIGRIDQ,
  SLIDERQ,
          
  QNAME,
  QTEXT,
  QTITLE,
  QERROR,
  QHEADTABLE,
  QTABLE,
  QLABELTEXTCELL,
  QITEMTEXTCELL,
  QRIGHTITEMTEXTCELL,
  QGRIDERRORCELL,
  QGRIDSPACING,
  QGRIDFOOTER,
  QGRIDHEADER,
  QANCHORTEXT,
  QTEXTLABELCELL,
  QTEXTITEMCELL,
  QVLABELCELL,
  QBUTTONCELL,
  QOPENCELL,
  QOPENFIELD,
  QHELPTEXT,
  QPREHELPTEXT,
  QPOSTHELPTEXT,
  QPREINTERVIEWERHELPTEXT,
  QPOSTINTERVIEWERHELPTEXT,
  QLABELOPEN,
  QSCREEN,
  QSCREENCELL,
  QSCREENROW,
  QSELECT,
  QSLIDERLEFTLABELCELL,
  QSLIDERRIGHTLABELCELL,
  QROWCLASS,
  QHIGHLIGHT,
  QSLIDERCELL,
  QSLIDERREST,
  QSLIDERSUM,
  QSLIDERMOVED,
  QSLIDERMOVEDINDICATOR,
  QSLIDERSTATECELL,
  QSLIDERUNSPECIFYBUTTONCELL,
  QSLIDERUNSPECIFYTEXTCELL,
  QSLIDERVALUECELL,
  QCOLSEPARATOR, // used as spacer column
  NUMINPUT,
  NUMERROR,
          
  TRANSPOSED,
  UPLOADQ

}

/**
 * These variant enums are chosen from a question's type string by the matching getXxxQType method
 * below, and DEFAULT covers every string those methods do not recognise.
 */
public enum SingleQType 
{
  DEFAULT,
  GRAPHICAL
}

public enum MultiQType 
{
  DEFAULT,
  GRAPHICAL,
  PACKAGING,
  DECISIONLAB
}

public enum SingleGridQType 
{
  DEFAULT,
  GRAPHICAL
}

public enum MultiGridQType 
{
  DEFAULT,
  GRAPHICAL
}

public enum NumQType 
{
  DEFAULT,
  GNUMQ,
  SLIDER,
  RANKING
}

private static String htmlGetClass(CSSClass ct)
{
// Each explicit case returns the same string as the default branch would, so every constant maps
// to its lowercased name; for example MULTIGRIDQ becomes "multigridq".
switch (ct)
{
  case TEXTQ:  return "textq";
  case OPENQ: return "openq";
  case NUMQ:  return "numq";
  case PASSWDQ: return "passwdq";
  case SINGLEQ: return "singleq";
  case MULTIQ: return "multiq";        
  case SINGLEGRIDQ: return "singlegridq";
  case MULTIGRIDQ: return "multigridq";
  case SLIDERQ: return "sliderq";
  case UPLOADQ: return "uploadq";
  default: return ct.name().toLowerCase();
}	
}
 

/**
 * All of these are lowercase so they can be compared with the lowercased type strings in the
 * getXxxQType methods; several of them equal the class names htmlGetClass produces.
 */
public final static String TYPE_GSINGLEQ = "gsingleq";
public final static String TYPE_GMULTIQ = "gmultiq";

public final static String TYPE_DECISIONLAB = "decisionlab";
public final static String TYPE_GSINGLEGRIDQ = "gsinglegridq";
public final static String TYPE_GMULTIGRIDQ = "gmultigridq";
public final static String TYPE_GNUMQ = "gnumq";
public final static String TYPE_TEXTQ = "textq";
public final static String TYPE_OPENQ = "openq";
public final static String TYPE_NUMQ = "numq";
public final static String TYPE_PASSWDQ = "passwdq";
public final static String TYPE_SINGLEQ = "singleq";
public final static String TYPE_MULTIQ = "multiq";
public final static String TYPE_SINGLEGRIDQ = "singlegridq";
public final static String TYPE_MULTIGRIDQ = "multigridq";
public final static String TYPE_SLIDERQ = "sliderq";
public final static String TYPE_RANKINGQ = "rankingq";
public final static String TYPE_UPLOADQ = "uploadq";
public final static String TYPE_PACKAGINGQ = "packagingq";

public static String getDownloadFileJS( String filename )
{
// The file name is placed verbatim between double quotes inside the GUI.downloadFile call.
return "<script type=\"text/javascript\">GUI.downloadFile(\""+filename+"\");</script>";
}

public static SingleQType getSingleQType( String qtype  )
{
SingleQType rc = SingleQType.DEFAULT;
// Null becomes the empty string so that toLowerCase cannot throw, and the result is then DEFAULT;
// "GSingleQ" lowercases to "gsingleq" and yields GRAPHICAL.
if ( qtype == null ) qtype = "";

qtype = qtype.toLowerCase();

if ( qtype.equals(TYPE_GSINGLEQ) )
  rc = SingleQType.GRAPHICAL;

return rc;
}

public static MultiQType getMultiQType( String qtype  )
{
MultiQType rc = MultiQType.DEFAULT;
if ( qtype == null ) qtype = "";

qtype = qtype.toLowerCase();

switch (qtype)
{
  case TYPE_GMULTIQ:
    rc = MultiQType.GRAPHICAL; break;
  case TYPE_PACKAGINGQ:
    rc = MultiQType.PACKAGING; break;
  case TYPE_DECISIONLAB:    
    rc = MultiQType.DECISIONLAB; break;    
}
return rc;
}

public static SingleGridQType getSingleGridQType( String qtype  )
{
SingleGridQType rc = SingleGridQType.DEFAULT;
if ( qtype == null ) qtype = "";

qtype = qtype.toLowerCase();

if ( qtype.equals(TYPE_GSINGLEGRIDQ) )
  rc = SingleGridQType.GRAPHICAL;

return rc;
}

public static MultiGridQType getMultiGridQType( String qtype )
{
MultiGridQType rc = MultiGridQType.DEFAULT;
if ( qtype == null ) qtype = "";

qtype = qtype.toLowerCase();

if ( qtype.equals(TYPE_GMULTIGRIDQ) )
   rc = MultiGridQType.GRAPHICAL;

return rc;
}

public static NumQType getNumQType( String qtype )
{
NumQType rc = NumQType.DEFAULT;
if ( qtype == null ) qtype = "";
qtype = qtype.toLowerCase();

// The three constants are different strings, so at most one of these checks can match; for example
// "SliderQ" becomes "sliderq" and yields SLIDER.
if ( qtype.equals(TYPE_GNUMQ) )
   rc = NumQType.GNUMQ;
if ( qtype.equals(TYPE_SLIDERQ) )
   rc = NumQType.SLIDER;
if ( qtype.equals(TYPE_RANKINGQ) )
   rc = NumQType.RANKING;
return rc;
}

public static String htmlGetClasses( CSSClass... types )
{
// Each class name is followed by one space and trim removes the last one, so (QTABLE, QROWCLASS)
// gives "qtable qrowclass"; null or no arguments give "".
String rc = "";
if (types != null  )
{
for (CSSClass t: types) rc = rc.concat(htmlGetClass(t)+" ");
}
return rc.trim();
}

public enum HTMLTag
{
SPAN,
DIV,
}


public static String htmlGetTag( HTMLTag t )
{
String rc = null;
switch (t)
{
  case SPAN: rc = "span"; break;
  case DIV: rc = "div"; break;
}
return rc;
}

public static String htmlSurroundWith( HTMLTag t, String html, CSSClass ... types )
{
// A null html value yields "" instead of an empty element; (SPAN, "x", QTEXT) gives <span
// class="qtext">x</span>.
return (html!=null?("<" +htmlGetTag(t)+" class=\""+htmlGetClasses(types)+"\">"+html+"</" +htmlGetTag(t)+">"):"");
}


public static String foreGrpBegin()
{
// The div opened here stays open until a matching foreGrpEnd call, so callers have to pair the
// two.
return ("<div class=\"qGroup3\">");
}

public static String foreGrpEnd()
{
return "</div>";
}

/** produces a TD tag with given classes
 */
public static String htmlGetTdTag( Map<String,String> attributelist, String htmlcontent, String extraclassname, CSSClass ... types )
{
// Attributes from the map are emitted in the map's key order, as key="value" pairs with the values
// inserted as given, and the class attribute always comes last.
String attr = "";
// A non-empty extra class gets a trailing space to separate it from the generated names, so "foo"
// with QTABLE gives class="foo qtable"; null or "" adds nothing.
if ( extraclassname == null || extraclassname.length()==0 ) extraclassname = "";
else
  extraclassname = extraclassname + " ";

if (attributelist != null)
for (String k: attributelist.keySet())
  attr = attr.concat(String.format(" %s=\"%s\"", k, attributelist.get(k)));  

attr = attr + " class=\"" +extraclassname+htmlGetClasses(types) + "\"";

return String.format("<td%s>%s</td>", attr, htmlcontent);
}

/** produces a TD tag with given classes */
public static String htmlGetTdTag( String id, String name, int colspan, int rowspan, String htmlcontent, CSSClass ... types )
{
// Delegates with no extra class name; the overload it calls then delegates again with no style.
return htmlGetTdTag( id, name, colspan, rowspan, htmlcontent, null, types );
}

/** produces a TD tag with given classes */
public static String htmlGetTdTag( String id, String name, int colspan, int rowspan, 
  String htmlcontent, String extraclassname, CSSClass ... types )
{
// Passes null as the style, so no style attribute is written.
return htmlGetTdTag(id,name,colspan,rowspan,htmlcontent,null,extraclassname,types);
}

 /** produces a TD tag with given classes */
public static String htmlGetTdTag( String id, String name, int colspan, int rowspan, 
  String htmlcontent, String style, String extraclassname, CSSClass ... types )
{
// Same rule as the map-based overload: a non-empty extra class is placed before the generated
// classes and separated from them by one space.
if ( extraclassname == null || extraclassname.length()==0 ) extraclassname = "";
else
  extraclassname = extraclassname + " ";

String classattr = " class=\"" +extraclassname+htmlGetClasses(types) + "\"";

String stylattr = style!=null&&style.length()!=0?(" style=\"" + style + "\""):"";
String idattr = id!=null&&id.length()!=0?(" id=\"" + id + "\""):"";
String nameattr = name!=null&&name.length()!=0?(" name=\"" + name + "\""):"";
// colspan and rowspan are written only when they are 2 or more, because 1 is the HTML default; 0
// and negative values are also left out. Attributes appear in the order colspan, rowspan, style,
// id, name, class, and null or empty content gives an empty cell.
return "<td"+(colspan<2?"":(" colspan=\"" + colspan + "\""))+(rowspan<2?"":(" rowspan=\"" + rowspan + "\""))
+stylattr+idattr+nameattr+classattr +
               ">"+(htmlcontent!=null&&htmlcontent.length()!=0?htmlcontent:"")+"</td>";
}

public static final String NBSP = "&nbsp;";


public static String htmlEvaluateColor( String color )
{
// The value is trimmed and given a '#' prefix unless it already has one or is "transparent"; "
// ff0000 " becomes "#ff0000", and null is returned as null.
if (color != null)
{color = color.trim();
 if ( ! color.startsWith("#") && ! color.equals(COLOR_TRANSPARENT)) color = "#"+color;
}
return color;
}

 public static String getCSSQType( Question q )
 {
 // The UploadQ and PasswdQ checks run only inside the OpenQ branch, so the order of the branches
 // decides which class wins. A null question or an unmatched type yields "".
 String cssqtype = "";
 if ( q instanceof SingleQ ) cssqtype = htmlGetClass(CSSClass.SINGLEQ) ;
 else 
 if ( q instanceof MultiQ ) cssqtype = htmlGetClass(CSSClass.MULTIQ);
 else 
 if ( q instanceof TextQ ) cssqtype = htmlGetClass(CSSClass.TEXTQ);
 else 
 if ( q instanceof OpenQ ) 
 {cssqtype = htmlGetClass(CSSClass.OPENQ);
 if ( q instanceof UploadQ ) cssqtype =  htmlGetClass(CSSClass.UPLOADQ);
 else 
 if ( q instanceof PasswdQ ) cssqtype = htmlGetClass(CSSClass.PASSWDQ);
 }
 else 
 if ( q instanceof NumQ ) cssqtype = htmlGetClass(CSSClass.NUMQ);
 else 
 if ( q instanceof SingleGridQ ) cssqtype = htmlGetClass(CSSClass.SINGLEGRIDQ);
 else 
 if ( q instanceof MultiGridQ ) cssqtype = htmlGetClass(CSSClass.MULTIGRIDQ);

 return cssqtype;
 }


 
public static String htmlGetOpenTextInput( InterviewDocument d, String vname, int size, int rows, int cols )
{
 // A missing variable gives an empty value; otherwise the variable's text is escaped before it is
 // placed in the value attribute or in the textarea body.
 Variable v = d.getVariable(vname);
 
 String txt = v==null?"":htmlEscapeText(v.getText()); // HTMLize
 
 String rc = "";

 String classname = HTMLTools.htmlGetClass(CSSClass.QLABELOPEN); 
 // A rows value of 1 or less produces a single-line text input of the given size, and anything
 // larger produces a textarea with the given rows and cols. Both carry qtype="open" and the
 // variable name.
 if ( rows <= 1 )
   rc = "<input qvariable qtype=\"open\" varname=\""+vname+"\" type=\"text\" name=\""+vname+"\" class=\""+classname+"\" size=\""+size+"\" value=\""+txt+"\">";
 else
   rc = String.format("<textarea qtype=\"open\" varname=\"%s\" name=\"%s\" class=\"%s\" rows=\"%d\" cols=\"%d\">%s</textarea>", vname, vname, classname, rows, cols, txt);
 
 return rc;
}

private static String htmlEscapeText( String s )
{
 // The ampersand is replaced first so that the entities added by the later replacements are not
 // escaped a second time; "a<b" becomes "a&lt;b".
 return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
}

public static String htmlGetImgTag( String id)
{
 return "<img id=\""+id+"\">";
}

public static String jsGetColorArray( StringList colorlist, String varname04jsarray )
{
// A null or empty list returns null, not an empty string. A list ["fff"] with the name "c" gives
// var c = new Array();c.push("#fff"); and entries that normalise to null are skipped.
String rc = null;
if ( colorlist != null && colorlist.size() > 0 )
{
rc = "var "+varname04jsarray+" = new Array();";
for (int i = 0; i < colorlist.size(); i ++)
{
String color_i = htmlEvaluateColor(colorlist.line(i));
if (color_i != null) rc = rc.concat(varname04jsarray+".push(\""+color_i+"\");"); 
}
}
return rc;    
}

public static void createTable( StringList rc, int maxcolcount0, StringList inputlist, 
String rowclass_i, List<LabelEntity> labellist, int itemcount )
{
// Collects the positions where split columns occur so that get2DimArray can break the rows there,
// together with the maximum column count and the item count.
Set<Integer> splitcols = new HashSet<>();
if (labellist != null)
{int labelcol_i = 0;
// A split-column marker does not advance the label column index, so each marker records the index
// of the next real label column; labels [A, split, B] give splitcols {1}.
for ( LabelEntity le : labellist )
{
// type 4: split column
if ( le.getType() == LabelEntity.SPLITCOLUMN ) splitcols.add(Integer.valueOf(labelcol_i));
else labelcol_i++;
}
}

// This empty spacer cell goes only between neighbouring cells of a row, never before the first
// cell or after the last.
String colsep = "<td class=\""+htmlGetClass(CSSClass.QCOLSEPARATOR)+"\"></td>";

// The row class "none" suppresses the class attribute on every generated tr.
String rowclasstag = !rowclass_i.equals("none")?(" class=\""+rowclass_i+"\""):"";
StringList[] inputlistin2d = inputlist.get2DimArray(maxcolcount0, splitcols,itemcount);
for ( StringList thisrow : inputlistin2d )
{
StringBuilder thisrowhtml = new StringBuilder( "<tr" + rowclasstag + ">" );

// The row's iterator is rewound before the row is walked, so iteration starts at its first cell.
thisrow.reset();
for (; thisrow.hasNext(); ) 
{
  thisrowhtml.append(thisrow.next());
  if ( thisrow.hasNext() ) thisrowhtml.append(colsep);
}

 thisrowhtml.append("</tr>");
 rc.add(thisrowhtml.toString());
}
}

}
