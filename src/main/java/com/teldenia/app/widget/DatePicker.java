/*
 * Builds a date stepper: a left arrow, the date text and a right arrow in one horizontal row,
 * where the arrows move the shown date back or forward one day. create, then an optional
 * configView, then initWidget must run in that order, since initWidget reads the configured color
 * and drawables and resets the format and listener. Every date change, whether from an arrow or a
 * caller, goes through setDate, which lets the listener veto it before curDate and the text are
 * updated.
 */
package com.teldenia.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlador.teldenia.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatePicker {
	public static interface OnDateChangeListener {
		boolean onChange( Date curDate );
	}

	Context context;
	TextView dateShow;
	LinearLayout wrapper;
	ImageView prevBtn;
	ImageView nextBtn;
	Date curDate;
	SimpleDateFormat format;

	int color;
	int drawableResMid;
	int drawableResLeft;
	int drawableResRight;
	OnDateChangeListener listener;
	public static DatePicker create(Context cxt) {
		return new DatePicker(cxt);
	}
	/**
	 * Defaults that configView can replace before initWidget builds the views.
	 */
	DatePicker( Context cxt ) {
		context = cxt;
		color = context.getResources().getColor( R.color.widget_datepicker_text_color );
		drawableResMid = R.drawable.widget_datepicker_bg;
		drawableResLeft = R.drawable.widget_datepicker_left;
		drawableResRight = R.drawable.widget_datepicker_right;
	}
	public DatePicker configView( int color, int drawableResMid, int drawableResLeft, int drawableResRight ) {
		this.color = color;
		this.drawableResMid = drawableResMid;
		this.drawableResLeft = drawableResLeft;
		this.drawableResRight = drawableResRight;
		return this;
	}
	public DatePicker initWidget() {
		curDate = new Date();
		format = new SimpleDateFormat("yyyy-MM-dd");
		this.listener = null;
		Resources res = context.getResources();
		wrapper = new LinearLayout(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		wrapper.setLayoutParams(lp);
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		int strokeWidth = res.getDimensionPixelSize( R.dimen.widget_datepicker_stroke_width);
		wrapper.setGravity(Gravity.CENTER_VERTICAL);
		wrapper.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		wrapper.setBackgroundResource( this.drawableResMid );

		// Pass 0 makes the previous-day arrow and pass 1 the next-day arrow; the tag records which
		// one was tapped.
		for( int i=0; i<2; i++ ) {
			ImageView item = new ImageView(context);
			wrapper.addView(item);
			item.setPadding(
					res.getDimensionPixelSize(R.dimen.widget_datepicker_arrow_padding_left),
					0,
					res.getDimensionPixelSize(R.dimen.widget_datepicker_arrow_padding_right),
					0
					);
			// These params are available because the view was just added to the LinearLayout,
			// which gives it LinearLayout params.
			LinearLayout.LayoutParams itemLp = ((LinearLayout.LayoutParams)item.getLayoutParams());
			itemLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			itemLp.height = res.getDimensionPixelSize(R.dimen.widget_datepicker_arrow_height);

			item.setClickable(true);
			item.setFocusable(true);
			if( i==0 ) {
				item.setBackgroundResource( this.drawableResLeft );
				prevBtn = item;
				prevBtn.setImageResource( R.drawable.buttongroup_arrow_left );
			}
			else {
				item.setBackgroundResource( this.drawableResRight );
				nextBtn = item;
				nextBtn.setImageResource( R.drawable.buttongroup_arrow_right );
			}
			item.setTag(i);
			item.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					Integer ind = (Integer)view.getTag();
					if( ind == 0 ) {
						// One day is 1000*60*60*24 = 86,400,000 ms, which fits in an int; each
						// step subtracts or adds that from the current instant.
						setDate(new Date(curDate.getTime() - 1000*60*60*24));
					}
					else {
						setDate(new Date(curDate.getTime() + 1000*60*60*24));
					}
				}
			} );
		}

		TextView item = new TextView(context);
		item.setTextColor(this.color);
		// Inserting at index 1 puts the text between the arrows: the children go from prev, next
		// to prev, text, next.
		wrapper.addView(item, 1);
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.widget_datepicker_text_size) );
		item.setPadding(
				res.getDimensionPixelSize(R.dimen.widget_datepicker_padding_left),
				0,
				res.getDimensionPixelSize(R.dimen.widget_datepicker_padding_right),
				0
				);
		dateShow = item;

		// The listener was cleared above, so this initial set to the current time is never vetoed
		// or reported.
		setDate();
		return this;
	}

	public View getView() {
		return wrapper;
	}

	/**
	 * Calling this before initWidget has no effect, because initWidget replaces the format; a new
	 * format shows only on the next setDate.
	 */
	public void setFormat( SimpleDateFormat format ) {
		this.format = format;
	}
	public void setDate() {
		setDate(new Date());
	}

	/**
	 * A null date is ignored. When the listener returns true the change is dropped and curDate and
	 * the text stay as they were; returning false accepts it.
	 */
	public void setDate( Date date ) {
		if( date != null ) {
			boolean ignore = false;
			if( listener != null ) {
				ignore = listener.onChange(date);
			}
			if( !ignore ) {
				this.curDate = date;
				String dateStr = format.format(curDate);
				dateShow.setText( dateStr );
			}
		}
	}

	public Date getDate() { return curDate; }

	public void setOnDateChangeListener( DatePicker.OnDateChangeListener listener ) {
		this.listener = listener;
	}

}
