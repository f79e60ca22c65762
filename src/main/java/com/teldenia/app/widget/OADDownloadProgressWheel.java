/*
 * Draws a full track ring, then a progress arc over it, then the percentage centred inside.
 * setProgress clamps the value and invalidates the view, so the next onDraw picks it up.
 */
package com.teldenia.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The firmware update's progress: a ring whose arc grows with setProgress(0..100), and the
 * percentage in its middle.
 */
public class OADDownloadProgressWheel extends View {
	/**
	 * Kept within 0..100 whenever it is set through setProgress; onDraw reads it directly.
	 */
	int progress = 0;
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF oval = new RectF();

	public OADDownloadProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stroke widths and text size are given in dp and scaled by the screen density; for
		// example, 8 dp at density 2 is 16 px.
		float density = context.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(8 * density);
		ringPaint.setColor(0xFFDDDDDD);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(8 * density);
		arcPaint.setColor(0xFF3AA0D8);
		textPaint.setColor(0xFF333333);
		textPaint.setTextSize(24 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		// Clamped to the range: -5 becomes 0 and 130 becomes 100.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Insetting by the full stroke width keeps the half of the stroke that lies outside the
		// oval inside the view's bounds.
		float inset = ringPaint.getStrokeWidth();
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(oval, 0, 360, false, ringPaint);
		// The arc starts at -90 degrees, the top, and runs clockwise; 45% sweeps 45 × 3.6 = 162
		// degrees.
		canvas.drawArc(oval, -90, progress * 3.6f, false, arcPaint);
		// ascent is negative, so shifting the baseline down by half of descent plus ascent centres
		// the glyphs vertically.
		canvas.drawText(progress + "%", getWidth() / 2f,
				getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
