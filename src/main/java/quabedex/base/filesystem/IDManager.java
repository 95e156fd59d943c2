/*
 * Keeps each survey's respondent ids in line-based files under the survey root. respo.lst holds
 * single-use entries with state, password hash, mode and interviewer, as written by
 * IDEntry.getFileString. respm.lst holds reusable ids, one per line. lfdcount.lst holds a running
 * counter, which is cached in lfdMap, and id_unknown.lst records ids accepted without being
 * listed. Changes to one entry go through findEntry, which splits respo.lst into the lines before,
 * the entry and the lines after, and EntryFindResult.write, which joins them again. Bulk changes
 * rewrite the whole file. Nearly all public methods synchronize on the single instance, so these
 * read-modify-write cycles do not interleave within this manager.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import quabedex.base.IDRequest;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.EntryChangeResult;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.json.model.PreloadContent;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EncryptUtils;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.SurveyServer;

public class IDManager
{
	/**
	 * Set once by getInstance and shared afterwards; arguments of later calls are ignored.
	 */
	private static IDManager instance;

	/**
	 * Cache of survey name to the last counter value handed out, mirroring lfdcount.lst;
	 * removeFromLfdMap drops a survey so the next getCurrentLfd reads the file again.
	 */
	private final Map<String, Long> lfdMap = new HashMap<>();
	private final SurveyServer server;
	private final FileAccess ra;
	private final String surveyRoot;

	private IDManager(SurveyServer server, IResourceAccess ra)
	{
		this.server = server;
		// The resource access must be a FileAccess; any other implementation throws
		// ClassCastException here.
		this.ra = (FileAccess) ra;
		this.surveyRoot = server.getSurveyRoot();
	}

	/**
	 * Returns null until a call supplies both a non-null server and a non-null resource access;
	 * after that it returns the same instance whatever is passed.
	 */
	public static synchronized IDManager getInstance(SurveyServer server, IResourceAccess ra)
	{
		if (instance == null && server != null && ra != null)
		{
			instance = new IDManager(server, ra);
		}
		return instance;
	}

	/**
	 * Holds an id file split around one matched entry. Setting entry to null before write removes
	 * that entry, which is how remove deletes ids.
	 */
	public static class EntryFindResult
	{
		public final StringList pre = new StringList();
		public final StringList post = new StringList();
		public IDEntry entry = null;

		/**
		 * Writes pre, entry and post back in that order; exceptions are only printed, so callers
		 * cannot tell whether the file changed.
		 */
		public void write(String sFileName)
		{
			StringList sl = new StringList();
			sl.addStrings(pre);
			if (entry != null)
			{
				sl.add(entry.getFileString());
			}
			sl.addStrings(post);
			try
			{
				sl.writeToFile(sFileName);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public synchronized void removeFromLfdMap(String survey)
	{
		lfdMap.remove(survey);
	}

	/**
	 * Hands out the next counter value and persists it: with no lfdcount.lst the stored value is
	 * -1, so 1 is returned; a stored 41 yields 42, which is written back. It returns -1 if reading
	 * the counter throws, which is why callers check for lfd > 0.
	 */
	public synchronized long getLfd(String survey)
	{
		long lfd = -1;

		try
		{
			long l = getCurrentLfd(survey);
			lfd = 1 + (l == -1 ? 0 : l);
			setCurrentLfd(survey, lfd);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return lfd;
	}

	public void deleteSurvey(String survey)
	{
		FileTools.deleteRecursively(FileAccess.getFileObject(surveyRoot, survey));
	}

	/**
	 * Matches on the token before the first space. Blank lines are dropped, so any rewrite through
	 * this result also removes them. Only the first match becomes the entry, and later lines with
	 * the same id land in post. An empty respid or a missing file gives an empty result with a
	 * null entry.
	 */
	private EntryFindResult findEntry(String sFileName, String respid)
	{
		EntryFindResult ret = new EntryFindResult();
		if (StringTools.nullOrEmpty(respid))
		{
			return ret;
		}
		try
		{
			Path p = Paths.get(sFileName);
			if (!Files.exists(p))
			{
				return ret;
			}
			List<String> lines = Files.readAllLines(p);
			boolean isPost = false;
			for (String sLine : lines)
			{
				if (sLine.isEmpty())
				{
					continue;
				}
				if (isPost)
				{
					ret.post.add(sLine);
					continue;
				}
				// With a limit of 2, parts[0] is the respid; a line without a space yields the
				// whole line as the token.
				String[] parts = StringUtils.split(sLine, " ", 2);
				if (parts[0].equals(respid))
				{
					ret.entry = new IDEntry(sLine);
					isPost = true;
				} else
				{
					ret.pre.add(sLine);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Uses the cache first, otherwise parses the first line of lfdcount.lst. A missing file gives
	 * -1 and is not cached, so the file is checked again on the next call.
	 */
	public synchronized long getCurrentLfd(String survey) throws IOException, NumberFormatException
	{
		Long l = lfdMap.get(survey);
		if (l != null)
		{
			return l;
		}
		File fileObject = FileAccess.getFileObject(surveyRoot, survey, "lfdcount.lst");
		long lfd = -1;
		if (fileObject.exists())
		{
			List<String> lines = FileUtils.readLines(fileObject, StandardCharsets.UTF_8);
			lfd = Long.parseLong(lines.get(0));
			lfdMap.put(survey, lfd);
		}
		return lfd;
	}

	/**
	 * The cache is updated only after the file write succeeds, so a failed write leaves the cached
	 * value unchanged.
	 */
	public synchronized void setCurrentLfd(String survey, long lfd) throws IOException
	{
		File fileObject = FileAccess.getFileObject(surveyRoot, survey, "lfdcount.lst");
		FileUtils.write(fileObject, lfd + "", StandardCharsets.UTF_8);
		lfdMap.put(survey, lfd);
	}

	/**
	 * Consumes a counter value only when test mode is enabled; otherwise, or without settings, it
	 * returns null.
	 */
	public synchronized String getTestLfd(String survey)
	{
		SurveySettings surveySettings = ra.getSurveySettings(survey);
		if (surveySettings == null)
		{
			return null;
		}
		return surveySettings.hasTestmode() ? getLfd(survey) + "" : null;
	}

	/**
	 * Same as the overload above but with caller-supplied settings; the counter itself is still
	 * guarded by the synchronized getLfd.
	 */
	public String getTestLfd(String survey, SurveySettings settings)
	{
		if (settings == null)
		{
			return null;
		}
		return settings.hasTestmode() ? getLfd(survey) + "" : null;
	}


	/**
	 * Results are reported by mutating idr (lfd, valid, state). Modes other than once and multi
	 * leave it untouched.
	 */
	public synchronized void startSurvey(String survey, IDRequest idr)
	{
		if (idr == null || StringTools.nullOrEmpty(idr.id))
		{
			return;
		}
		switch (idr.mode)
		{
			case IDRequest.ID_ONCE:
				startOnce(survey, idr);
				break;
			case IDRequest.ID_MULTI:
				startMulti(survey, idr);
				break;
		}
	}

	/**
	 * Removes the dynamically accepted ids listed in id_unknown.lst from respo.lst, sets every
	 * remaining entry back to fresh and deletes the survey's capi directory. Passwords, modes and
	 * interviewers are kept as parsed, and respm.lst and the counter are left unchanged.
	 */
	public synchronized void reset(String survey)
	{
		Set<String> idsUnknownList = new HashSet<>();
		try
		{
			File fileObject = FileAccess.getFileObject(surveyRoot, survey, "id_unknown.lst");
			if (fileObject.exists())
			{
				StringList stIdsUnknownList = new StringList();
				stIdsUnknownList.loadFromFile(fileObject, null);
				stIdsUnknownList.reset();
				while (stIdsUnknownList.hasNext())
				{
					idsUnknownList.add(stIdsUnknownList.next());
				}
				// Deleting the list here means ids accepted later are recorded afresh by
				// startOnce.
				fileObject.delete();
			}
			StringList fin = new StringList();
			File resp = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
			if (resp.exists())
			{
				StringList stRespoList = new StringList();
				stRespoList.loadFromFile(resp, null);
				stRespoList.reset();
				while (stRespoList.hasNext())
				{
					String respo = stRespoList.next().trim();
					if (respo.isEmpty())
					{
						continue;
					}
					IDEntry e = new IDEntry(respo);
					if (!idsUnknownList.contains(e.getRespid()))
					{
						e.setState(IDSTATE.fresh);
						fin.add(e.getFileString());
					}
				}
				fin.writeToFile(resp);
			}
			FileTools.deleteRecursively(FileAccess.getFileObject(surveyRoot, survey, "capi"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null id, "test" or an id missing from respo.lst. State and mode are
	 * changed only when non-null and different. A null or empty password clears the stored hash,
	 * the mask "*****" keeps it, and any other value is hashed. The file is rewritten even when
	 * nothing changed.
	 */
	public synchronized EntryChangeResult change(String survey, String respId, IDSTATE state, String password, MIXEDMODE mixedMode, String interviewer)
	{
		if (respId == null || respId.equals("test"))
		{
			return null;
		}
		boolean bCh = false;
		File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
		EntryFindResult entryFindResult = findEntry(idsFile.getAbsolutePath(), respId);
		if (entryFindResult == null || entryFindResult.entry == null)
		{
			return null;
		}
		IDEntry entry = entryFindResult.entry;
		EntryChangeResult erc = new EntryChangeResult(entry);
		if (state != null && state != entry.getState())
		{
			erc.setStateChanged(true);
			entry.setState(state);
		}
		if (StringTools.nullOrEmpty(password))
		{
			password = "";
		}
		// a masked placeholder means the password stays unchanged
		if (!password.equals("*****"))
		{
			// The flag is set when the new or the old password is non-empty, so setting the same
			// password again still reports a change; empty to empty reports none.
			if (!password.isEmpty() || !StringTools.nullOrEmpty(entry.getPassword()))
			{
				bCh = true;
			}
			erc.setPasswordChanged(bCh);
			entry.setPassword(password.isEmpty() ? "" : EncryptUtils.getPwHash(password));
		}
		if (mixedMode != null && mixedMode != entry.getMode())
		{

			erc.setMixedModeChanged(true);
			entry.setMode(mixedMode);
		}
		// Changes when exactly one of the new and old values is empty, or when both are set and
		// differ. For example, old "x" with new null passes through the XOR and clears the
		// interviewer; unlike state and mode, a null here does not mean "keep".
		if (StringTools.nullOrEmpty(interviewer) ^ StringTools.nullOrEmpty(entry.getInterviewer()) || !StringTools.nullOrEmpty(interviewer) && !interviewer.equals(entry.getInterviewer()))
		{
			erc.setInterviewerChanged(true);
			entry.setInterviewer(interviewer);
		}
		entryFindResult.write(idsFile.getAbsolutePath());
		return erc;
	}

	/**
	 * Rejects an empty id or interviewer, then delegates to the bulk version with a one-entry map.
	 */
	public synchronized boolean changeInterviewer(String surveyName, String respId, String interviewer)
	{
		if (StringTools.anyNullOrEmpty(respId, interviewer))
		{
			return false;
		}
		Map<String, String> map = new HashMap<>();
		map.put(respId, interviewer);
		return changeInterviewers(surveyName, map);
	}

	/**
	 * Rewrites respo.lst entry by entry and skips blank lines. Ids in the map that are not in the
	 * file are ignored. A missing file counts as success, and any exception is logged to the
	 * survey log and returns false.
	 */
	public synchronized boolean changeInterviewers(String surveyName, Map<String, String> respId2Interviewer)
	{
		StringList newList = new StringList();
		File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");
		if (!respo.exists())
		{
			return true;
		}
		try
		{
			StringList listOld = new StringList();
			listOld.loadFromFile(respo, null);
			listOld.reset();
			while (listOld.hasNext())
			{
				String line = listOld.next().trim();
				if (line.isEmpty())
				{
					continue;
				}
				IDEntry entry = new IDEntry(line);
				String respid = entry.getRespid();
				if (respId2Interviewer.containsKey(respid))
				{
					// respId is contained, change its interviewer:
					String newInterviewer = respId2Interviewer.get(respid);
					if (!entry.getInterviewer().equals(newInterviewer))
					{
						entry.setInterviewer(newInterviewer);
					}
				}
				newList.add(entry.getFileString());
			}
			newList.writeToFile(respo);
		}
		catch (Exception e)
		{
			ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Unexpected error while changing interviewer assignments.");
			return false;
		}
		return true;
	}

	/**
	 * Rejects an empty id or a null mode, then delegates to the bulk version with a one-entry map.
	 */
	public synchronized boolean changeMixedMode(String surveyName, String respId, MIXEDMODE mixedMode)
	{
		if (StringTools.nullOrEmpty(respId) || mixedMode == null)
		{
			return false;
		}
		Map<String, MIXEDMODE> map = new HashMap<>();
		map.put(respId, mixedMode);
		return changeMixedModes(surveyName, map);
	}

	/**
	 * Works like changeInterviewers, but before switching an entry to a different mode it times
	 * out that respondent's running interview through the server. This happens while the list is
	 * processed, so it occurs even if the final write then fails.
	 */
	public synchronized boolean changeMixedModes(String surveyName, Map<String, MIXEDMODE> respId2Mode)
	{
		StringList newList = new StringList();
		File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");
		if (!respo.exists())
		{
			return true;
		}
		try
		{
			StringList listOld = new StringList();
			listOld.loadFromFile(respo, null);
			listOld.reset();
			while (listOld.hasNext())
			{
				String line = listOld.next().trim();
				if (line.isEmpty())
				{
					continue;
				}
				IDEntry entry = new IDEntry(line);
				String respid = entry.getRespid();
				if (respId2Mode.containsKey(respid))
				{
					// respId is contained, change its mode:
					MIXEDMODE newMode = respId2Mode.get(respid);
					if (entry.getMode() != newMode)
					{
						server.timeoutInterviewByRespId(surveyName, respid);
						entry.setMode(newMode);
					}
				}
				newList.add(entry.getFileString());
			}
			newList.writeToFile(respo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Unexpected error while changing mixmodes.");
			return false;
		}
		return true;
	}



	/**
	 * A null or empty pw removes the password; otherwise the hash from EncryptUtils.getPwHash is
	 * stored. Returns false for "test" or an unknown id.
	 */
	public synchronized boolean changePassword(String survey, String respId, String pw)
	{
		if (respId == null || respId.equals("test"))
		{
			return false;
		}
		File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
		EntryFindResult res = findEntry(idsFile.getAbsolutePath(), respId);
		if (res != null && res.entry != null)
		{
			IDEntry entry = res.entry;
			entry.setPassword(StringTools.nullOrEmpty(pw) ? "" : EncryptUtils.getPwHash(pw));
			res.write(idsFile.getAbsolutePath());
			return true;
		}
		return false;
	}


	/**
	 * Sets the state unconditionally and rewrites respo.lst; returns false for a null id, "test"
	 * or an unknown id.
	 */
	public synchronized boolean changeState(String survey, String respid, IDSTATE state)
	{
		if (respid == null || respid.equals("test"))
		{
			return false;
		}
		File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
		EntryFindResult res = findEntry(idsFile.getAbsolutePath(), respid);
		if (res != null && res.entry != null)
		{
			IDEntry entry = res.entry;
			entry.setState(state);
			res.write(idsFile.getAbsolutePath());
			return true;
		}
		return false;
	}

	/**
	 * Looks only in respo.lst, and an unknown id counts as having no password. It fails when
	 * exactly one side is empty and passes when both are. Otherwise it compares the stored hash
	 * with the hash of the given password.
	 */
	public synchronized boolean checkIDPassword(String survey, String respId, String password)
	{
		if (respId == null || respId.equals("test"))
		{
			return false;
		}
		IDEntry entry = getId(survey, respId, false);
		String pw_old = (entry == null) ? null : entry.getPassword();
		if (StringTools.nullOrEmpty(pw_old) ^ StringTools.nullOrEmpty(password))
		{
			return false;
		}
		if (StringTools.anyNullOrEmpty(pw_old, password))
		{
			return true;
		}
		return pw_old.equals(EncryptUtils.getPwHash(password));
	}

	/**
	 * Because findEntry never returns null, this returns true and rewrites the chosen file for any
	 * id other than null or "test", whether or not it was found. The preloads for the id are
	 * removed in the same call.
	 */
	public synchronized boolean remove(String survey, String respid, boolean multi)
	{
		if (respid == null || respid.equals("test"))
		{
			return false;
		}
		File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
		File ids = FileAccess.getFileObject(surveyRoot, survey, "respm.lst");
		String sFile = (multi ? ids.getAbsolutePath() : idsFile.getAbsolutePath());
		EntryFindResult res = findEntry(sFile, respid);
		if (res == null)
		{
			return false;
		}
		res.entry = null;
		res.write(sFile);
		Set<String> set = new HashSet<>();
		set.add(respid);
		this.ra.removePreloads(survey, set);
		return true;
	}

	/**
	 * Marks the entry finished or cancelled; the cancelled state lets startOnce accept the id
	 * again.
	 */
	public synchronized void idFinished(String survey, String respid, boolean finished)
	{
		if (respid.equals("test"))
		{
			return;
		}
		File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
		EntryFindResult res = findEntry(idsFile.getAbsolutePath(), respid);
		if (res != null && res.entry != null)
		{
			IDEntry idEntry = res.entry;
			idEntry.setState(finished ? IDSTATE.finished : IDSTATE.cancelled);
			res.write(idsFile.getAbsolutePath());
		}
	}

	/**
	 * Sets the entry back to active; unlike the other mutators it has no "test" guard.
	 */
	public synchronized void idResume(String survey, String respid)
		{
			File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
			EntryFindResult res = findEntry(idsFile.getAbsolutePath(), respid);
			if (res.entry != null)
			{
				res.entry.setState(IDSTATE.active);
				res.write(idsFile.getAbsolutePath());
			}
		}


	/**
	 * The id must exist in respm.lst, but the file is never modified, so each start of the same id
	 * takes a new counter value. If the counter fails, idr is left as it was.
	 */
	private void startMulti(String survey, IDRequest idr)
	{
		File f = FileAccess.getFileObject(surveyRoot, survey, "respm.lst");

		EntryFindResult res = findEntry(f.getAbsolutePath(), idr.id);
		if (res.entry == null)
		{
			idr.valid = false;
			idr.state = IDSTATE.undef;
			return;
		}

		long lfd = getLfd(survey);
		if (lfd > 0)
		{
			idr.lfd = lfd;
			idr.valid = true;
			idr.state = IDSTATE.fresh;
		}
	}


	/**
	 * A fresh entry takes a counter value and is stored as active. An active or cancelled entry is
	 * accepted again without a new counter value, while any other stored state is rejected.
	 */
	private void startOnce(String survey, IDRequest idr)
	{
		File idsFile = FileAccess.getFileObject(surveyRoot, survey, "respo.lst");
		EntryFindResult res = findEntry(idsFile.getAbsolutePath(), idr.id);

		if (res.entry != null)
		{
			// normal case, id was looked up
			idr.state = res.entry.getState();
			if (res.entry.getState() == IDSTATE.fresh)
			{
				long lfd = getLfd(survey);
				if (lfd > 0)
				{
					idr.lfd = lfd;
					idr.valid = true;
					res.entry.setState(IDSTATE.active);
					res.write(idsFile.getAbsolutePath());
				}
			} else
			{
				idr.valid = res.entry.getState() == IDSTATE.cancelled || res.entry.getState() == IDSTATE.active;
			}
		} else
		{
			// id not found in list; check if this id should be accepted anyway
			SurveySettings settings = ra.getSurveySettings(survey);
			// Because && binds tighter than ||, unknown ids are accepted when acceptUnknownIDs is
			// set, or when the installation is CAPI and the survey's CAPI mode is anonymous.
			if (settings != null && (settings.getAcceptUnknownIDs() || ConfigStuff.isCapi() && settings.getCapiMode() == CAPI_INTERVIEW_MODE.anonymous))
			{
				// this id can be added dynamically!
				long lfd = getLfd(survey);
				if (lfd <= 0)
				{
					return;
				}
				// With no match, pre holds every line and post is empty, so the new entry is
				// written as the last line.
				res.entry = new IDEntry();
				res.entry.setRespid(idr.id);
				res.entry.setState(IDSTATE.active);
				res.write(idsFile.getAbsolutePath());
				// Reported to the caller as fresh even though it is stored as active, since this
				// is the first start of the id.
				idr.state = IDSTATE.fresh;
				idr.lfd = lfd;
				idr.valid = true;

				// add id to unknown ids:
				StringList sl = new StringList();
				sl.add(idr.id);
				try
				{
					sl.appendToFile(FileAccess.getFileObject(surveyRoot, survey, "id_unknown.lst"));
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			} else
			{
				idr.valid = false;
				idr.state = IDSTATE.undef;
			}
		}
	}

	/**
	 * For alphanumeric ids, length travels in the toOrLen slot and from is unused.
	 */
	public synchronized IDUploadResult genAlphaRespID(String survey, int countToGen, int length, int distance)
	{
		return generateAndWriteRespId(survey, false, countToGen, 0, length, distance);
	}

	public synchronized IDUploadResult genNumericRespID(String survey, int countToGen, long from, long to, int distance)
	{
		return generateAndWriteRespId(survey, true, countToGen, from, to, distance);
	}

	/**
	 * Only respo.lst is used for the distance check, so ids in respm.lst are not compared. If the
	 * append fails, the added list is cleared, so callers see nothing as added.
	 */
	private IDUploadResult generateAndWriteRespId(String surveyName, boolean numeric, int countToGen, long from, long toOrLen, int distance)
	{
		List<IDEntry> existingList = getIdsAsList(surveyName, false);
		IDUploadResult res = genRespID(existingList, numeric, countToGen, from, toOrLen, distance);
		if (!add2IDList(res.getIdsAdded().stream().map(IDEntry::new).collect(Collectors.toList()), surveyName, false))
		{
			res.getIdsAdded().clear();
		}
		return res;
	}

	/**
	 * Draws random candidates until countToGen are accepted. The try counter resets on every
	 * success, so the loop stops after 100 consecutive rejections and may return fewer ids than
	 * requested when the range or distance leaves too little room. Accepted ids join existingIds,
	 * so they must also keep the distance from each other.
	 */
	public static IDUploadResult genRespID(List<IDEntry> existingList, boolean numeric, int countToGen, long from, long toOrLen, int distance)
	{
		final List<String> existingIds = new LinkedList<>();
		for (IDEntry existingEntry : existingList)
			existingIds.add(existingEntry.getRespid());
		final IDUploadResult result = new IDUploadResult();
		String newID;
		int i = 0, countTries = 0;
		int len = (int) toOrLen;

		while (countTries < 100 && i < countToGen)
		{
			countTries++;
			if (numeric)
				newID = String.valueOf(Utils.randLong(from, toOrLen));
			else
				newID = Utils.randString(len, true);

			if (IsNewIDValid(existingIds, newID, distance))
			{
				i++;
				existingIds.add(newID);
				result.getIdsAdded().add(newID);
				// reset countTries
				countTries = 0;
			}
		}
		return result;
	}

	/**
	 * Rejects the id when some existing id is closer than distance. With "1234" existing and
	 * "1235" proposed, the count is 1, so distance 2 rejects it and distance 1 accepts it. A
	 * distance of 0 or less accepts everything, including duplicates.
	 */
	private static boolean IsNewIDValid(List<String> list, String id, int distance)
	{
		final int len_i = id.length();
		int len_l, lendiff;
		for (String s_l : list)
		{
			len_l = s_l.length();
			lendiff = Math.abs(len_l - len_i);
			if (lendiff < distance && countDifferentCharacters(s_l, id) < distance)
				return false; // id has to be different in at least distance many to all other strings.
		}
		return true;
	}

	/**
	 * Counts position-wise mismatches over the shorter length plus the length difference; "abc"
	 * and "abxd" give 1 + 1 = 2. Shifted strings count as very different: "abc" and "xabc" give 3
	 * + 1 = 4.
	 */
	private static int countDifferentCharacters(String s1, String s2)
	{
		int l = Math.min(s1.length(), s2.length());
		int lendiff = Math.abs(s1.length() - s2.length());
		int i, differ = 0;

		for (i = 0; i < l; i++)
		{
			if (s1.charAt(i) != s2.charAt(i))
				differ++;
		}
		return differ + lendiff;
	}

	/**
	 * Multi ids come first; a respid present in both files appears twice.
	 */
	public synchronized List<IDEntry> getFullIdList(String surveyName)
	{
		List<IDEntry> ret = new LinkedList<>();
		ret.addAll(getIdsAsList(surveyName, true));
		ret.addAll(getIdsAsList(surveyName, false));
		return ret;
	}

	/**
	 * Serves one page for a DataTables request. Ids are sorted as strings, so "10" precedes "9".
	 * Filters are a case-insensitive substring on respid, the state and the single/multi flags.
	 * recordsFiltered counts every match, while the page takes matches after skipping start; start
	 * 10 with length 10 returns matches 11 to 20.
	 */
	public synchronized List<IDEntry> getIds(String surveyName, DataTablesRequest dt)
	{
		final Comparator<String> comparator = Comparator.naturalOrder();
		List<IDEntry> fullList = getFullIdList(surveyName);
		fullList.sort((o1, o2) -> comparator.compare(o1.getRespid(), o2.getRespid()));

		dt.setRecordsTotal(fullList.size());
		List<IDEntry> ret = new ArrayList<>(dt.getLength());
		int cntFiltered = 0;
		String search = dt.getSearchValue();
		boolean hasSearch = StringTools.notNullOrEmpty(search);
		if (hasSearch)
		{
			search = search.toLowerCase();
		}
		for (IDEntry id : fullList)
		{
			if (hasSearch && !id.getRespid().toLowerCase().contains(search))
			{
				continue;
			}
			if (dt.getState() != null && dt.getState() != id.getState())
			{
				continue;
			}
			// Skips single ids when single ids are not requested and multi ids when multi ids are
			// not requested.
			if (!dt.getSingle() && !id.isMulti() || !dt.getMulti() && id.isMulti())
			{
				continue;
			}

			cntFiltered++;

			if (ret.size() < dt.getLength() && cntFiltered > dt.getStart())
			{
				ret.add(id);
			}
		}
		dt.setRecordsFiltered(cntFiltered);
		return ret;
	}

	/**
	 * Linear scan of one file that returns the first entry with an exactly equal respid, or null.
	 */
	public synchronized IDEntry getId(String surveyName, String respID, boolean multi)
	{
		List<IDEntry> list = getIdsAsList(surveyName, multi);
		for (IDEntry idEntry : list)
		{
			if (idEntry.getRespid().equals(respID))
			{
				return idEntry;
			}
		}
		return null;
	}

	private Path getIDFileAsPath(String surveyName, boolean multi)
	{
		String sFile = multi ? "respm.lst" : "respo.lst";
		return Paths.get(surveyRoot, surveyName, sFile);
	}

	/**
	 * Parses every line into an IDEntry and flags it with multi. A missing or unreadable file
	 * yields Collections.emptyList(), which is immutable, so callers must copy it before adding.
	 */
	public synchronized List<IDEntry> getIdsAsList(String surveyName, boolean multi)
	{
		try
		{
			Path p = getIDFileAsPath(surveyName, multi);
			if (!Files.exists(p))
			{
				return Collections.emptyList();
			}
			List<String> lines = Files.readAllLines(p);
			return lines.stream().map(IDEntry::new).peek(idEntry -> idEntry.setMulti(multi)).collect(Collectors.toList());
		} catch (IOException e)
		{
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * LinkedHashMap keeps file order; a repeated respid replaces the earlier value but keeps the
	 * first position.
	 */
	public synchronized Map<String, IDEntry> getIdMap(String surveyName, boolean multi)
	{
		List<IDEntry> idsAsList = getIdsAsList(surveyName, multi);
		Map<String, IDEntry> ret = new LinkedHashMap<>();
		for (IDEntry id : idsAsList)
		{
			ret.put(id.getRespid(), id);
		}
		return ret;
	}

	/**
	 * A failed delete is only written to the server log.
	 */
	private synchronized void clearIDList(String surveyName, boolean multi)
	{
		Path p = getIDFileAsPath(surveyName, multi);
		try
		{
			Files.deleteIfExists(p);
		} catch (IOException e)
		{
			ra.addServerLog(LOGLEVEL.ERROR, "Could not delete file: " + p.getFileName());
		}
	}

	/**
	 * Deletes both id files and the survey's preloads; lfdcount.lst and the cached counter are
	 * kept.
	 */
	public synchronized void clearIDList(String surveyName)
	{
		clearIDList(surveyName, true);
		clearIDList(surveyName, false);
		ra.clearPreloads(surveyName);
	}

	/**
	 * The single and multi id lists and the preload table from the parsed stream are each stored
	 * separately, and their results are merged into the parser's own result.
	 */
	public synchronized IDUploadResult addPreloads(InputStream inputStream, String survey, boolean overridePasswords, boolean overrideModes)
	{
		if (inputStream == null)
		{
			return new IDUploadResult();
		}
		PreloadContent preloads = IDEntry.getPreloadContents(inputStream, survey, ra);
		IDUploadResult ret = preloads.getRet();
		ret.add(addIDList(preloads.getSIds(), survey, false, overridePasswords, overrideModes));
		ret.add(addIDList(preloads.getMIds(), survey, true, overridePasswords, overrideModes));
		ret.add(ra.addPreloads(survey, preloads.getHead(), preloads.getContents(), preloads.getPreloadStartIndex()));
		return ret;
	}

	/**
	 * Ids failing IDEntry.syntaxValid are reported as ignored, unknown ids are added and known
	 * ones are merged. When a merge reports that a timeout is needed, the respondent's open
	 * interview frame is timed out, and a failure there is written to that interview's error log.
	 */
	public synchronized IDUploadResult addIDList(List<IDEntry> idList, String survey, boolean multi, boolean overridePasswords, boolean overrideModes)
	{
		IDUploadResult ret = new IDUploadResult();
		if (idList == null || idList.isEmpty())
		{
			return ret;
		}
		Map<String, IDEntry> idsMapOld = getIdMap(survey, multi);
		for (IDEntry idNew : idList)
		{
			String respid = idNew.getRespid();
			if (!IDEntry.syntaxValid(respid))
			{
				ret.getIdsIgnored().add(respid);
			} else
			{
				if (!idsMapOld.containsKey(respid))
				{
					idsMapOld.put(respid, idNew);
					ret.getIdsAdded().add(respid);
				} else
				{
					IDEntry idExisting = idsMapOld.get(respid);
					boolean timeoutNeeded = idExisting.merge(idNew, overridePasswords, overrideModes);
					if (timeoutNeeded)
					{
						// timeout existing HTMLMainFrame:
						HTMLMainFrame frame = server.getHtmlMainFrameByRespId(survey, respid);
						if (frame != null)
						{
							try
							{
								frame.timeout();
							} catch (Exception e)
							{
								frame.getInterviewDocument().writeErrorLog("Timeout failed.");
								e.printStackTrace();
							}
						}
					}
					ret.getIdsMerged().add(respid);
				}
			}
		}
		// The file is replaced by one rewritten from the map. Existing ids keep their file order, and
		// new ids follow in upload order.
		if (!writeIDList(new ArrayList<>(idsMapOld.values()), survey, multi))
		{
			ret.getIdsAdded().clear();
			ret.getIdsMerged().clear();
			ra.addSurveyLog(LOGLEVEL.ERROR, survey, "Could not write id list.");
		}
		return ret;
	}

	/**
	 * Writes the complete list to a sibling ".tmp" file and only then moves it over the target, so
	 * the target is replaced only with fully written content. Multi files store only the respid.
	 */
	private boolean writeIDList(List<IDEntry> idList, String surveyName, boolean multi)
	{
		Path p = getIDFileAsPath(surveyName, multi);
		Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
		StringList sl = new StringList();
		for (IDEntry id : idList)
		{
			sl.add(multi ? id.getRespid() : id.getFileString());
		}
		try
		{
			sl.writeToFile(tmp.toFile());
			Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Appends without a duplicate check, so callers must filter first, as genRespID does; an empty
	 * list succeeds without touching the file.
	 */
	protected boolean add2IDList(List<IDEntry> idList, String surveyName, boolean multi)
	{
		if (idList.isEmpty())
		{
			return true;
		}

		StringList sl = new StringList();
		for (IDEntry id : idList)
		{
			if (multi)
			{
				sl.add(id.getRespid());
			} else
			{
				sl.add(id.getFileString());
			}
		}
		String sFile = getIDFileAsPath(surveyName, multi).toAbsolutePath().toString();
		try
		{
			sl.appendToFile(new File(sFile));
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

}
