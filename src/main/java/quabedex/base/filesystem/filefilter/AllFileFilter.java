/*
 * Accepts every file name unconditionally, so a listing through it keeps all entries.
 */
package quabedex.base.filesystem.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class AllFileFilter implements FilenameFilter {

  @Override
  public boolean accept(File dir, String name) {
    return true;
  }

}
