/*
 * Moves surveys into an archive directory: each survey gets a folder with a config.json and a
 * <survey>.qp zip, and then the live survey is deleted. Archives are listed by reading each
 * folder's config.json, and downloads are copies of the .qp file. The public methods except
 * surveyExistsInArchive are synchronized on the instance, and surveyExistsInArchive delegates to
 * the synchronized getArchives.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;

public class ArchiveManager {
	
	private final SurveyServer server;

	public ArchiveManager(SurveyServer server) {
		super();
		this.server=server;
	}
	
	private String archiveRoot() {
		return server.getArchivePath();
	}

	private IResourceAccess getResourceAccess() {
		return server.getFileAccess();
	}

	/**
	 * On each failure it adds a localized message to errors and returns false.
	 */
	public synchronized boolean archiveSurvey(String survey, List<String> errors) {
		if(archiveRoot()==null) {
			errors.add(Resources.getResourceString("ERR_NO_ARCHIVE"));
			return false;
		}
		// An archive folder only counts as existing when its config.json can be read.
		if(surveyExistsInArchive(survey)) {
			errors.add(Resources.getResourceString("ERR_ARCHIVE_EXISTING"));
			return false;
		}
		SurveySettings sysConfig=getResourceAccess().getSurveySettings(survey);
		if(sysConfig==null) {
			errors.add(String.format("%s [%s]",
					                 Resources.getResourceString("ERR_READ_FILE"),
					                 "config.json"));
			return false;
		}
		// The folder is created before the try block. Both failure paths below delete it again, so
		// a half-written archive is not later listed by getArchives.
		File container=FileAccess.getFileObject(archiveRoot(),survey);
		if(!container.exists()) container.mkdirs();
		try {
			File config=FileAccess.getFileObject(archiveRoot(),survey,"config.json");
			FileTools.writeJsonToFile(config, sysConfig,"UTF-8");
			// A null or missing result means failure without an exception, which is why it is
			// checked below.
			File qp=getResourceAccess().zipSurvey(survey, archiveRoot()+"/"+survey, false, ".qp", true);
			if(qp==null || !qp.exists()) {
				FileTools.deleteRecursively(container);
				errors.add(Resources.getResourceString("ERR_ARCHIVING_FAILED"));
				getResourceAccess().addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]",Resources.getResourceString("ERR_ARCHIVING_FAILED"),survey));
				return false;
			}
			// Deletion happens only after the .qp file exists, so a failed zip leaves the live
			// survey in place.
			getResourceAccess().deleteSurvey(survey);
			return true;
		} catch (Exception e) {
			FileTools.deleteRecursively(container);
			errors.add(Resources.getResourceString("ERR_ARCHIVING_FAILED"));
			getResourceAccess().addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]",Resources.getResourceString("ERR_ARCHIVING_FAILED"),survey));
			return false;
		}
	}
	
	public synchronized List<SurveySettings> getArchives(){
		List<SurveySettings> archives=new LinkedList<>();
		if(archiveRoot()==null) return archives;
		File root=new File(archiveRoot());
		if(!root.exists() || !root.isDirectory()) return archives;
		// Each subfolder of the root is one archive, and plain files there are ignored.
		for(File archive:root.listFiles()) if(archive.isDirectory()) {
			File config=FileAccess.getFileObject(archive.getAbsolutePath(),"config.json");
			// A folder that has a .qp but no config.json gets a minimal config naming the survey.
			// Its modification time is set to the .qp's, so the filing date read below reflects
			// the archive file.
			if(!config.exists()) {
				File qp=FileAccess.getFileObject(archive.getAbsolutePath(),archive.getName()+".qp");
				if(qp.exists()) {
					SurveySettings ss=new SurveySettings();
					ss.setName(archive.getName());
					try {
						FileTools.writeJsonToFile(config, ss, "UTF-8");
						config.setLastModified(qp.lastModified());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				SurveySettings ss=FileTools.readFromJsonFile(config, SurveySettings.class, "UTF-8");
				// The filing date comes from config.json's modification time and the name from the
				// folder, overriding what the file holds.
				ss.setFilingDate(new Date(config.lastModified()));
				ss.setName(archive.getName());
				archives.add(ss);
			} catch (IOException e) {
				getResourceAccess().addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]",Resources.getResourceString("ERR_READ_FILE"),config.getAbsolutePath()));
			}
		}
		return archives;
	}
	
	public synchronized File getDownload(String survey) {
		if(StringTools.nullOrEmpty(survey)) return null;
		if(archiveRoot()==null) return null;
		File qp=FileAccess.getFileObject(archiveRoot(),survey,survey+".qp");
		if(!qp.exists()) return null;
		// Copies into a subfolder named by the current millisecond time, for example
		// <root>/s/<millis>/s.qp, so the stored archive itself is not handed out.
		long moment = new Date().getTime();
		File f=FileAccess.getFileObject(archiveRoot(),survey,""+moment,survey+".qp");
		try {
			FileTools.copyFile(qp, f);
		} catch (IOException e) {
			getResourceAccess().addServerLog(LOGLEVEL.ERROR, "Couldn't copy "+qp.getAbsolutePath()+" to "+f.getAbsolutePath());
			return null;
		}
		return f;
	}
	

	/**
	 * Only folders whose config.json reads successfully are found, and a null name returns false.
	 */
	public boolean surveyExistsInArchive(String name) {
		if(name==null) return false;
		for(SurveySettings archive:getArchives()) {
			if(name.equals(archive.name)) return true;
		}
		return false;
	}

}
