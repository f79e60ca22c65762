/*
 * Gets the system vibrator from the given context; each vibrate call runs it for 800 milliseconds.
 */
package com.teldenia.app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;

public class VibrateHelper {
	Vibrator vb;
	Handler handler;

	public VibrateHelper(Context cxt) {
		vb = (Vibrator) cxt.getSystemService(Context.VIBRATOR_SERVICE);
		handler = new Handler();
	}

	public void vibrate() {
		vb.vibrate(800);
	}
}
