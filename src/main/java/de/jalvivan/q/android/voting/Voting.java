/*
 * Shows survey pages in a full-screen WebView and reacts to the multicast client that runs in
 * MCService. onCreate sets up the WebView, loads a local start page, starts the service and
 * registers three local receivers. The info receiver updates the status label, the reset receiver
 * returns to the start page, and the start receiver opens the survey URL on the server, first
 * prompting for a TAN or id in password mode. The activity sets the shared client state to tan
 * while the prompt is open and to asking once a survey page loads, which keeps the service from
 * timing out to waiting. onDestroy unregisters the receivers and sets the service's stop flag.
 */
package de.jalvivan.q.android.voting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.misc.AndroidDefaults;
import de.jalvivan.q.android.services.Licensing;

import quabedex.base.enums.VOTING_CLIENT_STATE;
import quabedex.base.enums.VOTING_MODE;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.jalvivan.q.android.MyWebChromeClient;

import quabedex.base.misc.StringTools;

public class Voting extends Activity {
	
	private QUABEDEX app;
	private WebView webView;
	private TextView statusView;
	
	private AlertDialog dialog;	

	/**
	 * The receivers are kept as final fields so the same instances can be unregistered in
	 * onDestroy.
	 */
	private final BroadcastReceiver infoReceiver = new MCS_Info_Receiver();
	private final BroadcastReceiver resetReceiver = new MCS_Reset_Receiver();
	private final BroadcastReceiver startReceiver = new MCS_Start_Receiver();

	// onCreate is invoked once when the activity is first started
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = ((QUABEDEX) this.getApplication());
			
		setContentView(R.layout.voting_html);	
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
    	// The cookie sync manager is created before the WebView is used; onPause flushes cookies
    	// and onResume restarts syncing.
    	CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();			
		
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setSaveFormData(false);		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);		
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		// No caching here, together with clearCache in loadPage, means each page is fetched fresh
		// from the server.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setVerticalFadingEdgeEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
		webView.clearFormData();
		
		webView.setWebChromeClient(new MyWebChromeClient());

		// this class is for use in WebView instances when you won't want clicked links to open your default browser
		webView.setWebViewClient(new WebViewClient() {	
			// reloads page if error occurs and user is still asking
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Retries only while a survey is active; in other states a failed load is left as
				// it is.
				if(MCService.getClientState() == VOTING_CLIENT_STATE.asking)
					loadPage(failingUrl);
			}

			// prevents opening of default browser
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
		        // Returning false lets the WebView load the link itself instead of handing it to
		        // another app.
		        return false;
		    }			
		});		
		
		statusView = (TextView) findViewById(R.id.statuslabel);
		statusView.setTextColor(Color.WHITE);
		statusView.setVisibility(View.VISIBLE);
		
		loadStartPage();		
		// Starting the service runs MCService.onCreate, which clears the stop flag and starts its
		// receive thread.
		startService(new Intent(this, MCService.class));
								
		// These three actions match the ones MCService broadcasts; local broadcasts are delivered
		// only within this app.
		LocalBroadcastManager.getInstance(this).registerReceiver(infoReceiver, new IntentFilter("de.jalvivan.q.android.voting.info"));	
		LocalBroadcastManager.getInstance(this).registerReceiver(resetReceiver, new IntentFilter("de.jalvivan.q.android.voting.reset"));
    	LocalBroadcastManager.getInstance(this).registerReceiver(startReceiver, new IntentFilter("de.jalvivan.q.android.voting.start"));
	}
	
	public class MCS_Start_Receiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String ip = intent.getStringExtra("de.jalvivan.q.android.voting.start.ip");
	    	String survey = intent.getStringExtra("de.jalvivan.q.android.voting.start.survey"); 	
	    	String mode = intent.getStringExtra("de.jalvivan.q.android.voting.start.mode");
	    	// The service only sends "id" or "password", so valueOf receives a valid name here.
	    	VOTING_MODE m = VOTING_MODE.valueOf(mode);
	    	
	    	if (m == VOTING_MODE.password) {
	    		showPasswordPrompt(survey, ip);
	    	} else {	    	
	    		// In id mode the device id is the respondent id, and the server host is the source
	    		// address of the multicast packet.
	    		loadPage("http://"+ip+":8080/SurveyServlet?action=startsurvey&survey="+survey+"&idmode=s&respid="+Licensing.INSTANCE.getId().toString());
	    		// Asking keeps the service from timing out, and its discover replies then carry
	    		// the respondent id.
	    		MCService.setClientState(VOTING_CLIENT_STATE.asking);
	    	}
	    }
	}
	
	public class MCS_Reset_Receiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	// Closes an open password prompt; the service has already set the state back to
	    	// listening.
	    	if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
	    	
	    	loadStartPage();
	    }
	}
	
	public class MCS_Info_Receiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String msg = intent.getStringExtra("de.jalvivan.q.android.voting.info.msg");
	    	
	    	TextView v = (TextView) findViewById(R.id.statuslabel);
			v.setText(msg);
			v.setTextColor(Color.WHITE);
			v.setVisibility(View.VISIBLE);
	    }
	}
	
	private void loadStartPage() {
		loadPage("file:///android_asset/voting.html");
	}
	
	private void loadPage(String address) {
		// Passing true also deletes disk-cached files, not only the in-memory cache.
		webView.clearCache(true);
		webView.loadUrl(address);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {	    
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(infoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resetReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(startReceiver);
		
		if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
		dialog = null;
		
		// This only sets the flag; the service thread sees it within about one receive timeout,
		// then closes its socket and stops itself.
		MCService.stop();
		
		// Loading is stopped before destroy so no pending request calls back into a destroyed
		// view.
		webView.stopLoading();
		webView.destroy();
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		
		// Flushes cookies so the survey session on the server survives a pause.
		CookieSyncManager.getInstance().sync();
		
	    webView.stopLoading();
	    // pauseTimers affects every WebView in the process and is reversed in onResume.
	    webView.pauseTimers();
	    webView.onPause();
	}	
	
	@Override 
	protected void onResume() {
	    super.onResume();
	    
	    CookieSyncManager.getInstance().startSync();
	    
	    webView.onResume();
	    webView.resumeTimers();
	} 
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// The activity finishes only when the exact passphrase is typed; any other input, or
		// cancel, keeps the survey screen open.
		AlertDialog dialog = AndroidDefaults.getDefaultAlertDialog(Voting.this, getString(R.string.dialog_confirm_exit));
		final EditText input = new EditText(this);
		dialog.setView(input);		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {	       
	        	 if (input.getText().toString().equals("LetMeOut")) Voting.this.finish();   
	    		}
	    	});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {  
	         public void onClick(DialogInterface dialog, int which) { }
		});
		dialog.show();
	}
	
	private void showPasswordPrompt(final String survey, final String address) {
		// The state is set to tan before the dialog appears, so the service neither times out nor
		// accepts another url while the prompt is open.
		MCService.setClientState(VOTING_CLIENT_STATE.tan);
		
		dialog = AndroidDefaults.getDefaultAlertDialog(Voting.this, getString(R.string.dialog_tan_or_id));
		final EditText input = new EditText(this);
		
		// The dialog cannot be cancelled, so back or an outside tap cannot skip the prompt.
		dialog.setCancelable(false);
		dialog.setView(input);
		// This empty listener only makes the button appear. The real handler is set after show(),
		// because getButton returns null before the dialog is shown and the default handler would
		// close the dialog on every click.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface _dialog, int _which) { }
		});
		
		dialog.show();		
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	String value = input.getText().toString();
		            // Empty input leaves the dialog open so the user must enter a value.
		            if (!StringTools.nullOrEmpty(value)) {
		    			MCService.setRespondentId(value);
		    			// Uri.encode escapes the typed value for the query string; survey and
		    			// address are inserted as received.
		    			loadPage("http://"+address+":8080/SurveyServlet?action=startsurvey&survey="+survey+"&idmode=s&respid="+Uri.encode(value));  	
		    			// The respondent id is set before asking, so discover replies include the
		    			// typed value.
		    			MCService.setClientState(VOTING_CLIENT_STATE.asking);
		    			dialog.dismiss();
		    		}
		        }
		});
	}
}
