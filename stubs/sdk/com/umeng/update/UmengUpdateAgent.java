/*
 * Stand-in for Umeng's update SDK, an outside service: a small working replacement. update() asks
 * the app's server (through HttpUtils' queue, so the "app.server" setting applies) for the app's
 * newest version, compares it with the app's own versionCode and reports 0 (newer, with its
 * UpdateResponse), 1 (none) or 3 (no answer) to the listener; with auto popup on it shows the
 * dialog of a newer version itself.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ilmen.commonlib.utils.HttpUtils;

import org.json.JSONObject;

public class UmengUpdateAgent {
	static final String UPDATE_URL = "http://app.backend.example/index.php/Appupdate/latest";

	static boolean autoPopup = true;
	static UmengUpdateListener listener = null;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	/**
	 * Ignored here, so checks run on any network; Umeng's agent can limit them to Wi-Fi.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void update(final Context context) {
		HttpUtils.getInstance().getQueue().add(new StringRequest(Request.Method.GET, UPDATE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						UpdateResponse update = null;
						try {
							JSONObject data = new JSONObject(response).getJSONObject("data");
							UpdateResponse latest = new UpdateResponse();
							latest.versionCode = data.getInt("versioncode");
							latest.version = data.getString("versionname");
							latest.updateLog = data.getString("notes");
							int own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
							if (latest.versionCode > own) {
								update = latest;
							}
						} catch (Exception e) {
							report(context, 3, null);
							return;
						}
						report(context, update != null ? 0 : 1, update);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						report(context, 3, null);
					}
				}));
	}

	static void report(Context context, int status, UpdateResponse update) {
		if (status == 0 && autoPopup) {
			showUpdateDialog(context, update);
		}
		if (listener != null) {
			listener.onUpdateReturned(status, update);
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse update) {
		// Both buttons only close the dialog; Umeng's own dialog starts the download.
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + update.version)
				.setMessage(update.updateLog)
				.setPositiveButton("立即更新", null)
				.setNegativeButton("以后再说", null)
				.show();
	}
}
