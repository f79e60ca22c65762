/*
 * Builds a horizontal segmented control from an array of titles, where tapping an item makes it
 * the single selected one and reports its index. A caller creates the group, optionally overrides
 * the color and backgrounds with configView, then calls initWidget to build the views. The
 * listener must be set only after initWidget, since initWidget clears it. setSelection is shared
 * by the click handlers and the caller: it restyles every item from the stored colors and then
 * notifies the listener. getView hands the built layout to the caller for placement.
 */
package com.teldenia.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlador.teldenia.R;

public class ButtonGroup {
	public static interface OnSelectionChangeListener {
		void onSelected(int ind);
	}

	Context context;
	LinearLayout wrapper;
	TextView[] groupItems;
	int selection;

	int color;
	int drawableResBg;
	int drawableResMid;
	int drawableResLeft;
	int drawableResRight;
	OnSelectionChangeListener listener;
	public static ButtonGroup create(Context cxt) {
		return new ButtonGroup(cxt);
	}
	/**
	 * Defaults that configView can replace; they take effect only when initWidget runs afterwards.
	 */
	ButtonGroup(Context cxt) {
		context = cxt;
		color = context.getResources().getColor( R.color.widget_datepicker_text_color );
		drawableResBg = R.drawable.widget_buttongroup_bg;
		drawableResMid = R.drawable.widget_buttongroup_item_mid;
		drawableResLeft = R.drawable.widget_buttongroup_item_left;
		drawableResRight = R.drawable.widget_buttongroup_item_right;
	}
	public ButtonGroup configView( int color, int drawableResBg, int drawableResMid, int drawableResLeft, int drawableResRight ) {
		this.color = color;
		this.drawableResBg = drawableResBg;
		this.drawableResMid = drawableResMid;
		this.drawableResLeft = drawableResLeft;
		this.drawableResRight = drawableResRight;
		return this;
	}

	/**
	 * With three titles the children become item0, divider, item1, divider, item2, so item i sits
	 * at child index 2i. The first item gets the left background, the last the right one and the
	 * rest the middle one; with a single title the only item takes the left background. Calling
	 * this again discards the previous layout, selection and listener.
	 */
	public ButtonGroup initWidget( String[] titles ) {
		int count = titles.length;
		this.selection = 0;
		this.listener = null;
		Resources res = context.getResources();
		wrapper = new LinearLayout(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		wrapper.setLayoutParams(lp);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		groupItems = new TextView[count];
		int strokeWidth = res.getDimensionPixelSize( R.dimen.widget_buttongroup_stroke_width);
		// Padding by the stroke width leaves a border of the background around the items, the same
		// thickness as each divider.
		wrapper.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		wrapper.setBackgroundResource( this.drawableResBg );
		text_color_normal = this.color;
		text_color_selected = context.getResources().getColor( R.color.widget_buttongroup_text_color_selected );
		for( int i=0; i<count; i++ ) {
			if( i != 0 ) {
				View divider = new View(context);
				LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(strokeWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				divider.setLayoutParams(dividerLp);
				divider.setBackgroundColor(this.color);
				wrapper.addView(divider);
			}
			TextView item = new TextView(context);
			item.setText(titles[i]);
			item.setTextColor(text_color_normal);
			groupItems[i] = item;
			wrapper.addView(item);
			item.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.widget_buttongroup_text_size) );
			item.setPadding(
					res.getDimensionPixelSize(R.dimen.widget_buttongroup_padding_left),
					res.getDimensionPixelSize(R.dimen.widget_buttongroup_padding_top),
					res.getDimensionPixelSize(R.dimen.widget_buttongroup_padding_right),
					res.getDimensionPixelSize(R.dimen.widget_buttongroup_padding_bottom) );

			item.setClickable(true);
			item.setFocusable(true);
			if( i==0 ) {
				item.setBackgroundResource( this.drawableResLeft );
			}
			else if( i == count-1 ) {
				item.setBackgroundResource( this.drawableResRight );
			}
			else {
				item.setBackgroundResource( this.drawableResMid );
			}
			// The tag carries the item's index so the shared click path can map the tapped view
			// back to its position.
			item.setTag(i);
			item.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					Integer ind = (Integer)view.getTag();
					setSelection(ind);
				}
			} );
		}
		// Runs with the listener just cleared, so building the widget selects index 0 without
		// notifying anyone.
		setSelection(selection);
		return this;
	}

	public View getView() {
		return wrapper;
	}

	public int getSelection() {
		return this.selection;
	}
	int text_color_normal;
	int text_color_selected;
	public void setOnSelectionChangeListener( OnSelectionChangeListener listener ) {
		this.listener = listener;
	}
	/**
	 * The listener is called on every call, even when the index is unchanged; an index outside the
	 * array leaves all items unselected but is still stored and reported.
	 */
	public void setSelection( int ind ) {
		this.selection = ind;
		for( int i=0; i<this.groupItems.length; i++ ) {
			if( i != ind ) {
				groupItems[i].setSelected(false);
				groupItems[i].setTextColor(text_color_normal);
			}
			else {
				groupItems[i].setSelected(true);
				groupItems[i].setTextColor(text_color_selected);
			}
		}
		if( listener != null ) {
			listener.onSelected(this.selection);
		}
	}
}
