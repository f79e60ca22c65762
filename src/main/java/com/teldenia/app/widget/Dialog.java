/*
 * Shows a centered popup dialog built from an inflated layout, with an optional title, a content
 * area filled by the caller, and optional positive and negative buttons. create builds everything;
 * the builder methods then configure the shared views, and show displays the popup over the
 * activity's root layout. Buttons stay hidden until requested, and each asks its listener whether
 * to close. The isModal flag is read by both the outer shadow click handler and the back key
 * handler, and decides whether they close the dialog.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ScreenUtils;

public class Dialog {
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_CENTER = 3;

	public static interface OnClickListener {
		boolean onClick( Dialog dlg );
	}

	/**
	 * The dialog card takes this share of the screen width.
	 */
	float DIALOG_WIDTH_FACTOR = 0.8f;

	boolean isModal = true;
	Context context;
	int dialogWidth;
	View parentView;
	View rootView;
	View dialogView;
	FrameLayout contentContainer;
	PopupWindow window;

	Dialog( Activity activity ) {
		context = activity;
		parentView = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);// the root layout of current activity
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a screen 1080 pixels wide gives a card 864 pixels wide.
		dialogWidth = (int) ( dm.widthPixels * DIALOG_WIDTH_FACTOR );

		// The popup window is made later in initDialog, which is why create must be used rather
		// than the constructor alone.
		rootView = LayoutInflater.from(context).inflate(R.layout.widget_dialog, null, false );
	}
	public static Dialog create( Activity activity ) {
		Dialog dlg = new Dialog( activity );
		dlg.initDialog();
		return dlg;
	}
	TextView titleTv;
	TextView posBtn;
	TextView negBtn;
	OnClickListener listenerPosBtn;
	OnClickListener listenerNegBtn;
	void initDialog() {
		// The window covers the whole screen so the outer shadow layer can catch taps outside the
		// card.
		window = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		dialogView = rootView.findViewById(R.id.widget_dialog);
		((RelativeLayout.LayoutParams)dialogView.getLayoutParams()).width = dialogWidth;
		contentContainer = ((FrameLayout)dialogView.findViewById(R.id.widget_dialog_content));

		// Focus lets the popup receive key events, which the back key handler below depends on.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setAnimationStyle(R.style.widget_dialog_anim_style);
		dialogView.requestFocusFromTouch();

		titleTv = (TextView) dialogView.findViewById(R.id.widget_dialog_title);
		titleTv.setVisibility(View.GONE);
		listenerPosBtn = null;
		listenerNegBtn = null;
		posBtn = (TextView) dialogView.findViewById(R.id.widget_dialog_btn_positive);
		negBtn = (TextView) dialogView.findViewById(R.id.widget_dialog_btn_negative);
		posBtn.setVisibility(View.GONE);
		negBtn.setVisibility(View.GONE);
		posBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// With no listener the button simply closes the dialog; a listener returns false
				// to keep it open.
				boolean bDismiss = true;
				if (listenerPosBtn != null) {
					bDismiss = listenerPosBtn.onClick(Dialog.this);
				}
				if (bDismiss) {
					window.dismiss();
				}
			}
		});
		negBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean bDismiss = true;
				if (listenerNegBtn != null) {
					bDismiss = listenerNegBtn.onClick(Dialog.this);
				}
				if (bDismiss) {
					window.dismiss();
				}
			}
		});
		// Taps on the area around the card close the dialog only when it is not modal.
		rootView.findViewById(R.id.widget_dialog_outer_shadow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isModal) {
					window.dismiss();
				}
			}
		});
		// listen to back event
		dialogView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK && !isModal) {
					window.dismiss();
				}
				// Returning false leaves the key event unconsumed in both cases.
				return false;
			}
		});
	}

	/**
	 * The style is chosen from the title's visibility at this moment, so setTitle must be called
	 * before message to get the with-title style and left alignment.
	 */
	public Dialog message( String message ) {
		TextView msgTv = new TextView(context);
		if( titleTv.getVisibility() == View.VISIBLE ) {
			msgTv.setTextAppearance(context, R.style.widget_dialog_content_message_with_title);
			msgTv.setGravity(Gravity.LEFT);
			Resources res = context.getResources();
			msgTv.setPadding(0,
					res.getDimensionPixelSize(R.dimen.widget_dialog_content_message_with_title_paddingtop),
					0,
					res.getDimensionPixelSize(R.dimen.widget_dialog_content_message_with_title_paddingbottom));
		}
		else {
			msgTv.setTextAppearance(context, R.style.widget_dialog_content_message);
			msgTv.setGravity(Gravity.CENTER);
			Resources res = context.getResources();
			msgTv.setPadding(0,
					res.getDimensionPixelSize(R.dimen.widget_dialog_content_message_paddingtop),
					0,
					res.getDimensionPixelSize(R.dimen.widget_dialog_content_message_paddingbottom));

		}
		msgTv.setText(message);
		return setContentView(msgTv);
	}

	public Dialog input( String value, String hint ) {
		return input( value, hint, InputType.TYPE_CLASS_TEXT );
	}
	public Dialog input( String value, String hint, int inputType ) {
		// obtain text input
		FrameLayout fl = new FrameLayout(context);
		EditText et = new EditText(context);
		// The fixed id is how getInput finds this field later.
		et.setId(R.id.widget_dialog_textinput);
		fl.addView(et);
		fl.setPadding(0, (int)ScreenUtils.dpToPx(context, 17), 0, (int)ScreenUtils.dpToPx(context, 17));
		et.setTextSize(16);
		et.setTextColor(context.getResources().getColor(R.color.appcolor3));
		et.setText(value);
		et.setHint(hint);
		et.setInputType(inputType);
		return setContentView(fl);
	}

	/**
	 * Returns null if no input was added, since the lookup then finds no view with that id.
	 */
	public EditText getInput() {
		return ((EditText)contentContainer.findViewById(R.id.widget_dialog_textinput));
	}

	public Dialog setTitle( String title ) {
		this.titleTv.setText(title);
		this.titleTv.setVisibility( View.VISIBLE );
		return this;
	}
	/**
	 * Any alignment other than the three constants falls back to centered.
	 */
	public Dialog setTitle( String title, int alignment ) {
		int a = Gravity.CENTER;
		switch( alignment ) {
		case ALIGN_LEFT:
			a = Gravity.LEFT; break;
		case ALIGN_RIGHT:
			a = Gravity.RIGHT; break;
		case ALIGN_CENTER:
			a = Gravity.CENTER; break;

		}
		this.titleTv.setGravity(a);
		return this.setTitle(title);
	}
	/**
	 * A null title keeps the button's text from the layout; a null listener makes the button just
	 * close the dialog.
	 */
	public Dialog positiveButton( String title, OnClickListener l ) {
		if (title != null) {
			this.posBtn.setText(title);
		}
		this.listenerPosBtn = l;
		this.posBtn.setVisibility(View.VISIBLE);
		return this;
	}
	public Dialog positiveButton() {
		return positiveButton(null, null);
	}

	public Dialog negativeButton( String title, OnClickListener l ) {
		if (title != null) {
			this.negBtn.setText(title);
		}
		this.listenerNegBtn = l;
		this.negBtn.setVisibility(View.VISIBLE);
		return this;
	}
	public Dialog negativeButton() {
		return negativeButton(null, null);
	}
	public void show() {
		window.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}
	public void dismiss() {
		window.dismiss();
	}
	public Dialog modal( boolean b ) {
		this.isModal = b;
		return this;
	}
	/**
	 * Each call adds another child to the same FrameLayout, whose children are drawn on top of one
	 * another. The width is set after addView because the params exist only once the view has been
	 * added.
	 */
	public Dialog setContentView( View content ) {
		contentContainer.addView( content );
		((FrameLayout.LayoutParams)content.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
		return this;
	}
}
