/*
 * Asks a server whether newer bracelet firmware exists, downloads it as base64, saves it to the
 * cache directory, and builds an OADService.ImgHdr from the image's first bytes. checkUpdate
 * records the version the server offers, downloadFirmware fetches a given version, and getImgHdr
 * hands the header to the caller. The last header built is cached and rebuilt from the saved file
 * when another version is requested. All outcomes are reported to one bound Handler.
 */
package com.teldenia.app.model;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.teldenia.app.common.Config;
import com.teldenia.app.common.Storage;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlador.braceletsdk.ble.core.OADService;
import com.ixlador.braceletsdk.ble.utils.Conversion;
import com.ilmen.commonlib.utils.HttpUtils;
import com.ilmen.commonlib.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareModel {
	private static final int MSG_FIRMWARE_BASE = Config.MSG_APP_FIRMWARE_BASE;

	public static final int MSG_CHECK_VERSION_NONE = MSG_FIRMWARE_BASE + 1;
	public static final int MSG_CHECK_VERSION_UPDATE = MSG_FIRMWARE_BASE + 2;
	public static final int MSG_CHECK_VERSION_FAIL = MSG_FIRMWARE_BASE + 3;
	public static final int MSG_DOWNLOAD_FIRMWARE_SUCCESS = MSG_FIRMWARE_BASE + 4;
	public static final int MSG_DOWNLOAD_FIRMWARE_FAIL = MSG_FIRMWARE_BASE + 5;

	private static FirmwareModel instance = null;
	private Handler handler = null;

	/**
	 * Set only by a successful checkUpdate; it stays null until then.
	 */
	private String fwVerCode = null;

	/**
	 * Cache of the last header built, keyed by its verCode, and shared by downloadFirmware and
	 * getImgHdr.
	 */
	private OADService.ImgHdr mFileImgHdr = null;

	public static FirmwareModel getInstance() {
		if ( instance == null ) {
			instance = new FirmwareModel();
		}

		return instance;
	}

	public void bindHandler(Handler h) {
		handler = h;
	}

	public String getFirmwareVersion() {
		return fwVerCode;
	}

	/**
	 * A null version reports "none" at once with no request. A reply with "info" of "1" means an
	 * update exists, and its "data" becomes fwVerCode. A malformed reply reports failure and
	 * returns early, so no second message is sent.
	 */
	public void checkUpdate(final String ver) {
		if ( ver == null ) {
			notifyUpdate(MSG_CHECK_VERSION_NONE, "");
			return;
		}

		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("gjbanben", ver);

		HttpUtils.getInstance().getQueue().add(
				new StringRequest(Method.POST, "https://api.example/index.php/Gujianapp/update", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("FWVER RES: " + response);

						boolean bFlag = false;
						String hint = "固件已是最新";

						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							if ( info != null && info.equals("1") ) {
								bFlag = true;
							} else {
								bFlag = false;
							}

							if ( bFlag ) {
								hint = "发现新固件" + obj.getString("data");
								fwVerCode = obj.getString("data");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							notifyUpdate(MSG_CHECK_VERSION_FAIL, "固件版本检查失败");
							return;
						}

						if ( bFlag ) {
							notifyUpdate(MSG_CHECK_VERSION_UPDATE, hint);
						} else {
							notifyUpdate(MSG_CHECK_VERSION_NONE, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_CHECK_VERSION_FAIL, "请检查您的网络");
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					}
				});
	}

	/**
	 * On success the header is built and cached before the file is written, so getImgHdr for this
	 * version can skip the file read.
	 */
	public void downloadFirmware(final String ver) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();

		LogUtils.getInstance().log("FirmwareModel", "下载固件: " + ver);

		paramMap.put("gjbanben", ver);

		HttpUtils.getInstance().getQueue().add(
				new StringRequest(Method.POST, "https://api.example/index.php/Gujianapp/download", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						boolean bFlag = false;
						String hint = "固件下载失败";

						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							if ( info != null && info.equals("1") ) {
								bFlag = true;
							} else {
								bFlag = false;
							}

							// Read before bFlag is checked, so a reply without "data" ends in the
							// catch and is reported as a download failure.
							JSONObject data = obj.getJSONObject("data");

							if ( bFlag ) {
								hint = "固件下载成功";
								byte[] buffer = Base64.decode(data.getString("gjdata"), Base64.DEFAULT);
								createImgHdr(buffer, ver);
								Storage.saveFile(getFirmwareFilePath(ver), buffer);
							}
						} catch (JSONException e) {
							bFlag = false;
							e.printStackTrace();
						}

						if ( bFlag ) {
							notifyUpdate(MSG_DOWNLOAD_FIRMWARE_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_DOWNLOAD_FIRMWARE_FAIL, hint);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_DOWNLOAD_FIRMWARE_FAIL, "请检查您的网络");
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					}
				});
	}

	private void notifyUpdate(int message, Object param) {
		if ( handler != null ) {
			Message msg = new Message();
			msg.what = message;
			msg.obj = param;
			handler.sendMessage(msg);
		}
	}

	// 转换固件
	private void createImgHdr(byte[] bin, String ver) {
		OADService.ImgHdr hdr = new OADService.ImgHdr();

		hdr.mFileBuffer = bin;
		hdr.verCode = ver;

		Log.d("TAG", "" + (bin[4] & 0xff) + ", " + (bin[5] & 0xff) + ", " + (bin[6] & 0xff) + ", " + (bin[7] & 0xff));

		hdr.ver = Conversion.buildUint16(bin[5], bin[4]) & 0xFFFF;
		hdr.len = Conversion.buildUint16(bin[7], bin[6]) & 0xFFFF;

		Log.d("TAG", "len: " + hdr.len);

		if ( (hdr.ver & 0x01) == 1 ) {
			hdr.imgType = 'B';
		} else {
			hdr.imgType = 'A';
		}

		// 复制IDuuid
		System.arraycopy(bin, 8, hdr.uid, 0, 4);

		mFileImgHdr = hdr;
	}

	/**
	 * Reuses the cached header when its verCode matches. Otherwise the cache is cleared and the
	 * saved file is read into a fixed 256 KiB buffer, and bytes past the file's content stay zero.
	 * Returns null if the file cannot be opened or read.
	 */
	public OADService.ImgHdr getImgHdr(String ver) {
		OADService.ImgHdr hdr = null;

		if ( mFileImgHdr == null || mFileImgHdr.verCode.equals(ver) == false ) {
			mFileImgHdr = null;

			byte[] buffer = new byte[256 * 1024];

			try {
				File f = new File(getFirmwareFilePath(ver));
				InputStream stream = new FileInputStream(f);
				stream.read(buffer, 0, buffer.length);

				stream.close();

				createImgHdr(buffer, ver);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("TAG", "File open failed: " + getFirmwareFilePath(ver) + "\n");
				return hdr;
			}

		}

		hdr = mFileImgHdr;
		return hdr;
	}

	/**
	 * Cache path for a version, for example "1.2" maps to CACHE_PATH + "/1.2.b"; downloadFirmware
	 * writes and getImgHdr reads the same path.
	 */
	private String getFirmwareFilePath(String ver) {
		return Storage.CACHE_PATH + "/" + ver + ".b";
	}

}
