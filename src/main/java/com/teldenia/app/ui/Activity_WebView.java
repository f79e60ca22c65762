/*
 * Shows the page given by the `url` intent extra in a WebView under the title from `title`, with a
 * loading prompt while it loads. If the `dialog` extra is true, a one-time message dialog with
 * `dialogMessage` appears after the first page finishes. Back, from either the key or the action
 * bar, steps through WebView history before leaving.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.Dialog;
import com.teldenia.app.widget.LoadingPrompt;
import com.ixlador.teldenia.R;

public class Activity_WebView extends Activity_Base {
	String url = "", title = "";
WebView browser = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRootView(R.layout.activity_webview);

		// The extras are read before `initView`, which uses `title` for the screen title.
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");

		initView();
		
		// Read before the delayed load below is posted, so `onPageFinished` sees the flag on the
		// first page.
		dialog = getIntent().getBooleanExtra("dialog", false) ;
		
		getActionBarHelper().setOnBackButtonClickListener(new ActionBarHelper.OnBackButtonClickListener() {
			
			@Override
			public boolean onBackButtonClick() {
				// Returns true when it consumed the click by navigating back in history; false
				// leaves the click to the action bar's default handling.
				if (browser.canGoBack())
				{
					browser.goBack() ;
					return true;
				}
				else 
					return false;
			}
		}) ;
		
		// Created before the delayed load because `onPageFinished` dismisses it unconditionally.
		// Loading starts 200 ms later, and the prompt is shown only if the activity is resumed by
		// then; the page loads either way.
		loadPrompt = LoadingPrompt.create(getActivity()).setText() ;
		this.getDefaultHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (isActivityResumed())
					loadPrompt.show() ;
				 browser.loadUrl(url);
			}
		}, 200) ;
	}

	void initView(){
		setTitle(title) ;

		browser = (WebView) findViewById(R.id.webView1);
		
		
		browser.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				loadPrompt.dismiss() ;
				
				// The flag is cleared at once, so later page loads inside the same screen never
				// show the dialog again.
				if (dialog)
				{
					dialog = false ;
					
					Dialog.create(getActivity())
					.message(getIntent().getStringExtra("dialogMessage"))
					.positiveButton("确定", new Dialog.OnClickListener() {
						
						@Override
						public boolean onClick(Dialog dlg) {
							return true;
						}
					})
					.show() ;
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// Any load error also shows a short "load failed, please retry" toast.
				Toast.makeText(getActivity(), "加载失败，请重试", Toast.LENGTH_SHORT).show() ;
			}}) ;
		
		browser.getSettings().setJavaScriptEnabled(true);
		}

	@Override
	void refreshDisplay() {
	}
	LoadingPrompt loadPrompt ; 
	boolean dialog ;
	@Override
	public void onBackPressed() {
		
		if (browser.canGoBack())
		{
			browser.goBack() ;
		}
		else 
			super.onBackPressed();
	}

}
