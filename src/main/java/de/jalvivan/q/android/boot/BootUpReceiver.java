/*
 * On any broadcast it receives, it launches the Main activity from the application context, adding
 * FLAG_ACTIVITY_NEW_TASK because the start does not come from an activity.
 */
package de.jalvivan.q.android.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.jalvivan.q.android.main.Main;
import de.jalvivan.q.android.QUABEDEX;

public class BootUpReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		QUABEDEX globalState = (QUABEDEX)context.getApplicationContext();
		Intent i = new Intent(globalState, Main.class);  
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    globalState.startActivity(i);  
	}

}
