/*
 * Builds the settings screen: it inflates the layout, wires list items to other activities, and
 * keeps three toggles (device binding, bracelet vibration, bracelet mode) in step with Global's
 * config params. refreshDisplay reads Account, Global and BabyModel to fill the login button text,
 * the toggles, the long-sitting status and the baby card. Each toggle change writes the shared
 * config params and saves them, and the mode toggle also queues a BLE task when a bracelet service
 * exists. A Handler is bound to Account only between onResume and onPause, and on logout success
 * it opens the login screen.
 */
package com.teldenia.app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.bean.UserProfile;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.model.Account;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.widget.Dialog;
import com.teldenia.app.widget.MainNavigator;
import com.android.volley.VolleyError;
import com.ixlador.teldenia.R;
import com.ixlador.braceletsdk.ble.core.BLEParam;
import com.ixlador.braceletsdk.ble.core.BLETask;
import com.ixlador.braceletsdk.ble.core.BLETaskScheduler;
import com.ixlador.braceletsdk.ble.params.SetParamMode;
import com.ilmen.commonlib.utils.ImageUtils;

public class Fragment_Settings extends Fragment_Base{
	Handler handler = null;
	View rootView = null;
	RelativeLayout topOverlay = null;
	MainNavigator navigator = null;
	View loginLogoutBtn = null;
	
	ToggleButton bangdingTB, modeTB, vibrationTB;
	/**
	 * Kept as fields so refreshDisplay can detach them, set the checked state from config, and
	 * reattach them; this stops programmatic updates from saving config or showing toasts.
	 */
	CompoundButton.OnCheckedChangeListener vibrationTBListener, modeTBListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		initView();
		initHandler();
		initMenu();
		return rootView;
	}
	
	void initMenu(){
		((Activity_Main)getActivity()).actionBarHelper.clearGroup(Activity_Main.FRAGMENT_SETTINGS);
	}
	
	void initHandler(){
		// Handles only MSG_LOGOUT_SUCCESS: it shows msg.obj as a toast, opens the login screen and
		// marks the IM kit as disconnected; other message codes are ignored.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				// user is not logged in
				case Account.MSG_LOGOUT_SUCCESS:{
					Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					((Activity_Main)getActivity()).customStartActivity(Activity_Login.class);
					Global.getInstance().imkitConnected = false;
					
					break;
				}
				default:break;
				}
			}
		};
	}
	
	void initView(){
		topOverlay = (RelativeLayout)rootView.findViewById(R.id.topOverlay);
		navigator = new MainNavigator(getActivity(), topOverlay, Activity_Main.FRAGMENT_SETTINGS){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps navigator positions to fragments: 0 goes to health, 1 to community and 2
				// back to settings.
				int[] tmp = {Activity_Main.FRAGMENT_HEALTH, Activity_Main.FRAGMENT_COMMUNITY, Activity_Main.FRAGMENT_SETTINGS};
				((Activity_Main)getActivity()).switchFragment(tmp[position], null);
			}
		};
		
		rootView.findViewById(R.id.listitem1).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem2).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem6).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem7).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem8).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.listitem9).setOnClickListener(mOnClickListener);
		// listitem11 and listitem12 get no click listener here because they hold toggles with
		// their own change listeners.
		rootView.findViewById(R.id.listitem10).setOnClickListener(mOnClickListener);
		
		//hide the change password item and its separator for non-ordinary users
		UserProfile user = Account.getInstance().getProfile();
		if (user != null && user.userType != Account.USER_TYPE_NORMAL) {
			View settingItem = rootView.findViewById(R.id.listitem9);
			settingItem.setVisibility(View.GONE);
			ViewGroup settingItemParent = (ViewGroup)settingItem.getParent();
			if (settingItemParent != null) {
				// Hides the view just before the password item, taken to be its separator. The
				// check for an index above 0 skips the case where the item is the first child, and
				// it also skips -1. For example, an item at index 3 hides child 2.
				int indOfThis = settingItemParent.indexOfChild(settingItem);
				if (indOfThis > 0) {
					View settingItemSep = settingItemParent.getChildAt(indOfThis - 1);
					settingItemSep.setVisibility(View.GONE);
				}
			}
		}
		
		View section1 = rootView.findViewById(R.id.section1);
		View babyPicView = section1.findViewById(R.id.imageView1);
		babyPicView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity_Main)getActivity()).customStartActivity(Activity_BabyInfo.class);
			}
		});
		
		loginLogoutBtn = rootView.findViewById(R.id.button1);
		loginLogoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Account.getInstance().isUserLogin()){
					Account.getInstance().logout();
					//clear cookie
					CookieSyncManager.createInstance(getActivity());
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					CookieSyncManager.getInstance().sync();
				}
				else {
					((Activity_Main)getActivity()).customStartActivity(Activity_Login.class);
				}
			}
		});
		
		// All three toggles share the id toggleButton1, so each lookup first finds its own list
		// item and then searches inside it.
		bangdingTB = (ToggleButton)rootView.findViewById(R.id.listitem5).findViewById(R.id.toggleButton1);
		// This listener stays attached during refreshDisplay, so setChecked there calls it when
		// the state changes. Checking it with no stored address opens device scanning. Unchecking
		// it clears the stored address and name, saves them, and disconnects any bracelet service.
		bangdingTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Global.ConfigParams cp = Global.getInstance().getConfigParams();
				if (isChecked)
				{
					if (cp.bledevAddress.length() == 0)
					{
						((Activity_Main) getActivity()).customStartActivity(Activity_ScanDevice.class);
					}
				} else {
					cp.bledevAddress = "";
					cp.bledevName = "";
					Global.getInstance().saveConfigParams();
					
					Activity_Main act = (Activity_Main) getActivity();
					if (act.braceletService != null)
						act.braceletService.disconnect();
				}
			}
		});
		
		vibrationTB = (ToggleButton)rootView.findViewById(R.id.listitem11).findViewById(R.id.toggleButton1);
		// Checked stores vibration as 1 and unchecked as 0; refreshDisplay reads this back by
		// checking for exactly 1. The new value is only saved locally, and the toast says it
		// applies after sync.
		vibrationTBListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Global.getInstance().getConfigParams().braceletViberation = isChecked ? 1 : 0;
				Global.getInstance().saveConfigParams();
				makeToast("设置成功，同步后生效");
			}
		};
		
		modeTB = (ToggleButton)rootView.findViewById(R.id.listitem12).findViewById(R.id.toggleButton1);
		modeTBListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextView view = (TextView)rootView.findViewById(R.id.listitem12).findViewById(R.id.textView1);
				// Inverted mapping: checked (sport) stores mode 0 and unchecked stores 1, matching
				// refreshDisplay, which checks the toggle only when the mode is 0.
				Global.getInstance().getConfigParams().braceletMode = isChecked ? 0 : 1;
				Global.getInstance().saveConfigParams();				
				makeToast(new StringBuilder().append("已设置为").append(isChecked? "运动模式" : "睡眠模式").append("，同步后生效").toString());
				
				Activity_Main activity = (Activity_Main) getActivity();
				if (activity.braceletService != null)
				{
					BLETaskScheduler scheduler = activity.braceletService.getTaskScheduler();
					// Sends the newly saved mode to the bracelet at once when a service exists.
					// The task's success and error callbacks are empty, so a failure is not
					// reported to the user.
					SetParamMode p = new SetParamMode();
					p.param_mode = Global.getInstance().getConfigParams().braceletMode;
					scheduler.addTask(new BLETask(p, new BLETask.OnTaskEventListener() {
						@Override
						public void onSuccess(BLEParam p) {
						}
						
						@Override
						public void onError() {
						}
					}), true, true);
				}
			}
		};
	}
	
	public void onPause(){
		super.onPause();
		// Pairs with onResume: it clears the handler registered with Account.
		Account.getInstance().bindHandler(null);
	}
	
	/**
	 * The handler is bound only while this fragment is resumed, so the logout message
	 * (MSG_LOGOUT_SUCCESS) is acted on only while it is visible.
	 */
	public void onResume(){
		super.onResume();
		Account.getInstance().bindHandler(handler);
	}
	
	@Override
	void refreshDisplay() {
		// Guards calls that arrive before onCreateView has inflated the layout, since every lookup
		// below goes through rootView.
		if (rootView == null)
			return;
		
		UserProfile up = Account.getInstance().getProfile();
		
		// The button label depends on profile.available, while the click handler decides with
		// isUserLogin().
		if(up!=null&&up.available)
			((TextView)loginLogoutBtn.findViewById(R.id.textView1)).setText("退出登录");
		else
			((TextView)loginLogoutBtn.findViewById(R.id.textView1)).setText("立即登录");
		
		//refresh binding
		Global.ConfigParams cp = Global.getInstance().getConfigParams();
		// Null-checks the address before reading its length; an empty or null address shows the
		// device as unbound.
		if (cp.bledevAddress != null && cp.bledevAddress.length() > 0)
		{
			bangdingTB.setChecked(true);
		} else {
			bangdingTB.setChecked(false);
		}
		
		/*
		 * refresh long sitting
		 */
		boolean bSitting = Global.getInstance().getConfigParams().longsittingEnable;
		TextView sittingOnOff = (TextView)rootView.findViewById(R.id.listitem2).findViewById(R.id.textView2);
		sittingOnOff.setText(bSitting ? "已开启" : "已关闭");
		/*
		 * refresh user info
		 */
		Baby baby = BabyModel.getInstance().getBaby();
		String babyName = baby.name;
		TextView babyNameTv = (TextView)rootView.findViewById(R.id.section1).findViewById(R.id.textView1);
		babyNameTv.setText(babyName);
		String infoStr = baby.gender == Baby.GENDER_MALE ? "男孩" : "女孩";
		// Builds the info line as gender/age/heightcm/weightKg. For example, a boy with height 75
		// and weight 9.5 gives the boy label followed by /age/75cm/9.5Kg.
		infoStr = infoStr + "/" + baby.getAgeString();
		infoStr = infoStr + "/" + baby.height + "cm";
		infoStr = infoStr + "/" + baby.weight + "Kg";
		View section1 = rootView.findViewById(R.id.section1);
		TextView infoStrTv = (TextView)section1.findViewById(R.id.textView2);
		infoStrTv.setText(infoStr);
		Drawable genderIcon = getResources().getDrawable(baby.gender == Baby.GENDER_MALE ? R.drawable.gender_icon1 : R.drawable.gender_icon2);
		// setCompoundDrawables uses the drawable's existing bounds. Without setting them to the
		// minimum size, the gender icon would draw with empty bounds and not appear.
		genderIcon.setBounds(0, 0, genderIcon.getMinimumWidth(), genderIcon.getMinimumHeight());
		infoStrTv.setCompoundDrawables(genderIcon, null, null, null);
		
		//refresh vibration
		vibrationTB.setOnCheckedChangeListener(null);
		if (Global.getInstance().getConfigParams().braceletViberation == 1)
		{
			vibrationTB.setChecked(true);
		} else {
			vibrationTB.setChecked(false);
		}
		vibrationTB.setOnCheckedChangeListener(vibrationTBListener);
		//refresh mode
		modeTB.setOnCheckedChangeListener(null);
		if (Global.getInstance().getConfigParams().braceletMode == 0)
		{
			modeTB.setChecked(true);
		} else {
			modeTB.setChecked(false);
		}
		modeTB.setOnCheckedChangeListener(modeTBListener);
		
		
		//refresh image icon	
		String imgUrl = Config.getImageUrl(baby.pic);
		ImageView picView = (ImageView)section1.findViewById(R.id.imageView1);
		// onLoad is empty, and on success the image is left to ImageLoadHelper. On failure, the
		// locally cached baby picture stored under BABY_LOCAL_PIC_KEY is shown, or the default
		// icon if there is none; both are cut round to match the loaded image.
		ImageLoadHelper.getInstance().loadRoundBitmap(imgUrl, picView, new ImageLoadHelper.ImageLoadRequest() {
			@Override
			public void onLoad(Bitmap bitmap) {
			}
			@Override
			public void onFailed(VolleyError err) {
				//read from local cache
				Bitmap pic = ImageLoadHelper.getInstance().getCache().getBitmap(Config.BABY_LOCAL_PIC_KEY);
				// Looks the view up again from rootView rather than using the outer picView local.
				ImageView picView = (ImageView)rootView.findViewById(R.id.section1).findViewById(R.id.imageView1);
				if (pic != null){
					Bitmap roundBitmap = ImageUtils.toRoundBitmap(pic);
					picView.setImageBitmap(roundBitmap);
				} else {
					BitmapDrawable db = (BitmapDrawable)picView.getResources().getDrawable(R.drawable.baby_icon_default);
					Bitmap roundBitmap = ImageUtils.toRoundBitmap(db.getBitmap());
					picView.setImageBitmap(roundBitmap);
				}
			}
		});
	}
	
	Toast mToast = null;
	/**
	 * Cancels the previous toast before showing a new one, so quick repeated toggling shows only
	 * the latest message instead of queuing them.
	 */
	void makeToast(String text)
	{
		if (mToast != null)
		{
			mToast.cancel();
		}
		mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Activity_Main activity = (Activity_Main)getActivity();
			switch(v.getId()){
			case R.id.listitem1:
				// Temperature alarm and long-sitting settings open only when checkIfDevBound()
				// allows it; a null activity (fragment detached) does nothing.
				if (activity != null && activity.checkIfDevBound())
					((Activity_Main)getActivity()).customStartActivity(Activity_TempAlarm.class);
				break;
			case R.id.listitem2:
				if (activity != null && activity.checkIfDevBound())
					((Activity_Main)getActivity()).customStartActivity(Activity_LongSitting.class);
				break;
			case R.id.listitem3:
				if (activity != null && activity.checkIfDevBound())
				{
					if (activity.braceletService != null)
					{
						activity.braceletService.disconnect();
					}
					((Activity_Main)getActivity()).customStartActivity(Activity_AntiLost.class);
				}
				break;
			case R.id.listitem6:
				//fw upgrade
				String manufacture = android.os.Build.MANUFACTURER;
				Log.d("ATAG", android.os.Build.MANUFACTURER);
				// The manufacturer string is upper-cased before the contains check, so the match
				// ignores case. On a match, the firmware upgrade is refused with a dialog and no
				// device check is made.
				if (manufacture != null&&manufacture.toUpperCase().contains("HUAWEI")) {
					Dialog.create(getActivity())
					.message("很抱歉，您的手机暂不支持固件升级").positiveButton().show();
				} else {
					if (activity != null && activity.checkIfDevBound())
					{
						if (activity.braceletService != null)
						{
							// Disconnects the bracelet service before opening the download screen,
							// as is also done for the anti-lost screen.
							activity.braceletService.disconnect();
						}
						((Activity_Main)getActivity()).customStartActivity(Activity_Download.class);
					}
				}
				break;
			case R.id.listitem7:
				((Activity_Main)getActivity()).customStartActivity(Activity_Help.class);
				break;
			case R.id.listitem8:
				((Activity_Main)getActivity()).customStartActivity(Activity_Feedback.class);
				 break;
			case R.id.listitem9:
				// Changing the password requires login; otherwise a dialog offers to open the
				// login screen.
				if(Account.getInstance().isUserLogin()){
					((Activity_Main)getActivity()).customStartActivity(Activity_Changepwd.class);
				}
				else{
					Dialog.create(getActivity())
					.message("请先登录")
					.negativeButton()
					.positiveButton("确定", new Dialog.OnClickListener() {
						public boolean onClick(Dialog dialog) {
							((Activity_Main)getActivity()).customStartActivity(Activity_Login.class);
							return true;
						}
					})
					.show();
				}
				 break;
			case R.id.listitem10:
				((Activity_Main)getActivity()).customStartActivity(Activity_About.class);
				break;
			default:
				break;
			}
		}
	};
}
