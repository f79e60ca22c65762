package com.teldenia.app.ui;

import android.os.Bundle;

import com.teldenia.app.common.Global;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.DatePicker;
import com.ixlador.teldenia.R;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.LogUtils;

import java.math.BigDecimal;

/**
 * Temperature graph screen. It adds the live reading, a status line, and max, average and min
 * values to the base graph display.
 */
public class Activity_GraphTemperature extends Activity_GraphBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		graphView.loadUrl("file:///android_asset/healthgraph_temperature.html");
	}

	@Override
	void initView() {
		super.initView();
		setTitle("温度");
	}

	@Override
	void refreshDisplay() {
		super.refreshDisplay();
		// With no live reading the text stays empty, and the status check uses 34.
		float topText3Val = 34;
		if (HistDataModel.getInstance().getRTData() != null) {
			topText3Val = HistDataModel.getInstance().getRTData()
					.getValueTemperature();
			// This truncates to one decimal without rounding, so 36.78 shows as 36.7.
			float shownVal = ((int) (topText3Val * 10)) / 10F;
			topText3.setText(shownVal + "");
		} else {
			topText3.setText("");
		}

		// The alarm limits are stored in tenths, so 372 becomes 37.2.
		float stdTempMin = Global.getInstance().getConfigParams().tempalarmValMin / 10F;
		float stdTempMax = Global.getInstance().getConfigParams().tempalarmValMax / 10F;
		if (topText3Val < stdTempMin) {
			topText5.setText("当前状态:偏低");
		} else if (topText3Val > stdTempMax) {
			topText5.setText("当前状态:偏高");
		} else {
			topText5.setText("当前状态:正常");
		}

		if (dataSource.size() > 0) {
			float v1 = 9999;
			float v2 = -9999;
			float v3 = 0;
			float accV = 0;
			for (Float fv : dataSource) {
				float fval = fv;
				// The minimum ignores values below 34, and the average counts only values above
				// 34. A value of exactly 34 counts for min and max but not for the average.
				if (fval < v1 && fval >= 34)
					v1 = fval;
				if (fval > v2)
					v2 = fval;
				if (fval > 34) {
					v3 += fval;
					accV += 1;
				}
			}

			// A sentinel still in place means no value qualified. It becomes 0 and is then raised
			// to 34 below.
			if (v1 > 1000)
				v1 = 0;
			if (v2 < 0)
				v2 = 0;
			if (accV == 0)
				accV = 1;
			v3 = v3 / accV;

			BigDecimal b = new BigDecimal(v2);
			v2 = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			b = new BigDecimal(v1);
			v1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			b = new BigDecimal(v3);
			v3 = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			if (v1 < 34)
				v1 = 34;
			if (v3 < 34)
				v3 = 34;
			if (v2 < 34)
				v2 = 34;

			bottomItemGroup[0][1].setText(v2 + "");
			bottomItemGroup[1][1].setText(v3 + "");
			bottomItemGroup[2][1].setText(v1 + "");

			Gson gson = new Gson();
			String v = gson.toJson(dataSource);
			// The page gets the series as a quoted string followed by the two limits as numbers:
			// drawGraph('[...]',36.0,37.2).
			v += "',";
			v += stdTempMin;
			v += ",";
			v += stdTempMax;
			LogUtils.getInstance().log("javascript:drawGraph('" + v + ")");
			graphView.loadUrl("javascript:drawGraph('" + v + ")");
		}
	}

	@Override
	public float getValue(HistData histData) {
		return histData.getValueTemperature();
	}

	@Override
	void customSetRootView() {
		setRootView(R.layout.activity_healthgraph_temperature);

	}

	@Override
	DatePicker getDatePicker() {
		return DatePicker
				.create(this)
				.configView(
						getResources().getColor(
								R.color.temperature_datepicker_textcolor),
						R.drawable.healthgraph_temperature_widget_datepicker_bg,
						R.drawable.healthgraph_temperature_widget_datepicker_left,
						R.drawable.healthgraph_temperature_widget_datepicker_right)
				.initWidget();
	}

}
