/*
 * Keeps AddressLabels under Long keys. From construction, a background thread removes entries
 * whose expired() is true every ten minutes while the server reports itself deployed. get, put,
 * remove and checkForExpired lock the map, so a sweep never overlaps those calls.
 */
package de.jalvivan.q.webcati;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.html.server.SurveyServer;

public class AddressLabellists extends LinkedHashMap<Long, AddressLabels> {

	private static final long	serialVersionUID	= -5086033265494120804L;

	private final SurveyServer	server;
	private final long	ts;
	private final Thread	tLabellist;
	
	//Constructor
	public AddressLabellists(SurveyServer server){
		this.server = server;
		ts = new Date().getTime();
		// isDeployed is checked only after each 600000 ms (ten-minute) sleep, so the thread can
		// run up to ten minutes past deployment. An interrupt is only logged, and the next wait
		// begins.
		tLabellist = new Thread(() -> {
			IResourceAccess fileAccess = this.server.getFileAccess();
			fileAccess.addServerLog(LOGLEVEL.INFO, "Starting labellists manager. " + ts);
			while (this.server.isDeployed()){
				try {
					Thread.sleep(600000L);
					checkForExpired();
				} catch (InterruptedException e) {
					fileAccess.addServerLog(LOGLEVEL.INFO, "labellists manager. interrupted: " + e.getMessage());
				}
			}
			fileAccess.addServerLog(LOGLEVEL.INFO, "Stopping labellists manager. " + ts);		
		});
		tLabellist.start();
	}

	//safe methods
	@Override
	public synchronized AddressLabels get(Object key){
		return super.get(key);
	}

	@Override
	public synchronized AddressLabels put(Long key, AddressLabels value){
		return super.put(key, value);
	}

	@Override
	public synchronized AddressLabels remove(Object key){
		return super.remove(key);
	}

	public Thread getThread() {return tLabellist;}

	public synchronized void checkForExpired(){
		// Keys are collected first and removed in a second pass, because removing entries while
		// iterating keySet would throw ConcurrentModificationException.
		List<Long> expiredLabellist = new ArrayList<Long>();
		for (Long key: this.keySet()){
			if (this.get(key).expired()){
				expiredLabellist.add(key);
			}
		}
		for (Long key: expiredLabellist){
			this.remove(key);
		}
	}

}
