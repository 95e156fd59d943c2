/*
 * Process-wide registry of running interviews, held in static maps: surveys by name, each holding
 * its frames by lfd, plus a second index of every frame by UUID. add registers a frame in both
 * indexes and counts it. remove and timeoutByRespId take a frame out of both, while
 * timeoutInterviews and close end frames survey by survey. Survey creation and removal share a
 * lock on the class; lookups go through the concurrent maps without it.
 */
package quabedex.html.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.login.JavaSession;

public class SurveysManager {
	
	private static final ConcurrentHashMap<String, Survey> surveys = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<UUID, HTMLMainFrame> uuidMap = new ConcurrentHashMap<>();

	/**
	 * Counts every add since class load and is never lowered by removal, unlike
	 * countActiveInterviews.
	 */
	private static final AtomicInteger countInterviewsSinceStartup = new AtomicInteger(0);
	


	public static void add(HTMLMainFrame frame, JavaSession session) {
		// Gives the frame a fresh touch time before it is registered where timeoutInterviews can
		// see it.
		frame.touch(session);
		// The lock pairs with the one in removeSurvey. Without it, a survey fetched here could be
		// removed as empty before the frame lands in it.
		synchronized (SurveysManager.class) {
			getOrCreateSurvey(frame.getSurveyName()).addInterview(frame);
		}
		uuidMap.put(frame.getUuid(), frame);

		countInterviewsSinceStartup.incrementAndGet();
	}
	

	public static void close(IResourceAccess cc) {
		
		for (String surveyName : surveys.keySet()) {
			
			Survey survey = getSurvey(surveyName);
			if (survey == null) {
				continue;
			}

			if (survey.hasActiveInterviews()) {
				List<HTMLMainFrame> activeInterviews = survey.getList();
				cc.addServerLog(LOGLEVEL.INFO, String.format("Survey: %s. Closing %d active interviews.", surveyName, activeInterviews.size()));

				for (HTMLMainFrame frame : activeInterviews) {
					try {
						// A failing frame is logged and the loop carries on. The survey is
						// force-removed afterwards in either case.
						frame.timeout();
					} catch (Exception e) {
						cc.addServerLog(LOGLEVEL.ERROR, "Failed to close case " + frame.getLfd() + " in " + frame.getSurveyName());
						System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
						e.printStackTrace();
					}
				}
			}
			removeSurvey(surveyName, true);
		}
	}
	
	
	public static HTMLMainFrame findByLfd(String surveyName, String lfd) {
		return findByLfdAndTouch(surveyName, lfd, null);
	}

	public static HTMLMainFrame findByLfdAndRespId(String surveyName, String lfd, String respId) {
		HTMLMainFrame frame = findByLfd(surveyName, lfd);
		if (frame == null) {
			return null;
		}
		// The frame must match both lfd and respondent id; a mismatch returns null as if nothing
		// were found.
		return frame.hasRespId(respId) ? frame : null;
	}


	public static HTMLMainFrame findByUuid(UUID uuid) {
		return uuidMap.get(uuid);
	}


	public static HTMLMainFrame findByLfdAndTouch(String surveyName, String lfd, JavaSession session) {
		Survey survey = getSurvey(surveyName);
		return survey == null ? null : survey.findByLfdAndTouch(lfd, session);
	}


	public static HTMLMainFrame findByRespId(String surveyName, String respId) {
		Survey survey = getSurvey(surveyName);
		return survey == null ? null : survey.findByRespId(respId);
	}


	public static Set<String> getActiveSingleRespIds(String surveyName) {

		Survey survey = getSurvey(surveyName);

		if (survey == null) {
			return Collections.emptySet();
		}

		return survey.getActiveSingleRespIds();
	}

	public static int countActiveInterviews() {
		int result = 0;

		for (Survey survey : surveys.values()) {
			result += survey.countActiveInterviews();
		}
		return result;
	}

	public static int getGlobalCount() {
		return countInterviewsSinceStartup.get();
	}

	public static List<HTMLMainFrame> getInterviews() {
		return new ArrayList<>(uuidMap.values());
	}

	public static List<HTMLMainFrame> getInterviews(List<String> surveys) {
		List<HTMLMainFrame> list = new ArrayList<>();

		for (String surveyName : surveys) {
			Survey survey = getSurvey(surveyName);
			if (survey != null) {
				list.addAll(survey.getList());
			}
		}
		return list;
	}

	public static List<HTMLMainFrame> getInterviews(String surveyName, String respID, JavaSession session) {
		List<HTMLMainFrame> interviews = new ArrayList<>();

		for (HTMLMainFrame frame : getInterviews(surveyName)) {
			if (respID.equals(frame.getRespID())) {
				// Each matching frame is touched with the given session as a side effect of the
				// lookup.
				frame.touch(session);
				interviews.add(frame);
			}
		}
		return interviews;
	}


	public static List<HTMLMainFrame> getInterviews(String surveyName) {
		Survey survey = getSurvey(surveyName);
		return survey == null ? Collections.emptyList() : survey.getList();
	}

	private static Survey getOrCreateSurvey(String surveyName) {
		// computeIfAbsent creates at most one Survey per name, even with concurrent callers.
		return surveys.computeIfAbsent(surveyName, sn -> new Survey(surveyName));
	}

	private static Survey getSurvey(String surveyName) {
		// Null or empty names never match a survey, so lookups with them return null or an empty
		// result.
		return !StringTools.nullOrEmpty(surveyName) ? surveys.get(surveyName) : null;
	}

	public static void print() {
		for (HTMLMainFrame frame : getInterviews()) {
			System.out.printf("%20s %10s%n", frame.getSurveyName(), frame.getLfd() );
		}
	}

	public static void remove(HTMLMainFrame frame) {
		uuidMap.remove(frame.getUuid());
		Survey survey = getSurvey(frame.getSurveyName());
		if (survey != null) {
			survey.removeInterview(frame);
		}
	}

	public static void removeSurvey(String surveyName, boolean force) {

		synchronized (SurveysManager.class) {
			Survey survey = getSurvey(surveyName);
			if (survey == null) {
				return;
			}

			// Without force, a survey is removed only when it holds no interviews at the moment
			// the lock is held.
			if (force || survey.countActiveInterviews() == 0) {
				survey.close();
				surveys.remove(surveyName);
			}
		}
	}


	public static void timeoutByRespId(String surveyName, String respId) {
		Survey survey = getSurvey(surveyName);

		if (survey == null) {
			return;
		}

		HTMLMainFrame frame = survey.findByRespId(respId);
		if (frame == null) {
			return;
		}

		try {
			frame.timeout();
			// The frame leaves both indexes only when timeout succeeds. On failure it stays
			// registered and an error is written to its interview log.
			survey.removeInterview(frame);
			uuidMap.remove(frame.getUuid());
		} catch (Exception e) {
			frame.getInterviewDocument().writeErrorLog("Couldn't stop interview.");
			e.printStackTrace();
		}
	}


	public static List<HTMLMainFrame> timeoutInterviews(int intervalSec) {

		if (surveys.size() == 0) {
			return Collections.emptyList();
		}

		List<HTMLMainFrame> problemInterviews = new ArrayList<>();
		// Long arithmetic avoids int overflow. 1800 seconds gives a cutoff of now minus 1,800,000
		// ms, and frames last touched before that are ended.
		long timeComparator = System.currentTimeMillis() - intervalSec * 1000L;

		for (Map.Entry<String, Survey> entry : surveys.entrySet()) {
			Survey survey = entry.getValue();
			List<HTMLMainFrame> problemCases = survey.timeoutInterviews(timeComparator);
			if (problemCases != null) {
				problemInterviews.addAll(problemCases);
			}
			// Empty surveys are removed without force, so a survey that gained a frame in the
			// meantime is kept.
			if (!survey.hasActiveInterviews()) {
				removeSurvey(entry.getKey(), false);
			}
		}
		return problemInterviews;
	}
}
