/*
 * Accepts names ending in an underscore, fourteen digits and .zip, case-sensitively.
 */
package quabedex.base.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class BackupFileFilter implements FilenameFilter {
	public static String REGEX = ".*\\_\\d{14}\\.zip";

	@Override
	public boolean accept(File file, String name) {
		return name.matches(REGEX);
	}

}
