/*
 * Keeps failed logins in arrival order and blocks a company and name pair once it has five
 * failures within the last minute. add appends to the end, so the oldest entries come first and
 * cleanup can drop expired ones from the front until it meets a recent one. Both public methods
 * synchronize on the list.
 */
package quabedex.html.server;

import java.util.Date;
import java.util.LinkedList;

import quabedex.base.misc.StringTools;

public class LoginObserver extends LinkedList<FailLogin> 
{
	private static final long serialVersionUID = 7655757244322125844L;
	private final int PERIOD=1;
	private final int MAX_FAILURES=5;
	
	public LoginObserver() {
		super();
	}
	
	public synchronized void add(String company,String name){
		// Entries with a null or empty company or name are ignored, and FailLogin.equals would
		// never match them anyway.
		if(StringTools.nullOrEmpty(company, name)) return;
		add(new FailLogin(company, name));
	}
	
	private void cleanup(){
		long now = new Date().getTime();
		// PERIOD of 1 minute gives 60000 ms, so entries older than one minute before now are
		// dropped.
		long intervall = PERIOD * 60 * 1000;
		long b = now - intervall;

		while(!isEmpty()){
			FailLogin fl = getFirst();
			if(fl.timestamp<b){
				removeFirst();
			}else{
				return;
			}
		}
	}
	
	public synchronized boolean isBlocked(String company, String name){
		if(StringTools.nullOrEmpty(company, name)) return false;
		cleanup();
		int i=0;
		FailLogin tmp = new FailLogin(company,name);
		for(FailLogin fl:this){
			if(tmp.equals(fl)) i++;
		}

		// For example, five failures within the minute block the pair; four do not.
		return i>=MAX_FAILURES;
	}
}
