/*
 * Shows a privacy-policy web page in a title-less WebView, choosing between two addresses by the
 * app's package name. JavaScript, DOM storage and zoom are enabled before the page loads. The load
 * itself is posted to run 500 ms later on the view's queue.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melsalix.nviewer.R;

public class PrivacyProtectionPolicyActivity extends Activity {

	private WebView webview;
	private String url;
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.privacy_protection_policy);
		activity = this;
		webview = (WebView) findViewById(R.id.privacy_webview);
		
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);

		set = webview.getSettings();
		set.setDomStorageEnabled(true);

		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		set.setBuiltInZoomControls(true);
		set.setSupportZoom(true);
		
        webview.setWebChromeClient(new WebChromeClient());
		
		// The partner build shows its own policy page, all others the common one
		final String app_package_name = getApplicationContext().getPackageName();
		
		
		url = "";
		if(app_package_name.equals("com.videcon.smartviewer")){
			url = "https://www.partner-viewer.example/privacy-policy";

		} else {
			url = "http://policy.example/";
		}
		
		// The runnable reads the url field when it runs, after the branch above has set it.
		webview.postDelayed(new Runnable(){
			@Override
			public void run() {
				webview.loadUrl(url);
			}
		}, 500);

	}
	
	
}
