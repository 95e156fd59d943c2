/*
 * Accepts names like "abc_12345678901234.zip": the whole name must end in an underscore, exactly
 * 14 digits and ".zip".
 */
package quabedex.base.filesystem.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class BackupFileFilter implements FilenameFilter {

  // match <name>_<14 digits>.zip
  public static String REGEX = ".*\\_\\d{14}\\.zip";

  @Override
  public boolean accept(File dir, String name) {
    return name.matches(REGEX);
  }

}
