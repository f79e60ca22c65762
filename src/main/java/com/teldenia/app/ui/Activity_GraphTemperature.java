/*
 * Temperature chart screen built on Activity_GraphBase. It supplies the layout, the themed date
 * picker and the temperature field of each HistData record. It extends refreshDisplay to show the
 * live reading, a low/normal/high status, and the max, average and min of the plotted series, then
 * calls the page's drawGraph.
 */
package com.teldenia.app.ui;

import android.os.Bundle;

import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.DatePicker;
import com.ixlador.teldenia.R;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.LogUtils;

import java.math.BigDecimal;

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
		float topText3Val = Config.HARDWARE_TEMPERATURE_MIN;
		if (HistDataModel.getInstance().getRTData() != null) {
			topText3Val = HistDataModel.getInstance().getRTData()
					.getValueTemperature();
			// Truncates rather than rounds to one decimal: 36.78 becomes 367 and then 36.7.
			float shownVal = ((int) (topText3Val * 10)) / 10F;
			topText3.setText(shownVal + "");
		} else {
			topText3.setText("");
		}

		// Alarm limits are stored in tenths of a degree. Without a live reading, the status is
		// judged against HARDWARE_TEMPERATURE_MIN.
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
			float valMin = 9999;
			float valMax = -9999;
			float valAvg = 0;
			float count = 0;
			// Readings below HARDWARE_TEMPERATURE_MIN are left out of the minimum, only readings
			// above it enter the average, and the maximum takes every value.
			for (Float fv : dataSource) {
				float fval = fv;
				if (fval < valMin && fval >= Config.HARDWARE_TEMPERATURE_MIN)
					valMin = fval;
				if (fval > valMax)
					valMax = fval;
				if (fval > Config.HARDWARE_TEMPERATURE_MIN) {
					valAvg += fval;
					count += 1;
				}
			}

			// Untouched sentinels mean no value qualified, so they fall back to 0. A zero count is
			// set to 1 so the average comes out 0 rather than NaN.
			if (valMin > 1000)
				valMin = 0;
			if (valMax < 0)
				valMax = 0;
			if (count == 0)
				count = 1;
			valAvg = valAvg / count;

			// A BigDecimal built from the float keeps its exact binary value before rounding half
			// up to one decimal.
			BigDecimal b = new BigDecimal(valMax);
			valMax = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			b = new BigDecimal(valMin);
			valMin = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			b = new BigDecimal(valAvg);
			valAvg = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			// Every shown statistic is then raised to at least HARDWARE_TEMPERATURE_MIN.
			if (valMin < Config.HARDWARE_TEMPERATURE_MIN)
				valMin = Config.HARDWARE_TEMPERATURE_MIN;
			if (valAvg < Config.HARDWARE_TEMPERATURE_MIN)
				valAvg = Config.HARDWARE_TEMPERATURE_MIN;
			if (valMax < Config.HARDWARE_TEMPERATURE_MIN)
				valMax = Config.HARDWARE_TEMPERATURE_MIN;

			bottomItemGroup[0][1].setText(valMax + "");
			bottomItemGroup[1][1].setText(valAvg + "");
			bottomItemGroup[2][1].setText(valMin + "");

			Gson gson = new Gson();
			String v = gson.toJson(dataSource);
			// Produces drawGraph('[json]',min,max), where the JSON is a quoted string and the
			// alarm limits are bare numbers.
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
