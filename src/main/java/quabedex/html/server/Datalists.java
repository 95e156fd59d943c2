/*
 * Keeps loaded data lists in memory and drops expired ones, both on each lookup and from a
 * background thread that the constructor starts. The thread checks every ten minutes while the
 * server stays deployed, and it logs start and stop tagged with the creation timestamp. Lookup,
 * pruning and add are synchronized on the list, so pruning from the thread takes turns with
 * lookups and adds from requests.
 */
package quabedex.html.server;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;

public class Datalists extends LinkedList<Datalist> {
	
	private static final long serialVersionUID = -5086033265494120804L;
	
	private final SurveyServer server;
	private final long ts;
	private final Thread tDatalist;

	public Datalists(SurveyServer server) {
		this.server = server;
		this.ts = new Date().getTime();
		tDatalist = new Thread(() -> {
			IResourceAccess sfa = this.server.getFileAccess();
			sfa.addServerLog(LOGLEVEL.INFO, "Starting datalists manager. " + ts);
			
			while (this.server.isDeployed()) {
				try {
					// An interrupt only cuts the ten-minute (600,000 ms) wait short; the loop
					// keeps running until isDeployed() returns false.
					Thread.sleep(1000 * 60 * 10);
					checkForExpired();
				} catch (InterruptedException e) {

				}
			}
			
			sfa.addServerLog(LOGLEVEL.INFO, "Stopping datalists manager. " + ts);
		});
		
		tDatalist.start();
	}
	
	public synchronized Datalist getList(String survey, String name) {
		// Pruning before the search means a stale list is never handed out; a miss returns null.
		checkForExpired();
		try {
			for (Datalist list : this) {
				if (list.getName().equals(name) && 
						list.getSurvey().equals(survey)) {
					list.setLatestAccess();
					return list;
				}
			}			
		} catch (Exception e) {
			System.out.println("Unexpected Exception in Datalists.getList().");
			System.out.println("Requested: " + survey + " | " + name);
			System.out.println("Current lists in memory:");
			for (Datalist list : this) {
				if (list == null) {
					System.out.println("  null");
				} else {
					System.out.println("  " + list.getSurvey() + " | " + 
							list.getName());
				}
			}
			e.printStackTrace();
		}
		return null;
	}
	
	public Thread getThread() {
		return tDatalist;
	}
	
	public synchronized void checkForExpired() {
		// Expired lists are collected first and removed afterwards, because removing during the
		// for-each would throw ConcurrentModificationException.
		List<Datalist> expiredDatalists = new LinkedList<>();
		for (Datalist datalist : this) {
			if (datalist.expired()) {
				expiredDatalists.add(datalist);
			}
		}
		
		for (Datalist datalist : expiredDatalists) {
			this.remove(datalist);
		}
	}

	@Override
	public synchronized boolean add(Datalist e) {
		return super.add(e);
	}

}
