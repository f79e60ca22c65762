/*
 * A settings screen for the long-sitting reminder. It loads the enable flag, the interval and the
 * start and end times from the shared config returned by Global, shows them in a toggle, a seek
 * bar and two hour-only time dialogs, and saves each change at once through saveConfigParams.
 * Times are stored as seconds from midnight and shown as HH:mm in GMT, so 32400 reads 09:00.
 * isFormDirty records any change, and onDestroy then shows a toast.
 */
package com.teldenia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Activity_LongSitting extends Activity_BaseBLE {

	/**
	 * The formatter and calendar are static and shared by every instance, and the dialogs reuse
	 * CALENDAR_HM each time they open.
	 */
	static SimpleDateFormat FORMAT_HM = new SimpleDateFormat("HH:mm");

	static Calendar CALENDAR_HM;
	static {
		// GMT makes seconds-from-midnight read back as the plain wall-clock hour. For example,
		// 79200 seconds gives HOUR_OF_DAY 22 with no shift from the device zone.
		FORMAT_HM.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
		CALENDAR_HM = Calendar.getInstance(TimeZone.getTimeZone("GMT+0:00"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRootView(R.layout.activity_longsitting);
		initMenu();
		initView();
	}

	void initMenu() {
	}

	TextView valText;
	SeekBar seekBar;
	TextView toggleButtonText;
	ToggleButton toggleButton;
	boolean isFormDirty = false;

	/**
	 * Besides the number, this reveals R.id.textView2, which is found directly on the activity
	 * here and not under a list item.
	 */
	void showTimeVal(int val) {
		valText.setText("" + val);
		findViewById(R.id.textView2).setVisibility(View.VISIBLE);
	}

	void initView() {
		
		setTitle("久坐提醒");
		
		toggleButton = (ToggleButton) findViewById(R.id.toggleButton1);
		toggleButtonText = (TextView) findViewById(R.id.listitem3).findViewById(R.id.textView1);
		
		boolean bEnable = Global.getInstance().getConfigParams().longsittingEnable;
		toggleButton.setChecked(bEnable);
		toggleButtonText.setText(bEnable?"已开启":"已关闭");
		// The listener is attached after setChecked, so loading the stored state neither saves nor
		// marks the form dirty.
		toggleButton.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {				
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Global.getInstance().getConfigParams().longsittingEnable = isChecked;
						Global.getInstance().saveConfigParams();
						toggleButtonText.setText(isChecked?"已开启":"已关闭");
						isFormDirty = true;
						// The enable flag is already saved before this prompt appears. Only the
						// positive button sets braceletViberation to 1, so the reminder can stay
						// enabled while vibration remains 0.
						if (isChecked && Global.getInstance().getConfigParams().braceletViberation == 0) {
						    Dialog.create(getActivity()).message("使用久坐提醒功能需要开启手环震动，您确定要开启震动吗?")
						    .negativeButton().
							positiveButton("确定", new Dialog.OnClickListener(){
									@Override
									public boolean onClick(Dialog dlg) {
										Global.getInstance().getConfigParams().braceletViberation = 1;
										Global.getInstance().saveConfigParams();
										return true;
									}
							}).show();
						}
					}
				}
		);
		
		valText = (TextView) findViewById(R.id.textView1);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// A max of 59 gives 60 positions, matching the 60 values the listener maps to.
		seekBar.setMax(59);
		int val = Global.getInstance().getConfigParams().longsitting;
		showTimeVal(val);
		// This is the inverse of the listener's mapping. Integer division truncates any stored
		// value that falls between steps.
		val = (val - Config.LONGSITING_TIME_MIN) / Config.LONGSITING_TIME_STEP;
		seekBar.setProgress(val);
		
		// It is attached after setProgress, so showing the stored value does not write config or
		// set isFormDirty.
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					// progress 0..59 maps to 1..60 minutes
					public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
						int val = Config.LONGSITING_TIME_MIN + (progress * Config.LONGSITING_TIME_STEP);
						Global.getInstance().getConfigParams().longsitting = val;
						// Config is saved on every progress change while dragging, not just when
						// the drag ends.
						Global.getInstance().saveConfigParams();
						isFormDirty = true;
						showTimeVal(val);
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				}
		);
		
		findViewById(R.id.listitem1).setOnClickListener(
				new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						Global.ConfigParams cp = Global.getInstance().getConfigParams();
						final CustomTimePicker tp = new CustomTimePicker(getActivity());
						// An increment of 0 leaves the minute spinner holding only "00", so only
						// whole hours can be picked.
						tp.setMinuteIncrement(0);
						Date d = new Date();
						d.setTime(cp.longsittingStartTime * 1000L);
						CALENDAR_HM.setTime(d);
						tp.setCurrentHour(CALENDAR_HM.get(Calendar.HOUR_OF_DAY));
						// The pending value is preset to the stored hour, so confirming without
						// touching the picker keeps that hour but drops its minutes. For example,
						// 34200 (09:30) becomes 32400.
						startTime = CALENDAR_HM.get(Calendar.HOUR_OF_DAY) * 3600;
						tp.setIs24HourView(true);
						tp.setOnTimeChangedListener(
								new TimePicker.OnTimeChangedListener() {			  
									@Override
									public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
										// With an increment of 0 the logged minute is always 0.
										LogUtils.getInstance().log(""+hourOfDay+", "+(minute * tp.getMinuteIncrement()));
										// minute is the spinner index, which is 0 here because the
										// spinner has a single entry.
										startTime = hourOfDay * 3600 + minute * 60;
									}
								}
						);
						Dialog.create(getActivity()).setContentView(tp).negativeButton()
						.positiveButton("确定", new Dialog.OnClickListener(){
							@Override
							public boolean onClick(Dialog dlg) {
								// Equal times are rejected as well. Either way the click handler
								// returns true, and the toast branch leaves config unchanged.
								if (cp.longsittingEndTime <= startTime) {
									Toast.makeText(getActivity(), "起始时间必须小于结束时间", Toast.LENGTH_SHORT).show();
								} else {
									cp.longsittingStartTime = startTime;
									Global.getInstance().saveConfigParams();
									isFormDirty = true;
									refreshDisplay();
								}
								return true;
							}			
						})
						.setTitle("开始时间").modal(false).show();		
					}
				}
		);
		
		findViewById(R.id.listitem2).setOnClickListener(
				new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						Global.ConfigParams cp = Global.getInstance().getConfigParams();
						final CustomTimePicker tp = new CustomTimePicker(getActivity());
						tp.setMinuteIncrement(0);
						Date d = new Date();
						d.setTime(cp.longsittingEndTime * 1000L);
						CALENDAR_HM.setTime(d);
						tp.setCurrentHour(CALENDAR_HM.get(Calendar.HOUR_OF_DAY));
						endTime = CALENDAR_HM.get(Calendar.HOUR_OF_DAY) * 3600;
						tp.setIs24HourView(true);
						tp.setOnTimeChangedListener(
								new TimePicker.OnTimeChangedListener() {			  
									@Override
									public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
										LogUtils.getInstance().log(""+hourOfDay+", "+(minute * tp.getMinuteIncrement()));
										endTime = hourOfDay * 3600 + minute * 60;
									}
								}
						);
						
						Dialog.create(getActivity()).setContentView(tp).negativeButton()
						.positiveButton("确定", new Dialog.OnClickListener(){
							@Override
							public boolean onClick(Dialog dlg) {
								// This mirrors the start-time check. It compares the pending end
								// against the stored start, so both bounds are kept strictly
								// ordered.
								if (endTime <= cp.longsittingStartTime) {
									Toast.makeText(getActivity(), "结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
								} else {
									cp.longsittingEndTime = endTime;
									Global.getInstance().saveConfigParams();
									isFormDirty = true;
									refreshDisplay();
								}
								return true;
							}			
						})
						.setTitle("结束时间").modal(false).show();		
					}
				}
		);
		
	}

	/**
	 * Reads both stored times from config and writes them as HH:mm into each list item's
	 * textView2.
	 */
	@Override
	void refreshDisplay() {
		Global.ConfigParams cp = Global.getInstance().getConfigParams();
		Date d = new Date();
		d.setTime(cp.longsittingStartTime * 1000L);
		TextView tv = (TextView) findViewById(R.id.listitem1).findViewById(R.id.textView2);
		tv.setText(FORMAT_HM.format(d));
		d = new Date();
		d.setTime(cp.longsittingEndTime * 1000L);
		tv = (TextView) findViewById(R.id.listitem2).findViewById(R.id.textView2);
		tv.setText(FORMAT_HM.format(d));
	}
	

	/**
	 * These hold a dialog's pending choice in seconds from midnight. They are only copied into
	 * config when the positive button passes its check.
	 */
	int startTime;
	int endTime;
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The toast appears only if at least one control changed config during this screen's life.
		if (isFormDirty) {
			Toast.makeText(getActivity(), "设置成功，同步后生效", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A TimePicker whose minute spinner can be limited to fixed steps. It reaches the platform's
	 * internal minute NumberPicker by reflection.
	 */
	class CustomTimePicker extends TimePicker {

		public CustomTimePicker(Context context) {
			super(context);
		}

		public CustomTimePicker(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		/**
		 * This defaults to 1 until setMinuteIncrement is called. It is read back only for the
		 * logged minute.
		 */
		int minuteIncrement = 1;
		
		int getMinuteIncrement() {
			return minuteIncrement;
		}
		
		// Restricts the internal minute spinner to multiples of inc; inc <= 0 leaves only "00"
		void setMinuteIncrement(int inc) {
			minuteIncrement = inc;

			
			try {

				// If the internal id lookup or the cast fails, the exception is printed and the
				// picker keeps its normal minute range.
				Class<?> classForName = Class.forName("com.android.internal.R$id");
				java.lang.reflect.Field field = classForName.getField("minute");
				NumberPicker mMinuteSpinner = (NumberPicker) findViewById(field.getInt(null));
				mMinuteSpinner.setMinValue(0);
				java.util.List<String> displayedValues = new java.util.ArrayList<String>();
				if (minuteIncrement > 0) {
					// An increment of 15 gives a max index of 3 and the labels 00, 15, 30, 45, so
					// the picker reports indices and not real minutes.
					mMinuteSpinner.setMaxValue((60 / minuteIncrement) - 1);
					for (int i = 0; i < 60; i += minuteIncrement) {
						displayedValues.add(String.format("%02d", i));
					}
				} else {
					mMinuteSpinner.setMaxValue(0);
					displayedValues.add("00");
				}
				mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
}
