/*
 * Collects printed lines into the given list, adding an HTML line break to each line, instead of
 * writing them to a stream.
 */
package quabedex.html.qview;

import java.util.List;

import quabedex.base.QPrintStream;

public class QHTMLPrintStream extends QPrintStream {
    private static final String lineBreak = "<br>";
    private List<String> list;

    public QHTMLPrintStream(List<String> l) {
        list = l;
    }

    public void println(String s) {
        list.add(s.concat(lineBreak));
    }

    public void println(Object s) {
        list.add(s.toString().concat(lineBreak));
    }
}
