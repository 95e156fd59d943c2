/*
 * Keeps a thread-safe registry of running interview frames, looked up by survey name plus either
 * the lfd or the respondent ID. add, and lookups given a uid, call touch; checkTimeout later
 * compares the current time with touched() and drops frames idle longer than the limit. timeout
 * stops matching frames and removes only those whose timeout call succeeded. The public methods
 * synchronize on the instance, and the private removeSurveys is called only from within them.
 */
package quabedex.html.server;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import quabedex.base.enums.IDMODE;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;

public class SurveyList
{
	private LinkedList<HTMLMainFrame> surveys;
	/**
	 * Counts every add call and is never decreased by removals, unlike getCurrent, which reports
	 * the live size.
	 */
	private  int count=0;

	public SurveyList() {
		surveys = new LinkedList<>();
	}

	public synchronized void add(HTMLMainFrame hmf,String uid){
		surveys.add(hmf);
		hmf.touch(uid);
		count++;
	}

	public synchronized void print(){
		for(HTMLMainFrame hmf:surveys){
			System.out.printf("%20s %10s%n",hmf.getSurveyName(),hmf.getLfd());
		}
	}
	
	public synchronized HTMLMainFrame find(String surveyName, String lfd,String uidNew){
		for(HTMLMainFrame hmf:surveys){
			if(lfd.equals(hmf.getLfd()) && surveyName.equals(hmf.getSurveyName())){
				// The first match wins; a null or empty uidNew finds the frame without refreshing
				// its timestamp.
				if(!StringTools.nullOrEmpty(uidNew)) hmf.touch(uidNew);
				return hmf;
			}
		}
		return null;
	}

	public synchronized  void timeout(String surveyName,String respID){
		// Matches are collected and removed after the loop, because removing from the LinkedList
		// while iterating over it would throw ConcurrentModificationException.
		LinkedList<HTMLMainFrame> toRemove = new LinkedList<>();
		for(HTMLMainFrame hmf:surveys){
			if(respID.equals(hmf.getRespID()) && surveyName.equals(hmf.getSurveyName())){
				try {
					hmf.timeout();
					toRemove.add(hmf);
				} catch (Exception e) {
					hmf.getInterviewDocument().writeErrorLog("Couldn't stop interview.");
					e.printStackTrace();
				}
			}
		}
		removeSurveys(toRemove);
	}

	public synchronized HTMLMainFrame findFirst(String surveyName, String respID) {
		for(HTMLMainFrame hmf:surveys){
			if(respID.equals(hmf.getRespID()) && surveyName.equals(hmf.getSurveyName())){
				return hmf;
			}
		}
		return null;
	}
	
	public synchronized  LinkedList<HTMLMainFrame> getList(){
		// returns a copy of surveys
		return new LinkedList<>(surveys);
	}

    @SuppressWarnings("boxing")
	public synchronized Set<String> getActiveSingleIds(String surveyName) {
		Set<String> respIds = new HashSet<>();
    	if(StringTools.nullOrEmpty(surveyName)){
    		return respIds;  // ignore empty
    	}
		for(HTMLMainFrame hmf:surveys) { // searches through all running interviews
			// wrong survey?
			if(!hmf.getSurveyName().equals(surveyName)) {
				continue;
			}
			// only single respID
			if(hmf.getInterviewDocument().getIdMode() == IDMODE.s) {
				respIds.add(hmf.getRespID());
			}
		}
    	return respIds;
    }    
	
	public synchronized LinkedList<HTMLMainFrame> getList(String surveyName, String respID, String uuid) {
		LinkedList<HTMLMainFrame> l = new LinkedList<>();
		for(HTMLMainFrame hmf:surveys){
			if(surveyName.equals(hmf.getSurveyName()) && respID.equals(hmf.getRespID())) {
				// Every matching frame is touched with uuid, which pushes back its idle timeout.
				hmf.touch(uuid);
				l.add(hmf);
			}
		}
		return l;
	}

	public synchronized  LinkedList<HTMLMainFrame> getList(String surveyName) {
		return surveys.stream()
		         .filter(frame -> frame.getSurveyName().equals(surveyName))
			    .collect(Collectors.toCollection(LinkedList::new));
	}

	public synchronized void remove(HTMLMainFrame frame) {
		surveys.remove(frame);
	}

	public synchronized LinkedList<HTMLMainFrame> checkTimeout(int timeoutInSeconds) {
		LinkedList<HTMLMainFrame> timeoutSurveys= new LinkedList<>();
		// Multiplying by 1000L keeps the arithmetic in long; for example, 3600 s gives 3600000 ms.
		long timeout = timeoutInSeconds*1000L;
		long now = System.currentTimeMillis();
		// create list of timedout surveys
		for(HTMLMainFrame hmf:surveys)
		{
			long diff = now - hmf.touched();
			// The comparison is strictly greater, so a frame idle exactly the timeout stays.
			if(diff > timeout){
				timeoutSurveys.add(hmf);
			}
		}
		// and remove them!
		removeSurveys(timeoutSurveys);

		// && return
		return timeoutSurveys;
	}
	
	public synchronized int getGlobalCount(){
		return count;
	}

	private void removeSurveys(List<HTMLMainFrame> toRemove) {
		for(int i=0; i<toRemove.size();i++){
		 HTMLMainFrame hmf=toRemove.get(i);
		 // remove is synchronized on the same instance the caller already holds, so the reentrant
		 // lock lets the call through; each call removes the first equal element.
		 remove(hmf);
		}
	}

	public synchronized int getCurrent() {
		return surveys.size();
	}
}
