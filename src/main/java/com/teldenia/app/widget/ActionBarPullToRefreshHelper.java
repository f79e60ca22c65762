/*
 * Adds pull-to-refresh to the action bar. A downward drag, forwarded through callOnTouchEvent,
 * grows a progress strip in the bar's bottom container. A full pull starts an indeterminate bar
 * and slides a hint text overlay over the bar. TouchListener turns drag distance into start,
 * progress, refresh and cancel events, and the anonymous PullEventListener maps those to view
 * changes. The refresh ends when the caller reports complete or fail, or when the timeout runnable
 * fires. Each ending shows its hint, hides the overlay after a delay, informs RefreshEventListener
 * and re-enables touch. Call init after construction to attach the views; deinit detaches them and
 * drops pending callbacks.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlador.teldenia.R;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public class ActionBarPullToRefreshHelper {

	ActionBarHelper actionBarHelper;
	Activity activity;
	
	/**
	 * Serves as the hidden offset for the hint overlay, which rests shifted up by one bar height.
	 */
	int actionBarHeight = 0;
	ViewGroup progressContainer;
	FrameLayout pullProgressBarWrapper;
	View pullProgressBar;
	ProgressBar refreshingProgressBar;
	TextView refreshHint;
	
	 String textPullToRefresh = "下拉刷新...";
	 String textRefreshing = "正在加载...";
	 String textComplete = "加载成功";
	 String textFail = "加载失败";
	
	View widget;
	/**
	 * Scale factor that onProgress applies to the 0 to 100 progress value.
	 */
	int screenWidth = 0;
	/**
	 * Milliseconds before an unanswered refresh is treated as failed; 0 or less disables the
	 * timeout.
	 */
	int timeout = 15000;
	RefreshEventListener refreshEventListener = null;
	Handler handler = new Handler();
	
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			notifyRefreshFail();
		}
	};
	
	
	/**
	 * ActionBarHelper.setContentView must already have run, since the bottom container and the bar
	 * are looked up here.
	 */
	public ActionBarPullToRefreshHelper( Activity activity, ActionBarHelper actionBarHelper ) {
		this.actionBarHelper = actionBarHelper;
		this.activity = activity;
		progressContainer = actionBarHelper.getBottomContainer();
		actionBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.widget_actionbar_height);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		
		touchEventListener = new TouchListener( new PullEventListener() {
			@Override
			public void onStart() {
				pullProgressBarWrapper.setVisibility(View.VISIBLE);
				refreshingProgressBar.setVisibility(View.GONE);
				
				// A zero-duration animator applies the value at once, resetting the strip to zero
				// width before the pull grows it.
				ObjectAnimator.ofFloat( pullProgressBar, "scaleX", new float[] { 0.0f } ).setDuration(0).start();
				
				showHintOverlay( true );
				refreshHint.setText(textPullToRefresh);
			}
			
			@Override
			public void onProgress(int progress) {
				// Example: screenWidth 1080 and progress 50 give scaleX 540. Progress 0 gives 0,
				// which is raised to 1 so the strip keeps a nonzero scale.
				int val = progress * screenWidth / 100;
				if( val <= 0 ) {
					val = 1;
				}
				
				ObjectAnimator.ofFloat(pullProgressBar, "scaleX", new float[] { val }).setDuration(0).start();
			}
			
			@Override
			public void onRefresh() {
				// A full pull takes the same path as a refresh the caller starts itself.
				notifyRefreshStart();
			}
			
			@Override
			public void onCancel() {
				Log.d( "ActionBarProgressListener", "onCancel");
				pullProgressBarWrapper.setVisibility(View.GONE);
				
				showHintOverlay(false);
			}
		} );
		
		
		// The container is passed only so layout params are generated; with attach false, init
		// adds the view later.
		widget = LayoutInflater.from( activity ).inflate( R.layout.widget_actionbar_pulltorefresh, progressContainer, false );
		
		this.pullProgressBarWrapper = (FrameLayout)widget.findViewById(R.id.widget_actionbar_pulltorefresh_progressbar1_wrapper);
		
		this.pullProgressBar = widget.findViewById(R.id.widget_actionbar_pulltorefresh_progressbar1);
		
		this.refreshingProgressBar = (ProgressBar)widget.findViewById(R.id.widget_actionbar_pulltorefresh_progressbar2);
		refreshingProgressBar.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(activity).interpolator(new AccelerateInterpolator()).build());

		
		refreshHint = new TextView(activity);
		// Shares the bar's current background drawable so the overlay looks like the bar it
		// covers.
		refreshHint.setBackground( actionBarHelper.getActionBar().getBackground() );
		refreshHint.setGravity(Gravity.CENTER);
		
		Resources res = activity.getResources();
		refreshHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.widget_actionbar_pulltorefresh_hint_textsize));
		refreshHint.setTextColor(res.getColor(R.color.widget_actionbar_pulltorefresh_hint_textcolor));
		refreshHint.setText("");
	}
	
	
	/**
	 * Each update restarts the timeout, so a refresh that keeps reporting progress is not failed
	 * while it runs.
	 */
	public void updateHintText( String text ) {
		refreshHint.setText(text);
		if( timeout > 0 ) {
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, timeout);
		}
	}
	
	
	/**
	 * Disables touch handling so no new pull can begin while a refresh is running; completion,
	 * failure or the timeout enables it again.
	 */
	public void notifyRefreshStart() {
		pullProgressBarWrapper.setVisibility(View.GONE);
		refreshingProgressBar.setVisibility(View.VISIBLE);
		
		if( refreshEventListener != null )
			refreshEventListener.onRefresh();
		
		touchEventListener.setEnable(false);
		
		if( timeout > 0 ) {
			handler.postDelayed(timeoutRunnable, timeout);
		}
		
		showHintOverlay(true);
		refreshHint.setText(textRefreshing);
	}
	
	
	/**
	 * Cancels the timeout first so it cannot report a failure after success. Timeline with a
	 * non-empty text: textComplete appears at 700 ms and the overlay hides at 2200 ms. With a null
	 * or empty text, the refreshing hint stays until teardown at 1000 ms.
	 */
	public void notifyRefreshComplete() {
		handler.removeCallbacks(timeoutRunnable);
		
		boolean hintContainText = textComplete != null && textComplete.length() > 0;
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshingProgressBar.setVisibility(View.GONE);
				showHintOverlay(false);

				if( refreshEventListener != null )
					refreshEventListener.onComplete();
				
				touchEventListener.setEnable(true);
			}
		}, hintContainText ? 2200 : 1000 );
		
		if( hintContainText ) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshHint.setText(textComplete);
				}
			}, 700 );
		}
	}
	
	
	/**
	 * Follows the same timeline as completion, using textFail and onFail; the timeout runnable
	 * also arrives here.
	 */
	public void notifyRefreshFail() {
		handler.removeCallbacks(timeoutRunnable);
		
		boolean hintContainText = textFail != null && textFail.length() > 0;
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshingProgressBar.setVisibility(View.GONE);
				showHintOverlay(false);

				if( refreshEventListener != null )
					refreshEventListener.onFail();
				
				touchEventListener.setEnable(true);
			}
		}, hintContainText ? 2200 : 1000 );
		
		if( hintContainText ) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshHint.setText(textFail);
				}
			}, 700 );
		}
	}
	
	
	final static int HINT_OVERLAY_ANIMATOR_DURATION = 300;
	/**
	 * Showing slides the hint to translationY 0 and fades it in over 300 ms; hiding fades it out
	 * and slides it up by one bar height.
	 */
	private void showHintOverlay( boolean show ) {
		if( show ) {
			ObjectAnimator.ofFloat( refreshHint, "alpha", new float[] { 1 } ).setDuration(HINT_OVERLAY_ANIMATOR_DURATION).start();
			ObjectAnimator.ofFloat( refreshHint, "translationY", new float[] { 0 } ).setDuration(HINT_OVERLAY_ANIMATOR_DURATION).start();
		} else {
			ObjectAnimator.ofFloat( refreshHint, "alpha", new float[] { 0.0f } ).setDuration(HINT_OVERLAY_ANIMATOR_DURATION).start();
			ObjectAnimator.ofFloat( refreshHint, "translationY", new float[] { -actionBarHeight } ).setDuration(HINT_OVERLAY_ANIMATOR_DURATION).start();
		}
	}
	
	
	/**
	 * Params are edited after addView because the overlay container assigns them there. The
	 * zero-duration animators place the hint in its hidden state straight away.
	 */
	public void init() {
		progressContainer.addView(widget);
		pullProgressBarWrapper.setVisibility(View.GONE);
		refreshingProgressBar.setVisibility(View.GONE);
		
		actionBarHelper.getOverlayContainer().addView(refreshHint);
		refreshHint.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		refreshHint.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		ObjectAnimator.ofFloat( refreshHint, "alpha", new float[] { 0.0f } ).setDuration(0).start();
		ObjectAnimator.ofFloat( refreshHint, "translationY", new float[] { -actionBarHeight } ).setDuration(0).start();
	}
	
	
	public void deinit() {
		// a pending timeout or end of a refresh calls back no more
		handler.removeCallbacksAndMessages(null);
		progressContainer.removeView(widget);
		// Removes every child of the overlay container, not only the hint.
		actionBarHelper.getOverlayContainer().removeAllViews();
	}
	
	
	public void setRefreshEventListener( RefreshEventListener listener ) {
		this.refreshEventListener = listener;
	}
	
	
	/**
	 * The new value is used the next time a refresh starts or the hint updates; 0 or less disables
	 * the timeout.
	 */
	public void setTimeout( int time ) {
		this.timeout = time;
	}
	
	
	/**
	 * The caller must forward its touch events here; nothing reacts to pulls otherwise.
	 */
	public void callOnTouchEvent( MotionEvent event ) {
		touchEventListener.onTouch(event);
	}
	
	
	public void setTextPullToRefresh( String text ) {
		textPullToRefresh = text;
	}
	
	
	public void setTextRefreshing( String text ) {
		textRefreshing = text;
	}
	
	
	public void setTextComplete( String text ) {
		textComplete = text;
	}
	
	
	public void setTextFail( String text ) {
		textFail = text;
	}


	interface PullEventListener {
		void onStart();
		void onProgress(int progress);
		void onRefresh();
		void onCancel();
	}
	
	
	/**
	 * onRefresh fires when a refresh starts; onComplete or onFail fires only after the overlay has
	 * been told to hide.
	 */
	public interface RefreshEventListener {
		void onRefresh();
		void onComplete();
		void onFail();
	}
	
	
	TouchListener touchEventListener;
	/**
	 * State machine: DOWN sets ACTIVE. The first MOVE past thresHold1 fires onStart and sets
	 * PROGRESS. Further moves report progress, and reaching 100 fires onRefresh and returns to
	 * IDLE. UP while in PROGRESS fires onCancel.
	 */
	class TouchListener {
		final static int STATE_IDLE = 0;
		final static int STATE_ACTIVE = 1;
		final static int STATE_PROGRESS = 2;

		// thresHold1 ~ thresHold1 + thresHold2 is progress
		// >= thresHold1 + thresHold2 is refresh
		int thresHold1 = 150;
		int thresHold2 = 500;
		
		int state;
		int startY = 0;
		int moveY = 0;
		int dragDist = 0;
		boolean enable = true;
		
		PullEventListener listener;
		
		public TouchListener( PullEventListener listener ) {
			this.listener = listener;
			state = STATE_IDLE;
		}
		
		public void setEnable( boolean enable ) {
			this.enable = enable;
		}
		
		public void setThresHold( int thresHold1, int thresHold2 ) {
			this.thresHold1 = thresHold1;
			this.thresHold2 = thresHold2;
		}
		
		public boolean onTouch(MotionEvent event) {
			if( !enable )
				return false;
			
			switch( event.getAction() ) {
				case MotionEvent.ACTION_DOWN: {
					// Y is relative to the view that received the event, so the drag is measured
					// against the initial touch.
					startY = (int)event.getY();
					state = STATE_ACTIVE;
					
					break;
				}
				case MotionEvent.ACTION_UP: {
					// After a full pull the state is already IDLE, so releasing does not cancel.
					if( state == STATE_PROGRESS ) {
						listener.onCancel();
					}
					
					state = STATE_IDLE;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					moveY = (int)event.getY();
					dragDist = moveY - startY;
					
					// The move that first crosses thresHold1 only fires onStart; progress is
					// reported from the next move onward.
					if( dragDist > thresHold1 ) {
						if( state == STATE_ACTIVE ) {
							listener.onStart();
							
							state = STATE_PROGRESS;
						} else if( state == STATE_PROGRESS ) { 
							// Example with 150 and 500: a drag of 400 gives curVal 250 and pg 50;
							// a drag of 700 gives 550 * 100 / 500 = 110, which is clamped to 100
							// and triggers refresh. Integer division truncates.
							int curVal = dragDist - thresHold1;
							int pg = curVal * 100 / thresHold2;
							if( pg > 100 )
								pg = 100;
							listener.onProgress(pg);
							
							if( pg == 100 ) {
								// The state is reset before onRefresh, so further moves in the
								// same gesture match neither ACTIVE nor PROGRESS and are ignored
								// until the next DOWN.
								state = STATE_IDLE;
								listener.onRefresh();
							}
						}
					}
					
					break;
				}
			}
			
			// Always returns false, so the event is never consumed.
			return false;
		}
	}
}
