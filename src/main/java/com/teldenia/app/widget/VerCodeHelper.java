/*
 * Runs a resend countdown on a TextView used to request a verification code. start() asks the
 * listener whether to proceed, then counts down 60 seconds with a Runnable reposted every second,
 * and refresh() rewrites the text and notifies the listener on each tick. lastTimeRecord is
 * static, so the start time is shared by all instances; prepare() uses it to resume a countdown
 * still in progress.
 */
package com.teldenia.app.widget;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.Date;
import java.util.Formatter;

public class VerCodeHelper {
	public interface Listener {
		boolean preExecute();
		void refreshUI(boolean start, TextView widget);
	}

	final static int COUNT_DOWN_RESET_VAL = 60;
	/**
	 * Start time in whole seconds since the epoch; -1 means no countdown has been recorded.
	 */
	static long lastTimeRecord = -1;
	TextView widget = null;
	Listener listener = null;
	SharedPreferences preferences = null;
	String textWaiting = "等待%d后重新发送";
	String textGetCode = "获取验证码";

	VerCodeHelper(TextView w, Listener l) {
		widget = w;
		listener = l;
	}
	public static VerCodeHelper create(TextView w, Listener l) {
		return new VerCodeHelper(w, l);
	}
	
	public VerCodeHelper prepare() {
		refresh();
		
		Date d = new Date();
		if (lastTimeRecord > 0) {
			if (lastTimeRecord+COUNT_DOWN_RESET_VAL > (d.getTime()/1000)) {
				// Example: recorded at 1000 s and now 1025 s gives t = 35; it resumes without
				// re-recording the start.
				int t = COUNT_DOWN_RESET_VAL - (int)( (d.getTime()/1000)  - lastTimeRecord );
				startCounter(t, false);
			}
		}
		return this;
	}

	/**
	 * Ignored while counting. If preExecute returns false, no countdown starts and no time is
	 * recorded.
	 */
	public void start() {
		if (counter > 0) {
			return ;
		}
		boolean start = true;
		if (listener != null) {
			start = listener.preExecute();
		}
		
		if (start) {
			startCounter(COUNT_DOWN_RESET_VAL, true);
		}
	}
	
	/**
	 * A time of zero or less does nothing; record is false when resuming so the original start
	 * time is kept.
	 */
	void startCounter(int time, boolean record) {
		if (time > 0) {
			counter = time;
			refresh();
			// a tick still queued from an earlier countdown is dropped, so one chain counts
			widget.removeCallbacks(countDown);
			widget.postDelayed(countDown, 1000);
			
			if (record) {
				Date d = new Date();
				lastTimeRecord = d.getTime()/1000;
			}
		}
	}

	Runnable countDown = new Runnable() {

		public void run() {
			// Decrements and reposts until counter reaches 0; the run at 0 only refreshes, leaving
			// the idle text.
			if (counter > 0) {
				counter--;
				widget.postDelayed(this, 1000);
			}
			refresh();
		}
	};
	
	/**
	 * Seconds remaining; 0 means idle, which is what start() and isRunning() test.
	 */
	int counter = 0;
	public VerCodeHelper setTextWaiting(String fmt) {
		textWaiting = fmt;
		return this;
	}
	
	public VerCodeHelper setTextGetCode(String text) {
		textGetCode = text;
		return this;
	}
	
	public boolean isRunning() {
		return counter>0;
	}

	public void refresh() {
		if (counter > 0) {
			// textWaiting must hold one integer placeholder such as %d, which receives counter.
			widget.setText(new Formatter().format(textWaiting, counter).toString());
		} else {
			widget.setText(textGetCode);
		}
		if (listener != null) {
			// The first argument is true only when idle.
			listener.refreshUI(counter==0, widget);
		}
	}

}
