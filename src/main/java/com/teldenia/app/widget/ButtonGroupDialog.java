/*
 * Wraps a bottom dialog whose content is a vertical list of full-width text buttons, each of which
 * runs its caller-supplied handler and then closes the dialog. create must be used, since it
 * builds the dialog and container that setTitle, show and addButton rely on.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ScreenUtils;

public class ButtonGroupDialog {
	Context context;
	BottomDialog dlg;
	LinearLayout container;
	public static ButtonGroupDialog create( Activity activity ) {
		ButtonGroupDialog cd = new ButtonGroupDialog( activity );
		cd.dlg = BottomDialog.create_2( activity );
		cd.dlg.modal(false).negativeButton();
		cd.container = new LinearLayout(activity);
		cd.container.setOrientation( LinearLayout.VERTICAL );
		cd.dlg.setContentView(cd.container);
		cd.container.setPadding(0, (int)ScreenUtils.dpToPx(activity, 10), 0, (int)ScreenUtils.dpToPx(activity, 10));
		return cd;
	}
	ButtonGroupDialog( Context cxt ) {
		this.context = cxt;
	}

	public ButtonGroupDialog setTitle( String t ) {
		this.dlg.setTitle(t);
		return this;
	}
	public void show() {
		this.dlg.show();
	}
	public void dismiss() {
		this.dlg.dismiss();
	}

	public ButtonGroupDialog addButton( String btnTitle, View.OnClickListener listener ) {
		TextView btn = new TextView( context );
		btn.setText( btnTitle );
		btn.setGravity( Gravity.CENTER );
		btn.setPadding(0, (int)ScreenUtils.dpToPx(context, 8), 0, (int)ScreenUtils.dpToPx(context, 8));
		btn.setTextSize(18);
		btn.setBackgroundResource(R.drawable.button_transparent);
		// The caller's handler runs before the dismiss, so it still sees the dialog open.
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(v);
				dlg.dismiss();
			}
		} );
		container.addView(btn);
		((LinearLayout.LayoutParams)btn.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
		return this;
	}

}
