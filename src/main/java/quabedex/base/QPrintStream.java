package quabedex.base;

import java.io.PrintStream;

/**
 * Message output of the server and the engine. By default it writes to the given stream (System.out);
 * subclasses collect the lines instead (QHTMLPrintStream for a page, AndroidPrintStream for a list).
 */
public class QPrintStream extends PrintStream {

  public QPrintStream() {
    this(System.out);
  }

  public QPrintStream(PrintStream out) {
    super(out, true);
  }
}
