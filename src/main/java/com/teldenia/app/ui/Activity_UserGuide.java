/*
 * Walks the user through a fixed sequence of seven full-screen guide images. Previous and next
 * buttons step `curGuidePageInd` through `switchGuidePage`, which ignores out-of-range steps. Skip
 * clears the images and closes the screen.
 */
package com.teldenia.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixlador.teldenia.R;

public class Activity_UserGuide extends Activity {
	/**
	 * Page order matches index order; `switchGuidePage` uses this array's length as the upper
	 * bound.
	 */
	final int [] guideDrawableResId = new int[]{R.drawable.guide_tongbu, R.drawable.guide_tiwen, R.drawable.guide_ziwaixian,
		R.drawable.guide_yundong, R.drawable.guide_shuimian, R.drawable.guide_jiance, R.drawable.guide_fangdiu};
	int curGuidePageInd ;
	ImageView guideIv ;
	View imgBase;

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button1:
				
				break;
			case R.id.button2:
				
				break;
			case R.id.button3:
				
				break;			
			default:
				break;		
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		// The views must be looked up before the first `switchGuidePage` call, which sets the
		// image on `guideIv`.
		initView();
		
		curGuidePageInd = 0;
		switchGuidePage(curGuidePageInd) ;
	}
	
	void initView(){
		imgBase = findViewById(R.id.frameLayout1) ;
		btnPrev = findViewById(R.id.button1);
		btnNext = findViewById(R.id.button2);
		btnSkip = findViewById(R.id.button3);
		
		guideIv = (ImageView)findViewById(R.id.imageView1) ;
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchGuidePage(curGuidePageInd - 1) ;
			}
		}) ;
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchGuidePage(curGuidePageInd + 1) ;
			}
		}) ;
		
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blanks the background and image before finishing so the guide content is not
				// left on screen during the close.
				hideAll() ;
				finish() ;
			}
		}) ;
	}
	
	void hideAll(){
		imgBase.setBackgroundColor(Color.parseColor("#00000000")) ;
		guideIv.setImageResource(android.R.color.transparent) ;
	}
	
	View btnPrev,btnNext,btnSkip;

	/**
	 * Steps past either end are ignored and leave the current page unchanged; for example, next on
	 * index 6 asks for 7, which fails `7 < 7`.
	 */
	void switchGuidePage(int ind){
		if (ind >= 0 && ind < guideDrawableResId.length) {
			curGuidePageInd = ind ;
			guideIv.setImageResource(guideDrawableResId[curGuidePageInd]);
		}
	}
}
