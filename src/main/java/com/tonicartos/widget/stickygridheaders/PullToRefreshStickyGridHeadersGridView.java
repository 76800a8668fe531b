package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh wrapper around StickyGridHeadersGridView, for the cluster grids.
 */
public class PullToRefreshStickyGridHeadersGridView extends PullToRefreshAdapterViewBase<StickyGridHeadersGridView> {

	public PullToRefreshStickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StickyGridHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
		// The grid takes the layout's attributes (numColumns, spacing)
		return new StickyGridHeadersGridView(context, attrs);
	}
}
