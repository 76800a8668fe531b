/*
 * Lays out every adapter item as a child in one row and scrolls that row sideways by shifting the
 * children at layout time. setAdapter rebuilds the children through fillChildren, which reuses the
 * old ones as convert views. onMeasure gives each child an unbounded width and takes the tallest
 * child for the height. onLayout places the children left to right, offset by mScrollX, and
 * records mContentWidth. The GestureDetector sees every touch through dispatchTouchEvent: a drag
 * moves mScrollX within the overflow width and requests a layout, and a tap calls performItemClick
 * for the child under it.
 */
package com.soltevio.myshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表: all of the adapter's views side by side, scrolled sideways by dragging. A tap on an
 * item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Horizontal offset in pixels, kept between 0 and mContentWidth minus the view width; onLayout
	 * subtracts it from each child's left edge.
	 */
	private int mScrollX;
	/**
	 * Written only by onLayout, so it is 0 before the first layout pass, and until then onScroll
	 * clamps the offset to 0.
	 */
	private int mContentWidth;
	private GestureDetector mGesture;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is what makes the detector go on to report scrolls and
				// taps for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows; e.g.
				// content 900, width 400, offset 480, distance 50 gives min(500, 530) = 500.
				int max = Math.max(0, mContentWidth - getWidth());
				mScrollX = Math.max(0, Math.min(max, mScrollX + (int) distanceX));
				// The offset only takes effect in onLayout, so a layout pass is what moves the
				// children.
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child index equals adapter position because fillChildren adds exactly one child
				// per item, in order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Child bounds are in this view's coordinates, already shifted by the scroll,
					// so they compare directly with the tap's x.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// ActivityListAdapter sets a new adapter on every bind, so no data set observer is needed
		mAdapter = adapter;
		// A new adapter always starts at the left end.
		mScrollX = 0;
		fillChildren();
	}

	// One child per adapter item, old children are handed back as convert views
	private void fillChildren() {
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// An UNSPECIFIED width lets each child take its own width however long the row; the
			// height follows the parent's spec less the vertical padding.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// x ends at the last child's shifted right edge, so adding mScrollX back gives the
		// unscrolled width; e.g. padding 10, three 100 px children, scroll 50: x = -40 + 300 =
		// 260, width 260 + 50 + 10 = 320.
		mContentWidth = x + mScrollX + getPaddingRight();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every touch, before the children
		boolean handled = mGesture.onTouchEvent(ev);
		// The detector gets the event even when a child consumes it, and the event counts as
		// handled if either side took it, so the gesture keeps coming.
		return super.dispatchTouchEvent(ev) || handled;
	}
}
