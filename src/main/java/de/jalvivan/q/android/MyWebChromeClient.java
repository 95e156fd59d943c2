/*
 * Chrome client for a WebView that keeps the default alert handling and grants every resource a
 * page's permission request asks for, without prompting.
 */
package de.jalvivan.q.android;

import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
	
	@Override
	public void onPermissionRequest(PermissionRequest request) {
		request.grant(request.getResources());
	}
}
