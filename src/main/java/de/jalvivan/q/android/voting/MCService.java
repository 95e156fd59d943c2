/*
 * Runs a background voting client that listens on a UDP multicast group for server commands,
 * answers discovery probes, and passes start and reset commands to the UI as local broadcasts.
 * onCreate starts one thread that runs runLoop, which receives packets with a one-second timeout
 * until the static stopped flag is set through stop(). The client state, respondent id and stop
 * flag are static so the activity can read and change them without a reference to the service. The
 * activity moves the state to tan or asking, while the loop moves it between waiting and
 * listening. On each pass, whether or not a packet arrived, the loop broadcasts a status line.
 */
package de.jalvivan.q.android.voting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import de.jalvivan.q.android.QUABEDEX;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import quabedex.base.enums.VOTING_CLIENT_STATE;
import quabedex.base.enums.VOTING_COMMAND;
import quabedex.base.enums.VOTING_MODE;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.jalvivan.q.android.services.Licensing;

public class MCService extends Service {
	
	/**
	 * The same port is used to receive multicast and as the destination port of the unicast
	 * hereiam reply.
	 */
	private final int port = 9876;
	private final String groupAddress = "225.4.5.6";

	/**
	 * Holds the last target seen for each command, so isRepeated can drop a url or reset whose
	 * target matches the previous one.
	 */
	private HashMap<VOTING_COMMAND, String> lastValues;
	private QUABEDEX app;
		
	/**
	 * onCreate clears this flag before starting the thread.
	 */
	private static boolean stopped;	
	private static VOTING_CLIENT_STATE clientState = VOTING_CLIENT_STATE.waiting;	
	private static String respondentId = "?";
	
	/**
	 * Counts receive timeouts since the last discover; at 10 or more the state falls back to
	 * waiting unless a prompt or survey is active.
	 */
	private int elapsedSeconds;
	/**
	 * Source address of the last accepted packet; shown in the status line and passed on as the
	 * server host in start broadcasts.
	 */
	private String serverAddress;
	
	public MCService () {
		elapsedSeconds = 0;
		serverAddress = "";
		lastValues = new HashMap<VOTING_COMMAND, String>();
	}
	
	public synchronized static void setClientState(VOTING_CLIENT_STATE q) {
		clientState = q;
	}
	
	public synchronized static VOTING_CLIENT_STATE getClientState() {
		return clientState;
	}
	
	public synchronized static void resume() {
		stopped = false;
	}
	
	public synchronized static void stop() {
		stopped = true;
	}		

	public synchronized static boolean isRunning() {
		return !stopped;
	}
	
	public synchronized static String getRespondentId() {
		return respondentId;
	}
	
	public synchronized static void setRespondentId(String id) {
		respondentId = id;
	}

	public IBinder onBind(Intent _intent) {        
		return null;
	}

	public void onCreate() {
		app = (QUABEDEX) this.getApplication();
		// Clears a stop left from an earlier run; otherwise the new loop would exit at once.
		MCService.resume();
		
		// runLoop blocks on socket receive, so it runs on its own thread rather than the main
		// thread that calls onCreate.
		new Thread(new Runnable() {
			public void run() {
				runLoop();
			}
		}).start();
    }	
	
	private void runLoop() {
		
		WifiManager wi;
		wi = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wi == null) return;
		
		// Android Wi-Fi filters multicast packets unless a multicast lock is held; the finally
		// block releases it.
		WifiManager.MulticastLock multicastLock = wi.createMulticastLock("WifiDevices");
		multicastLock.acquire();
		this.lastValues.clear();
		
		MulticastSocket s = null;
		
	    try {
	        s = new MulticastSocket(port);
	        s.joinGroup(InetAddress.getByName(groupAddress));
	        // Passing true disables loopback, so packets this device sends to the group are not
	        // received back.
	        s.setLoopbackMode(true);
	        // The one-second timeout lets the loop recheck isRunning and count idle seconds even
	        // when no packets arrive.
	        s.setSoTimeout(1000);
	        
	        while(isRunning()) {
	        	try {
		        	byte[] buffer = new byte[1024];        	
		            
			    	DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
			    	s.receive(datagramPacket);    
			    	
			    	// Only the address token is split off here: "*" addresses every client and the
			    	// rest then starts with a target token, while the device's own id addresses it
			    	// directly.
			    	String[] msg = new String(datagramPacket.getData(),0, datagramPacket.getLength()).split(" ",2);		    		    	
			    	
			    	boolean addressed = msg[0].equals("*");
			    	
			    	// check for valid address
			    	boolean error = true;
			    	String target = "";
			    	String msgData = "";
			    	// Example: for "* T1 url S1 id", msg[0] is "*", target becomes "T1" and
			    	// msgData "url S1 id"; for a direct message the target stays empty.
			    	if (msg.length == 2 && (msg[0].equals(Licensing.INSTANCE.getId().toString()) || addressed )) {
			    		error = false;	
			    		msgData = msg[1];    		
			    		if (addressed) {
    		    			String[] target_msg = msgData.split(" ", 2);
    		    			if (target_msg.length != 2) error = true;
    		    			else {
    		    				target = target_msg[0];
    		    				msgData = target_msg[1];
    		    			}    		    					
			    		} 
			    	}    	
			    		    			    	
			    	if (!error) {
		    			String[] msgParts = msgData.split(" ", 2);
		    			
		    			// This is set before the command is parsed, so a packet with an unknown
		    			// command still updates the server address.
		    			serverAddress = datagramPacket.getAddress().getHostAddress();
			    		
			    		try {
					    	// An unknown command name throws IllegalArgumentException, which is
					    	// caught below, so the packet is ignored.
					    	VOTING_COMMAND mc = VOTING_COMMAND.valueOf(msgParts[0]);
					    	switch (mc) {
					    	case discover:
					    		// Every discover resets the idle counter, which keeps the client
					    		// out of waiting while probes keep arriving.
					    		elapsedSeconds = 0;
					    		if (getClientState() == VOTING_CLIENT_STATE.waiting) {
					    			setClientState(VOTING_CLIENT_STATE.listening);							    					
					    		}
					    		
					    		if (msgParts.length == 2) {
					    			// A non-numeric sequence throws and is caught below, so no
					    			// reply is sent.
					    			int receivedSequence = Integer.parseInt(msgParts[1]);							    		
					    			
					    			// Example reply: "server hereiam listening <id> 7". In the
					    			// asking state the respondent id is appended as one more
					    			// token.
					    			String response = "server "+VOTING_COMMAND.hereiam.name()+" "+getClientState().name()+" "+Licensing.INSTANCE.getId().toString()+" "+receivedSequence;
					    			if (getClientState() == VOTING_CLIENT_STATE.asking)	response = response.concat(" "+getRespondentId());
									
									byte[] dpb = response.getBytes();
								
					    			// The reply goes unicast to the sender's address on the same
					    			// port, not to the group.
					    			DatagramPacket dp = new DatagramPacket(dpb, dpb.length, datagramPacket.getAddress(), port);								
									
									DatagramSocket ss = null;
									try {
										// A fresh socket is used for each reply, and send failures
										// are swallowed so one failed reply does not end the loop.
										ss = new DatagramSocket();
										ss.send(dp);
									} catch (Exception ex) {
									} finally {										
										if (ss != null) {
											ss.close();
										}
									}									
								}
					    		break;							    		
					    	case url:
					    		// isRepeated runs before the state check, so it records this
					    		// target even when the command is then ignored.
					    		if (isRepeated(mc, target)) break;					    		
					    		// A start is accepted only while idle, not while a password prompt
					    		// or a survey is active.
					    		if (getClientState() != VOTING_CLIENT_STATE.waiting && getClientState() != VOTING_CLIENT_STATE.listening) break;
					    		if (msgParts.length != 2) break;
						    	// Expects exactly "<survey> <mode>"; any other number of
						    	// space-separated tokens drops the command.
						    	String[] x = msgParts[1].split(" ");
						    	
						    	if (x.length == 2) {
						    		Intent intent = new Intent("de.jalvivan.q.android.voting.start");						    			
						    		intent.putExtra("de.jalvivan.q.android.voting.start.ip", serverAddress);
						    		intent.putExtra("de.jalvivan.q.android.voting.start.survey", x[0]);
						    		
						    		VOTING_MODE mode = null;
						    		try {
						    			// An unknown mode leaves mode null, and nothing is
						    			// broadcast.
						    			mode = VOTING_MODE.valueOf(x[1]);
						    		} catch (Exception e) {}

						    		if (mode != null) {
						    			// Every mode except password is passed on as id, so the
						    			// activity only ever receives these two modes.
						    			String modeValue = VOTING_MODE.id.name();
						    			if (mode == VOTING_MODE.password) {
						    				// In password mode the respondent id stays unknown
						    				// until the user enters it; in other modes it is the
						    				// device id.
						    				respondentId = "?";
						    				modeValue = mode.name();
						    			} else {
						    				respondentId = Licensing.INSTANCE.getId().toString();
						    			}
							    		intent.putExtra("de.jalvivan.q.android.voting.start.mode", modeValue);
							    		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						    		}						    		
						    	}
					    		break;
					    	
					    	case reset:
					    		if (isRepeated(mc, target)) break;
					    		// Reset returns to listening from any state, including tan and
					    		// asking, and tells the activity to reload the start page.
					    		setClientState(VOTING_CLIENT_STATE.listening);
					    		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("de.jalvivan.q.android.voting.reset"));
					    		break;
					    	}
					    				    	
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
			    	}
	        	} catch (SocketTimeoutException e) {
        			// Each timeout counts as about one idle second; packets other than discover do
        			// not reset the count.
        			elapsedSeconds++;
        		} catch (Exception e) {
        			e.printStackTrace();
        		}

        		// While the state is tan or asking the client never times out; otherwise, after 10
        		// idle timeouts it forgets the server.
        		if ((getClientState() != VOTING_CLIENT_STATE.tan) && (getClientState() != VOTING_CLIENT_STATE.asking)) {
					if (elapsedSeconds >= 10) {
						setClientState(VOTING_CLIENT_STATE.waiting);
						serverAddress = "";						
					}
				}
        		
	        	// Example status: "<id>: waiting ( 12s) [<server>]". The padded seconds appear
	        	// only while waiting, and the address only when one is known.
	        	String msg = Licensing.INSTANCE.getId().toString()+ ": "+getClientState().name();
	        	if (getClientState() == VOTING_CLIENT_STATE.waiting) msg += String.format(" (%3ds)", elapsedSeconds);
	        	if (serverAddress.length() > 0) msg += String.format(" [%s]", serverAddress);
				Intent intent = new Intent("de.jalvivan.q.android.voting.info");
				intent.putExtra("de.jalvivan.q.android.voting.info.msg", msg);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);				
	        }
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    finally {
	    	// Runs whether the loop ended through stop() or through a socket error that escaped
	    	// the inner handlers.
	    	if (s != null) s.close();
	    	if (multicastLock.isHeld()) multicastLock.release();
	    }
	    
	    // Stops the service once the loop exits, so a later startService creates a new instance
	    // and runs onCreate again.
	    this.stopSelf();

		return;		
    }
	
	/**
	 * Returns true only when this command arrived with the same target as last time; a first
	 * occurrence or a changed target returns false, and the stored target is updated in every
	 * case. Direct messages carry an empty target, so a direct url right after another direct url
	 * counts as repeated.
	 */
	private boolean isRepeated(VOTING_COMMAND c, String value) {
		if (!lastValues.containsKey(c)) {
			lastValues.put(c, value);
			return false;
		} else {
			String v = lastValues.get(c);
			lastValues.put(c, value);
			return v.equals(value);
		}
	}
}
