/*
 * Lets the user set a temperature alarm range with a two-thumb bar, keeping min and max in the
 * shared config params as integers in tenths of a degree. initView first repairs stored values
 * that fall out of range, saving only when a repair happened, then maps both values to thumb
 * indices. Each thumb move maps the indices back, saves at once and redraws the labels.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.ixlador.teldenia.R;
import com.edmodo.rangebar.RangeBar;

public class Activity_TempAlarm extends Activity_BaseBLE {

	RangeBar rangeBar;
	TextView valText1, valText2;
	int curVal1, curVal2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRootView(R.layout.activity_tempalarm);
		initView();
		
	}

	@Override
	void refreshDisplay() {
		
	}
	
	// Values are stored in tenths of a degree
	void showTempVal(float val1, float val2) {
		valText1.setText(val1/10.f + "");
		valText2.setText(val2/10.f + "");
	}

	void initView() {
		setTitle("体温提醒");
		valText1 = (TextView)findViewById(R.id.textView1);
		valText2 = (TextView)findViewById(R.id.textView2);
		
		rangeBar = (RangeBar)findViewById(R.id.rangebar1);
		// 31 ticks give indices 0 to 30, so values span MIN to MIN + 30*STEP.
		rangeBar.setTickCount(31);
		
		curVal1 = Global.getInstance().getConfigParams().tempalarmValMin;
		curVal2 = Global.getInstance().getConfigParams().tempalarmValMax;
		boolean bSave = false;
		if(curVal1 < Config.TEMPERATURE_ALARM_MIN) {
			curVal1 = Config.TEMPERATURE_ALARM_MIN;
			Global.getInstance().getConfigParams().tempalarmValMin = curVal1;
			bSave = true;
		}
		// A max outside MIN..MAX is reset to 365, 36.5 degrees; the min is only checked from
		// below.
		if(curVal2 < Config.TEMPERATURE_ALARM_MIN || curVal2 > Config.TEMPERATURE_ALARM_MAX) {
			curVal2 = 365;
			Global.getInstance().getConfigParams().tempalarmValMax = curVal2;
			bSave = true;
		}
		if(bSave) {
			Global.getInstance().saveConfigParams();
		}
		
		showTempVal(curVal1, curVal2);
		
		// Integer division puts a value between steps on the lower tick.
		int curVal1Progress = (curVal1 - Config.TEMPERATURE_ALARM_MIN)/Config.TEMPERATURE_ALARM_STEP;
		int curVal2Progress = (curVal2 - Config.TEMPERATURE_ALARM_MIN)/Config.TEMPERATURE_ALARM_STEP;
		
		rangeBar.setThumbIndices(curVal1Progress, curVal2Progress);
		
		rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			
			@Override
			public void onIndexChangeListener(RangeBar rangeBar,
					int leftThumbIndex, int rightThumbIndex) {
				// Inverse of the index mapping; every change writes both values and saves
				// immediately.
				curVal1 = leftThumbIndex * Config.TEMPERATURE_ALARM_STEP + Config.TEMPERATURE_ALARM_MIN;
				curVal2 = rightThumbIndex * Config.TEMPERATURE_ALARM_STEP + Config.TEMPERATURE_ALARM_MIN;
				
				Global.getInstance().getConfigParams().tempalarmValMin = curVal1;
				Global.getInstance().getConfigParams().tempalarmValMax = curVal2;
				Global.getInstance().saveConfigParams();
				
				showTempVal(curVal1, curVal2);
			}
		});
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
}
