/*
 * Ultraviolet chart screen built on Activity_GraphBase. It supplies the layout, the themed date
 * picker and the ultraviolet field of each record. It extends refreshDisplay with the live
 * reading, its suggestion text, and the max, average and min of the series.
 */
package com.teldenia.app.ui;

import android.os.Bundle;

import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.DatePicker;
import com.ixlador.teldenia.R;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.LogUtils;

import java.math.BigDecimal;

public class Activity_GraphUltraviolet extends Activity_GraphBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		graphView.loadUrl("file:///android_asset/healthgraph_ultraviolet.html");
	}

	@Override
	void initView() {
		super.initView();
		setTitle("紫外线");
	}

	@Override
	void refreshDisplay() {
		super.refreshDisplay();
		// Both live fields are blanked when the model has no real-time record.
		if(HistDataModel.getInstance().getRTData()!=null){
			topText3.setText(HistDataModel.getInstance().getRTData().getValueUltraViolet() + "");
			topText5.setText(HistDataModel.getInstance().getRTData().getValueUltraVioletSuggest());
		}else{
			topText3.setText("");
			topText5.setText("");
		}
		
		if (dataSource.size() > 0) {
			float valMin = 9999;
			float valMax = -9999;
			float valAvg = 0;

			// Every value, zeros included, counts toward min and max, and the average is taken
			// over the full list size.
			for (Float h : dataSource) {
				float hv = h;
				if (hv < valMin)
					valMin = hv;
				if (hv > valMax)
					valMax = hv;
				valAvg += hv;
			}
			valAvg = valAvg / dataSource.size();

			BigDecimal b = new BigDecimal(valMax);
			valMax = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			b = new BigDecimal(valMin);
			valMin = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			b = new BigDecimal(valAvg);
			valAvg = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			
			// After rounding half up to one decimal, each statistic is raised to at least 1, so a
			// series of all zeros shows 1, 1 and 1.
			if(valMin<1)
				valMin = 1;
			
			if(valAvg<1)
				valAvg = 1;
			
			if(valMax<1)
				valMax =1;

			bottomItemGroup[0][1].setText(valMax + "");
			bottomItemGroup[1][1].setText(valAvg + "");
			bottomItemGroup[2][1].setText(valMin + "");

			Gson gson = new Gson();
			String v = gson.toJson(dataSource);
			LogUtils.getInstance().log("TAG", "javascript:drawGraph('" + v + "')");
			// drawGraph receives the series as one single-quoted JSON string.
			graphView.loadUrl("javascript:drawGraph('" + v + "')");
		}
	}

	@Override
	public float getValue(HistData histData) {
		return histData.getValueUltraViolet();
	}

	@Override
	void customSetRootView() {
		setRootView(R.layout.activity_healthgraph_ultraviolet);
		
	}

	@Override
	DatePicker getDatePicker() {
		return DatePicker
				.create(this)
				.configView(
						getResources().getColor(
								R.color.ultraviolet_datepicker_textcolor),
						R.drawable.healthgraph_ultraviolet_widget_datepicker_bg,
						R.drawable.healthgraph_ultraviolet_widget_datepicker_left,
						R.drawable.healthgraph_ultraviolet_widget_datepicker_right)
				.initWidget();
	}

}
