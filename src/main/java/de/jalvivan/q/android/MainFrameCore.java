/*
 * Wraps one IResourceAccess, backed by a SurveyServer, together with the root and zip directory
 * paths taken from a FileStructure. On top of these it offers survey-level tasks: reading
 * cancelled entries, moving a data file into a deleted subfolder, downloading and unpacking a
 * survey zip, and uploading a data zip. Failures come back as false or as an empty list rather
 * than as exceptions. moveDatafileToDeletedFolder builds its path from the surveyName field, so
 * setSurveyName must be called before it.
 */
package de.jalvivan.q.android;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import quabedex.base.ApplicationContext;
import quabedex.base.QDataInfo;
import quabedex.base.StringList;
import quabedex.base.datatransfer.requests.FileTransferRequest;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.GetAndroidSurveyZipRequest;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.filesystem.ZipTools;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.html.server.SurveyServer;

public class MainFrameCore {
	
	private String surveyName;
	private final String rootDir;
	private final String capiZipDir;
	
	private final IResourceAccess resourceAccess;

	public MainFrameCore(ApplicationContext appContext, File gtcFile, FileStructure fileStructure) {

		rootDir = fileStructure.root().getAbsolutePath();
		capiZipDir = fileStructure.zip().getAbsolutePath();

		final String surveyPath = fileStructure.surveys().toString();
		SurveyServer server = new SurveyServer(surveyPath, rootDir);
		// The server and the FileAccess refer to each other, so the server is created first and
		// only receives its access object on the next line.
		resourceAccess = new FileAccess(server, surveyPath, "", "configRootNotUsed", rootDir, appContext, gtcFile, "binRootNotUsed");
		server.setFileAccess(resourceAccess);

	}
	
	/**
	 * Any exception yields an empty list, so callers cannot tell a failure apart from a survey
	 * that has no cancelled entries.
	 */
	public LinkedList<QDataInfo> getCancelledList(String surveyName) {
		try {
			return resourceAccess.getCancelledList(surveyName);
		} catch(Exception e) {
			return new LinkedList<QDataInfo>();
		}
	}


	public boolean moveDatafileToDeletedFolder(String filename) {
		// If surveyName was never set, string concatenation puts the text null into this path.
		String path = rootDir + "/surveys/" + surveyName + "/";
				
		File dirDeleted = new File(path + "deleted");
		// The mkdir result is not checked; if the folder cannot be created, the rename below fails
		// and the method returns false.
		if(!dirDeleted.exists()) {
			dirDeleted.mkdir();
		}
		
		File oldFile = new File(path + filename);
		File newFile = new File(path + "deleted/" + filename);
		
		// renameTo reports failure by returning false, for example when the file is missing, and
		// does not throw.
		return oldFile.renameTo(newFile);
	}

	public boolean downloadAndroidSurvey(String surveyname, String serverUrl, String company, String user, String pass) {

		try {
			// For example, capiZipDir /a/zip and surveyname abc give /a/zip/abc.zip.
			String zipFile = capiZipDir + "/" + surveyname + ".zip";
			
			GetAndroidSurveyZipRequest request = new GetAndroidSurveyZipRequest(serverUrl, company, user, pass, surveyname, zipFile);
			request.perform();

			File surveysDir = new File(rootDir + "/surveys");

			boolean bOK = true;
			// The result reflects only the unzip; the media copy and deletes below do not affect
			// it.
			bOK = bOK & ZipTools.unzip(zipFile, surveysDir.getAbsolutePath());

			// An unpacked surveys/media/<survey> folder replaces any old root/media/<survey>, then
			// all of surveys/media is removed so only the copy under root remains.
			File mediaDownload = new File(surveysDir.getAbsolutePath() + "/media/" + surveyname);
			if(mediaDownload.exists()) {
				File mediaDestination = new File(rootDir + "/root/media/" + surveyname);
				if(mediaDestination.exists()) {
					FileTools.deleteRecursively(mediaDestination);
				}
				FileTools.copyDir(mediaDownload, mediaDestination, new StringList());
				FileTools.deleteRecursively(new File(surveysDir.getAbsolutePath() + "/media"));
			}


			return bOK;
			
		} catch (IOException ioe) {
			return false;			
		}
	}

	public boolean sendAndroidDataZip(String surveyname, String lfd, File zipFile, String serverUrl) {
		
		// A null or missing zip returns false before any network request is built.
		if(zipFile== null || !zipFile.exists()) {
			return false;
		}
		
		try {
			FileTransferRequest request = new FileTransferRequest(FileTransferType.CAPI_DATAFILE, serverUrl, "not_used", "not_used", "not_used", surveyname, zipFile);
			// The lfd must be set before perform, because perform sends the request.
			request.setLfd(lfd);
			return request.perform();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public IResourceAccess getResourceAccess() {
		return resourceAccess;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

}
