package quabedex.base.filesystem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One backup zip of a survey (&lt;survey&gt;_&lt;yyyyMMddHHmmss&gt;.zip in the backup folder), as listed on the
 * new survey page (JSON).
 */
public class BackupDescriptor {

	/** file name, e.g. demo_20240101120000.zip */
	private final String filename;
	/** file name without .zip (what deleteBackup takes) */
	private final String name;
	/** creation time from the name, ms since 1970 (file time if the name has none) */
	private final long date;
	/** size in bytes */
	private final long size;

	public BackupDescriptor(File file) {
		this.filename = file.getName();
		this.name = filename.replaceAll("\\.zip$", "");
		long time = file.lastModified();
		int pos = name.lastIndexOf('_');
		if (pos >= 0) {
			try {
				time = new SimpleDateFormat("yyyyMMddHHmmss").parse(name.substring(pos + 1)).getTime();
			} catch (ParseException e) {
				// keep the file time
			}
		}
		this.date = time;
		this.size = file.length();
	}
}
