/*
 * Shows a full-screen popup of share targets; when a target is tapped, it saves the supplied
 * bitmap as a JPEG and hands the file path to ShareSDK for the chosen platform. The constructor
 * inflates the layout, wires the buttons, the back key and the outer shadow, initialises ShareSDK
 * and prepares the slide-up animator. setShareText, setShareUrl and setShareImageBitmap take
 * effect if called before a target is tapped, since the click handler reads those fields then. One
 * PlatformActionListener deletes the saved file after completion, error or cancel.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.teldenia.app.common.Storage;
import com.ixlador.teldenia.R;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ShareHelper {
	
	Activity activity;
	View view;
	final PopupWindow window;
	PlatformActionListener shareListener;
	String shareImagePath = null;
	Bitmap shareImageBitmap = null;
	/**
	 * Created on the constructing thread; error and completion callbacks post the toast and file
	 * deletion through it.
	 */
	Handler hanlder;
	String titleUrl = "#";
	String shareTitle = "示例手环";
	String shareText = "我分享了宝宝的数据，快来看看吧！";
	String shareUrl = "http://www.share-site.example/";
	ObjectAnimator animaton = null;

	public ShareHelper(Activity act) {
		activity = act;

		view = LayoutInflater.from(activity).inflate(R.layout.share_popwindow, null, false);
		window = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		// onError and onComplete post their work to the handler, while onCancel deletes the file
		// directly on whichever thread calls it.
		shareListener = new PlatformActionListener() {
			public void onError(Platform platform, int action, Throwable t) {
				Log.d("分享失败", t.toString());
				hanlder.post(new Runnable() {
					public void run() {
						Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
						if (shareImagePath != null) {
							Storage.delFile(shareImagePath);
						}
					}
				});
			}

			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				hanlder.post(new Runnable() {
					public void run() {
						if (shareImagePath != null) {
							Storage.delFile(shareImagePath);
						}
					}
				});
			}

			public void onCancel(Platform plat, int action) {
				if (shareImagePath != null) {
					Storage.delFile(shareImagePath);
				}
			}
		};

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View clicked) {
				// Every button closes the popup first; button1 does nothing more.
				window.dismiss();
				if (clicked.getId() != R.id.button1) {
					// Sharing needs a bitmap: without one nothing happens, and if saving fails a
					// toast is shown and nothing is shared.
					if (shareImageBitmap != null) {
						// The file name is the current time in milliseconds, so each share writes
						// a new file; its path is kept for the listener to delete.
						String path = Storage.saveJpgFile(new Date().getTime() + "", shareImageBitmap);
						if (path != null) {
							shareImagePath = path;
						} else {
							Toast.makeText(activity, "无法生成分享信息", Toast.LENGTH_SHORT).show();
							return ;
						}
					} else {
						return ;
					}
				} else {
					return ;
				}
				
				// The chosen platform gets the shared title, text, image path and listener; the
				// Wechat and WechatMoments targets also set the image share type.
				if (clicked.getId() == R.id.button2) {
					Wechat.ShareParams sp = new Wechat.ShareParams();
					sp.setTitle(shareTitle);
					sp.setText(shareText);
					sp.setShareType(cn.sharesdk.framework.Platform.SHARE_IMAGE);
					sp.setImagePath(shareImagePath);
					Platform weixin = ShareSDK.getPlatform(activity, Wechat.NAME);
					weixin.setPlatformActionListener(shareListener);                  // 设置分享事件回调
					weixin.share(sp);
				} else if(clicked.getId() == R.id.button3) {
					WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
					sp.setTitle(shareTitle);
					sp.setText(shareText);
					sp.setShareType(cn.sharesdk.framework.Platform.SHARE_IMAGE);
					sp.setImagePath(shareImagePath);
					Platform weixin = ShareSDK.getPlatform(activity, WechatMoments.NAME);
					weixin.setPlatformActionListener(shareListener);                  // 设置分享事件回调
					weixin.share(sp);
				} else if(clicked.getId() == R.id.button4) {
					SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
					// The URL is appended straight after the text with no separator.
					sp.setText(shareText + shareUrl);
					sp.setTitle(shareTitle);
					sp.setShareType(cn.sharesdk.framework.Platform.SHARE_IMAGE);
					sp.setImagePath(shareImagePath);
					Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					weibo.setPlatformActionListener(shareListener);
					weibo.share(sp);
				} else if(clicked.getId() == R.id.button5) {
					QQ.ShareParams sp = new QQ.ShareParams();
					sp.setText(shareText);
					sp.setTitle(shareTitle);
					// QQ receives a title link (titleUrl, "#" by default) and no share type.
					sp.setTitleUrl(titleUrl); // 标题的超链接
					sp.setImagePath(shareImagePath);
					Platform qq = ShareSDK.getPlatform(QQ.NAME);
					qq.setPlatformActionListener(shareListener);
					qq.share(sp);
				}
			}
		};

		view.findViewById(R.id.button1).setOnClickListener(listener);
		view.findViewById(R.id.button2).setOnClickListener(listener);
		view.findViewById(R.id.button3).setOnClickListener(listener);
		view.findViewById(R.id.button4).setOnClickListener(listener);
		view.findViewById(R.id.button5).setOnClickListener(listener);
		
		// The window and view must both take focus, or the key listener below never receives the
		// back key.
		window.setFocusable(true);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});

		view.findViewById(R.id.widget_dialog_outer_shadow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});

		// Runs before any click can call ShareSDK.getPlatform.
		ShareSDK.initSDK(activity);

		hanlder = new Handler();

		// Animates section1 back to translationY 0 over 300 ms; show() first shifts it down by its
		// height.
		View section = view.findViewById(R.id.section1);
		animaton = ObjectAnimator.ofFloat(section, "translationY", 0)
			.setDuration(300);
		animaton.setInterpolator(new DecelerateInterpolator());
	}
	
	public void setShareText(String text) {
		shareText = text;
	}
	
	public void setShareUrl(String url) {
		shareUrl = url;
	}
	
	public void setShareImageBitmap(Bitmap image) {
		shareImageBitmap = image;
	}

	public void show() {
		// Anchored to the first child of the activity's content view; the popup fills the screen,
		// so CENTER places it over everything.
		window.showAtLocation(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
		
		final View section = view.findViewById(R.id.section1);
		ViewTreeObserver vto = section.getViewTreeObserver();
		// Runs once section1 is measured but before it is drawn, so its height is known. The
		// listener removes itself, so the slide plays once per show. For example, a 400 px section
		// jumps to translationY 400, then eases up to 0.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int height = section.getMeasuredHeight();
				section.getMeasuredWidth();
				Log.d("TAG", section.getWidth()+", 高度："+section.getHeight());
				// Move the section below its place at once, then slide it back up
				ObjectAnimator.ofFloat(section, "translationY", height)
						.setDuration(0).start();
				animaton.start();
				section.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		
	}

}
