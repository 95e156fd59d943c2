/*
 * Conductor for one source line read through an IQReader. It captures the reader's filename, line
 * number and message list when it is built, and prints them as HTML debug output for script
 * checks.
 */
package quabedex.tokenizer.tokens.conductors;

import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

import quabedex.base.ApplicationContext;
import quabedex.tokenizer.IQReader;
import quabedex.tokenizer.LineCounter;
import quabedex.tokenizer.tokens.Token;

public class LineTokenConductor extends TokenConductorBase {

  public LineTokenConductor(IQReader reader, LineCounter lc) {
    super(reader, lc);
    // These fields are read after super(reader, lc) has returned, so they reflect the reader's
    // state once the base constructor has consumed its input.
    sourceFilename = reader.getFilenameOrNull();
    sourceLine = reader.getLineNumber();
    messages = reader.getMessages();
  }

  public int getLineNumber() {
    return sourceLine;
  }

  private String sourceFilename = null;
  private Integer sourceLine = null;

  public String getSourceFilename() {
    return sourceFilename;
  }

  private final ArrayList<String> messages;

  public ArrayList<String> getMessages() {
    return messages;
  }

  /**
   * Prints each reader message in blue, then the line text with HTML escaped. Text longer than 120
   * characters keeps its first 116 characters plus " ...", so the result is exactly 120. A null
   * prefix s is treated as empty, and withFilename adds a bold filename and a red line number.
   */
  public void showScriptCheckInfo(ApplicationContext ctx, String s, boolean withFilename) {
    if (s == null) {
      s = "";
    }

    ArrayList<String> messages = this.getMessages();
    if (messages != null) {
      for (String msg : messages) {
        ctx.printlnOnDebug("<span style=\"color:blue;\">- " + msg + "</span>");
      }
    }
    String filename = this.getSourceFilename();
    int lineNumber = this.getLineNumber();
    String text = StringEscapeUtils.escapeHtml4(this.getText());
    if (text.length() > 120) {
      text = text.substring(0, 120 - 4) + " ...";
    }
    if (withFilename) {
      ctx.printlnOnDebug("<b>" + filename + "</b>" + "<span style=\"color:red;\"> (" + lineNumber + ")</span>" + ": " + s + "<pre style=\"display:inline\">" + text + "</pre>");
    } else {
      ctx.printlnOnDebug(s + "<pre style=\"display:inline\">" + text + "</pre>");
    }
  }

  /**
   * A shared empty array, so callers need not allocate new empty arrays.
   */
  public static final Token[] emptyTokenArray = new Token[]{};
}
