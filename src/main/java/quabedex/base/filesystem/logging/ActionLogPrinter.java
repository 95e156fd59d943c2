/*
 * Appends action text to the survey's text/actionlog.txt under the root folder. A failed write is
 * reported to the survey log through the resource access.
 */
package quabedex.base.filesystem.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;

public class ActionLogPrinter {

  private final String root;
  private final IResourceAccess ra;

  public ActionLogPrinter(String root, IResourceAccess ra) {
    this.root = root;
    this.ra = ra;
  }

  /**
   * Synchronized, so two calls on the same printer never interleave their appends. No line
   * separator is added, so entries run together unless the action text ends with one.
   */
  public synchronized void print(String survey, String action) {
    // print to logfile
    File file = FileAccess.getFileObject(root, survey, "text", "actionlog.txt");
    try {
      // getBytes() uses the platform default charset. CREATE with APPEND makes the first call
      // create the file and later calls add to its end.
      Files.write(file.toPath(), action.getBytes(),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      e.printStackTrace();
      ra.addSurveyLog(LOGLEVEL.ERROR, survey,
          "Error executing print() command: " + e.getMessage());
    }
  }

}
