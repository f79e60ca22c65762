/*
 * Shows a full-screen popup with a loading message, centered over the activity's root layout.
 * create builds the window from the inflated layout; setText fills in the message, show displays
 * the popup and dismiss hides it.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixlador.teldenia.R;

public class LoadingPrompt {
	Context context;
	View parentView;
	View rootView;
	View promptView;
	TextView textTv;
	PopupWindow window;

	LoadingPrompt( Activity activity ) {
		context = activity;
		// The popup is anchored to this first content child when shown.
		parentView = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);// the root layout of current activity
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		rootView = LayoutInflater.from(context).inflate(R.layout.widget_loadingprompt, null, false );
	}
	public static LoadingPrompt create( Activity activity ) {
		LoadingPrompt dlg = new LoadingPrompt( activity );
		dlg.initDialog();
		return dlg;
	}
	/**
	 * Must run before show, setText or dismiss, since it creates the window and finds the text
	 * view they use; create does this.
	 */
	void initDialog() {
		window = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		promptView = rootView.findViewById(R.id.widget_loadingprompt);

		window.setFocusable(true);
		window.setOutsideTouchable(true);

		promptView.requestFocusFromTouch();

		textTv = (TextView) promptView.findViewById(R.id.widget_loadingprompt_text);

		// listen to key events without handling them
		promptView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
	}

	/**
	 * A null title keeps the current text but still makes the text view visible.
	 */
	public LoadingPrompt setText( String title ) {
		if (title != null) {
			this.textTv.setText(title);
		}
		this.textTv.setVisibility(View.VISIBLE);
		return this;
	}
	public LoadingPrompt setText() {
		return setText(null);
	}
	public void show() {
		window.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}
	public void dismiss() {
		window.dismiss();
	}
}
