/*
 * Rejects a fixed set of file names and accepts every other name, ignoring the directory argument.
 */
package quabedex.base.filesystem.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class GtcFileFilter implements FilenameFilter {

  public GtcFileFilter() {
  }

  @Override
  public boolean accept(File dir, String name) {
    // Each comparison uses equalsIgnoreCase, so "GTC.ERR" is rejected just like "Gtc.err". A name
    // that is not listed passes, even a close variant such as "var.inc.bak".
    return !name.equalsIgnoreCase("brk_base.dat")
        && !name.equalsIgnoreCase("brk_base.opn")
        && !name.equalsIgnoreCase("brk_tabs.dat")
        && !name.equalsIgnoreCase("brk_tabs.opn")
        && !name.equalsIgnoreCase("cases_proc__brk.ser")
        && !name.equalsIgnoreCase("cases_proc__cmpl.ser")
        && !name.equalsIgnoreCase("cmpl_base.dat")
        && !name.equalsIgnoreCase("cmpl_base.opn")
        && !name.equalsIgnoreCase("cmpl_tabs.dat")
        && !name.equalsIgnoreCase("cmpl_tabs.opn")
        && !name.equalsIgnoreCase("Gtc.err")
        && !name.equalsIgnoreCase("Gtc.msg")
        && !name.equalsIgnoreCase("Gtc.wrn")
        && !name.equalsIgnoreCase("Gtc.lst")
        && !name.equalsIgnoreCase("GESSTABS.PS")
        && !name.equalsIgnoreCase("GESSTABS.signal")  
        && !name.equalsIgnoreCase("var.inc")
        && !name.equalsIgnoreCase("var.inc.ser")
        && !name.equalsIgnoreCase("var_tabs.inc");
  }
  
}
