/*
 * A RelativeLayout that lets one listener see every touch event after its children have handled
 * it, and replace the dispatch result returned to its parent.
 */
package com.teldenia.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FragmentHealthRootLayout extends RelativeLayout {

	public static interface OnDispatchTouchEventListener {
		boolean onDispatchTouchEvent( MotionEvent ev, boolean superResult );
	}
	OnDispatchTouchEventListener mOnDispatchTouchEventListener;
	public FragmentHealthRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public boolean dispatchTouchEvent(MotionEvent ev // The motion event.
			) {
		boolean superResult = super.dispatchTouchEvent(ev);
		if ( mOnDispatchTouchEventListener != null ) {
			// The listener receives the result of normal dispatch, and its return value is what
			// the parent gets, so returning the given value leaves behavior unchanged.
			superResult = mOnDispatchTouchEventListener.onDispatchTouchEvent( ev, superResult );
		}
		return superResult;
	}
	public void setOnDispatchTouchEventListener( OnDispatchTouchEventListener listener ) {
		mOnDispatchTouchEventListener = listener;
	}
}
