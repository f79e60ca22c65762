/*
 * Distance-alert screen. It binds to the bracelet watcher service, switches it to the anti-lost
 * watcher with the idle alarm on, and starts scanning. Signal readings from the service arrive
 * through the listener and choose one of the strength images. The toggle saves the antilost flag
 * to the global config. Back presses, from the hardware key or the action bar, show a confirmation
 * dialog unless the user has chosen not to be reminded. Scanning and the alarm are stopped in
 * onDestroy, not in onPause.
 */
package com.teldenia.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teldenia.app.ble.app.TeldeniaBraceletWatcherService;
import com.teldenia.app.common.Global;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.PreferencesUtils;
import com.ilmen.commonlib.utils.ScreenUtils;

public class Activity_AntiLost extends Activity_Base{
	ToggleButton toggleButton;
	ImageView rssiIndicator;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRootView(R.layout.activity_antilost);
		initView();
		
		// The action bar floats over the content with a transparent background.
		getActionBarHelper().setActionBarFloating(true);
		getActionBarHelper().setBackgroundDrawable(R.drawable.widget_actionbar_transparent_bg);
		
		Intent intent = new Intent(getActivity(), TeldeniaBraceletWatcherService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running. The actual setup
		// waits for onServiceConnected.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	void refreshDisplay(){
		TextView text = ((TextView)findViewById(R.id.textView1));
		text.setText("");
		int level = 0;
		// Higher readings give lower levels. For example, -65 fails the -50 and -60 tests, passes
		// the -70 test and gives level 2, which is the third image. The starting value of 0 gives
		// level 0.
		if(rssi > -50.0f){
			level = 0;
		}else if(rssi > -60.0f){
			level = 1;
		}else if(rssi > -70.0f){
			level = 2;
		}else if(rssi > -85.0f){
			level = 3;
		}else if(rssi > -90f){
			level = 4;
		}else{
			level = 5;
		}
		// The images run from strongest to weakest, and levels 4 and 5 share the same image.
		int[] image_ids = new int[]{
				R.drawable.activity_antilost_p1_5, R.drawable.activity_antilost_p1_4, R.drawable.activity_antilost_p1_3,
				R.drawable.activity_antilost_p1_2, R.drawable.activity_antilost_p1_1, R.drawable.activity_antilost_p1_1};
		if(level > (image_ids.length - 1)){
			level = image_ids.length - 1;
		}
		rssiIndicator.setImageResource(image_ids[level]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause detaches the listener, so this puts it back and restarts the scan 500 ms after
		// resuming. On the first resume the service may not be bound yet. In that case nothing
		// happens here and onServiceConnected does the setup.
		getDefaultHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(service != null){
					service.setOnEventListener(listener);
					service.setAntiLostWatcher();
					service.getWatcher().enableAlarmOnIdle(true);
					service.scanCmd(true);
				}
			}
		}, 500);
		
		getActionBarHelper().setOnBackButtonClickListener(new ActionBarHelper.OnBackButtonClickListener() {
			@Override
			public boolean onBackButtonClick() {
				// This returns true only when the confirmation dialog was shown. Otherwise the
				// action bar's default back handling runs.
				boolean handled = false;
				if(Activity_AntiLost.this.checkNotHintAgain() == false){
					showBackHintDialog();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the listener is detached while paused. Scanning and the idle alarm keep running in
		// the service while the screen is hidden.
		if(service != null){
			service.setOnEventListener(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Scanning and the alarm stop before unbinding, if the service connected. The binding is
		// always released, and an unbind failure is ignored.
		if(service != null){
			service.scanCmd(false);
			service.cancelAlarm();
			service.getWatcher().enableAlarmOnIdle(false);
		}
		try{
			unbindService(connection);
		}catch(Exception e){
		}
	}
	
	void initView(){
		setTitle("距离提醒");
		toggleButton = (ToggleButton)findViewById(R.id.toggleButton1);
		int antilost = Global.getInstance().getConfigParams().antilost;
		// Only a stored value of 1 shows the toggle as checked.
		toggleButton.setChecked(antilost == 1);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change writes 1 or 0 and saves the config right away.
				Global.getInstance().getConfigParams().antilost = isChecked ? 1 : 0;
				Global.getInstance().saveConfigParams();
			}
		});
		rssiIndicator = (ImageView)findViewById(R.id.imageView1);
		
	}
	
	/**
	 * This stays null until the connection callback fills it, so every use checks it first.
	 */
	TeldeniaBraceletWatcherService service = null;
	
	/**
	 * Holds the latest reading from the service and is read by refreshDisplay.
	 */
	float rssi = 0.0f;
	
	TeldeniaBraceletWatcherService.OnEventListener listener = new TeldeniaBraceletWatcherService.OnEventListener() {
		
		@Override
		public void onUpdate(float rssi) {
			// Every reading resets the global auto-exit counter before the display is redrawn.
			Global.getInstance().resetAutoExitCounter();
			Activity_AntiLost.this.rssi = rssi;
			refreshDisplay();
		}
	};
	
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast only works because the service returns its LocalBinder from binding.
			service = ((TeldeniaBraceletWatcherService.LocalBinder)binder).getService();
			service.setOnEventListener(listener);
			service.setAntiLostWatcher();
			service.getWatcher().enableAlarmOnIdle(true);
			service.scanCmd(true);
		}
	};
	
	
	
	
	//Show Back Hint
	void showBackHintDialog(){
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);

		TextView tvdes = new TextView(getActivity());
		tvdes.setText("关闭屏幕或最小化应用，距离提醒仍会运行，返回操作将退出距离提醒");
		view.addView(tvdes);
		
		LinearLayout checkbar = new LinearLayout(getActivity());
		checkbar.setOrientation(LinearLayout.HORIZONTAL);
		view.addView(checkbar);
		
		// It is final so the positive-button callback can read its state when the dialog closes.
		final CheckBox checkbox = new CheckBox(getActivity());
		TextView tvhint = new TextView(getActivity());
		tvhint.setText("不再提醒");
		checkbar.addView(checkbox);
		checkbar.addView(tvhint);
		
		tvdes.setPadding(0, getActivity().getResources().getDimensionPixelSize(R.dimen.widget_dialog_content_message_paddingtop), 0, (int)ScreenUtils.dpToPx(getActivity(), 15));
		tvdes.setTextAppearance(getActivity(), R.style.widget_dialog_content_message);

		Dialog.create(getActivity())
		.setContentView(view)
		.negativeButton()
		.positiveButton("返回", new Dialog.OnClickListener() {
			@Override
			public boolean onClick(Dialog dlg) {
					
					// The preference is written only when the box is checked and Return is
					// pressed. The negative button just closes the dialog and leaves the screen
					// open.
					boolean check = checkbox.isChecked();
					if(check){
						setNotHintAgain();
					}
					dlg.dismiss();
					Activity_AntiLost.this.finish();
					return false;
			}
		})
		.show();
	}
	
	/**
	 * This writes the same key that checkNotHintAgain reads, and nothing here clears it again.
	 */
	void setNotHintAgain(){
		PreferencesUtils.putBoolean(getActivity(), "Activity_AntiLost_NotHintAgain", true);
	}
	boolean checkNotHintAgain(){
		return PreferencesUtils.getBoolean(getActivity(), "Activity_AntiLost_NotHintAgain");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the dialog is shown, super.onKeyDown is skipped, so the activity does not run its
		// default back action and handled stays false. All other keys, and back presses once the
		// hint is turned off, go to the superclass.
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(checkNotHintAgain() == false){
				showBackHintDialog();
			}else{
				handled = super.onKeyDown(keyCode, event);
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	//Debug
	static final boolean DEBUG_SHOW_RSSI_ENABLE = false;
}
