/*
 * Paints the circle in onDraw before ImageView draws its icon over it, and redraws on each
 * drawable state change so the pressed colour follows the touch.
 */
package com.soltevio.myshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round floating button: a filled circle with the android:src icon in its middle, darker while
 * pressed.
 */
public class CircleButton extends ImageView {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(isPressed() ? 0xFFC0392B : 0xFFE8453C);
		// The radius is half the shorter side: a 120×80 view gets a 40 px circle centred at (60,
		// 40).
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
		super.onDraw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// invalidate makes onDraw run again with the new isPressed value.
		invalidate();
	}
}
