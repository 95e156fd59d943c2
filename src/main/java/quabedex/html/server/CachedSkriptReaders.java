/*
 * A LinkedList of SkriptReader objects whose add method locks on the list itself.
 */
package quabedex.html.server;

import java.util.LinkedList;

import unnamed.SkriptReader;
import unnamed.SkriptServer;

public class CachedSkriptReaders extends LinkedList<SkriptReader>{

	private static final long serialVersionUID = -194734719800886059L;

	private long ts;
	
	private SkriptServer server;
	
	private Thread tCachedSkriptReaders;
	
	
	/**
	 * Only add is synchronized; the other inherited list methods take no lock.
	 */
	@Override
	public synchronized boolean add( SkriptReader sr ){
		
		return super.add( sr );
		
	}
	
}
