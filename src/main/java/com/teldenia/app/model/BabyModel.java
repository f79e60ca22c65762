/*
 * Keeps one baby profile in memory, mirrors it as JSON in shared preferences, and syncs it with a
 * server. getBaby loads the stored copy on first use; loadBabyRemote replaces it only when the
 * server's edit time is newer, and edit saves local changes before posting them. Results reach the
 * UI as Handler messages through notifyUpdate, and the in-memory profile is shared state that both
 * network callbacks change.
 */
package com.teldenia.app.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.HttpUtils;
import com.ilmen.commonlib.utils.LogUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyModel {
	private static final int MSG_BABYMODEL_BASE = Config.MSG_APP_BABY_BASE;

	public static final int MSG_EDIT_BABY_SUCCESS = MSG_BABYMODEL_BASE + 1;
	public static final int MSG_EDIT_BABY_FAIL = MSG_BABYMODEL_BASE + 2;
	public static final int MSG_LOAD_BABY_SUCCESS = MSG_BABYMODEL_BASE + 3;
	public static final int MSG_LOAD_BABY_FAIL = MSG_BABYMODEL_BASE + 4;

	private static BabyModel instance = null;

	private Handler handler = null;
	private Baby baby = null;

	private static final String KEY_BABY_INFO = "BABY_INFO";

	/**
	 * Builds the singleton on first call and at once calls getBaby, so the stored profile is
	 * loaded before any caller uses it.
	 */
	public static BabyModel getInstance() {
		if ( instance == null ) {
			instance = new BabyModel();
			instance.getBaby();
		}
		return instance;
	}

	/**
	 * Only one Handler is kept; binding another replaces it.
	 */
	public void bindHandler(Handler h) {
		handler = h;
	}

	/**
	 * Never returns null: the stored copy is parsed once and cached, and when nothing is stored an
	 * empty Baby is used instead.
	 */
	public Baby getBaby() {
		if ( baby == null ) {
			baby = loadBabyLocal();
			if ( baby == null ) {
				baby = new Baby();
			}
		}

		return baby;
	}

	public void setBaby(Baby baby) {
		this.baby = baby;
	}

	/**
	 * Persists the empty profile and also drops the cached bitmap under the local picture key, so
	 * no old photo is shown after a reset.
	 */
	public void clear() {
		baby = new Baby();
		saveBabyLocal();
		ImageLoadHelper.getInstance().getCache().putBitmap(Config.BABY_LOCAL_PIC_KEY, null);
	}

	/**
	 * Returns null when the preference holds no string, which getBaby turns into an empty Baby.
	 */
	private Baby loadBabyLocal() {
		Baby b = null;

		Gson gson = new Gson();
		String str = PreferencesUtils.getString(Global.getInstance().getApplication(), KEY_BABY_INFO);
		if ( str != null ) {
			b = gson.fromJson(str, Baby.class);
		}
		return b;
	}

	/**
	 * A null profile is ignored, so the stored JSON is never overwritten with nothing.
	 */
	private void saveBabyLocal(Baby b) {
		if ( b == null )
			return;

		Gson gson = new Gson();
		String str = gson.toJson(b);
		PreferencesUtils.putString(Global.getInstance().getApplication(), KEY_BABY_INFO, str);
	}

	public void saveBabyLocal() {
		saveBabyLocal(this.baby);
	}

	/**
	 * The server sends every number as a string, so each is parsed here; a missing key or an
	 * unparsable number makes the whole result null. Birth arrives in seconds and is kept in
	 * milliseconds, for example "1500000000" becomes 1500000000000, while editTime stays in
	 * seconds.
	 */
	public Baby getBabyFromJson(JSONObject jobj) {
		Baby baby = null;
		if ( jobj == null )
			return null;

		JSONObject data = jobj;
		baby = new Baby();

		try {
			baby.name = data.getString("babyname");
			baby.gender = Integer.parseInt(data.getString("babygender"));
			baby.birth = Long.parseLong(data.getString("babybirth")) * 1000;
			baby.height = Integer.parseInt(data.getString("babyheight"));
			baby.weight = Integer.parseInt(data.getString("babyweight"));
			baby.pic = data.getString("babypic");
			baby.editTime = Long.parseLong(data.getString("babyedittime"));
			Log.d("BabyModel", "remote editTime: " + baby.editTime + ", local edittime: " + getBaby().editTime);
			Log.d("BabyModel", "remote pic: " + baby.pic + ", local pic: " + getBaby().pic);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			baby = null;
		} catch (JSONException e) {
			e.printStackTrace();
			baby = null;
		}
		return baby;
	}

	/**
	 * Success depends only on "info" being "1". The success message is sent even when
	 * getBabyFromJson returns null, and the local profile is replaced only when the remote
	 * editTime is strictly greater. With equal times the local copy stays.
	 */
	public void loadBabyRemote() {
		HttpUtils.getInstance().getQueue().add(new StringRequest(Method.GET, "https://api.example/index.php/Babyapp/babydetail", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.getInstance().log("BABYDETAIL RES: " + response);

				boolean bFlag = false;
				String hint = "宝宝信息加载失败";

				try {
					JSONObject obj = new JSONObject(response);
					String info = obj.getString("info");
					if ( info != null && info.equals("1") ) {
						bFlag = true;
					} else {
						bFlag = false;
					}

					if ( bFlag ) {
						hint = "宝宝信息加载成功";
						Baby tmpB = getBabyFromJson(obj);
						if ( tmpB != null ) {
							if ( getBaby() != null ) {
								if ( tmpB.editTime > getBaby().editTime ) {
									setBaby(tmpB);
									saveBabyLocal();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if ( bFlag ) {
					notifyUpdate(MSG_LOAD_BABY_SUCCESS, hint);
				} else {
					notifyUpdate(MSG_LOAD_BABY_FAIL, hint);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				notifyUpdate(MSG_LOAD_BABY_FAIL, "请检查您的网络");
			}
		}));
	}

	/**
	 * editTime is in seconds, for example 1700000000123 ms becomes 1700000000. This is the value
	 * loadBabyRemote compares, so a fresh local edit beats an older server copy.
	 */
	public void edit() {
		baby.editTime = new Date().getTime() / 1000;
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		// the stored picture stays the profile's until the server has taken the new one
		final String keptPic = baby.pic;

		// A new picture is sent as a JPEG at quality 100 inside a base64 data URI. pic is blanked
		// until the server returns its stored value; keptPic restores it if the request fails.
		if ( baby.picToUpload != null ) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			baby.picToUpload.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bytes = bos.toByteArray();

			String picEncoded = "data:image/jpg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
			paramMap.put("babypic", picEncoded);
			baby.pic = "";
		} else {
			paramMap.put("babypic", "");
		}

		paramMap.put("babyname", baby.name);
		paramMap.put("babygender", String.valueOf(baby.gender));
		// birth is held in milliseconds and sent in seconds, the reverse of getBabyFromJson.
		paramMap.put("babybirth", String.valueOf(baby.birth / 1000));
		paramMap.put("babyweight", String.valueOf(baby.weight));
		paramMap.put("babyheight", String.valueOf(baby.height));
		paramMap.put("babyedittime", String.valueOf(baby.editTime));

		// Saved before the request, so the edit and its new editTime survive even if the upload
		// fails.
		saveBabyLocal(this.baby);

		HttpUtils.getInstance().getQueue().add(
				new StringRequest(Method.POST, "https://api.example/index.php/Babyapp/babyedit", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("BABYEDIT RES: " + response);

						boolean bFlag = false;
						String hint = "宝宝信息保存失败";

						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							if ( info != null && info.equals("1") ) {
								bFlag = true;
							} else {
								bFlag = false;
							}

							if ( bFlag ) {
								hint = "宝宝信息编辑成功";
								JSONObject data = obj.getJSONObject("data");
								// Both branches above put "babypic", so this always holds and pic
								// always takes the server's value once the request succeeds.
								if ( paramMap.get("babypic") != null ) {
									baby.pic = data.getString("babypic");
									saveBabyLocal(baby);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if ( bFlag ) {
							notifyUpdate(MSG_EDIT_BABY_SUCCESS, hint);
						} else {
							baby.pic = keptPic;
							saveBabyLocal(baby);
							notifyUpdate(MSG_EDIT_BABY_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						baby.pic = keptPic;
						saveBabyLocal(baby);
						notifyUpdate(MSG_EDIT_BABY_FAIL, "请检查您的网络");
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					}
				});
	}

	/**
	 * Messages are dropped when no Handler is bound; param carries the hint text.
	 */
	private void notifyUpdate(int message, Object param) {
		if ( handler != null ) {
			Message msg = new Message();
			msg.what = message;
			msg.obj = param;
			handler.sendMessage(msg);
		}
	}
}
