package quabedex.html.qview.graphical;

import java.util.LinkedList;

import quabedex.base.StringList;
import quabedex.html.qview.HTMLTools;

class HTMLGGridQJSHelper extends HTMLGJSHelper {

    private boolean transpose;

    /**
     * @param qn  question name
     * @param mediaPath path to media
     * @param transpose whether grid is transposed
     */
    HTMLGGridQJSHelper(String qn, String mediaPath, boolean transpose) {
        // qn must be set before init(), which derives every script name from it. init() also
        // replaces labelSets with a new list.
        this.qn = qn;
        this.mediaPath = mediaPath;
        labelSets = new LinkedList<LabelSet>();
        jsHandler = "";
        this.transpose = transpose;
        init();
    }

    public void addBody(StringList ret) {
        // The row-defining text cells are the label texts when transposed and the item texts
        // otherwise.
        String tdClasses = transpose ? HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QLABELTEXTCELL) : HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QITEMTEXTCELL);

        ret.add("  <script type=\"text/javascript\">");

        // With zero row classes only an empty script element is written, and no modulo by zero
        // reaches the script.
        if (this.numRowClasses > 0) {
            // add rowclasses to either item or label texts (depending on transposition)
            ret.add("    jQuery('#" + qdiv + " ." + tdClasses + "').each(function(index){");
            // rowclass + modi (1..numRowClasses)
            ret.add("      jQuery(this).addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QROWCLASS) + "\"+(index%" + this.numRowClasses + "+1));");
            // siblings except spacing, text and header cells
            ret.add("      jQuery(this).siblings().not('." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDSPACING) +
                    ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) +
                    ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL) +
                    ", ." + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QGRIDHEADER) +
                    "').addClass(\"" + HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QROWCLASS) + "\"+(index%" + this.numRowClasses + "+1));");
            ret.add("    });");
        }
        ret.add("  </script>");
    }
}
