/*
 * Keeps timestamped HistData samples in a local SQLite database through greenDAO and builds lists
 * of one day's and the last 30 days' samples, adding a cached real-time sample to each. The shared
 * instance needs init with a Context before any query, add or preference call, because the DAO and
 * context are set only there. Query results go into the public dayData and monthData lists, and
 * each update is announced to the bound Handler as a Message. When a past or current day has fewer
 * rows than its elapsed sampling intervals, the server is asked for that day; rows not already
 * stored are inserted, and the day is queried again. Unsynced rows can be posted to the server and
 * are flagged as synced once it accepts them.
 */
package com.teldenia.app.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.teldenia.app.common.Config;
import com.teldenia.app.dao.DaoMaster;
import com.teldenia.app.dao.DaoSession;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.dao.HistDataDao;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.HttpUtils;
import com.ilmen.commonlib.utils.LogUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistDataModel {
	public static String TAG = "Data";
	/**
	 * When true, getDataADay skips the database and fills dayData with empty samples spaced one
	 * sampling interval apart.
	 */
	public static boolean FAKE_DATA = false;
	/**
	 * uploadRemote does nothing unless this is true.
	 */
	public static boolean UPLOAD_REMOTE = false;
	/**
	 * Values of the dataflag column: 0 means the server has not yet accepted the row, and dump
	 * prints 0 as not synced.
	 */
	public static final int HISTDATA_FLAG_UNSYNC_REMOTE = 0;
	public static final int HISTDATA_FLAG_SYNC_REMOTE = 1;

	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static HistDataModel instance = null;

	private Context			context;
	private Handler			handler = null;
	private SQLiteDatabase	db = null;
	private DaoMaster		daoMaster = null;
	private DaoSession		daoSession = null;
	private HistDataDao		histDataDao = null;
	/**
	 * Cache of the newest row by datausertime. getLast fills it, add advances it only once it is
	 * filled, and clear resets it.
	 */
	private HistData		lastData = null;

	public List<HistData>	dayData = null;
	public List<HistData>	monthData = null;

	/**
	 * Latest real-time sample. It is appended to the query lists but never inserted into the
	 * database.
	 */
	private HistData		rtData = null;
	
	/**
	 * In-memory copy of the month-data preference, loaded on first use and keyed by year followed
	 * by month.
	 */
	private JSONObject		monthDataObject = null;
	
	/* 对外广播消息 */
	public static final int MSG_UPLOAD_HISTDATA_SUCCESS = Config.MSG_APP_HISTDATA_BASE + 1; /* 上传历史数据成功 */
	public static final int MSG_UPLOAD_HISTDATA_FAIL	= Config.MSG_APP_HISTDATA_BASE + 2; /* 上传历史数据失败 */
	public static final int MSG_QUERY_DATA_SUCCESS		= Config.MSG_APP_HISTDATA_BASE + 3; /* 查询数据成功     */
	public static final int MSG_QUERY_DATA_FAIL			= Config.MSG_APP_HISTDATA_BASE + 4; /* 查询数据失败     */
	
	public static final String PREFERENCES_KEY_RTDATA = "HistDataModel_KEY_RTDATA";
	public static final String PREFERENCES_KEY_MONTHDATA = "HistDataModel_KEY_MONTHDATA";
	
	public HistDataModel(){
		super();
		dayData = new ArrayList<HistData>();
		monthData = new ArrayList<HistData>();
	}

	public static HistDataModel getInstance(){
		if(instance == null){
			instance = new HistDataModel();
		}
		return instance;
	}

	/**
	 * The database is opened only on the first call; later calls just replace the context used for
	 * preferences.
	 */
	public void init(Context cxt){
		this.context = cxt;
		if(db == null){
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(cxt, "histdata-db", null);
			db = helper.getWritableDatabase();
			daoMaster = new DaoMaster(db);
			daoSession = daoMaster.newSession();
			histDataDao = daoSession.getHistDataDao();
		}
	}
	
	/**
	 * Returns epoch milliseconds at local midnight of the date's day. The millisecond field is not
	 * cleared, but callers divide by 1000, which drops it.
	 */
	public long getStartTimeADay(Date date){
		Calendar cal = Calendar.getInstance(); 
		cal.setTime(date); 
		cal.set(Calendar.HOUR_OF_DAY, 0); 
		cal.set(Calendar.MINUTE, 0); 
		cal.set(Calendar.SECOND, 0);
		return cal.getTime().getTime();
	}
	
	public void getDataMonth(){
		getDataMonth(true);
	}

	public void getDataMonth(boolean notify){
		// Today's midnight T gives the range T - 29 days to T + 1 day, which covers 30 days
		// including today; between includes both ends.
		long tstartToday = getStartTimeADay(new Date()) / 1000;
		long tend = tstartToday + 86400;
		long tstart = tstartToday - 29 * 86400;
		
		QueryBuilder<HistData> qb = histDataDao.queryBuilder();
		qb.where(HistDataDao.Properties.Datausertime.between(tstart, tend)).orderAsc(HistDataDao.Properties.Datausertime);
		List<HistData> list = qb.list();
		monthData.clear();
		if(list != null) monthData.addAll(list);
		// The real-time sample goes after the sorted rows whatever its timestamp.
		if(rtData != null) monthData.add(rtData);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		LogUtils.getInstance().log(TAG, "历史数据查询: " + sdf.format(new Date(tstart * 1000)) + " ~ " + sdf.format(new Date(tend * 1000)) + "(共" + monthData.size() + "条)");
		
		// Passing false lets a caller refresh monthData without sending a message.
		if(notify) notifyUpdate(MSG_QUERY_DATA_SUCCESS, "数据获取成功");
	}

	public void getDataADay(){
		getDataADay(new Date());
	}
	
	public void getDataADay(Date date){
		getDataADay(date, true, true);
	}

	public void getDataADay(Date date, boolean remote, boolean notify){
		long tstart = getStartTimeADay(date) / 1000;
		long tend = tstart + 86400;
		
		if(FAKE_DATA){
			dayData.clear();
			long t = tstart;
			while(t < tend){
				HistData d = new HistData();
				d.setDatausertime(t);
				dayData.add(d);
				t += Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
			}
		}else{
			QueryBuilder<HistData> qb = histDataDao.queryBuilder();
			qb.where(HistDataDao.Properties.Datausertime.between(tstart, tend)).orderAsc(HistDataDao.Properties.Datausertime);
			List<HistData> list = qb.list();
				
			dayData.clear();
			if(list != null) dayData.addAll(list);
				
			if(remote){
				/* 每20分钟一条数据，本地数据不足时从服务器补全 */
				int num = (24 * 3600 / Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S);
				long curUtc = new Date().getTime() / 1000;
				if(curUtc < tend) num = (int)(curUtc - tstart) / Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
				
				if(dayData.size() < num){
					// The request is asynchronous, so this call's dayData holds only local rows.
					// Midnight plus one hour maps back to the same day when the callback
					// re-queries it.
					downloadRemote(tstart + 3600);
				}
			}
				
			long curUtc = new Date().getTime() / 1000;
			LogUtils.getInstance().log(TAG, curUtc + ", " + tstart + ", " + tend);
			// The real-time sample is added only when the requested day contains the current time.
			if(tend > curUtc && tstart < curUtc){
				if(rtData != null){
					LogUtils.getInstance().log(TAG, "加上实时数据");
					dayData.add(rtData);
				}
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		LogUtils.getInstance().log(TAG, "历史数据查询: " + sdf.format(new Date(tstart * 1000)) + "(" + tstart +  ") ~ " + sdf.format(new Date(tend * 1000)) + "(" + tend + ") (共" + dayData.size() + "条)");

		if(notify) notifyUpdate(MSG_QUERY_DATA_SUCCESS, "数据获取成功");
	}

	/**
	 * Stored as JSON in preferences so that getRTData can recover it after a restart; needs init
	 * first.
	 */
	public void setRTData(HistData d){
		rtData = d;
		Gson gson = new Gson();
		String jsonStr = gson.toJson(rtData);
		PreferencesUtils.putString(context, PREFERENCES_KEY_RTDATA, jsonStr);
	}

	/**
	 * A value restored from preferences is not assigned to rtData. Each call parses it again, and
	 * the query methods will not append it until setRTData is called.
	 */
	public HistData getRTData(){
		HistData data = null;
		
		if(rtData == null){
			String rtdataJsonStr = PreferencesUtils.getString(context, PREFERENCES_KEY_RTDATA);
			Gson gson = new Gson();
			data = gson.fromJson(rtdataJsonStr, HistData.class);
		}else{
			data = rtData;
		}
		
		return data;
	}
	
	/**
	 * Deduplicates by datausertime: inserts only when no row has the same timestamp and returns
	 * true only then. downloadRemote counts these true results.
	 */
	public boolean add(HistData data){
		boolean ret = false;

		QueryBuilder<HistData> qb = histDataDao.queryBuilder();
		qb.where(HistDataDao.Properties.Datausertime.eq(data.getDatausertime()));
		if(qb.list().size() <= 0){
			histDataDao.insert(data);
			// A null cache is left alone so that getLast reloads it from the database.
			if(lastData != null && data.getDatausertime() > lastData.getDatausertime()) lastData = data;
			ret = true;
		}
		
		return ret;
	}

	public void clear(){
		histDataDao.deleteAll();
		lastData = null;
	}

	/**
	 * Logs every row, newest first, including its sync state.
	 */
	public void dump(){
		QueryBuilder<HistData> qb = histDataDao.queryBuilder();
		qb.orderDesc(HistDataDao.Properties.Datausertime);
		List<HistData> list = qb.list();

		LogUtils.getInstance().log(TAG, "开始打印数据(共" + list.size() + "条)");
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
		for(HistData data: list){
			StringBuilder sb = new StringBuilder();
			sb.append("ID: " + data.getId());
			sb.append("  时间: " + sdf.format(new Date(data.getDatausertime() * 1000)));
			sb.append("  步数: " + data.getDatastep());
			sb.append("  睡眠: " + data.getDatasleep());
			sb.append("  紫外线: " + data.getDatautral());
			sb.append("  温度: " + data.getValueTemperature() + "℃");
			sb.append("  卡路里: " + data.getDatacalorie());
			sb.append("  同步: " + (data.getDataflag() == 0 ? "否" : "是"));

			LogUtils.getInstance().log(TAG, sb.toString());
		}
	}

	/**
	 * Loads all rows in descending time order and keeps the first. Returns null when the table is
	 * empty.
	 */
	public HistData getLast(){
		if(lastData == null){
			QueryBuilder<HistData> qb = histDataDao.queryBuilder();
			qb.orderDesc(HistDataDao.Properties.Datausertime);
			List<HistData> l = qb.list();
			if(l.size() > 0){
				lastData = l.get(0);
			}
		}

		return lastData;
	}
	
	public void downloadRemote(final long dayUtc){
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("datatime", dayUtc + "");

		LogUtils.getInstance().log(TAG, "从服务器请求数据 utc=" + dayUtc);
		
		HttpUtils.getInstance().getQueue().add(new StringRequest(Request.Method.POST, 
					"https://api.example/index.php/Usernewsapp/download", 
					new Response.Listener<String>(){
						@Override
						public void onResponse(String response) {
							try {
								JSONObject obj = new JSONObject(response);
								String info = obj.getString("info");
								// The server signals success with info "1". Any other response is
								// ignored, with no refresh and no message.
								boolean bFlag = (info != null && info.equals("1"));
								if(bFlag){
									JSONArray arr  = obj.getJSONArray("data");
									LogUtils.getInstance().log(TAG, "共下载" + arr.length() + "条数据");
									int count = 0;
									for(int i = 0; i < arr.length(); i++){
										JSONObject d = arr.getJSONObject(i);
										HistData hd = new HistData();
										hd.setDatacalorie(Integer.parseInt(d.getString("datacalorie")));
										hd.setDatasleep(Integer.parseInt(d.getString("datasleep")));
										hd.setDatastep(Integer.parseInt(d.getString("datastep")));
										hd.setDatautral(Integer.parseInt(d.getString("datautral")));
										hd.setDatatemperature(Integer.parseInt(d.getString("datatemperature")));
										hd.setDatausertime(Long.parseLong(d.getString("datausertime")));
										// Marked as synced so that uploadRemote does not send
										// server rows back.
										hd.setDataflag(HISTDATA_FLAG_SYNC_REMOTE);
										if(add(hd)) count ++;
									}
									LogUtils.getInstance().log(TAG, "共添加" + count + "条数据到本地");
									if(count > 0) {
										// remote=false stops this refresh from starting another
										// download. With no new rows, no refresh or message is
										// sent.
										getDataADay(new Date(dayUtc * 1000), false, true);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error the day is still rebuilt from local rows and
							// announced, so listeners always get a result.
							getDataADay(new Date(dayUtc * 1000), false, true);
						}
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							return paramMap;
						}
	
		});
	}
	
	public void uploadRemote(){
		if(UPLOAD_REMOTE){
			final HashMap<String, String> paramMap = new HashMap<String, String>();
	
			QueryBuilder<HistData> qb = histDataDao.queryBuilder();
			// Only rows still flagged 0 are sent, so rows from the server or from earlier uploads
			// are skipped.
			qb.where(HistDataDao.Properties.Dataflag.eq(HISTDATA_FLAG_UNSYNC_REMOTE)).build();
			final List<HistData> list = qb.list();
			
			LogUtils.getInstance().log(TAG, "数据同步到服务器(共" + list.size() + "条)");
			if(list.size() != 0){
				Gson gson = new Gson();
				String arrStr = gson.toJson(list);
				// The rows are posted as a Gson JSON array in which every double quote is replaced
				// with ~.
				arrStr = arrStr.replaceAll("\"", "~");
				paramMap.put("data", arrStr);
				LogUtils.getInstance().log(TAG, "上传数据： " + arrStr);
			
				HttpUtils.getInstance().getQueue().add(new StringRequest(Request.Method.POST, 
					"https://api.example/index.php/Usernewsapp/databao", 
					new Response.Listener<String>(){
						@Override
						public void onResponse(String response) {
							boolean bFlag = false; 
							String hint = "历史数据上传失败";
	
							try {
								JSONObject obj = new JSONObject(response);
	
								String info = obj.getString("info");
								bFlag = (info != null && info.equals("1"));
								if(bFlag){
									hint = "历史数据上传成功";
									// Only the rows captured before the request are marked. Rows
									// added while it was pending stay unsynced for the next
									// upload.
									for(HistData data: list){
										data.setDataflag(HISTDATA_FLAG_SYNC_REMOTE);
										histDataDao.update(data);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// An unparsable response leaves bFlag false and is reported as a
							// failed upload.
							if(bFlag)
								notifyUpdate(MSG_UPLOAD_HISTDATA_SUCCESS, hint);
							else
								notifyUpdate(MSG_UPLOAD_HISTDATA_FAIL, hint);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							notifyUpdate(MSG_UPLOAD_HISTDATA_FAIL, "请检查您的网络");		
						}
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							return paramMap;
						}
				});
			}
		}
	}
	
	/**
	 * Merges one month's JSON into the stored object under year and month as a string; for
	 * example, 2024 and 3 give key "20243". The whole object is written back to preferences on
	 * every save, replacing any earlier value for that key.
	 */
	public void saveMonthData(int year, int month, JSONObject d){
		if(monthDataObject == null){
			String dataStr = PreferencesUtils.getString(context, PREFERENCES_KEY_MONTHDATA);
			// No stored preference: start with an empty object.
			if(dataStr == null){
				monthDataObject = new JSONObject();
			}else{
				try {
					monthDataObject = new JSONObject(dataStr);
				} catch (JSONException e) {
					e.printStackTrace();
					monthDataObject = new JSONObject();
				}
			}
		}
		
		String key = year + "" + month;
		try {
			monthDataObject.put(key, d);
			PreferencesUtils.putString(context, PREFERENCES_KEY_MONTHDATA, monthDataObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when nothing is saved, when the stored string cannot be parsed, or when the key
	 * is missing (getJSONObject throws, and the exception is caught).
	 */
	public JSONObject getMonthData(int year, int month){
		JSONObject object = null;
		
		if(monthDataObject == null){
			String dataStr = PreferencesUtils.getString(context, PREFERENCES_KEY_MONTHDATA);
			if(dataStr == null){
				return object;
			}else{
				try {
					monthDataObject = new JSONObject(dataStr);
				} catch (JSONException e) {
					e.printStackTrace();
					return object;
				}
			} 
		}
		
		String key = year + "" + month;
		if(monthDataObject != null){
			try {
				object = monthDataObject.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	/**
	 * Only one receiver is kept; binding again replaces the previous Handler.
	 */
	public void bindHandler(Handler h){
		this.handler = h;
	}

	/**
	 * Messages are dropped silently when no Handler is bound. msg.obj carries the hint text for
	 * display.
	 */
	private void notifyUpdate(int message, Object param){
		if(handler != null){
			Message msg = new Message();
			msg.what = message;
			msg.obj = param;
			handler.sendMessage(msg);
		}
	}

}
