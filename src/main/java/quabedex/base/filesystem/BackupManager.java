/*
 * Keeps timestamped zip backups of inactive surveys under <backupRoot>/<survey>, pruning the
 * oldest one when a survey has more than the server's maximum. It also lists backups, deletes them
 * and hands out copies for download. Survey and backup names from callers are checked through
 * isInsideBackupRoot, which compares canonical paths. The public methods are synchronized on the
 * instance.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.filefilter.AllFileFilter;
import quabedex.base.filesystem.filefilter.BackupFileFilter;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;

public class BackupManager {

	private static final String backupFileEnding = ".zip";
	private final SurveyServer server;

	public BackupManager(SurveyServer server) {
		super();
		this.server = server;
	}

	private String backupRoot() {
		return server.getBackupPath();
	}
	
	private IResourceAccess ra() {
		return server.getFileAccess();
	}

	/**
	 * Both paths are made canonical first, so .. segments are resolved before comparing. A survey
	 * of ../x therefore lands outside the root and gives false. The root itself does not count as
	 * inside, and an IOException gives false.
	 */
	private boolean isInsideBackupRoot(File f) {
		try {
			Path root = new File(backupRoot()).getCanonicalFile().toPath();
			Path path = f.getCanonicalFile().toPath();
			return path.startsWith(root) && !path.equals(root);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false when settings are missing, the survey is active or zipping fails.
	 */
	public synchronized boolean backupSurvey(String survey) {
		SurveySettings sysConfig=ra().getSurveySettings(survey);
		if(sysConfig==null) return false;
		if(sysConfig.getActive()) {
			ra().addServerLog(LOGLEVEL.WARNING, String.format("No backup created for %s because survey is active", survey));
			return false;
		}
		if(backupRoot()==null) {
			ra().addServerLog(LOGLEVEL.WARNING, String.format("No backup created for %s because there is no backup directory defined", survey));
			// Reported as success even though no file is written.
			return true;
		}
		
		// generate unique filename
		File zip=null;
		// Names have second resolution, so within the same second this loop spins until the clock
		// moves on and the name is free.
		do {
			String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			zip = FileAccess.getFileObject(backupRoot(),survey,survey+"_"+formattedDate+backupFileEnding);
		} while(zip.exists());
		if(!ra().getSurveyZip(zip, survey, new AllFileFilter(), true)) {
			ra().addServerLog(LOGLEVEL.ERROR, "Unexpected error while creating backup for "+survey);
			return false;
		}
		
		// remove the oldest backup once more than server.getMaxNumBackups() exist
		File container = zip.getParentFile();
		File[] list=container.listFiles(new BackupFileFilter());
		// Only one file is removed per call, so a count more than one over the limit shrinks by
		// one per backup.
		if(list.length>server.getMaxNumBackups()) {
			File eliminate=null;
			for(File f:list) {
				if(eliminate==null) eliminate=f;
				else {
					// Strips .zip and takes the digits after the last underscore. The substring
					// also drops the final character, so s_12345678901234 compares as
					// 1234567890123.
					String name = eliminate.getName().replaceAll("\\"+backupFileEnding, "");
					String fstring = f.getName().replaceAll("\\"+backupFileEnding, "");
					try {
						if(Long.parseLong(name.substring(name.lastIndexOf('_')+1, name.length()-1)) > 
						   Long.parseLong(fstring.substring(fstring.lastIndexOf('_')+1, fstring.length()-1))) {
							// The file with the smaller number becomes the candidate, so the loop
							// ends holding the oldest parsable name.
							eliminate=f;
						} 
					} catch (NumberFormatException e) {
						ra().addServerLog(LOGLEVEL.ERROR, "Time parsing error while trying to remove oldest backup "+f.getAbsolutePath());
						continue;
					}
				}
			}
			if(eliminate!=null) {
				if(!eliminate.delete()) ra().addServerLog(LOGLEVEL.ERROR, "Unexpected file error while removing backup "+eliminate.getAbsolutePath());
			}
		}
		return true;
	}
	
	public synchronized Map<String, List<BackupDescriptor>> getBackups() {
		Map<String, List<BackupDescriptor>> map=new HashMap<>();
		if(backupRoot()==null) return map;
		File container=new File(backupRoot());
		if(!container.exists()) return map;
		for (File sub : container.listFiles()) {
			if(sub.isDirectory()) {
				String survey=sub.getName();
				List<BackupDescriptor> backups = getBackups(survey);
				// Survey folders without matching backup files are left out of the map.
				if(!backups.isEmpty()) {
					map.put(survey, backups);
				}
			}
		}
		return map;
	}

	public synchronized List<BackupDescriptor> getBackups(String survey) {
		List<BackupDescriptor> list=new LinkedList<>();
		if(backupRoot()==null) return list;
		File container=new File(backupRoot()+"/"+survey);
		// Rejects survey names that resolve outside the root, such as ../other.
		if(!isInsideBackupRoot(container)) return list;
		if(!container.exists()) return list;
		File[] backups = container.listFiles(new BackupFileFilter());
		if(Objects.isNull(backups)) return list;
		for (File backup : backups) {
			// Names are checked against BackupFileFilter.REGEX again, in addition to the filter.
			if(backup.getName().matches(BackupFileFilter.REGEX)) list.add(new BackupDescriptor(backup));
		}
		return list;
	}

	public synchronized boolean deleteBackup(String survey, String backup) {
		if(StringTools.anyNullOrEmpty(survey,backup,backupRoot())) return false;
		try {
			File directory = new File(backupRoot() + File.separator + survey);
			// The .zip ending is appended here, so backup is given without it, unlike getDownload,
			// which takes the full file name.
			File target = Paths.get(directory.getAbsolutePath() + File.separator + backup + backupFileEnding).toFile();
			if(!isInsideBackupRoot(directory) || !isInsideBackupRoot(target)) return false;
			boolean deleted = Files.deleteIfExists(target.toPath());
			if(deleted) {
				File[] files = directory.listFiles();
				// Removes the survey folder only when nothing at all, including leftover download
				// subfolders, remains in it.
				if(files!=null && files.length == 0) FileTools.rmdir(directory);
			}
			return deleted;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized File getDownload(String survey, String backup) {
		if(StringTools.anyNullOrEmpty(survey,backup)) return null;
		if(backupRoot()==null) return null;
		File archived=FileAccess.getFileObject(backupRoot(), survey, backup);
		if(!isInsideBackupRoot(archived)) return null;
		if(!archived.exists()) return null;
		// Copies to <root>/<survey>/<millis>/<backup> and returns the copy. The target is checked
		// as well because backup may contain path segments.
		long moment = new Date().getTime();
		File download = FileAccess.getFileObject(server.getBackupPath(), survey, ""+moment, backup);
		if(!isInsideBackupRoot(download)) return null;
		try {
			FileTools.copyFile(archived, download);
		} catch (IOException e) {
			ra().addServerLog(LOGLEVEL.ERROR, "Couldn't copy "+archived.getAbsolutePath()+" to "+download.getAbsolutePath());
			return null;
		}
		return download;
	}
}
