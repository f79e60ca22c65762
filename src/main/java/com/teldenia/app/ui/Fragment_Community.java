/*
 * Shows the community tab: a header with the baby's name and round avatar, a navigator across
 * three main fragments, and seven list entries. Every entry shares one click listener. It checks
 * the network and login where the entry needs them, builds a key that changes daily, then opens a
 * web page, another activity or a customer-service chat. The chat path connects RongIM with the
 * profile's token, unless the shared Global flag says it is already connected. refreshDisplay
 * fills the header from BabyModel and does nothing until onCreateView has set rootView.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.bean.UserProfile;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.widget.Dialog;
import com.teldenia.app.widget.LoadingPrompt;
import com.teldenia.app.widget.MainNavigator;
import com.android.volley.VolleyError;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ImageUtils;
import com.ilmen.commonlib.utils.LogUtils;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.cache.RongCache;
import io.rong.imlib.RongIMClient;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Fragment_Community extends Fragment_Base {
	/**
	 * Only used to schedule the delayed dismissal of the loading prompt while RongIM connects.
	 */
	Handler handler = null;
	View rootView = null;
	RelativeLayout topOverlay = null;
	MainNavigator navigator = null;
	LoadingPrompt loadingPrompt = null;
	/**
	 * Set by a successful RongIM connect and read by gotoIMKit to key the cached user info; stays
	 * null until the first success in this fragment instance.
	 */
	String rongIMUserId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_community, container, false);
		initView();
		initHandler();
		// Created once per view so the customer-service entry can show and dismiss the same prompt
		// across the connect callbacks.
		loadingPrompt = LoadingPrompt.create(getActivity()).setText();
		return rootView;
	}

	void initView() {
		topOverlay = (RelativeLayout) rootView.findViewById(R.id.topOverlay);
		navigator = new MainNavigator(getActivity(), topOverlay, Activity_Main.FRAGMENT_COMMUNITY){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the navigator position to a fragment id, so position 0 opens health, 1
				// community and 2 settings; the navigator is assumed to offer exactly three items.
				int fid[] = { Activity_Main.FRAGMENT_HEALTH, Activity_Main.FRAGMENT_COMMUNITY, Activity_Main.FRAGMENT_SETTINGS };
				((Activity_Main)getActivity()).switchFragment(fid[position], null);
			}
		};

		// Tapping the header avatar opens the baby information screen.
		rootView.findViewById(R.id.section1).findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity_Main)getActivity()).customStartActivity(Activity_BabyInfo.class);
			}
		});

		// All seven entries share mOnClickListener, which tells them apart by view id.
		rootView.findViewById(R.id.listitem1).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem2).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem3).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem4).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem5).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem6).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem7).setOnClickListener(mOnClickListener);
	}

	void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * For every entry, builds the key, applies the network and login gates, then dispatches on the
	 * view id.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), Activity_WebView.class);
			// Stays empty for entries 1, 3 and 4, and for any logged-in user without a cellphone,
			// so those URLs carry an empty telphone value.
			String login = "";
			
			// daily auth key: MD5 of the current date plus a salt
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Eight digits, year then month then day, in the device's default time zone, so the
			// hashed key changes once per calendar day.
			String dateString = sdf.format(new Date());
			String authkey = dateString + "YOUR_AUTH_SALT";
			authkey = stringToMD5(authkey);
			
			
			UserProfile mUserProfile = Account.getInstance()
					.getProfile();
			// Only entries 2, 3 and 5 are blocked offline; the others go ahead and let the opened
			// screen or the chat connect deal with no network.
			if((v.getId() == R.id.listitem2 ||
					v.getId() == R.id.listitem5 ||
					v.getId() == R.id.listitem3 ) && 
					!Global.getInstance().checkNetworkConnection()){
				Toast.makeText(getActivity(), "请检查您的网络", Toast.LENGTH_SHORT).show();
				return;
			}
			// Entries 2, 5, 6 and 7 need a logged-in profile. Without one, a dialog offers the
			// login screen and the click ends there. With one, the cellphone becomes the login
			// value.
			if(v.getId() == R.id.listitem2 ||
					v.getId() == R.id.listitem5 ||
					v.getId() == R.id.listitem6 ||
					v.getId() == R.id.listitem7 ){	
				if( mUserProfile==null || !Account.getInstance().isUserLogin()){
					//show to Login Page
					Dialog.create(getActivity())
					.message("使用该功能需登录，是否登录？")
					.negativeButton()
					.positiveButton("确定", new Dialog.OnClickListener() {
						@Override
						public boolean onClick(Dialog dlg) {
							((Activity_Main)getActivity()).customStartActivity(Activity_Login.class);
							return true;
						}
					}).show();
					return;
				}
				else if(mUserProfile != null && mUserProfile.cellphone!=null){
					login = mUserProfile.cellphone;
				}
				
			}
			if(login!=null){
				Log.d("TAG", "login: " +login );
			}
			// The default case is listed first, but unknown ids still fall to it and do nothing.
			switch (v.getId()) {
			default:
				break;
			case R.id.listitem1:
				getActivity().startActivity(
						new Intent(getActivity(), Activity_Yuerbaodian.class));
				break;
			case R.id.listitem2:{ //会员专享
				// The phone number and the daily key go in as query parameters. The dialog extras
				// ask the web view to show the given message.
				String url = "https://app.vendor.example/index.php/Wap/Member/index.shtml?telphone="
						+ login
						+ "&authkey=" + authkey;
				i.putExtra("url", url);
				i.putExtra("title", "会员专享");
				i.putExtra("dialog", true);
				i.putExtra("dialogMessage", "购买示例奶粉赢积分\n累计妈妈的每一“分”爱");
				getActivity().startActivity(i);
				break;}
			case R.id.listitem3:{ //门店
				i.putExtra("url", "https://app.vendor.example/index.php/wap/Outlet/index");
				i.putExtra("title", "示例门店");
				getActivity().startActivity(i);
				break;}
			case R.id.listitem4:// 客服
				// This entry has its own login check because it is not among the entries gated
				// above.
				if (!Account.getInstance().isUserLogin()) {
					Dialog.create(getActivity())
							.message("使用该功能需登录，是否登录？")
							.negativeButton()
							.positiveButton("登录", new Dialog.OnClickListener() {
								@Override
								public boolean onClick(Dialog dlg) {
									((Activity_Main) getActivity())
											.customStartActivity(Activity_Login.class);
									return true;
								}
							}).show();
					break;
				}
				// Connects only when the shared flag says there is no connection yet; otherwise it
				// goes straight to the chat.
				if (Global.getInstance().imkitConnected == false) {
					UserProfile profile = Account.getInstance().getProfile();
					// With no token, or an empty one, nothing happens and no message is shown.
					if (profile != null && profile.rongyunToken != null
							&& profile.rongyunToken.length() > 0) {
						
						String mToken = profile.rongyunToken;
						/* Connect To Server */
						try {
							loadingPrompt.show();
							// Dismisses the prompt after 8000 ms even if neither connect callback
							// arrives; the null checks let the callbacks and this timer both call
							// dismiss.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (loadingPrompt != null)
										loadingPrompt.dismiss();
								}
							}, 8000);
							RongIM.connect(mToken,
									new RongIMClient.ConnectCallback() {
										@Override
										public void onSuccess(String userId) {
											rongIMUserId = userId;
											// Set before gotoIMKit so the first chat after this
											// connection caches fresh user info.
											Global.getInstance().imkitRefreshUserInfo = true;
											
											LogUtils.getInstance().log("IMKit", "IMKit success");
											// Shared through Global, so later clicks, in this or
											// another screen, skip reconnecting.
											Global.getInstance().imkitConnected = true;
											
											gotoIMKit();

											if(loadingPrompt!=null)loadingPrompt.dismiss();
										}

										@Override
										public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
											LogUtils.getInstance().log("IMKit", "IMKit fail " + errorCode.toString());
											Toast.makeText(getActivity(), "无法连接客服，请检查您的网络", Toast.LENGTH_SHORT).show();
											if(loadingPrompt!=null)loadingPrompt.dismiss();
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				else {
					gotoIMKit();
					break;
				}
				
			case R.id.listitem5:{ //成长爱计划
				Log.d("TAG", "https://app.vendor.example/index.php/Wap/Growth/index.shtml?telphone="
						+ login);
				String url = "https://app.vendor.example/index.php/Wap/Growth/index.shtml?telphone="
						+ login
						+ "&authkey=" + authkey;
				i.putExtra("url", url);
				i.putExtra("title", "成长爱计划");
				i.putExtra("dialog", true);
				i.putExtra("dialogMessage", "测评宝宝成长，关爱宝宝每一天");
				getActivity().startActivity(i);
				break;}
			case R.id.listitem6:{ //积分乐园
				Log.d("TAG", "https://app.vendor.example/index.php/Wap/Lottery/index.shtml?telphone="
						+ login);
				i.putExtra("url", "https://app.vendor.example/index.php/Wap/Lottery/index.shtml?telphone="
						+ login
						+ "&authkey=" + authkey);
				i.putExtra("title", "积分乐园");
				getActivity().startActivity(i);
				break;}
			case R.id.listitem7:{ //积分商城
				Log.d("TAG", "https://app.vendor.example/index.php/Wap/Shop/product.shtml?telphone="
						+ login);
				i.putExtra("url", "https://app.vendor.example/index.php/Wap/Shop/product.shtml?telphone="
						+ login
						+ "&authkey=" + authkey);
				i.putExtra("title", "积分商城");
				getActivity().startActivity(i);
				break;}

			}
		}
	};
	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, or null if the
	 * digest or encoding is unavailable.
	 */
	public String stringToMD5(String plainText) {
	      String result = null;
	      byte[] hash = null;
	      try {
	          hash = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
	      }
	      catch (NoSuchAlgorithmException e) {
	          e.printStackTrace();
	          return result;
	      }
	      catch (UnsupportedEncodingException e) {
	          e.printStackTrace();
	          return result;
	      }

	      StringBuilder hex = new StringBuilder(hash.length * 2);
	      for (byte b : hash) {
	          // Pads each byte to two digits: 0x0A gives 10, below 16, so "0" then "a" makes "0a";
	          // a byte of -1 masks to 255 and gives "ff".
	          if ((b & 0xFF) < 0x10) hex.append("0");
	          hex.append(Integer.toHexString(b & 0xFF));
	      }
	      result = hex.toString();
	      return result;
	  }
	/**
	 * Puts the user into the RongIM user-info cache under the given id. The cellphone is the
	 * display name and the baby picture is the avatar. Returns without change if the id, the
	 * profile or the baby is missing.
	 */
	void refreshUserInfo(String userId) {
		if(userId==null) return;
		UserProfile profile = Account.getInstance().getProfile();
		Baby baby = BabyModel.getInstance().getBaby();
		if(profile==null || baby==null) return;
		RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(userId, profile.cellphone, Config.getImageUrl(baby.pic));
		RongCache<String, RongIMClient.UserInfo> cache = RCloudContext.getInstance().getUserInfoCache();
		if(cache!=null) {
			cache.put(userId, userInfo);
		}
	}

	/**
	 * Refreshes the cached user info at most once after each successful connect, then opens the
	 * customer-service chat. A failure to open the chat is only logged.
	 */
	void gotoIMKit() {
		if(Global.getInstance().imkitRefreshUserInfo) {
			refreshUserInfo(rongIMUserId);
			// Cleared after the refresh, so later chats reuse the cached entry until the next
			// connect sets the flag again.
			Global.getInstance().imkitRefreshUserInfo = false;
		}
			try{ 
				RongIM.getInstance().startCustomerServiceChat(getActivity(), "YOUR_CUSTOMER_SERVICE_ID", "示例客服");
			} catch (Exception e) {
				Log.d("IMKit", e.toString());
			}
	}

	/**
	 * Called from outside this file to update the header. A missing rootView means the view is not
	 * built yet, so the call is skipped.
	 */
	@Override
	void refreshDisplay() {
		if(rootView==null) return;
		Baby baby = BabyModel.getInstance().getBaby();
		TextView tv = (TextView) rootView.findViewById(R.id.section1).findViewById(R.id.textView1);
		tv.setText(baby.name);
		final ImageView picView = (ImageView) rootView.findViewById(R.id.section1).findViewById(R.id.imageView1);
		// The same picture URL is used as the chat avatar in refreshUserInfo.
		String imgUrl = Config.getImageUrl(baby.pic);

		ImageLoadHelper.getInstance()
				.loadRoundBitmap(imgUrl, picView, new ImageLoadHelper.ImageLoadRequest() {
					@Override
					public void onLoad(Bitmap bitmap) {
					}
					@Override
					public void onFailed(VolleyError e) {
						// fall back to the cached picture, then to the default icon
						String cacheKey = Config.BABY_LOCAL_PIC_KEY;
						// A bitmap stored under the local picture key comes first, made round; if
						// there is none, the default icon is rounded instead.
						Bitmap bm = ImageLoadHelper.getInstance().getCache().getBitmap(cacheKey);
						ImageView picView = (ImageView) rootView.findViewById(R.id.section1).findViewById(R.id.imageView1);
						if(bm!=null) {
							Bitmap b = ImageUtils.toRoundBitmap(bm);
							picView.setImageBitmap(b);
						} else {
							BitmapDrawable db = (BitmapDrawable) picView.getResources()
									.getDrawable(R.drawable.baby_icon_default);
							Bitmap b = ImageUtils.toRoundBitmap(db.getBitmap());
							picView.setImageBitmap(b);
	
						}
					}
				});
	}
}
