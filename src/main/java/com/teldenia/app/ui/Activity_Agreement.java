/*
 * Shows the terms of use by loading a bundled HTML asset into the WebView from the shared webview
 * layout.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlador.teldenia.R;

public class Activity_Agreement extends Activity_Base{
	WebView browser = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRootView(R.layout.activity_webview);
		initView();
	}

	@Override
	void refreshDisplay(){
	}

	void initView(){
		setTitle("使用条款");
		
		browser = (WebView)findViewById(R.id.webView1);  
		// Setting a WebViewClient makes links inside the page open in this WebView rather than in
		// an outside browser.
		browser.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				
			}
		});
		
		browser.getSettings();
		browser.loadUrl("file:///android_asset/article_agreement.html");
		
	}

}
