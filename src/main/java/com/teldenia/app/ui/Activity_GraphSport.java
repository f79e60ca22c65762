/*
 * Charts calorie use as a year, month or day bar series inside a WebView that loads a local HTML
 * page. The year/month/day button group asks HistDataModel for data, and the model reports back
 * through the Handler. That Handler is bound in onResume and unbound in onPause, so results
 * arriving while paused are not delivered here. onDataUpdate buckets the records into dataSource
 * and dataSourceLabel, and refreshDisplay passes both as JSON to the page's drawGraph function.
 * The page then calls the JSInterface object, which swaps the progress bar for the graph.
 */
package com.teldenia.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.ButtonGroup;
import com.teldenia.app.widget.ShareHelper;
import com.ixlador.teldenia.R;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_GraphSport extends Activity_BaseBLE {

	WebView graphView;
	View graphViewContainer;

	TextView topText1, topText2, topText3;
	Handler handler;

	ButtonGroup dateFlt;
	/**
	 * Parallel lists: entry i of dataSource is a bar value and entry i of dataSourceLabel is its
	 * axis label, which may be empty. Both are cleared at the start of every onDataUpdate.
	 */
	List<Float> dataSource = null;
	List<String> dataSourceLabel = null;

	/**
	 * Totals for the current range. calorieAcc is summed in every mode, but stepAcc only in month
	 * and day modes.
	 */
	long stepAcc = 0;
	long calorieAcc = 0;

	ProgressBar progressBar1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRootView(R.layout.activity_healthgraph_sport);

		initHandler();
		initView();
		initMenu();

		wrapper = ((ViewGroup) getActivity().findViewById(
				android.R.id.content)).getChildAt(0);

		dataSource = new ArrayList<Float>();
		dataSourceLabel = new ArrayList<String>();
		graphView.loadUrl("file:///android_asset/healthgraph_sport.html");
	}

	View wrapper;
	Bitmap drawingCachePic = null;

	void initMenu() {
		ActionBarHelper helper = getActionBarHelper();
		helper.addActionBarMenuRight(R.drawable.actionbar_menu_share,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								ShareHelper sh = new ShareHelper(getActivity()); 
								// Turning the cache off and then on discards any earlier bitmap,
								// so getDrawingCache captures the screen as it is now.
								wrapper.setDrawingCacheEnabled(false);
								wrapper.setDrawingCacheEnabled(true);
								drawingCachePic = wrapper.getDrawingCache();
								sh.setShareImageBitmap(drawingCachePic);
								sh.show();
							}
						}, 250);

					}
				});
	}

	void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Only the query-success message is handled; onDataUpdate then reads whatever the
				// model currently holds.
				case HistDataModel.MSG_QUERY_DATA_SUCCESS: // data update
					onDataUpdate();
					break;
				}
			}
		};
	}

	void initView() {
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		setTitle("运动");
		graphViewContainer = findViewById(R.id.frameLayout1);
		graphView = (WebView) findViewById(R.id.webView1);
		WebSettings ws = graphView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("UTF-8");
		graphView.setVisibility(View.GONE);
		// WebView calls JavaScript interface methods on a background thread, so the visibility
		// change is posted to getDefaultHandler() rather than done here. The graph stays hidden
		// until the page makes this call.
		graphView.addJavascriptInterface(new Runnable() {
			@JavascriptInterface
			@Override
			public void run() {
				Log.d("TAG", "from js");
				getDefaultHandler().post(new Runnable() {
					@Override
					public void run() {
						graphView.setVisibility(View.VISIBLE);
						progressBar1.setVisibility(View.GONE);
					}
				});
			}
		}, "JSInterface");
		graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		graphView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Each finished page load re-selects the day tab (index 2), the same default that
				// initView sets.
				dateFlt.setSelection(2);
			}
		});
		String[] labels = new String[] { "年", "月", "日" };
		dateFlt = ButtonGroup
				.create(this)
				.configView(
						getResources().getColor(
								R.color.sport_buttongroup_textcolor),
						R.drawable.healthgraph_sport_widget_buttongroup_bg,
						R.drawable.healthgraph_sport_widget_buttongroup_item_mid,
						R.drawable.healthgraph_sport_widget_buttongroup_item_left,
						R.drawable.healthgraph_sport_widget_buttongroup_item_right)
				.initWidget(labels);
		ViewGroup section1 = (ViewGroup) findViewById(R.id.section1);
		section1.addView(dateFlt.getView());
		dateFlt.setSelection(2);
		dateFlt.setOnSelectionChangeListener(new ButtonGroup.OnSelectionChangeListener() {
			@Override
			public void onSelected(int ind) {
				// Year (0) is built by onDataUpdate straight from stored monthly totals. Month (1)
				// and day (2) start a model query, and onDataUpdate runs when the handler receives
				// the success message.
				if (ind == 0)
					onDataUpdate();
				else if (ind == 1)
					HistDataModel.getInstance().getDataMonth();
				else if (ind == 2)
					HistDataModel.getInstance().getDataADay();
			}
		});

		View section2 = findViewById(R.id.section2);
		topText1 = (TextView) section2.findViewById(R.id.textView1);
		topText2 = (TextView) section2.findViewById(R.id.textView2);
		topText3 = (TextView) section2.findViewById(R.id.textView3);

	}

	@Override
	protected void onPause() {
		super.onPause();
		HistDataModel.getInstance().bindHandler(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		HistDataModel.getInstance().bindHandler(handler);
	}

	public void onDataUpdate() {
		dataSource.clear();
		dataSourceLabel.clear();
		List<HistData> dataSrc = null;
		int mode = dateFlt.getSelection();
		long sliceTime = 0;
		long sliceNum = 0;
		// Start of today in seconds. All slice bounds below are in seconds and are multiplied by
		// 1000 only when formatted.
		long today = HistDataModel.getInstance().getStartTimeADay(new Date()) / 1000;
		long sliceStartTime = 0;
		stepAcc = 0;
		calorieAcc = 0;

		if (mode == 0) { // 年

			SimpleDateFormat sdfMonth = new SimpleDateFormat("M");
			SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
			int month = Integer.parseInt(sdfMonth.format(new Date()));
			int year = Integer.parseInt(sdfYear.format(new Date()));
			// Walks the 12 months that end with the current one. With the current month 3, the
			// walk starts at month 4 of last year, wraps to 1 and increments the year after 12,
			// and slot 11 lands on month 3 of this year. Only slots 0, 4, 7 and 11 get a label.
			month += 1;
			year -= 1;
			for (int i = 0; i < 12; i++) {
				if (month > 12) {
					month = 1;
					year += 1;
				}
				dataSourceLabel
						.add((i == 0 || i == 4 || i == 7 || i == 11) ? (year
								+ "/" + month) : "");

				// The current month is the sum of the model's monthData records. The other slots
				// instead read the stored monthly total in field "t", and a missing entry or a
				// JSON error gives 0.
				if ((i == 11)) { // 本月,取本月读数
					HistDataModel.getInstance().getDataMonth(false);
					List<HistData> hd = HistDataModel.getInstance().monthData;
					float tAcc = 0;
					for (HistData oneHD : hd) {
						tAcc += oneHD.getDatacalorie();
					}
					dataSource.add(tAcc);
					calorieAcc += tAcc;

				} else {
					JSONObject jm = HistDataModel.getInstance().getMonthData(
							year, month);
					if (jm != null) {
						try {
							float yc = jm.getInt("t");
							dataSource.add(yc);
							calorieAcc += yc;
						} catch (JSONException e) {
							e.printStackTrace();
							dataSource.add((float) 0);
						}
					} else {
						dataSource.add((float) 0);
					}
				}
				month += 1;

			}

			refreshDisplay();
			return;

		} else if (mode == 1) { // 月
			sliceNum = 31;
			sliceTime = 86400;
			// 31 daily slices starting 30 days (2592000 s) before today's start, so the last slice
			// covers today.
			sliceStartTime = today - 2592000;
			dataSrc = HistDataModel.getInstance().monthData;
		} else if (mode == 2) { // 日
			sliceNum = 25;
			sliceTime = 3600;
			// 25 hourly slices starting half an hour before today's start, so slice i is centred
			// on hour i. Labels fall at 00:00, 06:00, 12:00, 18:00 and 24:00.
			sliceStartTime = today - 1800;
			dataSrc = HistDataModel.getInstance().dayData;
		}

		SimpleDateFormat sdfDay = new SimpleDateFormat("M-dd");
		SimpleDateFormat sdfMonth = new SimpleDateFormat("M");

		int dataIndex = 0;

		for (int i = 0; i < sliceNum; i++) {
			if (mode == 2) {
				if (i % 6 == 0) {
					String hour = i < 10 ? "0" + i : (i + "");
					dataSourceLabel.add(hour + ":00");
				} else {
					dataSourceLabel.add("");
				}
			} else if (mode == 1) {
				if (i % 6 == 0) {
					dataSourceLabel.add(sdfDay.format(new Date(
							sliceStartTime * 1000)));
				} else {
					dataSourceLabel.add("");
				}
			}
			long lastVal = 0;
			long hits = 0;
			// Makes a single pass over dataSrc, which must be sorted by getDatausertime ascending.
			// Records older than the slice are skipped and records inside it are summed. The first
			// record past the slice end stops the loop and is left for the next slice, and records
			// after the last slice are never counted.
			while ((dataSrc.size() > dataIndex)
					&& (dataSrc.get(dataIndex).getDatausertime() < (sliceStartTime + sliceTime))) {
				HistData record = dataSrc.get(dataIndex);
				if (record.getDatausertime() >= sliceStartTime) {
					lastVal += record.getDatacalorie();
					hits += 1;
					dataIndex += 1;
					calorieAcc += record.getDatacalorie();
					stepAcc += record.getDatastep();
				} else {
					dataIndex += 1;
					continue;
				}
			}
			sliceStartTime += sliceTime;
			// each slice shows the total calories within it
			dataSource.add((float) lastVal);
		}

		refreshDisplay();

	}

	@Override
	void refreshDisplay() {
		int mode = dateFlt.getSelection();
		if (mode == 0)
			topText1.setText("本年消耗");
		else if (mode == 1)
			topText1.setText("本月消耗");
		else if (mode == 2)
			topText1.setText("今日消耗");

		topText2.setText(calorieAcc + "");
		topText3.setText("消耗 " + calorieAcc + " 卡路里");

		// Both lists go to drawGraph as JSON text inside single-quoted string arguments. Nothing
		// is drawn when no slices were produced.
		if (dataSource.size() > 0) {
			Gson gson = new Gson();
			String v1 = gson.toJson(dataSource);
			String v2 = gson.toJson(dataSourceLabel);
			LogUtils.getInstance().log("TAG",
					"javascript:drawGraph('" + v1 + "', '" + v2 + "')");
			graphView.loadUrl("javascript:drawGraph('" + v1 + "', '" + v2 + "')");
		}

	}

}
