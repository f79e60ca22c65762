/*
 * Builds a three-button bar pinned to the bottom of a given RelativeLayout overlay and turns
 * button taps into item clicks for a subclass. The constructor highlights the button matching the
 * index passed in. onClick maps each button id to position 0–2 and calls the subclass's
 * onItemClick with a null parent, so implementations must not rely on the AdapterView argument.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlador.teldenia.R;

public abstract class MainNavigator implements AdapterView.OnItemClickListener, View.OnClickListener {
	LinearLayout widget = null;
	/**
	 * Index given to the constructor; any value other than 0, 1 or 2 highlights no button.
	 */
	int activeInd = -1;

	/**
	 * Inflates the bar with the navigator1_height dimension as its height, adds it to the overlay,
	 * highlights one button and routes all three buttons to onClick.
	 */
	@SuppressWarnings("deprecation")
	public MainNavigator(Activity activity, RelativeLayout overlay, int ind) {

		widget = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.main_navigator, null);
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.navigator1_height));
		pm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		widget.setLayoutParams(pm);
		overlay.addView(widget);
		
		int colorHighLight = activity.getResources().getColor(R.color.main_navigator_pressed);
		
		// srcId stays -1 for indexes other than 0–2; generated resource ids are positive, so the
		// check below then skips highlighting.
		int srcId = -1;
		switch (ind) {
		case 0:
			srcId = R.id.button1;
			break;
		case 1:
			srcId = R.id.button2;
			break;
		case 2:
			srcId = R.id.button3;
			break;
		default:
			break;
		}

		if (srcId > 0) {
			View item = widget.findViewById(srcId);
			item.setBackgroundColor(colorHighLight);
		}

		widget.findViewById(R.id.button1).setOnClickListener(this);
		widget.findViewById(R.id.button2).setOnClickListener(this);
		widget.findViewById(R.id.button3).setOnClickListener(this);

		this.activeInd = ind;
	}

	@Override
	public void onClick(View v) {
		// An unknown view id leaves position -1 and id 0, and these are still forwarded to
		// onItemClick.
		int position = -1;
		int id = 0;
		switch (v.getId()) {
		case R.id.button1:
			position = 0;
			id = R.id.button1;
			break;
		case R.id.button2:
			position = 1;
			id = R.id.button2;
			break;
		case R.id.button3:
			position = 2;
			id = R.id.button3;
			break;
		default:
			break;
		}
		onItemClick(null, v, position, id);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the bar also gives up its space in the overlay.
	 */
	public void hide() {
		widget.setVisibility(View.GONE);
	}
	
	public void show() {
		widget.setVisibility(View.VISIBLE);
	}
}
