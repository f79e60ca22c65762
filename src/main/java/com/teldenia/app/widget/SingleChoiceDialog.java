/*
 * Builds a bottom dialog listing string options as centred rows, highlights the current choice and
 * reports its index when the positive button is pressed. create() must be used to build the
 * instance, because every other method goes through dlg. Tapping a row stores its position in
 * curSelection and redraws the list so the highlight moves. The positive-button callback reads
 * curSelection at press time.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ScreenUtils;

@SuppressWarnings("deprecation")
public class SingleChoiceDialog {
	Context context;
	ListView listView;
	String[] optionsStr;
	BottomDialog dlg;
	/**
	 * Not range-checked: a value outside the options highlights no row but is still reported if
	 * the user confirms without tapping.
	 */
	int curSelection;
	public interface OnItemSelectedListener {
		void onItemSelected(int item);
	}

	public static SingleChoiceDialog create(Activity activity) {
		SingleChoiceDialog cd = new SingleChoiceDialog(activity);
		cd.dlg = BottomDialog.create_2(activity);
		cd.dlg.modal(false).negativeButton();
		return cd;
	}

	SingleChoiceDialog(Context cxt) {
		context = cxt;
	}

	public SingleChoiceDialog setTitle(String t) {
		dlg.setTitle(t);
		return this;
	}

	public void show() {
		dlg.show();
	}

	public void dismiss() {
		dlg.dismiss();
	}

	public SingleChoiceDialog setOptions(String[] options, OnItemSelectedListener listener) {
		return setOptions(options, 0, listener);
	}
	
	/**
	 * sel must be non-null since equals is called on it; the last match wins and no match gives 0,
	 * e.g. options {"a","b","a"} with sel "a" gives 2.
	 */
	public SingleChoiceDialog setOptions(String[] options, String sel, OnItemSelectedListener listener) {
		int ind = 0;
		for (int i=0; i<options.length; i++) {
			if (sel.equals(options[i])) {
				ind = i;
			}
		}
		return setOptions(options, ind, listener);
	}

	/**
	 * Each call replaces the options, selection, positive-button callback, adapter and dialog
	 * content.
	 */
	public SingleChoiceDialog setOptions(String[] options, int select, OnItemSelectedListener listener) {
		optionsStr = options;
		curSelection = select;
		
		FrameLayout container = new FrameLayout(context);
		container.setPadding(0, (int) ScreenUtils.dpToPx(context, 10), 0, (int) ScreenUtils.dpToPx(context, 10));
		listView = new ListView(context);
		container.addView(listView);
		((FrameLayout.LayoutParams)listView.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
		
		Drawable dTransparent = context.getResources().getDrawable(android.R.color.transparent);
		listView.setSelector(dTransparent);      // listview的默认焦点颜色
		// The same transparent drawable hides both the press highlight and the row dividers.
		listView.setDivider(dTransparent);
		
		dlg.positiveButton("确定", new Dialog.OnClickListener() {
			@Override
			public boolean onClick(Dialog dlg) {
				if (listener != null) {
					listener.onItemSelected(curSelection);
				}
				return true;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				curSelection = position;
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
		});
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return optionsStr.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Rows are reused, so every style below is set on each call; otherwise a recycled
				// row could keep the previous row's highlight.
				TextView tv = (TextView)convertView;
				if (tv==null) {
			        tv = new TextView(context);
				}
				
				tv.setText(optionsStr[position]);
				Resources res = context.getResources();
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(0, (int)ScreenUtils.dpToPx(context, 7), 0, (int)ScreenUtils.dpToPx(context, 7));
				tv.setTextSize(16);
				// Only the row at curSelection gets the highlighted background and text colour.
				if (position == curSelection) {
					tv.setBackgroundResource(R.drawable.setting_listitem_both);
					tv.setTextColor(res.getColor(R.color.appcolor1));
				} else {
					tv.setBackgroundColor(res.getColor(android.R.color.transparent));
					tv.setTextColor(res.getColor(R.color.appcolor7));
				}
				
				return tv;
			}
		});

		dlg.setContentView(container);
		return this;
	}
}
