/*
 * Shows a live body-temperature reading from a service that watches the bracelet, and labels it
 * against configured alarm limits. When the service binds, this screen registers `listener`,
 * switches the service to temperature watching and starts scanning. Each `onUpdate` stores the
 * value in `curTemp` and calls `refreshDisplay`. `onPause` detaches the listener and a delayed
 * task in `onResume` attaches it again. Leaving by back or the home button goes through a
 * confirmation dialog, which can be turned off by a stored preference.
 */
package com.teldenia.app.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldenia.app.ble.app.TeldeniaBraceletWatcherService;
import com.teldenia.app.ble.app.TeldeniaBraceletWatcherService.LocalBinder;
import com.teldenia.app.ble.app.TeldeniaBraceletWatcherService.OnEventListener;
import com.teldenia.app.ble.app.TeldeniaBraceletWatcherService.TemperatureWatcher;
import com.teldenia.app.common.Global;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ilmen.commonlib.utils.ScreenUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Activity_TempMonitor extends Activity_Base {
	/**
	 * `temperatureTv` shows the rounded reading and `tempSuggestion` shows the low/high/normal
	 * label that flickers while the reading is out of range.
	 */
	TextView temperatureTv ,tempSuggestion;
	ObjectAnimator flickerOA1;
	TeldeniaBraceletWatcherService service = null;
	/**
	 * Starts at -1 so `refreshDisplay` treats the screen as still reading until the first positive
	 * value arrives.
	 */
	float curTemp = -1	;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRootView(R.layout.activity_tempmonitor);
		
		getActionBarHelper().setBackButton(false);
		getActionBarHelper().setActionBarFloating(true) ;
		getActionBarHelper().setBackgroundDrawable(R.drawable.widget_actionbar_transparent_bg);
		
		
		getActionBarHelper().setActionBarTitle("体温监测", false,Color.parseColor("#ffffff"));
		
		// The left home icon goes through the same confirmation as the back key, unless the user
		// has ticked the box that turns the hint off.
		getActionBarHelper().addActionBarMenuLeft(R.drawable.ic_home2, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!checkNotHintAgain())
					showBackHintDialog() ;
				else
					finish() ;
			}
		}) ;
		
		initView() ;

		// Binding is asynchronous, so `service` stays null until `onServiceConnected`; every use
		// of it below checks for null or runs in that callback.
		Intent intent = new Intent(getActivity(), TeldeniaBraceletWatcherService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

		isTemperatureNormal = true;
		
		// Fades the label from opaque to clear and back over 1000 ms, looping forever;
		// `refreshDisplay` starts it only when the reading turns abnormal.
		flickerOA1 = ObjectAnimator.ofFloat(tempSuggestion, "alpha", 1, 0,1);
		flickerOA1.setRepeatCount(ValueAnimator.INFINITE);
		flickerOA1.setDuration(1000);
		flickerOA1.setAutoCancel(true);
		flickerOA1.setInterpolator(new DecelerateInterpolator());
	}	
	
void initView(){
	temperatureTv = (TextView)findViewById(R.id.textView1);
	tempSuggestion =(TextView)findViewById(R.id.textView3) ;
	tempSuggestion.setText("");
}
	
/**
 * Set one minute after connecting so that the next reading narrows the watcher's min/max range
 * around itself, once.
 */
boolean reCalMinMax = false;	
ServiceConnection connection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((LocalBinder) binder).getService();
		service.setOnEventListener(listener);
		// Switches the service to temperature watching before the cast to `TemperatureWatcher`
		// below, which depends on that watcher being the current one.
		service.setTemperatureWatcher() ;
		((TemperatureWatcher)service.getWatcher()).resetTempMinMax() ;
		service.scanCmd(true);
		
		// 1*60*1000 = 60000 ms, so the range is narrowed one minute after binding.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				reCalMinMax = true;
			}
		}, 1*60*1000);
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
};

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs 500 ms later and only if the service is already bound; it re-attaches the listener
		// that `onPause` cleared and restarts scanning. On the first resume `service` is usually
		// still null, and `onServiceConnected` does the same setup instead.
		this.getDefaultHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (service != null)
				{
					service.setTemperatureWatcher();
					service.setOnEventListener(listener);
					service.scanCmd(true);
				}				
			}
		}, 500) ;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaching the listener stops readings from reaching the views while the screen is
		// paused; scanning itself is not stopped here.
		if (service != null)
			service.setOnEventListener(null);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Scanning and the alarm are stopped, and the service unbound, only if the binding ever
		// completed; exceptions from unbinding are ignored.
		if (service != null)
		{
			service.scanCmd(false);	
			service.cancelAlarm();
			try {
				unbindService(connection);
			} catch (Exception e) {}
		}
	}

	OnEventListener listener = new OnEventListener() {
		
		@Override
		public void onUpdate(float val) {
			// Each reading counts as activity, so the global auto-exit countdown restarts.
			Global.getInstance().resetAutoExitCounter() ;
			curTemp = val;
			
			// The new range is the watcher's range clipped to the reading ±1.0, so it can only
			// shrink. For example, with min 30, max 40 and a reading of 36.5, the bounds become
			// 35.5 and 37.5. With min 36, max 40 and a reading of 36.5, min stays 36 and max
			// becomes 37.5.
			if (reCalMinMax){
				reCalMinMax = false;
				TemperatureWatcher watcher = (TemperatureWatcher) service.getWatcher();
				float min= watcher.getTempMin(),max = watcher.getTempMax();
				float calMin = val - 1.0f,calMax = val + 1.0f;
				min = min>calMin?min:calMin;
				max = max<calMax?max:calMax;
				watcher.setTempMinMax(min, max);			
			}

			refreshDisplay();
		}
	};
	
	boolean isTemperatureNormal ;
	@Override
	void refreshDisplay() {
		// Keeps the previous state so that the flicker animation changes only when the state
		// flips, not on every reading.
		final boolean isTemperatureNormalSaved = isTemperatureNormal ;
		if (curTemp > 0) {
			// Rounds half-up to one decimal for display only; for example 36.46 shows as 36.5. The
			// comparisons below use the unrounded `curTemp`.
			BigDecimal bd2 = new BigDecimal(curTemp);
			float val = bd2.setScale(1,   RoundingMode.HALF_UP).floatValue() ;	
			temperatureTv.setText(val + "");
			
			((TextView) findViewById(R.id.textView2)).setText("  正在监测体温");
			findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
			
			// The alarm limits are stored in tenths of a degree; for example 360 becomes 36.0. A
			// reading equal to either limit counts as normal.
			float tempMin = Global.getInstance().getConfigParams().tempalarmValMin/10f;
			float tempMax = Global.getInstance().getConfigParams().tempalarmValMax/10f;
			if (curTemp < tempMin) {
				// 偏低
				tempSuggestion.setText("偏低");
				isTemperatureNormal = false;
				tempSuggestion.setTextColor(Color.parseColor("#FAFF5959"));
				
			}else if (curTemp > tempMax) {
				// 偏高
				tempSuggestion.setText("偏高");
				isTemperatureNormal = false;
				tempSuggestion.setTextColor(Color.parseColor("#FAFF5959"));
			} else {
				tempSuggestion.setText("正常");
				isTemperatureNormal = true;
				tempSuggestion.setTextColor(Color.parseColor("#DDFFFFFF"));
			}
		} else {
			((TextView) findViewById(R.id.textView2)).setText("  正在读取温度");
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
			isTemperatureNormal = true;
		}

		// Going from normal to abnormal starts the looping flicker. Going back to normal runs a
		// zero-length animator that sets the label fully opaque at once.
		if (isTemperatureNormalSaved != isTemperatureNormal){
			if (isTemperatureNormal)
				ObjectAnimator.ofFloat(tempSuggestion, "alpha", 1).setDuration(0).start(); 
			else
				flickerOA1.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// While the hint is still enabled, the back key shows the dialog and returns false without
		// reaching the superclass, so the activity stays open until the dialog's button is
		// pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!checkNotHintAgain())
				showBackHintDialog() ;
			else
				result = super.onKeyDown(keyCode, event);
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}

	/**
	 * Builds the dialog content in code: a message above a row holding a checkbox and its label.
	 * The message says monitoring keeps running with the screen off or the app minimized, and that
	 * going back ends it. The positive button closes the screen.
	 */
	void showBackHintDialog(){
		LinearLayout ll1 = new LinearLayout(getActivity()) ;
		ll1.setOrientation(LinearLayout.VERTICAL) ;
		
		TextView tv1 = new TextView(getActivity()) ;
		tv1.setText("关闭屏幕或最小化应用，体温监测仍会运行，返回操作将退出体温监测") ;
		ll1.addView(tv1) ;
		
		LinearLayout ll2 = new LinearLayout(getActivity()) ;
		ll2.setOrientation(LinearLayout.HORIZONTAL) ;
		ll1.addView(ll2) ;
		
		final CheckBox cb1 = new CheckBox(getActivity()) ;
		TextView tv2 = new TextView(getActivity()) ;
		tv2.setText("不再提醒") ;
		ll2.addView(cb1) ;
		ll2.addView(tv2) ;
		
		// Top padding comes from the shared dialog dimension and bottom padding is 15 dp, so the
		// message lines up with other dialogs above the checkbox row.
		tv1.setPadding(0, getActivity().getResources().getDimensionPixelSize(R.dimen.widget_dialog_content_message_paddingtop), 0,(int)ScreenUtils.dpToPx(getActivity(), 15f)) ;
		tv1.setTextAppearance(getActivity(), R.style.widget_dialog_content_message) ;
		
		Dialog.create(getActivity())
			.setContentView(ll1)
			.negativeButton()
			.positiveButton("返回", new Dialog.OnClickListener() {
				
				@Override
				public boolean onClick(Dialog dlg) {
					// The checkbox is read only when the user confirms, so cancelling never stores
					// the preference.
					boolean notHint = cb1.isChecked() ;
					if (notHint)
						setNotHintAgain() ;
					
					dlg.dismiss() ;
					
					finish() ;
					 
					return false;
				}
			}).show() ;
	}
	
	void setNotHintAgain(){
		// The same key is read by `checkNotHintAgain`; once it is set, both exit paths close the
		// screen without the dialog.
		PreferencesUtils.putBoolean(getActivity(), "Activity_TempMonitor_NotHintAgain", true) ;
	}
	
	boolean checkNotHintAgain(){
		return PreferencesUtils.getBoolean(getActivity(), "Activity_TempMonitor_NotHintAgain") ;
	}
}
