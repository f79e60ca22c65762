/*
 * A full-width dialog whose panel slides up from below when shown. The create methods construct it
 * and run initDialog. The constructor sets the width to the screen width and prepares a 300 ms
 * decelerating animation to translationY 0. show waits for the first pre-draw to learn the panel's
 * measured height, moves the panel down by that height, then runs the animation.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.ixlador.teldenia.R;
import com.nineoldandroids.animation.ObjectAnimator;

public class BottomDialog extends Dialog {
	
    public static Dialog create(Activity activity) {
    	return create_2( activity );
    }

    
    
	View widgetDialog = null;
	
	public static BottomDialog create_2( Activity activity ) {
		BottomDialog dlg = new BottomDialog( activity );
		dlg.initDialog();
		
    	return dlg;
	}
	
	float DIALOG_WIDTH_FACTOR = 1f;
	
	
	BottomDialog( Activity activity ) {
		super( activity );
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		dialogWidth = (int)( dm.widthPixels * DIALOG_WIDTH_FACTOR );
		
    	rootView = LayoutInflater.from(context).inflate( R.layout.widget_bottomdialog, null, false);
    	widgetDialog = rootView.findViewById(R.id.widget_dialog);
		
		animation = ObjectAnimator.ofFloat(widgetDialog, "translationY", new float[] { 0 }).setDuration(300);
		animation.setInterpolator( new DecelerateInterpolator() );
	}
	
	
	@Override
	void initDialog() {
		super.initDialog();
		// Turns off the window animation so only the panel's slide plays.
		window.setAnimationStyle(0);
	}
	
	
	ObjectAnimator animation = null;
	
    @Override
    public void show() {
    	super.show();
    	
    	final ViewTreeObserver vto = widgetDialog.getViewTreeObserver();
        vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// 在绘制前获取布局高度，先把对话框移到屏幕下方再做滑入动画
				int height = widgetDialog.getMeasuredHeight();  
				widgetDialog.getMeasuredWidth();  
				Log.d( "TAG", widgetDialog.getWidth() + ", 高度：" + widgetDialog.getHeight() );
				
				// Applied at once, before the first frame, so the panel is never seen in its final
				// place before sliding.
				ObjectAnimator.ofFloat(widgetDialog, "translationY", new float[] { height }).setDuration(0).start();
		    	
				animation.start();
				
		        ViewTreeObserver obs = widgetDialog.getViewTreeObserver();  
		        // The listener removes itself, so only the first draw after show starts the slide.
		        obs.removeOnPreDrawListener(this);
		        
				return true;
			}
		} );
    	
    }
}
