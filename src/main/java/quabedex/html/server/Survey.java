/*
 * Tracks the open interviews of one survey, keyed by each frame's lfd in a concurrent map.
 * SurveysManager adds and removes frames here and looks them up by lfd or respondent id.
 * timeoutInterviews ends frames whose last touch is older than a given time and unregisters each
 * one through SurveysManager.remove.
 */
package quabedex.html.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.login.JavaSession;

public class Survey {

	final ConcurrentHashMap<String, HTMLMainFrame> interviews = new ConcurrentHashMap<>();

	private final String surveyName;

	public Survey(String surveyName) {
		this.surveyName = surveyName;
	}


	public void addInterview(HTMLMainFrame frame) {
		// A second frame with the same lfd replaces the first.
		interviews.put(frame.getLfd(), frame);
	}

	public int countActiveInterviews() {
		return interviews.size();
	}


	public HTMLMainFrame findByLfdAndTouch(String lfd, JavaSession session) {
		HTMLMainFrame frame = interviews.get(lfd);
		if (frame == null) {
			return null;
		} else {
			// A null session finds the frame without refreshing its touch time.
			if (session != null) {
				frame.touch(session);
			}
			return frame;
		}
	}


	public HTMLMainFrame findByRespId(String respId) {
		// Returns the first match in map order, which is not fixed when several frames share a
		// respondent id.
		for (HTMLMainFrame frame : interviews.values()) {
			if (frame.hasRespId(respId)) {
				return frame;
			}
		}
		return null;
	}

	public Set<String> getActiveSingleRespIds() {
		Set<String> list = new HashSet<>();

		for (HTMLMainFrame frame : interviews.values()) {
			if (frame.isSingleModeInterview()) {
				list.add(frame.getRespID());
			}
		}
		return list;
	}


	public List<HTMLMainFrame> getList() {
		return new ArrayList<>(interviews.values());
	}


	public String getName() {
		return surveyName;
	}

	public void close() {}

	public boolean hasActiveInterviews() {
		return interviews.size() > 0;
	}

	public void removeInterview(HTMLMainFrame frame) {
		if (frame != null) {
			interviews.remove(frame.getLfd());
		}
	}


	public List<HTMLMainFrame> timeoutInterviews(long timeComparator) {
		if (interviews.size() == 0) {
			return Collections.emptyList();
		}

		List<HTMLMainFrame> problemInterviews = null;
		// Iterates a copy, because SurveysManager.remove deletes from this same map during the
		// loop.
		for (HTMLMainFrame frame : getList()) {
			if (frame.touched() < timeComparator) {
				try {
					frame.timeout();
					SurveysManager.remove(frame);

				} catch (Exception e) {
					if (problemInterviews == null) {
						problemInterviews = new LinkedList<>();
					}
					frame.setTimeoutException(e);
					problemInterviews.add(frame);
				}
			}
		}
		// Null when no timeout failed. A frame whose timeout threw stays registered and carries
		// its exception.
		return problemInterviews;
	}
}
