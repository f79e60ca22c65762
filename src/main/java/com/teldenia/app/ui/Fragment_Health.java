/*
 * Builds the main health dashboard and keeps it in sync with HistDataModel, the shared singleton
 * it reads all figures from. onCreateView inflates the layout and wires the tiles, navigator,
 * action-bar menu and a Handler. onResume binds that Handler to the model, and onPause unbinds it.
 * Each MSG_QUERY_DATA_SUCCESS from the model runs refreshDisplay, which either shows the
 * unbound-device screen or fills the tiles: real-time temperature and UV, day totals from
 * getSleepData and getSportData, the avatar, and the battery icon. The share button captures the
 * activity's content view as a bitmap.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.common.ImageLoadHelper.ImageLoadRequest;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.FragmentHealthRootLayout;
import com.teldenia.app.widget.FragmentHealthRootLayout.OnDispatchTouchEventListener;
import com.teldenia.app.widget.MainNavigator;
import com.teldenia.app.widget.ShareHelper;
import com.android.volley.VolleyError;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ImageUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Fragment_Health extends Fragment_Base {
	
	final static boolean DEBUG_REFRESH_TIME_SHOW_EXACTLY = true;
	
    static final float TEMPERATURE_ROTATION_MIN = -140;
    static final float TEMPERATURE_ROTATION_MAX = 140;
    
    static final float TEMPERATURE_MIN = 34;
    static final float TEMPERATURE_MAX = 40;
    
	/**
	 * Static flag read and cleared in onResume; while true, the next resume reloads the day's data
	 * through the no-argument getDataADay path.
	 */
	public static boolean SYNC_REMOTE = false;//从服务器同步

    public static final String PREFERENCES_KEY_BATTERY_VALUE = "BATTERY_RECORD_VALUE";
    
	/**
	 * Created in initHandler and given to HistDataModel only between onResume and onPause; its
	 * only case redraws the tiles.
	 */
	Handler handler = null;
	
	View rootView = null;
	
	RelativeLayout topOverlay = null;
	MainNavigator navigator = null;
	
	/**
	 * Day aggregates rebuilt by refreshDisplay and, after a remote sync request, by onResume.
	 */
	SportData sportData = null;
	SleepData sleepData = null;
		
 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated root must exist before initView and initMenu run, because both look up
        // their views inside it.
        rootView = inflater.inflate(R.layout.fragment_health,container,false);
        
        initView();
        initHandler();
        initMenu();
    	
        // The first child of the activity's content view; the share action captures it as a
        // bitmap, so the shared image covers more than this fragment.
        wrapper = ((ViewGroup)getActivity().findViewById(android.R.id.content)).getChildAt(0);
        
        return rootView;
    }
 
 	void initMenu() {
 		// Clears this fragment's action-bar group first so repeated calls do not stack duplicate
 		// share or battery buttons.
 		ActionBarHelper helper = ((Activity_Main)getActivity()).actionBarHelper;
 		//Setup pulltorefresh 
		FragmentHealthRootLayout pullToRefreshView = (FragmentHealthRootLayout) rootView.findViewById(R.id.relativeLayout1);
		// Every touch on the content area is passed to the activity's pull-to-refresh helper, and
		// true is returned whether or not the layout itself handled it.
		pullToRefreshView.setOnDispatchTouchEventListener(new OnDispatchTouchEventListener() {
			@Override
			public boolean onDispatchTouchEvent(MotionEvent ev, boolean superHandled) {
				Activity_Main activity = (Activity_Main)getActivity();
				activity.actionBarPullToRefreshHelper.callOnTouchEvent(ev);
				return true;
			}
		});
 		
		helper.clearGroup(Activity_Main.FRAGMENT_HEALTH);
		helper.addActionBarMenuRight(R.drawable.actionbar_menu_share,new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 200 ms delay lets the click's own redraw settle before the capture. Turning
				// the drawing cache off and then on drops any stale cache, so getDrawingCache
				// renders the current screen.
				handler.postDelayed(new Runnable() {
					public void run() {
						ShareHelper sh = new ShareHelper(getActivity());
						wrapper.setDrawingCacheEnabled(false);
						wrapper.setDrawingCacheEnabled(true);
						Bitmap pic = wrapper.getDrawingCache();
						sh.setShareImageBitmap(pic);
						sh.show();
					}
				}, 200);
			}
		});
		// Kept so refreshDisplay can swap its image to match the stored battery level; it starts
		// as the full icon.
		batteryMenu = helper.addActionBarMenuLeft(R.drawable.battery_100, null);
	}
	
	View batteryMenu = null;
	
	/**
	 * One listener is shared by the four middle tiles, and the clicked view's id selects the
	 * matching graph screen.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.part1:
				((Activity_Main) getActivity()).customStartActivity(Activity_GraphTemperature.class);
				break;
			case R.id.part2:
				((Activity_Main) getActivity()).customStartActivity(Activity_GraphSleep.class);
				break;
			case R.id.part3:
				((Activity_Main) getActivity()).customStartActivity(Activity_GraphUltraviolet.class);
				break;
			case R.id.part4:
				((Activity_Main) getActivity()).customStartActivity(Activity_GraphSport.class);
				break;
			}
		}
	};
 	
 	View wrapper;

	void initView() {
		topOverlay = (RelativeLayout)rootView.findViewById(R.id.topOverlay);
		// Navigator list positions map to fragments: 0 health, 1 community, 2 settings. Other
		// positions do nothing.
		navigator = new MainNavigator(getActivity(),topOverlay,Activity_Main.FRAGMENT_HEALTH) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position) {
				case 0:
					((Activity_Main) getActivity()).switchFragment(Activity_Main.FRAGMENT_HEALTH, null);
					break;
				case 1:
					((Activity_Main) getActivity()).switchFragment(Activity_Main.FRAGMENT_COMMUNITY, null);
					break;
				case 2:
					((Activity_Main) getActivity()).switchFragment(Activity_Main.FRAGMENT_SETTINGS, null);
					break;
				}
			}
		};
		
		View profileIcon = rootView.findViewById(R.id.section1).findViewById(R.id.imageView1);
		profileIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity_Main) getActivity()).customStartActivity(Activity_BabyInfo.class);
			}
		});
		
		
		//开始同步
		View syncButton = rootView.findViewById(R.id.section2).findViewById(R.id.button1);
		syncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_Main act = ((Activity_Main) getActivity());
				// The fragment can be detached when the click arrives. A sync is started only if
				// the activity is not already refreshing, so repeated taps do not restart it.
				if(act == null) return;
				if(!act.isRefreshing)
					act.actionBarPullToRefreshHelper.notifyRefreshStart();
			}
		});
		
		//温度监测
		View button = rootView.findViewById(R.id.section3).findViewById(R.id.button2);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_Main act = ((Activity_Main) getActivity());
				boolean bBind = true;
				if(act == null) return;
				if(bBind) {
					// The bracelet connection is dropped before the temperature monitor opens; the
					// same happens before the anti-lost and device-scan screens.
					if(act.braceletService != null)
						act.braceletService.disconnect();
					((Activity_Main) getActivity()).customStartActivity(Activity_TempMonitor.class);
				}
			}
		});

		//防丢提醒
		button = rootView.findViewById(R.id.section3).findViewById(R.id.button3);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_Main act = ((Activity_Main) getActivity());
				boolean bBind = true;
				if(act == null) return;
				if(bBind) {
					if(act.braceletService != null)
						act.braceletService.disconnect();
					((Activity_Main) getActivity()).customStartActivity(Activity_AntiLost.class);
				}
			}
		});		
		

		// This tap target is inside the unbound-device panel and opens device scanning.
		button = rootView.findViewById(R.id.frameLayout2).findViewById(R.id.frameLayout3);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_Main act = ((Activity_Main) getActivity());
				if(act == null) return;
				if(act.braceletService != null)
				act.braceletService.disconnect();
				((Activity_Main) getActivity()).customStartActivity(Activity_ScanDevice.class);
			}
		});
		
		//中部4个按钮
		View part = null;
		// Each tile's text views are cached in fields so refreshDisplay can update them without
		// new lookups.
		part = rootView.findViewById(R.id.section2).findViewById(R.id.part1);
		wenduTv1 = (TextView) part.findViewById(R.id.textView1);
		wenduTv2 = (TextView) part.findViewById(R.id.textView2);
		part.setOnClickListener(onClickListener);
		
		part = rootView.findViewById(R.id.section2).findViewById(R.id.part2);
		shuimianTv1 = (TextView) part.findViewById(R.id.textView1);
		shuimianTv2 = (TextView) part.findViewById(R.id.textView2);
		shuimianTv3 = (TextView) part.findViewById(R.id.textView3);
		part.setOnClickListener(onClickListener);
		
		part = rootView.findViewById(R.id.section2).findViewById(R.id.part3);
		ziwaixianTv1 = (TextView) part.findViewById(R.id.textView1);
		ziwaixianTv2 = (TextView) part.findViewById(R.id.textView2);
		ziwaixianTv3 = (TextView) part.findViewById(R.id.textView3);
		part.setOnClickListener(onClickListener);
		
		part = rootView.findViewById(R.id.section2).findViewById(R.id.part4);
		yundongTv1 = (TextView) part.findViewById(R.id.textView1);
		yundongTv2 = (TextView) part.findViewById(R.id.textView2);
		part.setOnClickListener(onClickListener);
		
		lastRefreshTimeTv = (TextView) rootView.findViewById(R.id.debug_textView1);
			
	}

    /**
     * Runs on the thread that creates the fragment's views, so refreshDisplay touches views on the
     * UI thread.
     */
    void initHandler() {
    	handler = new Handler() {
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			switch(msg.what) {
    			// data updated, refresh the UI
    			case HistDataModel.MSG_QUERY_DATA_SUCCESS:
    				refreshDisplay();
    				break;
    			}
    		}
    	};
    }

	/**
	 * Temperature tile: value and low/normal/high label.
	 */
	TextView wenduTv1;
	TextView wenduTv2;
	
	/**
	 * Sleep tile: deep, shallow and awake hours.
	 */
	TextView shuimianTv1;
	TextView shuimianTv2;
	TextView shuimianTv3;
	
	/**
	 * UV tile: level, evaluation and suggestion.
	 */
	TextView ziwaixianTv1;
	TextView ziwaixianTv2;
	TextView ziwaixianTv3;
	
	/**
	 * Sport tile: steps and calories.
	 */
	TextView yundongTv1;
	TextView yundongTv2;
	
	TextView lastRefreshTimeTv;
	
	@Override
	void refreshDisplay() {
		// Returns early if the view has not been created yet, since every step below looks up
		// views in rootView.
		if(rootView == null) return;
		Activity_Main act = (Activity_Main)getActivity();
	
		boolean bHasBindDev = act.checkIfDevBound(false);
		ActionBarHelper helper = ((Activity_Main)getActivity()).actionBarHelper;
		// With a bound device, the data panel and menu are shown and the day aggregates are
		// recomputed. Otherwise only the unbound panel and the avatar are shown.
		if(bHasBindDev) {
			sportData = getSportData(false);
			sleepData = getSleepData(false);
			
			rootView.findViewById(R.id.frameLayout2).setVisibility(View.GONE);
			rootView.findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE); 
			helper.setMenuVisibility(true);
			
			Baby baby = BabyModel.getInstance().getBaby();
			((TextView) rootView.findViewById(R.id.section1).findViewById(R.id.textView2)).setText(baby.name);
		} else {
			rootView.findViewById(R.id.frameLayout2).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.relativeLayout1).setVisibility(View.GONE); 
			helper.setMenuVisibility(false);
			
			String imgUrl = Config.getImageUrl(BabyModel.getInstance().getBaby().pic);
			ImageView picView = (ImageView) rootView.findViewById(R.id.frameLayout2).findViewById(R.id.imageView1);
			
			// If the remote avatar fails, the bitmap cached under the local picture key is used,
			// else the default icon; both are cropped round.
			ImageLoadHelper.getInstance().loadRoundBitmap(imgUrl, picView, new ImageLoadRequest() {
				@Override
				public void onLoad(Bitmap bitmap) {
					
				}
				
				@Override
				public void onFailed(VolleyError error) {
					Bitmap pic = ImageLoadHelper.getInstance().getCache().getBitmap(Config.BABY_LOCAL_PIC_KEY);
					ImageView picView = (ImageView) rootView.findViewById(R.id.frameLayout2).findViewById(R.id.imageView1);
					Bitmap roundBitmap = null;
					
					if(pic != null) {
						roundBitmap = ImageUtils.toRoundBitmap(pic);
						picView.setImageBitmap(roundBitmap);
					} else {
						BitmapDrawable db = (BitmapDrawable) picView.getResources().getDrawable(R.drawable.baby_icon_default);
						roundBitmap = ImageUtils.toRoundBitmap(db.getBitmap());
						picView.setImageBitmap(roundBitmap);
					}						
				}
			});
		}
		
		if(bHasBindDev) {

			// Real-time values come from the latest record; without one, placeholder text is shown
			// instead of stale values.
			if(HistDataModel.getInstance().getRTData() != null) {
				HistData rtData = HistDataModel.getInstance().getRTData();
				ziwaixianTv1.setText(rtData.getValueUltraViolet() + "级");
				ziwaixianTv3.setText(rtData.getValueUltraVioletSuggest());
				ziwaixianTv2.setText(rtData.getValueUltraVioletEval());
				
				float temp;
				// Rounds half-up to one decimal, e.g. 36.47 becomes 36.5, before comparing with
				// the alarm limits.
				BigDecimal bd = new BigDecimal(rtData.getValueTemperature());
				//retain 1 digit after decimal point
				temp = bd.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
				wenduTv1.setText(""+temp);
				
				// The configured limits are stored in tenths of a degree, e.g. 365 means 36.5. A
				// value equal to either limit counts as normal.
				float tempMin = Global.getInstance().getConfigParams().tempalarmValMin/10.0f;
				float tempMax = Global.getInstance().getConfigParams().tempalarmValMax/10.0f;
				if(temp < tempMin) {
					wenduTv2.setText("偏低");
				} else if (temp > tempMax) {
					wenduTv2.setText("偏高");
				} else {
					wenduTv2.setText("正常");
				}
				
				long lastRefreshTime = rtData.getDatausertime();
				SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm:ss");
				// datausertime is in seconds, so it is multiplied by 1000 to get the milliseconds
				// Date expects.
				lastRefreshTimeTv.setText("最后更新:"+sdf.format(new Date(lastRefreshTime*1000)));
			} else {
				wenduTv1.setText(" 0");
				wenduTv2.setText("-");
				ziwaixianTv1.setText("0级");
				ziwaixianTv2.setText("-");
				ziwaixianTv3.setText("");
				lastRefreshTimeTv.setText("");
			}
			
			if(sleepData != null) {
				shuimianTv1.setText(""+sleepData.deep);
				shuimianTv2.setText(""+sleepData.shallow);
				shuimianTv3.setText(""+sleepData.active);
			} else {
				shuimianTv1.setText("0.0");
				shuimianTv2.setText("0.0");
				shuimianTv3.setText("0.0");
			}
			
			if(sportData != null) {
				yundongTv1.setText(""+sportData.stepAcc);
				yundongTv2.setText(""+sportData.calorieAcc);
			} else {

				yundongTv1.setText("0");
				yundongTv2.setText("0");
			}

			String imgUrl = Config.getImageUrl(BabyModel.getInstance().getBaby().pic);
			ImageView picView = (ImageView) rootView.findViewById(R.id.section1).findViewById(R.id.imageView1);
			
			// Loads the avatar into the bound-device header with the same cached-then-default
			// fallback as the unbound panel.
			ImageLoadHelper.getInstance().loadRoundBitmap(imgUrl, picView, new ImageLoadRequest() {
				@Override
				public void onLoad(Bitmap bitmap) {
					
				}
				
				@Override
				public void onFailed(VolleyError error) {
					Bitmap pic = ImageLoadHelper.getInstance().getCache().getBitmap(Config.BABY_LOCAL_PIC_KEY);
					ImageView picView = (ImageView) rootView.findViewById(R.id.section1).findViewById(R.id.imageView1);
					Bitmap roundBitmap = null;
					
					if(pic != null) {
		     			roundBitmap = ImageUtils.toRoundBitmap(pic);
						picView.setImageBitmap(roundBitmap);
					} else {
						BitmapDrawable db = (BitmapDrawable) picView.getResources().getDrawable(R.drawable.baby_icon_default);
		     			roundBitmap = ImageUtils.toRoundBitmap(db.getBitmap());
						picView.setImageBitmap(roundBitmap);
					}						
				}
			});
			
		    if(batteryMenu != null) {
			    int[] batteryRes = new int[]{
			    		R.drawable.battery_0,
			    		R.drawable.battery_20,
			    		R.drawable.battery_40,
			    		R.drawable.battery_60,
			    		R.drawable.battery_80,
			    		R.drawable.battery_100
			    };
			    
			    // Stored percentage is bucketed into six icons. For example, 60 gives bar 4
			    // (battery_80) and anything under 16 gives bar 0. With no stored value the default
			    // of 5 shows the empty icon.
			    int batPercentage = PreferencesUtils.getInt(getActivity(), Fragment_Health.PREFERENCES_KEY_BATTERY_VALUE, 5);
			    int batBar = 0;
			    if(batPercentage>=75) {
			    	batBar = 5;
			    } else if (batPercentage < 75 && batPercentage >= 55 ) {
			    	batBar = 4;
			    } else if (batPercentage < 55 && batPercentage >= 45 ) {
			    	batBar = 3;
			    } else if (batPercentage < 45 && batPercentage >= 33 ) {
			    	batBar = 2;
			    } else if (batPercentage < 33 && batPercentage >= 16 ) {
			    	batBar = 1;
			    }
			    
			    // Keeps the index within the six drawables.
			    if(batBar >= batteryRes.length)
			    	batBar = batteryRes.length - 1;
			    
			    ((ImageView)batteryMenu).setImageResource(batteryRes[batBar]);

		    }
			
		}
    }

	/**
	 * Reloads today's records into the model's dayData and sums sleep time by status. Each record
	 * adds one sample interval in minutes to its status bucket, and records with any other status
	 * add nothing.
	 */
	SleepData getSleepData(boolean enableNotify) {
		SleepData sd = new SleepData();
		if (enableNotify)
			HistDataModel.getInstance().getDataADay();
		else {
			HistDataModel.getInstance().getDataADay(new Date(), false, false);
		}
		List<HistData> dataList = HistDataModel.getInstance().dayData;

		int tDeepSleep = 0;
		int tShallowSleep = 0;
		int tActive = 0;
		long startTime = HistDataModel.getInstance().getStartTimeADay(new Date())/1000;
		for (int i = 0; i < dataList.size(); i++) {
			
			HistData data = dataList.get(i);
			// The record stamped exactly at the day's start, compared in seconds, is left out of
			// the sleep totals.
			if(startTime != data.getDatausertime().longValue()) {
				int eval = data.getValueSleepEval();
				if ( eval == HistData.SLEEP_STATUS_ACTIVE) {//清醒
					tActive += Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_M;
				} else if (eval== HistData.SLEEP_STATUS_SHALLOW) {//浅睡
					tShallowSleep += Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_M;
				} else if (eval== HistData.SLEEP_STATUS_DEEP) {//熟睡
					tDeepSleep += Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_M;
				}
			}
		}

		// Minutes become hours rounded half-up to one decimal, e.g. 250 minutes gives 4.1666 and
		// then 4.2.
		sd.deep = tDeepSleep / 60f;
		BigDecimal bd = new BigDecimal(sd.deep);
		// keep one digit after decimal
		sd.deep = bd.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();

		sd.shallow = tShallowSleep / 60f;
		BigDecimal bd1 = new BigDecimal(sd.shallow);
		// keep one digit after decimal
		sd.shallow = bd1.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();

		sd.active = tActive / 60f;
		BigDecimal bd2 = new BigDecimal(sd.active);
		// keep one digit after decimal
		sd.active = bd2.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();

		return sd;
	}

	/**
	 * Reloads today's records like getSleepData, but sums steps and calories over every record,
	 * including the one at the day's start.
	 */
	SportData getSportData(boolean enableNotify) {
		if (enableNotify)
			HistDataModel.getInstance().getDataADay();
		else {
			HistDataModel.getInstance().getDataADay(new Date(), false, false);
		}
		List<HistData> dataList = HistDataModel.getInstance().dayData;
		SportData sd = new SportData();
		for (HistData d : dataList) {
			sd.stepAcc += d.getDatastep();
			sd.calorieAcc += d.getDatacalorie();
		}
		return sd;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The model sends MSG_QUERY_DATA_SUCCESS to this handler when data changes. It is bound only
		// while resumed, and onPause unbinds it, so no refresh reaches a paused fragment.
		HistDataModel.getInstance().bindHandler(handler);
		// The flag is cleared before loading, so one request triggers one sync.
		if (SYNC_REMOTE) {
			SYNC_REMOTE = false;
			sportData = getSportData(true);
			sleepData = getSleepData(true);
		}

		boolean showGuidePage = PreferencesUtils.getBoolean(getActivity(), "SHOW_USERGUIDE",true);
		// The user guide is shown once, and only when a device is already bound. The flag is
		// stored as false right after the guide starts.
		if(showGuidePage) {
			Activity_Main act = (Activity_Main) getActivity();
			if (act != null && act.checkIfDevBound(false)) {
				Intent intent = new Intent(getActivity(), Activity_UserGuide.class);
				getActivity().overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				getActivity().startActivity(intent);
				PreferencesUtils.putBoolean(getActivity(),"SHOW_USERGUIDE",false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		HistDataModel.getInstance().bindHandler(null);
	}



	/**
	 * Hours of deep, shallow and awake time, each with one decimal.
	 */
	class SleepData {
		float deep;
		float shallow;
		float active;
	}

	/**
	 * Day totals of steps and calories, summed as longs.
	 */
	class SportData {
		long updateTime;
	
		long stepAcc = 0;
		long calorieAcc = 0;
		
		public String getSportEval() {
			// Calorie thresholds give three labels: below 1000 "less", below 2000 "active",
			// otherwise "intense". For example, 1500 gives "active".
			return calorieAcc < 1000 ? "较少" : calorieAcc < 2000 ? "活动" : "剧烈";
		}
	}
}
