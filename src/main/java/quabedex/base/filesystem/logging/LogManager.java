/*
 * Keeps per-survey log files under the survey root and a server log under the config path.
 * addSurveyLog only queues an entry; a worker thread, started in the constructor, takes entries
 * from the queue in batches and appends each one to that survey's survey.log. CSV case logs in
 * each survey's log directory can be appended to, filtered into temporary download files, stripped
 * of matching rows through a .tmp rewrite, or moved into sentdata. Most public methods are
 * synchronized on the manager, and so is the worker's write, so rewrites and appends to the same
 * file don't interleave.
 */
package quabedex.base.filesystem.logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.ConfigManager;
import quabedex.base.filesystem.ExportDataManager;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.log.LogEntry;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;

public class LogManager
{

	private final String surveyRoot;
	private final String configPath;
	/**
	 * Stop flag for the worker, which reads it at the top of each pass and again after an
	 * interrupt.
	 */
	public boolean running = true;
	public LogWorker worker = new LogWorker();
	/**
	 * Unbounded queue: producers add entries with offer, and only the worker removes them.
	 */
	public BlockingQueue<SurveyLogEntry> logQueue;

	private final ExportDataManager exportDataManager;

	public class LogWorker extends Thread
	{
		public void run()
		{
			while (true)
			{
				// The flag is read before take(), so a pass that starts after running was cleared
				// still writes whatever it collects and then returns.
				boolean shutdown = false;
				if (!running)
					shutdown = true;
				List<SurveyLogEntry> issueList = new ArrayList<SurveyLogEntry>();
				try
				{
					// block until data present
					SurveyLogEntry logEntry = logQueue.take();
					// Right after this, drainTo pulls everything else already queued, so one pass
					// writes a whole batch. After an interrupt the list starts empty and drainTo
					// alone gathers what is left.
					issueList.add(logEntry);
				} catch (InterruptedException e)
				{
					// the interrupt of undeploy: without this the worker would block in take() for good
					shutdown = !running;
				}
				// add any additional data
				logQueue.drainTo(issueList);
				// write data
				for (SurveyLogEntry entry : issueList)
					writeLogToFile(entry);
				// The method returns only after the batch has been written, so entries queued
				// before the stop still reach disk.
				if (shutdown)
					return;
			}
		}
	}

	public LogManager(final String surveyRoot, String configPath, final ExportDataManager exportDataManager)
	{
		logQueue = new LinkedBlockingQueue<SurveyLogEntry>();
		this.surveyRoot = surveyRoot;
		this.configPath = configPath;
		this.exportDataManager = exportDataManager;
		// The worker must start after logQueue is assigned; otherwise its first take() would run
		// on a null queue.
		worker.start();
	}

	/**
	 * Copies the case's rows (or the whole file when lfd is empty) into a download temp file,
	 * renames that copy to sentdata/log/<lfd>.<timestamp>.<logname>, and then deletes the same
	 * rows from the live log. The issue list passed to getLogfile is a new list that is thrown
	 * away, so lookup problems surface only as an early return.
	 */
	public synchronized void moveLogs2sentdata(String survey, String lfd, String logname)
	{
		File logfile = getLogfile(survey, logname, lfd, new LinkedList<String>());
		if (logfile == null || !logfile.exists())
			return;
		String timestamp = Resources.DF_YYYYMMDDHHMMSS.format(new Date());
		File dest = FileAccess.getFileObject(surveyRoot, survey, "sentdata", "log", lfd + "." + timestamp + "."
				+ logname);
		File destDir = dest.getParentFile();
		if (!destDir.exists() && !destDir.mkdirs())
		{
			addServerLog(LOGLEVEL.ERROR, "Couldn't create directory: " + destDir.getAbsolutePath());
			return;
		}
		if(logfile.renameTo(dest))
		{
			// An empty lfd becomes the regex ".*", which matches every row, so the whole log is
			// cleared to match the whole-file copy that was moved.
			removeFromLogfile(survey, logname, StringTools.nullOrEmpty(lfd) ? ".*" : lfd);
			return;
		}
		addServerLog(LOGLEVEL.ERROR,String.format("Couldn't move %s to %s",logfile.getAbsolutePath(),dest.getAbsolutePath()));
	}

	public synchronized void resetLogfiles(String survey)
	{
		// Only the log directory is deleted; survey.log sits beside it in the survey folder and is
		// kept.
		FileTools.deleteRecursively(FileAccess.getFileObject(surveyRoot, survey, "log"));
	}

	public synchronized void add2Logfile(String survey, String logname, List<String> issue)
	{
		String issueString = StringTools.toCSV(issue);
		// The check runs after the CSV join, so an issue list that joins to an empty string is
		// dropped.
		if (StringTools.anyNullOrEmpty(survey, logname, issueString))
			return;
		File logfile = FileAccess.getFileObject(surveyRoot, survey, "log", logname);
		// is there actually a log directory?
		File logDir = logfile.getParentFile();
		// If the directory can't be created, this is only reported; the write below still runs and
		// then fails into the catch.
		if (!logDir.exists() && !logDir.mkdirs())
			addServerLog(LOGLEVEL.ERROR, "Couldn't create folder: " + logDir.getAbsolutePath());
		try (BufferedWriter bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(logfile, true)))
		{
			bw.write(String.format("%s\r\n", issueString));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public synchronized List<String> getLogfiles(String survey)
	{
		List<String> ret = new LinkedList<String>();
		File dir = FileAccess.getFileObject(surveyRoot, survey, "log");
		// Returns null both when the directory is missing and when it holds no plain files, so
		// callers must check for null rather than for an empty list.
		if (!dir.exists())
			return null;
		for (File f : dir.listFiles())
			if (f.isFile())
				ret.add(f.getName());
		return ret.isEmpty() ? null : ret;
	}

	/* returns a temporary file containing the log entries that match a case */
	public synchronized File getLogfile(String survey, String logname, String linkingfield, List<String> issueList)
	{
		// just return the whole logfile?
		if (StringTools.nullOrEmpty(linkingfield))
			return getLogfile(survey, logname, issueList);
		// the actual logfile
		File actualFile = FileAccess.getFileObject(surveyRoot, survey, "log", logname);
		if (!actualFile.exists())
		{
			issueList.add(String.format("Logfile %s not found.", logname));
			return null;
		}
		// get the targetfile
		File targetFile = exportDataManager.getDownloadTmpFile(String.format("%s_%s_%s", survey, linkingfield, logname));
		// Stays true when the file is empty, when no row matches, and when an error happens before
		// the first match; in each case the partial temp file is deleted and null is returned.
		boolean noMatch = true;
		try (BufferedReader br = FileTools.getUTF8BufferedReader(actualFile))
		{
			try (BufferedWriter bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(targetFile, false)))
			{
				String entry = "";
				while ((entry = br.readLine()) != null)
				{
					// The linking field is a regex that must match the whole third CSV column:
					// "17" matches a row whose column is 17, but not one whose column is 170.
					if (StringTools.fromCSV(entry)[2].matches(linkingfield))
					{
						bw.write(String.format("%s\r\n", entry));
						noMatch = false;
					}
				}
			}
		} catch (Exception e)
		{
			issueList.add(String.format("Unexpected IO error while processing %s/%s.", actualFile.getAbsolutePath(),
					targetFile.getAbsolutePath()));
		}
		// nothing matched: discard the target file
		if (noMatch)
		{
			if (targetFile.exists())
				targetFile.delete();
			return null;
		}
		return targetFile;
	}

	/**
	 * Rewrites the log without the rows whose third column matches the regex. If reading or
	 * writing fails, the .tmp copy is deleted and the original stays as it was.
	 */
	public synchronized void removeFromLogfile(String survey, String logname, String linkingfield)
	{
		File actualFile = FileAccess.getFileObject(surveyRoot, survey, "log", logname);
		if (!actualFile.exists())
			return;
		File tmpFile = FileAccess.getFileObject(surveyRoot, survey, "log", logname + ".tmp");
		// create a copy without the offending lines
		try (BufferedReader br = FileTools.getUTF8BufferedReader(actualFile))
		{
			try (BufferedWriter bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(tmpFile, false)))
			{
				String entry = "";
				while ((entry = br.readLine()) != null)
				{
					if (!StringTools.fromCSV(entry)[2].matches(linkingfield))
						bw.write(String.format("%s\r\n", entry));
				}
			}
		} catch (Exception e)
		{
			addSurveyLog(LOGLEVEL.ERROR, survey, String.format(
					"Unexpected IO error while removing logs for case %s from %s.", linkingfield,
					actualFile.getAbsolutePath()));
			tmpFile.delete();
			return;
		}
		// The original is deleted before the rename because File.renameTo onto an existing file
		// behaves differently across platforms.
		if (!actualFile.delete())
			addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't delete file %s", actualFile.getAbsolutePath()));
		else if (!tmpFile.renameTo(actualFile))
			addSurveyLog(LOGLEVEL.ERROR, survey,
					String.format("Couldn't rename %s to %s.", tmpFile.getAbsolutePath(), actualFile.getAbsolutePath()));
	}

	/**
	 * Removes a case identified by linking field or respid from all logs
	 */

	public synchronized void removeFromLogfiles(String survey, String respid, String linkingfield)
	{
		// A non-empty linking field takes priority over the respid; the respid filter, which
		// matches column 1 as a regex, is used only when no linking field is given.
		List<String> logs = getLogfiles(survey);
		if (logs == null)
			return;
		if (StringTools.notNullOrEmpty(linkingfield))
		{
			for (String logname : logs)
				removeFromLogfile(survey, logname, linkingfield);
			return;
		}
		for (String logname : logs)
		{
			File actualFile = FileAccess.getFileObject(surveyRoot, survey, "log", logname);
			File tmpFile = FileAccess.getFileObject(surveyRoot, survey, "log", logname + ".tmp");
			// create a copy without the offending lines
			try (BufferedReader br = FileTools.getUTF8BufferedReader(actualFile))
			{
				try (BufferedWriter bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(tmpFile, false)))
				{
					String entry = "";
					while ((entry = br.readLine()) != null)
					{
						if (!StringTools.fromCSV(entry)[1].matches(respid))
							bw.write(String.format("%s\r\n", entry));
					}
				}
			} catch (Exception e)
			{
				addSurveyLog(LOGLEVEL.ERROR, survey, String.format(
						"Unexpected IO error while removing logs for respid %s from %s.", respid,
						actualFile.getAbsolutePath()));
				tmpFile.delete();
				// A failure on one log skips only that log; the other logs are still processed.
				continue;
			}
			if (!actualFile.delete())
				addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't delete file %s", actualFile.getAbsolutePath()));
			else if (!tmpFile.renameTo(actualFile))
				addSurveyLog(LOGLEVEL.ERROR, survey,
						String.format("Couldn't rename %s to %s.", tmpFile.getAbsolutePath(), actualFile.getAbsolutePath()));
		}
	}
	
	/**
	 * Gets the Logfile as is, no row or column based filter
	 * @return null if no log file was found or it couldn't be copied
	 */

	public File getLogfile(String survey, String logname, List<String> issueList)
	{
		// Not synchronized, unlike the filtering overload; it copies the whole file into a
		// download temp file named <survey>_<logname>.
		File actualFile = FileAccess.getFileObject(surveyRoot, survey, "log", logname);
		if (!actualFile.exists())
		{
			issueList.add(String.format("Logfile %s not found.", logname));
			return null;
		}
		File targetFile = exportDataManager.getDownloadTmpFile(String.format("%s_%s", survey, logname));
		try
		{
			FileTools.copyFile(actualFile.getAbsolutePath(), targetFile.getAbsolutePath());
		} catch (IOException e)
		{
			issueList.add(String.format("Couldn't prepare %s.", logname));
			return null;
		}
		return targetFile;
	}

	/**
	 * adds an entry to the LogQueue. This queue is processed asynchronously
	 */
	public synchronized void addSurveyLog(LOGLEVEL loglevel, InterviewDocument doc, String entry)
	{
		// Takes the survey, lfd and current screen from the interview document, so the queued
		// entry is tied to that case and screen.
		addSurveyLog(loglevel, doc.getSurveyName(), doc.getLfd(), doc.getCurrentScreen(), entry);
	}
	
	/**
	 * adds an entry to the LogQueue. This queue is processed asynchronously
	 */
	public synchronized void addSurveyLog(LOGLEVEL loglevel, String survey, String entry)
	{
		addSurveyLog(loglevel, survey, null, null, entry);
	}
	
	/**
	 * The survey and the entry text are required; lfd and screen may be null. The queue has no
	 * capacity limit, so offer doesn't block the caller.
	 */
	private synchronized void addSurveyLog(LOGLEVEL loglevel, String survey, String lfd, String screen, String entry)
	{
		if (StringTools.anyNullOrEmpty(survey, entry))
			return;
		SurveyLogEntry log = new SurveyLogEntry();
		log.setLevel(loglevel);
		log.setSurvey(survey);
		log.setLfd(lfd);
		log.setScreen(screen);
		log.setEntry(entry);
		logQueue.offer(log);
	}

	/* copy the entire log for further export */
	public synchronized File copyLog(String survey)
	{
		File logfile = FileAccess.getFileObject(surveyRoot, survey, "survey.log");
		// create an empty file if there is none yet
		if (!logfile.exists() && !FileTools.createEmptyUTF8file(logfile))
		{
			addSurveyLog(LOGLEVEL.ERROR, survey, "Couldn't create empty file: survey.log");
			return null;
		}
		File logcopy = null;
		// The copy's name is the current time in milliseconds followed by "survey.log". The loop
		// keeps building names until it finds one that doesn't exist yet, so a clash within the
		// same millisecond just retries.
		while (logcopy == null || logcopy.exists())
			logcopy = FileAccess.getFileObject(surveyRoot, survey, new Date().getTime() + "survey.log");
		try
		{
			FileTools.copyFile(logfile, logcopy);
		} catch (IOException e)
		{
			addSurveyLog(LOGLEVEL.ERROR, survey, "Couldn't create copy of survey.log");
			return null;
		}
		return logcopy;
	}

	/**
	 * transforms the survey.log into a List. Doesn't check for existence
	 */
	public synchronized List<SurveyLogEntry> getSurveyLogs(String survey)
	{
		// A missing or unreadable file is not an error for the caller: the stack trace is printed
		// and whatever was read so far is returned, possibly an empty list.
		List<SurveyLogEntry> retList = new LinkedList<SurveyLogEntry>();
		File logfile = FileAccess.getFileObject(surveyRoot, survey, "survey.log");
		try (BufferedReader br = FileTools.getUTF8BufferedReader(logfile))
		{
			String entry = "";
			while ((entry = br.readLine()) != null)
			{
				// Lines for which getInstance returns null are skipped rather than ending the
				// read.
				SurveyLogEntry log = SurveyLogEntry.getInstance(survey, entry);
				if (log != null)
					retList.add(log);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return retList;
	}

	public synchronized void addServerLog(LogEntry logEntry)
	{
		if (logEntry == null)
			return;
		
		// The server log lives under configPath, not under a survey, so entries here are not tied
		// to any survey.
		File serverLog = FileAccess.getFileObject(configPath, "server.log");
		
		try (BufferedWriter bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(serverLog, true)))
		{
			Object[] args =
			{ logEntry.getLevel().getShortcut(), LogEntry.DF_LOG.format(logEntry.getDate()), logEntry.getEntry() };
			bw.write(ConfigManager.logFormat.format(args));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Rolling runs after every append, even when the write failed.
		FileTools.rollUTF8File(serverLog, 25, 5);
	}

	/**
	 * helper method that wraps the message in a LogEntry
	 */
	public void addServerLog(LOGLEVEL loglevel, String entry)
	{
		// Empty messages are dropped here, before a LogEntry is built; the overload it calls is
		// what takes the lock.
		if (StringTools.nullOrEmpty(entry))
			return;
		addServerLog(new LogEntry(loglevel, entry));
	}

	/**
	 * In this class only the worker thread calls this. Each entry is written as its toString()
	 * plus CRLF, and the file is rolled after every entry.
	 */
	synchronized void writeLogToFile(SurveyLogEntry log)
	{
		File logfile = FileAccess.getFileObject(surveyRoot, log.getSurvey(), "survey.log");
		try (BufferedWriter bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(logfile, true)))
		{
			bw.write(log + "\r\n");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		FileTools.rollUTF8File(logfile, 5, 1);
	}

}
