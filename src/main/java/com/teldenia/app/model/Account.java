/*
 * Wraps the app's account operations against one backend: login, automatic login from a stored
 * profile, registration, verification codes, password change and recovery, logout, feedback and
 * push-token upload. Each public operation queues a form-encoded Volley POST (logout uses a GET)
 * and returns at once. Its listener reads the reply's "info" field, where "1" means success, and
 * reports the result to the bound Handler as a message code plus a hint string. Successful logins
 * keep the user profile in memory and also store it as JSON in preferences. The stored copy is
 * what autologin and getProfile read back later, so callers should bind a Handler before starting
 * any request.
 */
package com.teldenia.app.model;

import android.os.Handler;
import android.os.Message;

import com.teldenia.app.bean.UserProfile;
import com.teldenia.app.common.Global;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.HttpUtils;
import com.ilmen.commonlib.utils.LogUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	/**
	 * Values of Message.what sent through notifyUpdate; each operation has a success/fail pair,
	 * and msg.obj carries the hint text shown to the user.
	 */
	public static final int MSG_LOGIN_SUCCESS = 100;
	public static final int MSG_LOGIN_FAIL = 101;
	public static final int MSG_GET_CODE_SUCCESS = 102;
	public static final int MSG_GET_CODE_FAIL = 103;
	public static final int MSG_REGISTER_SUCCESS = 104;
	public static final int MSG_REGISTER_FAIL = 105;
	public static final int MSG_LOGOUT_SUCCESS = 106;
	public static final int MSG_LOGOUT_FAIL = 107;
	public static final int MSG_CHANGE_PWD_SUCCESS = 108;
	public static final int MSG_CHANGE_PWD_FAIL = 109;
	public static final int MSG_GETCODE_SUCCESS = 115;
	public static final int MSG_GETCODE_FAIL = 116;
	public static final int MSG_RETRIVEPWD_SUCCESS = 119;
	public static final int MSG_RETRIVEPWD_FAIL = 120;
	public static final int MSG_TESTCODE_SUCCESS = 117;
	public static final int MSG_TESTCODE_FAIL = 118;
	public static final int MSG_AUTOLOGIN_SUCCESS = 121;
	public static final int MSG_AUTOLOGIN_FAIL = 122;
	public static final int MSG_FEEDBACK_SUCCESS = 123;
	public static final int MSG_FEEDBACK_FAIL = 124;
	
	/**
	 * Values for UserProfile.userType; login() only tests for 0, so any nonzero type takes the
	 * member login path.
	 */
	public static final int USER_TYPE_NORMAL = 0;
	public static final int USER_TYPE_TELDENIA = 1;

	/**
	 * Preferences key holding the single stored profile; each recordAccount overwrites it, so only
	 * one account is ever remembered.
	 */
	private final static String LOGIN_ACCOUNT = "ACCOUNT_LOGIN_ACCOUNT";

	/**
	 * Lazily created by getInstance; every caller shares this object's profile, handler and login
	 * flag.
	 */
	private static Account instance = null;
	/**
	 * In-memory profile of the current user, replaced on login, autologin and register, and loaded
	 * from preferences on demand by getProfile.
	 */
	private UserProfile profile = null;
	private Handler handler = null;
	/**
	 * Set to true only by a successful login, autologin or register and cleared by logout or a
	 * rejected autologin; it is not read from preferences, so it starts false in each new process.
	 */
	private boolean bFlagUserLogin = false;
	/**
	 * The "data" object of the last successful login or autologin reply, kept as is for callers
	 * that need fields the profile does not hold.
	 */
	private JSONObject loginResponse = null;

	/**
	 * Creates the instance on first use and returns the same object afterwards.
	 */
	public static Account getInstance() {
		if (instance == null) {
			instance = new Account();
		}
		return instance;
	}

	/**
	 * Replaces any earlier handler; from then on all results go to this one, and with null they
	 * are dropped.
	 */
	public void bindHandler(Handler newHandler) {
		handler = newHandler;
	}

	/**
	 * Logs in again with the stored profile's cellphone, id and the device UUID instead of a
	 * password. If no usable profile is stored, it reports failure at once without a network call.
	 */
	public void autologin() {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		final UserProfile user = getRecordedAccount();
		// available is set false by logout, password change and a rejected autologin, so those
		// states stop automatic login until a manual login succeeds.
		if (user != null && user.available) {
			paramMap.put("autocellphone", user.cellphone);
			paramMap.put("userid", user.id + "");
			paramMap.put("phoneuuid", Global.getInstance().getUUID());
			// The reply carries no user type, so it is captured from the stored profile here and
			// written back after the refresh.
			final int userType = user.userType;
			HttpUtils.getInstance().getQueue()
					.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Loginapp/autologin", new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							boolean bFlag = false;
							String hint = "自动登陆失败，请检查账号和密码是否正确";
							try {
								JSONObject obj = new JSONObject(response);
								String info = obj.getString("info");
								// The hint stays at its default failure text unless this check
								// passes.
								bFlag = (info != null && info.equals("1"));
								if (bFlag) {
									JSONObject data = obj.getJSONObject("data");
									// Stored before the user fields are read, so a JSONException
									// on a later key still leaves this field updated while the
									// message reports failure.
									loginResponse = data;
									JSONObject user = data.getJSONObject("user");
									// Saves the 12 monthly records before the profile is
									// refreshed; a short or missing array is handled inside and
									// does not fail the login.
									handleUserData(user);
									// The stored copy is reloaded so that id, createTime,
									// cellphone and available keep their saved values, and only
									// the fields the server sends are overwritten.
									profile = getRecordedAccount();
									profile.name = user.getString("username");
									profile.pic = user.getString("userpic");
									profile.email = user.getString("usermail");
									profile.loginTimes = user.getLong("userlogintimes");
									profile.lastLoginIp = user.getString("userlastloginip");
									profile.rongyunToken = user.getString("usertoken");
									profile.userType = userType;
									recordAccount(profile);
									if (bFlag) {
										hint = (profile.name.length() > 0) ? "欢迎您," + profile.name : "登陆成功";
									}
									bFlagUserLogin = true;
								} else {
									// The server refused the stored credentials, so the profile is
									// marked unavailable and later autologin calls fail locally
									// without contacting the server.
									profile = getRecordedAccount();
									profile.available = false;
									recordAccount(profile);
									bFlagUserLogin = false;
								}
							} catch (JSONException e) {
								bFlag = false;
								e.printStackTrace();
							}
							// A JSON parse error also lands here with bFlag false, and it is
							// reported with the default failure hint.
							if (bFlag) {
								notifyUpdate(MSG_AUTOLOGIN_SUCCESS, hint);
							} else {
								notifyUpdate(MSG_AUTOLOGIN_FAIL, hint);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtils.getInstance().log("AUTOLOGIN ERROR");
							notifyUpdate(MSG_AUTOLOGIN_FAIL, "请检查您的网络");
						}
					}) {
						// Volley calls getParams to build the form-encoded POST body, so the map
						// built above is sent as is.
						protected Map<String, String> getParams() throws AuthFailureError {
							return paramMap;
						};
					});
		} else {
			// Sent with an empty hint, so the UI can tell "nothing stored" apart from a refused or
			// failed request.
			notifyUpdate(MSG_AUTOLOGIN_FAIL, "");
		}
	}

	/**
	 * Password login; userType picks the endpoint, and 0 also adds userflag "0".
	 */
	public void login(final String account, String password, final int userType) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("usercellphone", account);
		paramMap.put("userpasd", password);
		paramMap.put("phoneuuid", Global.getInstance().getUUID());
		String path;
		if (userType == 0) {
			path = "https://app.backend.example/index.php/Loginapp/userlogin";
			paramMap.put("userflag", "0");
		} else {
			path = "https://app.backend.example/index.php/Loginapp/memberlogin";
		}
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, path, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						boolean bFlag = false;
						String hint = "登陆失败，请检查账号和密码是否正确";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								JSONObject data = obj.getJSONObject("data");
								loginResponse = data;
								JSONObject user = data.getJSONObject("user");
								handleUserData(user);
								// A fresh profile is built here, unlike autologin which updates
								// the stored one, and it is marked available so the next autologin
								// will try it.
								profile = new UserProfile();
								profile.id = user.getLong("id");
								profile.name = user.getString("username");
								profile.createTime = user.getLong("usercreattime");
								profile.pic = user.getString("userpic");
								profile.email = user.getString("usermail");
								profile.loginTimes = user.getLong("userlogintimes");
								profile.lastLoginIp = user.getString("userlastloginip");
								// The cellphone comes from the caller's argument, not from the
								// reply, so it matches exactly what the user typed.
								profile.cellphone = account;
								profile.available = true;
								profile.rongyunToken = user.getString("usertoken");
								profile.userType = userType;
								recordAccount(profile);
								if (bFlag) {
									hint = (profile.name.length() > 0) ? "欢迎您," + profile.name : "登陆成功";
								}
								bFlagUserLogin = true;
							}
						} catch (JSONException e) {
							bFlag = false;
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_LOGIN_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_LOGIN_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_LOGIN_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * Needs a current profile, because a successful change marks it unavailable and stores it,
	 * which forces a manual login with the new password.
	 */
	public void changePwd(final String oldpassword, final String newpassword) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("oldpasd", oldpassword);
		paramMap.put("newpasd1", newpassword);
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Userapp/userchangpasd", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("CHANGEPWD RES: " + response);
						boolean bFlag = false;
						String hint = "修改密码失败";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								hint = "修改成功，请重新登陆";
								// After this step autologin refuses the stored profile until
								// login() stores a new available one.
								profile.available = false;
								recordAccount(profile);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_CHANGE_PWD_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_CHANGE_PWD_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_CHANGE_PWD_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * Resets a password with a verification code; neither the stored profile nor the login state
	 * is touched.
	 */
	public void retrivePwd(final String phone, String password, String code) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("usercellphone", phone);
		paramMap.put("newpasd", password);
		paramMap.put("code", code);
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Loginapp/userfindpasd", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("FINDPWD RES: " + response);
						boolean bFlag = false;
						String hint = "修改失败";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								hint = "修改成功，请重新登录";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_RETRIVEPWD_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_RETRIVEPWD_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_RETRIVEPWD_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * On success, the new user counts as logged in with a minimal profile: cellphone, available
	 * flag and the token from the reply.
	 */
	public void register(final String phone, String password, String code) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("usercellphone", phone);
		paramMap.put("userpasd", password);
		paramMap.put("code", code);
		paramMap.put("phoneuuid", Global.getInstance().getUUID());
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Loginapp/userregister", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("REGISTER RES: " + response);
						boolean bFlag = false;
						String hint = "注册失败";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								// Read before the hint is changed, so a reply without data.user
								// goes to the catch and reports failure with the default hint.
								JSONObject user = obj.getJSONObject("data").getJSONObject("user");
								hint = "注册成功";
								profile = new UserProfile();
								profile.cellphone = phone;
								profile.available = true;
								profile.rongyunToken = user.getString("usertoken");
								bFlagUserLogin = true;
							} else if (info != null) {
								if (info.equals("2"))
									hint = "此账号已被注册";
								if (info.equals("3"))
									hint = "验证码错误";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The profile is stored only here, after parsing has fully succeeded, so a
						// partial reply never overwrites the saved account.
						if (bFlag) {
							recordAccount(profile);
							notifyUpdate(MSG_REGISTER_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_REGISTER_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_REGISTER_FAIL, "注册失败，请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * The logout is applied locally first: the profile is marked unavailable, the flag is cleared
	 * and success is reported before the GET is sent, so the result never depends on the network.
	 */
	public void logout() {
		profile.available = false;
		recordAccount(profile);
		bFlagUserLogin = false;
		// Sent before the request is queued; because the error listener is null, a network failure
		// causes no further message.
		notifyUpdate(MSG_LOGOUT_SUCCESS, "登出成功");
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.GET, "https://app.backend.example/index.php/Loginapp/userlogout", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("LOGOUT RES: " + response);
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							boolean bFlag = (info != null && info.equals("1"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, null));
	}

	/**
	 * Requests an SMS code for password recovery, and the result is reported with the MSG_GETCODE_
	 * pair.
	 */
	public void getVerCodeForRetrivePwd(String phone) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("usercellphone", phone);
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Loginapp/userfindpasdsendcode", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("SENDCODE RES: " + response);
						boolean bFlag = false;
						String hint = "获取验证码失败";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								hint = "验证码已发送";
							} else if (info != null && info.equals("0")) {
								hint = "请输入正确的手机号码";
							} else if (info != null && info.equals("2")) {
								hint = "手机号未被注册";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_GETCODE_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_GETCODE_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_GETCODE_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * Same flow as the recovery version but against the registration endpoint, where code "2"
	 * means the number is already registered.
	 */
	public void getVerCodeForRegister(String phone) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("usercellphone", phone);
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Loginapp/sendcode", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("SENDCODE RES: " + response);
						boolean bFlag = false;
						String hint = "获取验证码失败";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								hint = "验证码已发送";
							} else if (info != null && info.equals("0")) {
								hint = "请输入正确的手机号码";
							} else if (info != null && info.equals("2")) {
								hint = "此手机已被注册";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_GETCODE_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_GETCODE_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_GETCODE_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	public void testVerCodeForRegister(String phone, String code) {
		testVerCode(phone, code, 0);
	}

	public void testVerCodeForFindPwd(String phone, String code) {
		testVerCode(phone, code, 1);
	}

	/**
	 * Checks a code without using it: type 0 goes to the registration check, and any other value
	 * goes to the recovery check. Both outcomes share the MSG_TESTCODE_ pair.
	 */
	public void testVerCode(final String phone, final String code, int type) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("usercellphone", phone);
		paramMap.put("code", code);
		String url;
		if (type == 0) {
			url = "https://app.backend.example/index.php/Loginapp/testcodereg";
		} else {
			url = "https://app.backend.example/index.php/Loginapp/testcodefind";
		}
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("SENDCODE RES: " + response);
						boolean bFlag = false;
						String hint = "验证码错误";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								hint = "验证码正确";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_TESTCODE_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_TESTCODE_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_TESTCODE_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * Sends the content as the single "data" form field; only the outcome message depends on the
	 * reply.
	 */
	public void feedback(final String content) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("data", content);
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Fankuiapp/fankui", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("FEEDBACK RES: " + response);
						boolean bFlag = false;
						String hint = "反馈意见提交失败";
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							bFlag = (info != null && info.equals("1"));
							if (bFlag) {
								hint = "反馈意见提交成功";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (bFlag) {
							notifyUpdate(MSG_FEEDBACK_SUCCESS, hint);
						} else {
							notifyUpdate(MSG_FEEDBACK_FAIL, hint);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						notifyUpdate(MSG_FEEDBACK_FAIL, "请检查您的网络");
					}
				}) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}

	/**
	 * A new Message is built for each call, and nothing is queued when no handler is bound, so
	 * results that come in before bindHandler are lost.
	 */
	private void notifyUpdate(int message, Object param) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = message;
			msg.obj = param;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Serializes every field of the profile with Gson and overwrites the single preferences slot.
	 */
	private void recordAccount(final UserProfile account) {
		Gson gson = new Gson();
		String profile = gson.toJson(account);
		PreferencesUtils.putString(Global.getInstance().getApplication(), LOGIN_ACCOUNT, profile);
	}

	/**
	 * Reads the slot back with Gson; any parse exception is swallowed and gives null, so callers
	 * must allow for no stored account.
	 */
	public UserProfile getRecordedAccount() {
		Gson gson = new Gson();
		String profile = PreferencesUtils.getString(Global.getInstance().getApplication(), LOGIN_ACCOUNT);
		UserProfile user = null;
		try {
			user = gson.fromJson(profile, UserProfile.class);
		} catch (Exception ex) {
		}
		return user;
	}

	/**
	 * Loads from preferences only while the in-memory profile is null, so after a restart it
	 * returns the last stored account even though isUserLogin is false.
	 */
	public UserProfile getProfile() {
		if (profile == null) {
			profile = getRecordedAccount();
		}
		return profile;
	}

	/**
	 * Reflects only what happened in this process and is not checked against the server.
	 */
	public boolean isUserLogin() {
		return bFlagUserLogin;
	}

	/**
	 * Null until a login or autologin succeeds in this process.
	 */
	public JSONObject getLoginResponse() {
		return loginResponse;
	}

	// Stores the last 12 months of data, starting at the current month and going back
	private void handleUserData(JSONObject userData) {
		// Any JSONException, whether from a missing array, an entry that is not an object, or
		// fewer than 12 entries, stops the loop. Months already saved are kept.
		try {
			JSONArray dataforyear = userData.getJSONArray("dataforyear");
			// "M" gives the month with no leading zero, from 1 to 12, so parseInt always receives
			// a plain number.
			int month = Integer.parseInt(new SimpleDateFormat("M").format(new Date()));
			int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
			// Entry 0 is the current month and each later entry is one month earlier. With a
			// current month of 2, entries 0 to 3 map to months 2, 1, 12 and 11, and the year drops
			// by one on the step from 1 to 12.
			for (int i = 0; i < 12; i++) {
				JSONObject mData = dataforyear.getJSONObject(i);
				HistDataModel.getInstance().saveMonthData(year, month, mData);
				month--;
				if (month < 1) {
					month = 12;
					year--;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a push client id for this device UUID with tsphoneflag "0"; the reply is only
	 * logged, and no Handler message is sent either way.
	 */
	public void updatePushToken(String clientid) {
		final HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("tsphoneuuid", Global.getInstance().getUUID());
		paramMap.put("tsdevtoken", "");
		paramMap.put("tsclientid", clientid);
		paramMap.put("tsphoneflag", "0");
		HttpUtils.getInstance().getQueue()
				.add(new StringRequest(Method.POST, "https://app.backend.example/index.php/Tuisongapp/tokenidget", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.getInstance().log("UPDATEPUSH RES: " + response);
						try {
							JSONObject obj = new JSONObject(response);
							String info = obj.getString("info");
							boolean bFlag = (info != null && info.equals("1"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, null) {
					protected Map<String, String> getParams() throws AuthFailureError {
						return paramMap;
					};
				});
	}
}
