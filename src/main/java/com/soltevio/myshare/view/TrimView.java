/*
 * Shows a video trimming strip: a row of thumbnail frames under a time scale, an in bar and an out
 * bar that the user drags to pick a range, a mask outside that range, and the in, out and length
 * times as text. Times are kept in milliseconds and converted to pixels against the view width and
 * mDisplaySpan, with mBaseLine as the time at the left edge. Callers must set the generator and
 * then the video path before layout, since onSizeChanged and the first onDraw read the clip
 * duration. The first onDraw builds the bar rectangles and starts a thread that fills the frame
 * list.
 */
package com.soltevio.myshare.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.utils.VideoIconSequenceGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrimView extends ImageView {

	/**
	 * MV mode keeps the default ten-second display span; share mode stretches the whole clip
	 * across the width in onSizeChanged.
	 */
	public enum EDIT_MODE {
		MV_EDIT_MOVE, SHARE_EDIT_MOVE
	}

	private enum MOVE_MODE {
		INBAR_MOVE, OUTBAR_MOVE, SCALERULE_MOVE, INVALID_MOVE
	}

	public interface OnTrimViewChangeListener {
		// 实现刻度尺，入点和出点滑动响应和实时时间改变
		void onInBarMove(final float time);

		void onOutBarMove(final float time);

		void onScaleRuleMove(final float time);
	}

	private OnTrimViewChangeListener mOnTrimViewChangeListener;

	public void setOnTrimViewChangeListener(
			OnTrimViewChangeListener onTrimViewChangeListener) {
		mOnTrimViewChangeListener = onTrimViewChangeListener;
	}

	public TrimView(Context context) {
		this(context, null);
	}

	public TrimView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private VideoIconSequenceGenerator mGenerator;

	public void setVideoIconSequenceGenerator(
			VideoIconSequenceGenerator generator) {
		mGenerator = generator;
	}

	/**
	 * Needs the generator set first. The duration read here drives the sizing in onSizeChanged and
	 * the out bar's first position.
	 */
	public void setVideoPath(String path) throws IllegalArgumentException {
		mGenerator.setFile(path);
		mClipDuration = mGenerator.getDuration();
	}

	public void setEditMode(EDIT_MODE mode) {
		mEditMode = mode;
	}

	/**
	 * Milliseconds covered by 50 pixels in share mode; it stays zero in MV mode.
	 */
	private float mIconSpan;

	public long getIconSpan() {
		return (long) mIconSpan;
	}

	private void setInScale(float msec) {
		mInScale = msec;
	}

	public long getInScale() {
		return (long) mInScale;
	}

	private void setOutScale(float msec) {
		mOutScale = msec;
	}

	public long getOutScale() {
		return (long) mOutScale;
	}

	public void setCurrScale(float msec) {
		mCurrScale = msec;
		invalidate();
	}

	private Bitmap mInBarIcon = decodeResource(this.getResources(),
			R.drawable.in_bar);
	private Bitmap mOutBarIcon = decodeResource(this.getResources(),
			R.drawable.out_bar);

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private PointF mLast = new PointF(0, 0);
	private RectF mInBarRect;
	private RectF mOutBarRect;

	/**
	 * Synchronized because the generator thread adds frames while onDraw reads them.
	 */
	private List<Bitmap> mIconSequence = Collections.synchronizedList(new ArrayList<Bitmap>());
	private Boolean mIsFirst = true;
	private Thread mGeneratorThread;

	/**
	 * The default unit is 100 ms. This makes the default display span and out time 10000 ms, the
	 * shortest trim 1000 ms and the longest 10000 ms.
	 */
	private float mTimeUnit = 100.0f;
	private float mBaseLine = mTimeUnit * 0;
	private float mDisplaySpan = mTimeUnit * 100;
	private float mClipDuration = 0;
	private float mCurrScale = 0;
	private float mInScale = 0 * mTimeUnit;
	private float mOutScale = 100 * mTimeUnit;

	private float mTrimMinSpan = 10 * mTimeUnit;
	private float mTrimMaxSpan = 100 * mTimeUnit;

	private int mScaleRuleColor = Color.parseColor("#222222");

	private int mMaskColor = Color.parseColor("#80000000");
	private EDIT_MODE mEditMode = EDIT_MODE.MV_EDIT_MOVE;
	private MOVE_MODE mMoveMode = MOVE_MODE.INVALID_MOVE;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mEditMode == EDIT_MODE.SHARE_EDIT_MOVE) {
			// Example: a 60000 ms clip on a 1200 px view gives 50 ms per pixel and an icon span of
			// 2500 ms.
			mTimeUnit = mClipDuration / (float) getWidth();
			mOutScale = mClipDuration;
			mDisplaySpan = mClipDuration;
			mTrimMaxSpan = mClipDuration;
			mIconSpan = 50 * mClipDuration / (float) getWidth();
		} else if (mEditMode == EDIT_MODE.MV_EDIT_MOVE) {
			// In MV mode, a clip shorter than ten seconds lowers the longest trim to the clip's
			// length.
			mTrimMaxSpan = Math.min(mClipDuration, mTrimMaxSpan);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Interrupting ends the generator loop at its next check, after which the thread releases
		// the generator.
		if (mGeneratorThread != null) {
			mGeneratorThread.interrupt();
		}
		super.onDetachedFromWindow();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		PointF curr = new PointF(event.getX(), event.getY());
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// The bar rectangles are made in the first onDraw, so touches rely on a prior draw. Edges
		// are strict, so a press exactly on a bar's border, or inside neither bar, scrolls the
		// scale.
		case MotionEvent.ACTION_DOWN:
			/*
			 * IN_BAR has priority over OUT_BAR and Scale_Rule
			 */
			if (curr.x > mInBarRect.left && curr.x < mInBarRect.right
					&& curr.y > mInBarRect.top && curr.y < mInBarRect.bottom) {
				mMoveMode = MOVE_MODE.INBAR_MOVE;
				mLast.set(curr);
			} else if (curr.x > mOutBarRect.left && curr.x < mOutBarRect.right
					&& curr.y > mOutBarRect.top && curr.y < mOutBarRect.bottom) {
				mMoveMode = MOVE_MODE.OUTBAR_MOVE;
				mLast.set(curr);
			} else {
				mMoveMode = MOVE_MODE.SCALERULE_MOVE;
				mLast.set(curr);
			}
			break;
		case MotionEvent.ACTION_UP:
			// On release the listener gets the in time, whichever part was dragged.
			mMoveMode = MOVE_MODE.INVALID_MOVE;
			if (mOnTrimViewChangeListener != null) {
				mOnTrimViewChangeListener.onInBarMove(mInScale);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			switch (mMoveMode) {
			case INBAR_MOVE:
				float xIn = curr.x - mLast.x;
				// Keeps the in bar between the left edge and one shortest-trim span left of the
				// out bar's right edge. Example: width 1000 px, span 10000 ms, out right 800 px:
				// the shortest span is 100 px, so the in bar's left stops at 700.
				if (mInBarRect.left + xIn < 0.0f) {
					xIn = -mInBarRect.left;
				}else if(mInBarRect.left + xIn > mOutBarRect.right - ms2px(mTrimMinSpan)){
					xIn = mOutBarRect.right - ms2px(mTrimMinSpan) - mInBarRect.left;
				}
				// mLast moves only by the applied step, so after a clamp the finger must come back
				// past where the clamp began before the bar moves again.
				mLast.set(mLast.x + xIn, mLast.y);
				mInBarRect.left += xIn;
				mInBarRect.right = mInBarRect.left + mInBarIcon.getWidth();
				invalidate();
				// mInScale is recomputed only in onDraw, so this reports the value from the last
				// finished draw.
				if (mOnTrimViewChangeListener != null) {
					mOnTrimViewChangeListener.onInBarMove(mInScale);
				}
				return true;
			case OUTBAR_MOVE:
				float xOut = curr.x - mLast.x;
				// The out bar's right edge stays at least one shortest-trim span right of the in
				// bar's left edge, and no further from the view's left edge than the longest trim
				// span.
				if (mOutBarRect.right + xOut < mInBarRect.left
						+ ms2px(mTrimMinSpan)) {
					xOut = mInBarRect.left + ms2px(mTrimMinSpan)
							- mOutBarRect.right;
				}else if(mOutBarRect.right + xOut > ms2px(mTrimMaxSpan)){
					xOut = ms2px(mTrimMaxSpan)- mOutBarRect.right;
				}
				mLast.set(mLast.x + xOut, mLast.y);
				mOutBarRect.left += xOut;
				mOutBarRect.right = mOutBarRect.left + mOutBarIcon.getWidth();
				invalidate();
				if (mOnTrimViewChangeListener != null) {
					mOnTrimViewChangeListener.onOutBarMove(mOutScale);
				}
				return true;
			case SCALERULE_MOVE:
				float x = curr.x - mLast.x;
				if(mBaseLine - px2ms(x)<0.0f)
				{
					x = ms2px(mBaseLine);
				}else if(mBaseLine + mTrimMaxSpan - px2ms(x)>mClipDuration){
					x = ms2px(mBaseLine + mTrimMaxSpan - mClipDuration);
				}
				
				mBaseLine -= px2ms(x);
				mLast.set(mLast.x + x, mLast.y);
				invalidate();
				if (mOnTrimViewChangeListener != null) {
					mOnTrimViewChangeListener.onScaleRuleMove(mInScale);
				}
				return true;
			default:
				break;
			}
			break;
		}
		return true;
	}

	public TrimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsFirst) {
			// The bars start at the left edge and at the clip end or the view's right edge,
			// whichever is nearer.
			mInBarRect = new RectF(0, 0, mInBarIcon.getWidth(),
					mInBarIcon.getHeight());
			mOutBarRect = new RectF(Math.min(getWidth(),
					ms2px(mClipDuration))
					- mOutBarIcon.getWidth(), 0.0f, Math.min(getWidth(),
					ms2px(mClipDuration)), mOutBarIcon.getHeight());
			mGeneratorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each frame spans the time of 100 pixels; a 10000 ms span on a 1000 px view
					// gives 1000 ms per frame, drawn 100 px wide.
					mGenerator
							.setTimeSpan((long) (mDisplaySpan * 100 / getWidth()));
					while (mGenerator.hasNext()
							&& !Thread.currentThread().isInterrupted()) {
						mIconSequence.add(mGenerator.next());
						float frameWidth = ms2px((mDisplaySpan * 100 / getWidth()));
						// Redraws are requested only while the frames so far do not yet fill the
						// visible span.
						if ((float) mIconSequence.size() * frameWidth
								- ms2px(mBaseLine) < ms2px(mDisplaySpan)) {
							postInvalidate();
						}
					}
					mGenerator.release();
				}
			});
			mGeneratorThread.start();
			mIsFirst = false;
		}
		// 刻度尺下面图标的位移
		float frameWidth = ms2px((mDisplaySpan * 100 / getWidth()));
		for (int i = 0; i < mIconSequence.size(); i++) {
			// A frame is drawn when its left or right edge lies strictly inside the visible range.
			if ((i * frameWidth - ms2px(mBaseLine) > 0 && i * frameWidth
					- ms2px(mBaseLine) < ms2px(mDisplaySpan))
					|| ((i + 1) * frameWidth - ms2px(mBaseLine) > 0 && (i + 1)
							* frameWidth - ms2px(mBaseLine) < ms2px(mDisplaySpan))) {
				try {
					canvas.drawBitmap(mIconSequence.get(i), i * frameWidth
							- ms2px(mBaseLine), 0.0f, mPaint);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		int color = mPaint.getColor();
		mPaint.setColor(mScaleRuleColor);
		// Fills from the clip end to the end of the display span, covering time past the clip,
		// once a frame exists. The strip is 100 px tall throughout.
		if (mIconSequence.size() > 0)
			canvas.drawRect(new RectF(ms2px((mClipDuration - mBaseLine)), 0,
					ms2px(mDisplaySpan), 100), mPaint);
		// 控件顶部和底部的边框线
		mPaint.setColor(color);
		canvas.drawLine(0.0f, 0.0f, getWidth(), 0.0f, mPaint);
		canvas.drawLine(0.0f, 100.0f, getWidth(), 100.0f, mPaint);
		// A two-pixel marker at the current playback time.
		canvas.drawRect(ms2px((mCurrScale - mBaseLine)), 0,
				2 + ms2px((mCurrScale - mBaseLine)), 100.0f, mPaint);
		// The in and out times follow the bars on each draw: the in bar's left edge and the out
		// bar's right edge, plus the base line.
		setInScale((px2ms(mInBarRect.left) + mBaseLine));
		setOutScale((px2ms(mOutBarRect.right) + mBaseLine));

		// 遮罩入点之前和出点之后的区域
		color = mPaint.getColor();
		mPaint.setColor(mMaskColor);
		canvas.drawRect(0, 0, mInBarRect.left, 100, mPaint);
		canvas.drawRect(mOutBarRect.right, 0, getWidth(), 100, mPaint);
		mPaint.setColor(color);

		canvas.drawBitmap(mInBarIcon, mInBarRect.left, mInBarRect.top, mPaint);
		canvas.drawBitmap(mOutBarIcon, mOutBarRect.left, mOutBarRect.top, mPaint);
		// Share mode with a clip over 30 s shows whole seconds, otherwise tenths: 75300 ms reads
		// 01:15 or 01:15.3. The centered text is the trimmed length, computed from the truncating
		// getters.
		if (mEditMode == EDIT_MODE.SHARE_EDIT_MOVE && mClipDuration > 30 * 1000) {
			canvas.drawText(String.format("%02d:%02.0f",
					(int) ms2s(mInScale) / 60, ms2s(mInScale) % 60), 10, 150,
					mPaint);
			canvas.drawText(String.format("%02d:%02.0f",
					(int) ms2s(mOutScale) / 60, ms2s(mOutScale) % 60),
					getWidth()
							- mPaint.measureText(String.format("%02d:%02.0f",
									(int) ms2s(mOutScale) / 60,
									ms2s(mOutScale) % 60)) - 10, 150, mPaint);

			canvas.drawText(String.format("%02d:%02.0f",
					(int) ms2s(getOutScale() - getInScale()) / 60,
					ms2s(getOutScale() - getInScale()) % 60), (getWidth() - mPaint
					.measureText(String.format("%02d:%02.0f",
							(int) ms2s(getOutScale() - getInScale()) / 60,
							ms2s(getOutScale() - getInScale()) % 60))) / 2.0f,
					150, mPaint);
		} else {
			canvas.drawText(String.format("%02d:%04.1f",
					(int) ms2s(mInScale) / 60, ms2s(mInScale) % 60), 10, 150,
					mPaint);
			canvas.drawText(String.format("%02d:%04.1f",
					(int) ms2s(mOutScale) / 60, ms2s(mOutScale) % 60),
					getWidth()
							- mPaint.measureText(String.format("%02d:%04.1f",
									(int) ms2s(mOutScale) / 60,
									ms2s(mOutScale) % 60)) - 10, 150, mPaint);

			canvas.drawText(String.format("%02d:%04.1f",
					(int) ms2s(getOutScale() - getInScale()) / 60,
					ms2s(getOutScale() - getInScale()) % 60), (getWidth() - mPaint
					.measureText(String.format("%02d:%04.1f",
							(int) ms2s(getOutScale() - getInScale()) / 60,
							ms2s(getOutScale() - getInScale()) % 60))) / 2.0f,
					150, mPaint);
		}
	}

	private void init() {
		mPaint.setTextSize(30);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#FFFFFF"));
	}

	public float px2ms(float x) {
		// Example: with a 10000 ms span on a 1000 px view, 1 px is 10 ms, and ms2px turns 1000 ms
		// into 100 px.
		return mDisplaySpan * x / getWidth();
	}

	public float ms2px(float ms) {
		return getWidth() * ms / mDisplaySpan;
	}

	public float ms2s(float ms) {
		return ms / 1000.0f;
	}

	// 解析资源数据
	private Bitmap decodeResource(Resources resources, int id) {
		TypedValue value = new TypedValue();
		resources.getValue(id, value, true);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Setting the target density to the resource's own density keeps the bitmap at the
		// resource's pixel size instead of scaling it to the screen.
		opts.inTargetDensity = value.density;
		return BitmapFactory.decodeResource(resources, id, opts);
	}
}
