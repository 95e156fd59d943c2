/*
 * Accepts every file name in any directory, filtering nothing out.
 */
package quabedex.base.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class AllFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return true;
	}

}
