/*
 * Shows the bundled help page in a WebView under the title set in initView. refreshDisplay is
 * empty because the content never changes.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlador.teldenia.R;

public class Activity_Help extends Activity_Base {

	WebView browser = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRootView(R.layout.activity_webview);
		initView();
	}

	void initView() {
		setTitle("使用帮助");
		browser = (WebView) findViewById(R.id.webView1);
		// Setting any WebViewClient makes clicked links load inside this WebView instead of an
		// external browser.
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
		browser.getSettings();

		browser.loadUrl("file:///android_asset/article_help.html");
	}
	
	@Override
	void refreshDisplay(){
		
	}
}
