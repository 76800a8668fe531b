/*
 * Shows media assets as thumbnails and tracks which are checked as an ordered list of asset ids,
 * so the position in that list is the selection order. getView draws each item from that list: a
 * numbered mark for checked items and a duration overlay for non-image items. A tap on an item's
 * check view only reports the position to the listener. changeItemStates then toggles the item and
 * redraws.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.utils.SmallImageLoader;

import java.util.ArrayList;

public class AssetAdapter extends BaseAdapter {
	public interface OnAssetAdapterListener {
		public void onCheckBoxChange(int postion);
	}
	/**
	 * Holds its own copy of the given list. updateSrcAsset refills it without notifying, so the
	 * caller must redraw, and checked ids survive the refill.
	 */
	private ArrayList<Asset> mAssets;
	private Context mContext;
	/**
	 * Ids in the order they were checked, capped at 200 by changeItemStates.
	 */
	private ArrayList<Integer> mCheckedAssetIDs;
	private OnAssetAdapterListener mOnAssetAdapterListener;

	public void setOnAssetAdapterListener(OnAssetAdapterListener onAssetAdapterListener) {
		mOnAssetAdapterListener = onAssetAdapterListener;
	}

	public AssetAdapter(Context context, ArrayList<Asset> assets) {
		super();
		mContext = context;
		mAssets = new ArrayList<Asset>();
		mCheckedAssetIDs = new ArrayList<Integer>();
		mAssets.addAll(assets);
	}

	public void updateSrcAsset(ArrayList<Asset> srcAssets) {
		mAssets.clear();
		mAssets.addAll(srcAssets);
	}

	@Override
	public int getCount() {
		return mAssets.size();
	}

	@Override
	public Asset getItem(int position) {
		return mAssets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_asset, parent, false);
			holder = new ViewHolder();
			holder.mAssetView = (ImageView) view.findViewById(R.id.item_asset_assetview);
			holder.mMarkView = (ImageView) view.findViewById(R.id.item_asset_markview);
			holder.mVideo = (RelativeLayout) view.findViewById(R.id.item_asset_video);
			holder.mTextView = (TextView) view.findViewById(R.id.item_asset_duration);
			holder.mIndex = (TextView) view.findViewById(R.id.item_checkedasset_index);
			holder.mCheckView = view.findViewById(R.id.item_checkedasset_checkview);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The label is the 1-based selection order, so the third checked asset shows "3". Text
		// shrinks as digits grow: 1–9 use size 16, 10–99 use 14, and 100–200 use 12.
		if (mCheckedAssetIDs.contains(mAssets.get(position).id)) {
			int index = mCheckedAssetIDs.indexOf(mAssets.get(position).id);
			String strIndex = String.valueOf(index + 1);
			if (strIndex.length() == 3) {
				holder.mIndex.setTextSize(12);
			} else if (strIndex.length() == 2) {
				holder.mIndex.setTextSize(14);
			} else {
				holder.mIndex.setTextSize(16);
			}
			holder.mIndex.setText(strIndex);
			holder.mMarkView.setVisibility(View.VISIBLE);
		} else {
			// Recycled views may still show another item's mark, so both states are always set.
			holder.mIndex.setText("");
			holder.mMarkView.setVisibility(View.GONE);
		}
		if (mAssets.get(position).mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {// 图片
			holder.mVideo.setVisibility(View.GONE);
		} else {
			holder.mVideo.setVisibility(View.VISIBLE);
			// Duration is in milliseconds. For example, 3725000 gives 1 hour, 2 minutes and 5
			// seconds, shown as "01:02:05".
			int duration = mAssets.get(position).duration;
			long hours = duration / (60 * 60 * 1000);
			long minutes = duration % (60 * 60 * 1000) / (60 * 1000);
			long second = duration % (60 * 60 * 1000) % (60 * 1000) / 1000;
			holder.mTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, second));
		}
		// Rebound on every call because a recycled view would otherwise report the position of the
		// item it showed before.
		holder.mCheckView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mOnAssetAdapterListener != null) {
					mOnAssetAdapterListener.onCheckBoxChange(position);
				}
			}
		});
		SmallImageLoader.getInstance(mContext).displayImage("file://" + mAssets.get(position).data, holder.mAssetView);
		return view;
	}

	/**
	 * true:改变成功
	 */
	public boolean changeItemStates(int position) {
		boolean changeResult = true;
		if (mCheckedAssetIDs.contains(mAssets.get(position).id)) {
			// Passing the int from indexOf removes by position in the list.
			mCheckedAssetIDs.remove(mCheckedAssetIDs.indexOf(mAssets.get(position).id));
		} else {
			if (mCheckedAssetIDs.size() < 200) {
				mCheckedAssetIDs.add(mAssets.get(position).id);
			} else {
				changeResult = false;
			}
		}
		notifyDataSetChanged();
		return changeResult;
	}

	public ArrayList<Asset> getAssets() {
		return mAssets;
	}

	/**
	 * Returns assets in selection order, not list order.
	 */
	public ArrayList<Asset> getCheckedAssets() {
		ArrayList<Asset> checkedAssets = new ArrayList<Asset>();
		for (int i = 0; i < mCheckedAssetIDs.size(); i++) {
			for (int index = 0; index < mAssets.size(); index++) {
				if (mCheckedAssetIDs.get(i) == mAssets.get(index).id) {
					checkedAssets.add(mAssets.get(index));
				}
			}
		}
		return checkedAssets;
	}

	/**
	 * Toggles each matching asset, so an asset already checked becomes unchecked. Additions beyond
	 * 200 are dropped without notice, and each match triggers a redraw.
	 */
	public void setCheckedAssets(ArrayList<Asset> assets) {
		for (int i = 0, checkedcount = assets.size(); i < checkedcount; i++) {
			for (int index = 0; index < mAssets.size(); index++) {
				if (assets.get(i).id == mAssets.get(index).id) {
					changeItemStates(index);
					break;
				}
			}
		}
	}

	/**
	 * Does not redraw by itself.
	 */
	public void clearCheckedAssets() {
		mCheckedAssetIDs.clear();
	}
	
	/**
	 * Cached in each row view's tag so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		public ImageView mAssetView;
		public ImageView mMarkView;
		public RelativeLayout mVideo;
		public TextView mIndex;
		public TextView mTextView;
		public View mCheckView;
	}
}
