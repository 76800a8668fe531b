package com.soltevio.myshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条: a ring filled clockwise to the progress (0-100) with the percentage in the middle.
 * A non-empty tip text ("继续" for a failed upload) is shown instead of the percentage, and then
 * a tap is an action (CanDoAction).
 */
public class RoundProgressBar extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private int mProgress;
	private String mTipText = "";

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setTipText(String tipText) {
		mTipText = tipText;
		invalidate();
	}

	public boolean CanDoAction() {
		return mTipText != null && mTipText.length() > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		float radius = Math.min(cx, cy) - stroke;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0x66FFFFFF);
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setColor(Color.WHITE);
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(mOval, -90, 360 * mProgress / 100f, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(radius * 0.6f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		String text = CanDoAction() ? mTipText : mProgress + "%";
		canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
	}
}
