/*
 * Splits an HTML template into text segments, each closed by a line that starts with '@' and
 * serves as that segment's key. It rebuilds the page by writing each segment followed by the data
 * value for its key. Optionally the default script and style tags are spliced in before the first
 * script tag that is followed somewhere by gesstmpl.
 */
package quabedex.html.qview;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.StringList;
import quabedex.interview.DataEntity;

public class HTMLTemplate {

  private static final String defaultLibraries = "<script type=\"text/javascript\" src=\"./javascript/jquery-1.11.3.min.js\"></script>" +
          "<script type=\"text/javascript\" src=\"./javascript/jquery-migrate-1.2.1.min.js\"></script>" +
          "<script type=\"text/javascript\" src=\"./javascript/jquery-ui-1.11.4.min.js\"></script>" +
          "<link type=\"text/css\" href=\"./javascript/jquery-ui.min.css\" rel=\"stylesheet\" />" +
          "<script type=\"text/javascript\" src=\"./javascript/jquery-autocomplete.js\"></script>" +
          "<script type=\"text/javascript\" src=\"./javascript/scrollselector/script/jquery.iphonepicker.js\"></script>" +
          "<script type=\"text/javascript\" src=\"./javascript/jquery.ui.touch-punch.js\"></script>" +
          "<script type=\"text/javascript\" src=\"./javascript/es6-promise.js\"></script>" +
          "<script type=\"text/javascript\" src=\"./javascript/html2canvas.min.js\"></script>" +
          "<!--[if IE]><script type=\"text/javascript\" src=\"./javascript/excanvas.compiled.js\"></script><![endif]-->";


  /**
   * Shared template with no lines and no libraries; its one element has key "", so it yields
   * output only if the map holds a "" key.
   */
  public static HTMLTemplate empty=new HTMLTemplate(new StringList(),false);

  private final LinkedList<HTMLElement> elements=new LinkedList<HTMLElement>();

  public HTMLTemplate(StringList document) {
    this(document, true);
  }

  public HTMLTemplate(StringList document, boolean addDefaultLibraries) {
    String line;
    StringList l = new StringList();
    document.reset();

    String text;

    if (addDefaultLibraries) {
    text = document.toString("\r\n");
      /* search in text content (page begins)
      * add libraries before first script tag of the template
      * regex:
      * (?=) positive look ahead
      * flags: dot includes new line, case insensitive, whitespace in the pattern is ignored
      * <script (?=.*gesstmpl)  script tag with lookahead for gesstmpl (template)
      */
      Pattern pattern = Pattern.compile("<script (?=.*gesstmpl).+",Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);
      // The COMMENTS flag drops the literal space, so the match starts at the first "<script" with
      // gesstmpl anywhere after it. With no match the document is left as it was.
      Matcher matcher = pattern.matcher(text);
      if (matcher.find()) {
        String added = text.substring(0,matcher.start())
                + defaultLibraries
                + text.substring(matcher.start());
        document = new StringList(added);
        document.reset();
      }
    }

    while (document.hasNext()) {
      line = document.next();
      // Empty lines are dropped. Example: lines a, @X, b give a segment [a] keyed @X and a final
      // segment [b] keyed "". The key keeps its @.
      if (line.length()>0) {
        if (line.charAt(0)=='@') {
          //detected key
          HTMLElement el = new HTMLElement();
          el.text = l; el.key = line;
          elements.add(el); l = new StringList();
        } else l.add(line);
      }
    } //while document.hasNext()

    //add final element
    HTMLElement el = new HTMLElement();
    el.text = l; el.key = "";
    elements.add(el);
  } //constructor

  public StringList getStringList(HashMap<String,DataEntity> objects) {
    StringList result = new StringList();
    for (HTMLElement el : elements) {

      // only elements whose key is found in the map are added
      DataEntity object = objects.get(el.key);
      // A segment whose key is not in the map is left out together with its text.
      if (object != null) {
        result.addStrings(el.text);
        result.add(object.getValue());
      } //if object!=null
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (HTMLElement el : elements) sb.append(el.toString());
    return sb.toString();
  } //toString()
} //class HTMLTemplate
