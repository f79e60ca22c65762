/*
 * Builds a bottom dialog listing string options with a checkbox each, optionally preceded by a
 * select-all row, and reports the checked indexes when the positive button is pressed. create()
 * must be used to build the instance, because setTitle, setOptions, show and dismiss all go
 * through dlg. setOptions fills checkedList from the initial selection, builds the ListView and
 * its adapter, and wires the positive button. The adapter's checkbox listeners write into
 * checkedList, and the button callback reads it back as a list of indexes.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ilmen.commonlib.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MultiChoiceDialog {
	Context context;
	ListView listView;
	String[] optionsStr;
	BottomDialog dlg;
	/**
	 * One entry per option, indexed like the options array; the select-all row has no entry here.
	 */
	boolean[] checkedList;
	public interface OnItemSelectedListener {
		void onItemSelected(List<Integer> indList);
	}

	public static MultiChoiceDialog create(Activity activity) {
		MultiChoiceDialog cd = new MultiChoiceDialog(activity);
		cd.dlg = BottomDialog.create_2(activity);
		cd.dlg.modal(false).negativeButton();
		return cd;
	}

	MultiChoiceDialog(Context cxt) {
		context = cxt;
	}

	public MultiChoiceDialog setTitle(String t) {
		dlg.setTitle(t);
		return this;
	}

	public void show() {
		dlg.show();
	}

	public void dismiss() {
		dlg.dismiss();
	}

	public MultiChoiceDialog setOptions(String[] options, OnItemSelectedListener listener) {
		return setOptions(options, null, listener, false);
	}
	
	public MultiChoiceDialog setOptions(String[] options, List<Integer> selection, OnItemSelectedListener listener) {
		return setOptions(options, selection, listener, false);
	}

	public MultiChoiceDialog setOptions(String[] options, List<Integer> selection, OnItemSelectedListener listener, boolean enableSelectAll) {
		optionsStr = options;

		// Rebuilt on every call, so earlier choices are discarded; selection values outside
		// 0..length-1 are never tested and so have no effect.
		checkedList = new boolean[options.length];
		for (int i=0; i<checkedList.length; i++) {
			if (selection!=null && selection.contains(i)) {
				checkedList[i] = true;
			} else {
				checkedList[i] = false;
			}
		}
		
		FrameLayout container = new FrameLayout(context);
		container.setPadding(0, (int) ScreenUtils.dpToPx(context, 10), 0, (int) ScreenUtils.dpToPx(context, 10));
		listView = new ListView(context);
		container.addView(listView);
		((FrameLayout.LayoutParams)listView.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
		
		Drawable dTransparent = context.getResources().getDrawable(android.R.color.transparent);
		listView.setSelector(dTransparent);      // listview的默认焦点颜色
		
		// Collects checked indexes in ascending order, e.g. checkedList {true, false, true} yields
		// [0, 2]; with a null listener nothing is reported.
		dlg.positiveButton("确定", new Dialog.OnClickListener() {
			@Override
			public boolean onClick(Dialog dlg) {
				if (listener != null) {
					List<Integer> il = new ArrayList<Integer>();
					for (int i=0; i<checkedList.length; i++) {
						if (checkedList[i] == true) {
							il.add(i);
						}
					}
					listener.onItemSelected(il);
				}
				return true;
			}
		});

		listView.setAdapter(new ListAdapter(optionsStr, enableSelectAll));

		dlg.setContentView(container);
		return this;
	}
	
	/**
	 * Maps rows to checkedList: with select-all, row 0 is the extra row and row p stands for
	 * option p-1; without it, row p is option p.
	 */
	class ListAdapter extends BaseAdapter {
		String[] list;
		/**
		 * State of the select-all checkbox only; unchecking a single option afterwards does not
		 * clear it.
		 */
		boolean cbSelectAll = false;
		boolean selectAllEnable;
		public ListAdapter(String[] src, boolean selectAll) {
			selectAllEnable = selectAll;
			if (selectAll) {
				list = new String[src.length+1];
				list[0] = "全部";
				for (int i=1; i<list.length; i++) {
					list[i] = src[i-1];
				}
			} else {
				list = optionsStr;
			}
		}
		
		@Override
		public int getCount() {
			return list.length;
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
			// convertView is ignored and a fresh row is built each time, so notifyDataSetChanged
			// recreates every checkbox from checkedList.
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(context);
			tv.setText(list[position]);
			CheckBox cb = new CheckBox(context);
			if (selectAllEnable) {
				if (position != 0) {
					cb.setChecked(checkedList[position-1]);
				} else {
					cb.setChecked(cbSelectAll);
				}
			} else {
				cb.setChecked(checkedList[position]);
			}
			ll.addView(tv);
			ll.addView(cb);
			// Zero width with weight 1 lets the label take the remaining width, pushing the
			// checkbox to the right edge.
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)tv.getLayoutParams();
			lp1.width = 0;
			lp1.weight = 1;
			
			// -1 marks the select-all row; e.g. with select-all, row 3 gets tag 2.
			int tag = -1;
			if (selectAllEnable) {
				if (position != 0) {
					tag = position-1;
				}
			} else {
				tag = position;
			}
			
			// The listener is attached after setChecked, so restoring the initial state does not
			// write back into checkedList.
			cb.setTag(tag);
			if (tag >= 0) {
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int ind = (Integer)buttonView.getTag();
						checkedList[ind] = isChecked;
					}
				});
			} else {
				// Select-all sets every option to the new state and redraws, so all rows'
				// checkboxes follow it.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						for (int i=0; i<checkedList.length; i++) {
							checkedList[i] = isChecked;
						}
						cbSelectAll = isChecked;
						notifyDataSetChanged();
					}
				});
			}
			
			ll.setPadding((int)ScreenUtils.dpToPx(context, 20), (int)ScreenUtils.dpToPx(context, 7), (int)ScreenUtils.dpToPx(context, 20), (int)ScreenUtils.dpToPx(context, 7));
			tv.setTextSize(16);
			return ll;
		}
	}
}
