package com.handmark.pulltorefresh.library;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose header views each take a whole row. Header i sits at position i * numColumns,
 * the other cells of its row are empty fillers, and the adapter's items follow the header rows.
 * Headers must be added before setAdapter.
 */
public class HeaderGridView extends GridView {

	private ArrayList<View> mHeaders = new ArrayList<View>();

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		FrameLayout row = new FullWidthLayout(getContext());
		row.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mHeaders.add(row);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(mHeaders.isEmpty() ? adapter : new HeaderAdapter(adapter));
	}

	private int getColumns() {
		// AUTO_FIT (-1) until the first measure
		return Math.max(1, getNumColumns());
	}

	// Measured to the grid's inner width, so it spreads over the fillers of its row
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
					heightMeasureSpec);
		}
	}

	// Invisible cell as high as its row's header, the grid takes a row's height from its last cell
	private static class FillerView extends View {
		private View mHeader;

		FillerView(View header) {
			super(header.getContext());
			mHeader = header;
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), mHeader.getMeasuredHeight());
		}
	}

	private class HeaderAdapter extends BaseAdapter {
		private ListAdapter mAdapter;

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		private int headerCells() {
			return mHeaders.size() * getColumns();
		}

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// In a header row only the header's own cell is clickable
			return position < headerCells() ? position % getColumns() == 0
					: mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position < headerCells() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER
					: mAdapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return mAdapter.getView(position - headerCells(), convertView, parent);
			}
			View header = mHeaders.get(position / getColumns());
			return position % getColumns() == 0 ? header : new FillerView(header);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
