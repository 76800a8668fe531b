/*
 * Shows media assets in a grid split into time-based groups with sticky headers, and tracks which
 * assets the user has picked, up to 200. Each grouping level is built by timeCluster: capture
 * times are mapped through SmartClusterStep, grouped by CCluster, and small neighbours are merged
 * in adjustClusterOut. Results are cached per level, and the level shown sits on top of a stack
 * that go2NextStep and back2LastStep push and pop. Grid positions run through the visible assets
 * of each group in turn, so getItem, fromPostoClusterIndex and getHeaderId all walk the group
 * sizes the same way. The checked-ID list comes from the caller by reference, and its order gives
 * the number drawn on each checked cell.
 */
package com.soltevio.myshare.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.CDVImageLoader;
import com.soltevio.myshare.utils.ClusterItemInfo;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.opencvjni.CCluster;
import com.soltevio.opencvjni.CClusterInfo;
import com.soltevio.opencvjni.CClusterItem;
import com.soltevio.opencvjni.CPointItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class ClusterAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Column count of the grid. A group with more media than this gets an expand/collapse control
     * and, when collapsed, a total-count label on its last shown cell.
     */
    private int  miNumColumns;
    private Context mContext;
    /**
     * Own copy of the source assets, which is clustered again for each level.
     */
    private List<Asset> mListSrc;

    /**
     * Held by reference from the constructor, so picks made here are seen by the caller. The list
     * order decides each cell's badge number.
     */
    private List<Integer> mCheckedAssetIDs;// 已选择的图片
    private List<Integer> mCheckedGroupId;// Group 已经全选的Group Index List
    /**
     * Screen density, used by setGridViewColumnWidth to turn dp into pixels.
     */
    private float mDensity = 0;

    /**
     * The bottom entry is never popped, so peek always has a value once the constructor has run.
     */
    private Stack<Integer>  mSmartClusterStep;// 用来记录聚类的级数
    /**
     * Cluster lists keyed by level value. A level is clustered once and then reused, and collapse
     * states set on its ClusterItemInfo objects last as long as it stays cached.
     */
    private SparseArray<ArrayList<ClusterItemInfo> > mMapClusterCache;
    private List<ClusterItemInfo> mListItem; // 当前级的聚类列表

    private OnClusterAdapterListener mOnClusterAdapterListener;

    /**
     * Callbacks to the owner for clicks on a cell's check area and on a header's check-all box.
     * For cells the adapter only reports the click and leaves the toggle to the owner.
     */
    interface OnClusterAdapterListener{
        public void onGroupCheckedChange(int groupPosition, boolean ischecked);
        public void onCheckBoxChange(int position);
    }

    public void setOnClusterAdapterListener(OnClusterAdapterListener onClusterAdapterListener){
        mOnClusterAdapterListener = onClusterAdapterListener;
    }

    // 获取当前的展开级数
    public int getSmartClusterStep(){
        // Top of the level stack, meaning the level whose clusters are in mListItem.
        return mSmartClusterStep.peek();
    }

    /**
     * Resolves the checked IDs, in checked order, to Asset objects by scanning every source asset
     * of the groups shown. IDs not found there are skipped, and the scan stops once more than 200
     * assets are collected.
     */
    public ArrayList<Asset> getCheckedAssets() {
        ArrayList<Asset> checkedList = new ArrayList<Asset>();
        boolean bFound;
        for( int i=0; i<mCheckedAssetIDs.size(); i++ )
        {
            bFound = false;
            for( int j=0; j<mListItem.size(); j++ )
            {
                for( int k=0; k<mListItem.get(j).GetSrcAsset().size(); k++)
                {
                    if( mCheckedAssetIDs.get(i) == mListItem.get(j).GetSrcAsset().get(k).id )
                    {
                        checkedList.add( mListItem.get(j).GetSrcAsset().get(k) );
                        bFound = true;
                        break;
                    }
                }

                if( bFound )
                    break;
            }

            if( checkedList.size() > 200 )
                return checkedList;
        }

        return checkedList;
    }


    public int getCheckedCount() {
        // Returns 0 when the constructor was given no checked list.
        return mCheckedAssetIDs == null ? 0 : mCheckedAssetIDs.size();
    }

    public List<Asset> getGroupItems(int groupPosition) {
        // Uses GetAsset, the list that grid positions are built from, not the full GetSrcAsset
        // list.
        return mListItem.get(groupPosition).GetAsset();
    }


    public void clearCheckedAssets() {
        // Empties the shared checked list in place, so the caller's list is cleared too. No
        // refresh is requested here.
        mCheckedAssetIDs.clear();
        mCheckedGroupId.clear();
    }

    public boolean isItemChecked(int position) {
        return mCheckedAssetIDs.contains(getItem(position).id);
    }


    /**
     * Toggles one cell. Adding is refused with false once 200 IDs are checked, though the grid is
     * still refreshed; removing always succeeds. The group's all-checked flag is then recomputed
     * from its full source list.
     */
    public boolean changeItemStates(int position) {
        // 判断是选中 还是 去选中
        if (mCheckedAssetIDs.contains(getItem(position).id)) {
            mCheckedAssetIDs.remove(Integer.valueOf(getItem(position).id));
        } else {
            if( mCheckedAssetIDs.size() >= 200 ) {
                notifyDataSetChanged();
                return false;
            }
            mCheckedAssetIDs.add(getItem(position).id);
        }

        // The header ID is the cluster index, so it also serves as the group position.
        int groupPosition = (int) getHeaderId(position);
        // 更新当前的Group 的全选状态
        ClusterItemInfo currentItem = mListItem.get(groupPosition);
        List<Asset> currentGropuItems = currentItem.GetSrcAsset();
        // Counts checked assets from the start and stops at the first unchecked one, so sum equals
        // the size only when every asset is checked. Example: with 4 assets and the third
        // unchecked, sum is 2 and the group leaves mCheckedGroupId.
        int sum = 0;
        for (int i = 0; i < currentGropuItems.size(); i++) {
            if (mCheckedAssetIDs.contains(currentGropuItems.get(i).getId())) {
                sum++;
            } else {
                break;
            }
        }
        if (sum == currentGropuItems.size()) {// 说明全选了
            if (!mCheckedGroupId.contains(groupPosition)) {
                mCheckedGroupId.add(groupPosition);
            }
        } else {
            if (mCheckedGroupId.contains(groupPosition)) {
                mCheckedGroupId.remove(Integer.valueOf(groupPosition));
            }
        }

        notifyDataSetChanged();

        return true;
    }
    
	/**
	 * 设置整组选中状态的变化，isChecked 为新的状态
	 */
	public boolean changeGroupStates(int groupPosition, boolean isChecked) {
		// Checking a group first clears its collapsed mode; unchecking leaves the layout as it is.
		if (isChecked) {
			contractPresent(groupPosition, !isChecked);
		}
		List<Asset> groupItems = getGroupItems(groupPosition);
		// The room check counts every item of the group, including ones already checked. A partly
		// checked group can be refused even when the missing items would fit. Unchecking always
		// has room.
		if( !isChecked || mCheckedAssetIDs.size() + groupItems.size() <= 200 )
		{
			if (isChecked) {
				// Adds the missing IDs from the last item to the first. If the 200 cap is met
				// partway, it returns false and keeps the IDs already added.
				for (int i = groupItems.size()-1 ;  i >= 0; i--) {
					if (!mCheckedAssetIDs.contains(groupItems.get(i).id)) {
						 if( mCheckedAssetIDs.size() >= 200 )
		                 {
		                     notifyDataSetChanged();
		                     return false;
		                 }			
						mCheckedAssetIDs.add(groupItems.get(i).id);
					}
				}
			} else {
				for (int i = 0 ; i < groupItems.size(); i++) {
					if (mCheckedAssetIDs.contains(groupItems.get(i).id)) {
						mCheckedAssetIDs.remove(Integer.valueOf(groupItems.get(i).id));
					}
				}
			}
			// mCheckedGroupId is not changed here. The header's check-all click updates it before
			// reporting to the listener.
			notifyDataSetChanged();

			return true;
		}

		return false;
	}

	/**
	 * The context must be an Activity, because it is cast for the density lookup. The source list
	 * is copied, while checkedAssetIDs is kept as given and shared.
	 */
	public ClusterAdapter(Context context, List<Asset> Src, int iNumColumns,
			List<Integer> checkedAssetIDs) {

		miNumColumns = iNumColumns;

		mContext = context;
		mListSrc = new ArrayList<Asset>();
		mListSrc.addAll(Src);
		
		mDensity = Utils.getDensity((Activity) mContext);

		mCheckedAssetIDs = checkedAssetIDs;
		mCheckedGroupId = new ArrayList<Integer>();

	    mSmartClusterStep = new Stack<Integer>();
	    mMapClusterCache = new SparseArray<ArrayList<ClusterItemInfo>>();

		ArrayList<ClusterItemInfo> listItem = new ArrayList<ClusterItemInfo>();
		// Starts at the MINUTE level, which becomes the permanent bottom of the level stack.
		timeCluster(Utils.TIME_UNIT_TYPE.MINUTE, mListSrc, listItem);
		mMapClusterCache.put(Utils.TIME_UNIT_TYPE.MINUTE, listItem);
		mSmartClusterStep.push(Utils.TIME_UNIT_TYPE.MINUTE);
		mListItem = listItem;
        mCheckedGroupId.clear();// 一定要清空，不然上一个时间分组会造成不正确的分组全选
        
		// Expands groups that hold checked assets and marks fully checked groups.
		InitData();
	}

	/**
	 * Counts visible assets, which is what positions index. getItemSourceCount counts the full
	 * source lists instead.
	 */
	@Override
	public int getCount() {
		int iCount = 0;
		for (int i = 0; i < mListItem.size(); i++) {
			iCount += mListItem.get(i).GetAsset().size();
		}
		return iCount;
	}

	public int getItemSourceCount() {
		int iCount = 0;
		for (int i = 0; i < mListItem.size(); i++) {
			iCount += mListItem.get(i).GetSrcAsset().size();
		}
		return iCount;
	}

	/**
	 * Walks the groups, taking each group's size off the running position; once the result goes
	 * negative, position holds the offset inside that group. Example: group sizes 3 and 5 with
	 * position 4. Subtracting 3 leaves 1, so position becomes 1; 1 minus 5 is negative, giving
	 * asset 1 of the second group. Returns null past the end.
	 */
	@Override
	public Asset getItem(int position) {
		int iRefPos = position;
		Asset asset = null;

		for (int i = 0; i < mListItem.size(); i++) {
			int ClusterCount = mListItem.get(i).GetAsset().size();
			iRefPos -= ClusterCount;
			if (iRefPos < 0) {
				asset = mListItem.get(i).GetAsset().get(position);
				break;
			}
			position = iRefPos;
		}

		return asset;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Cached child views of one grid cell, stored in the cell's tag so recycled cells skip the
	 * lookups.
	 */
	private class ViewHolder {
		public ImageView mAssetView;
		public ImageView mMarkView;
		public RelativeLayout mVideo;
		public TextView mTextView;
		public TextView mIndex;
		public View mCheckView;
		public TextView mCount;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holderView = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_asset, parent, false);
			holderView = new ViewHolder();
			holderView.mAssetView = (ImageView) convertView
					.findViewById(R.id.item_asset_assetview);
			holderView.mMarkView = (ImageView) convertView
					.findViewById(R.id.item_asset_markview);
			holderView.mVideo = (RelativeLayout) convertView
					.findViewById(R.id.item_asset_video);
			holderView.mTextView = (TextView) convertView
					.findViewById(R.id.item_asset_duration);
			holderView.mIndex = (TextView) convertView
					.findViewById(R.id.item_checkedasset_index);
			holderView.mCheckView = convertView
					.findViewById(R.id.item_checkedasset_checkview);
			holderView.mCount = (TextView) convertView.findViewById(R.id.item_asset_count);
			convertView.setTag(holderView);
		} else {
			holderView = (ViewHolder) convertView.getTag();
		}

		// 收缩状态下在最后一项上显示该组的总数
		ClusterItemInfo clusterItem = mListItem.get(fromPostoClusterIndex(position));
		// Only a collapsed group whose total exceeds one row shows the count, and only on its last
		// visible cell, which is found by comparing IDs.
		if (clusterItem.IsContractMode()) {
            int iPhotosCount = clusterItem.GetPhotosCount();
            int iVideosCount = clusterItem.GetVideoCount();
            if ( getItem(position).getId() == clusterItem.GetAsset().get(clusterItem.GetAsset().size() - 1).getId() 
                    && miNumColumns < iPhotosCount + iVideosCount) {
                holderView.mCount.setVisibility(View.VISIBLE);
                if (0 == iPhotosCount)
                    holderView.mCount.setText(String.format("共%1$d段视频",
                            iVideosCount));
                else if (0 == iVideosCount)
                    holderView.mCount.setText(String.format("共%1$d张照片",
                            iPhotosCount));
                else
                    holderView.mCount.setText(String.format("共%1$d张照片和%2$d段视频",
                            iPhotosCount, iVideosCount));
            } else {
                holderView.mCount.setVisibility(View.GONE);
            }
		} else {
			holderView.mCount.setVisibility(View.GONE);
		}

		// A checked cell shows its 1-based place in the checked list. The text shrinks for two and
		// three digits, and three digits cover the 200 cap.
		if (mCheckedAssetIDs.contains(getItem(position).id)) {
			// 找到这个位置
			int index = mCheckedAssetIDs.indexOf(getItem(position).id);
			String txt = String.valueOf((index + 1));
			if (txt.length() == 3) {
				holderView.mIndex.setTextSize(12);
			} else if (txt.length() == 2) {
				holderView.mIndex.setTextSize(14);
			} else {
				holderView.mIndex.setTextSize(16);
			}
			holderView.mIndex.setText(txt);
			holderView.mIndex.setBackgroundResource(R.drawable.bg_checked_style);
			holderView.mMarkView.setVisibility(View.VISIBLE);
		} else {
			holderView.mIndex.setText("");
			holderView.mIndex.setBackgroundResource(R.drawable.bg_unchecked_style);
			holderView.mMarkView.setVisibility(View.GONE);
		}

		if (getItem(position).mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			holderView.mVideo.setVisibility(View.GONE);
		} else {
			holderView.mVideo.setVisibility(View.VISIBLE);
			int duration = getItem(position).duration;
			// Splits the duration in milliseconds into hours, minutes and seconds; 3723000 ms
			// shows as 01:02:03. Any type that is not an image gets this video block.
			long hours = duration / 3600000;
			long minutes = (duration % 3600000) / 60000;
			long seconds = (duration % 60000) / 1000;
			holderView.mTextView.setText(String.format("%02d:%02d:%02d", hours,
					minutes, seconds));
		}

		// The click is only forwarded, and the owner decides whether to call changeItemStates.
		holderView.mCheckView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnClusterAdapterListener != null) {
					mOnClusterAdapterListener.onCheckBoxChange(position);
				}
			}
		});

		// 1: 图片, 3: 视频
		switch (getItem(position).mediatype) {
		// Images load from their file path given as a file URI, and videos go through
		// CDVImageLoader with the Asset itself. Other media types load nothing.
		case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
			SmallImageLoader.getInstance(mContext).displayImage(
					"file://" + getItem(position).data,
					holderView.mAssetView);
			break;
		case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
			CDVImageLoader.getInstance(mContext).displayImage(
					getItem(position), holderView.mAssetView, 0);
			break;
		}
		return convertView;
	}

	/**
	 * 初始化数据
	 */
	private void InitData() {
		// assetsID is reused for each group and cleared first. A group with any checked asset is
		// expanded, and a group whose every source asset is checked is added to mCheckedGroupId.
		// Callers clear that list beforehand, and an empty group counts as fully checked.
		List<Integer> assetsID = new ArrayList<Integer>();
		for (int i = 0; i < mListItem.size(); i++) {
			boolean bHasOneCheck = false;
			List<Asset> assets = mListItem.get(i).GetSrcAsset();
			assetsID.clear();
			for (int k = 0; k < assets.size(); k++) {
				assetsID.add(assets.get(k).id);
				if (mCheckedAssetIDs.contains(assets.get(k).id))
					bHasOneCheck = true;
			}

			boolean bAllCheck = false;
			if (mCheckedAssetIDs.containsAll(assetsID))
				bAllCheck = true;

			if (bHasOneCheck)
				mListItem.get(i).SetContractMode(false);

			if (bAllCheck)
				mCheckedGroupId.add(i);
		}
	}
	
	// 把position转为时间ClusterIndex
	public int fromPostoClusterIndex(int position) {
		// Same walk as getItem, but returns the group index instead; a position past the end gives
		// 0.
		int iRefPos = position;
		int ClusterIndex = 0;
		for (int i = 0; i < mListItem.size(); i++) {
			int ClusterCount = mListItem.get(i).GetAsset().size();
			iRefPos -= ClusterCount;
			if (iRefPos < 0) {
				ClusterIndex = i;
				break;
			}
			position = iRefPos;
		}
		return ClusterIndex;
	}

	/**
	 * Header IDs equal group indices, so the sticky grid starts a new header whenever the index
	 * changes.
	 */
	@Override
	public long getHeaderId(int position) {
		return fromPostoClusterIndex(position);
	}

	/**
	 * Cached header views, kept in the header's tag.
	 */
	private class HeaderViewHolder {
		public TextView textViewGregorianDate;
		public View openOrClose;
		public CheckBox checkBoxCheckAll;
	}

	/**
	 * The expand/collapse control appears only for groups with more media than columns. Its click
	 * flips the collapse state captured when the header was bound, relabels the control and
	 * refreshes the grid. Check-all is shown only at the MINUTE level and reflects
	 * mCheckedGroupId. Its click updates that list and reports the new state to the listener,
	 * which is left to change the items.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getHeaderView(final int position, View convertView,
			ViewGroup parent) {
		HeaderViewHolder mHeaderHolder = null;

		if (convertView == null) {
			mHeaderHolder = new HeaderViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.header, null, false);
			mHeaderHolder.textViewGregorianDate = (TextView) convertView
					.findViewById(R.id.listview_item_title_gregorian_date);
			mHeaderHolder.checkBoxCheckAll = (CheckBox) convertView
					.findViewById(R.id.listview_cluster_item_checkall);
			mHeaderHolder.openOrClose = convertView
					.findViewById(R.id.listview_cluster_item_layout_openorclose);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}

		final int ClusterIndex = fromPostoClusterIndex(position);
		final boolean bContract = mListItem.get(ClusterIndex).IsContractMode();
		
		if( mListItem.get(ClusterIndex).GetSrcMediaCount() > miNumColumns )
		{
			mHeaderHolder.openOrClose.setVisibility(View.VISIBLE);

			if (!bContract) {
				((TextView) mHeaderHolder.openOrClose.findViewById(R.id.listview_cluster_item_text_openorclose)).setText(R.string.connection);
				((ImageView) mHeaderHolder.openOrClose.findViewById(R.id.listview_cluster_item_image_openorclose)).setImageResource(R.drawable.group_close);
			} else {
				((TextView) mHeaderHolder.openOrClose.findViewById(R.id.listview_cluster_item_text_openorclose)).setText(R.string.spread);
				((ImageView) mHeaderHolder.openOrClose.findViewById(R.id.listview_cluster_item_image_openorclose)).setImageResource(R.drawable.group_open);
			}
		}
		else
		{
			mHeaderHolder.openOrClose.setVisibility(View.GONE);
		}
		
		Date dateBegin = mListItem.get(ClusterIndex).GetBeginDate();
		Date dateEnd = mListItem.get(ClusterIndex).GetEndDate();
		configClusterTimeInfo(dateBegin, dateEnd, mHeaderHolder);
		
        if (null != mHeaderHolder.openOrClose) {
            mHeaderHolder.openOrClose
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClusterAdapter.this.contractPresent(ClusterIndex,
                                    !bContract);

                            if (bContract) {
                                ((TextView) v
                                        .findViewById(R.id.listview_cluster_item_text_openorclose))
                                        .setText(R.string.connection);
                                ((ImageView) v
                                        .findViewById(R.id.listview_cluster_item_image_openorclose))
                                        .setImageResource(R.drawable.group_close);
                            } else {
                                ((TextView) v
                                        .findViewById(R.id.listview_cluster_item_text_openorclose))
                                        .setText(R.string.spread);
                                ((ImageView) v
                                        .findViewById(R.id.listview_cluster_item_image_openorclose))
                                        .setImageResource(R.drawable.group_open);
                            }

                            // 通知数据更新
                            ClusterAdapter.this.notifyDataSetChanged();
                        }
                    });
        }
		
	
		if (mHeaderHolder.checkBoxCheckAll != null) {
		    // Check-all is offered only at step 0.
		    if( getSmartClusterStep() == Utils.TIME_UNIT_TYPE.MINUTE )
		    {
                mHeaderHolder.checkBoxCheckAll.setVisibility(View.VISIBLE);
                
                if (mCheckedGroupId.contains(ClusterIndex)) {
                    mHeaderHolder.checkBoxCheckAll.setChecked(true);
                } else {
                    mHeaderHolder.checkBoxCheckAll.setChecked(false);
                }
		    }
		    else
		    {
		        mHeaderHolder.checkBoxCheckAll.setVisibility(View.GONE);
		    }

			mHeaderHolder.checkBoxCheckAll
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							CheckBox mCheckBox = (CheckBox) view;
							if (mCheckBox.isChecked()) {
								mCheckedGroupId.add(ClusterIndex);
							} else {
								mCheckedGroupId.remove(Integer
										.valueOf(ClusterIndex));
							}

							if (mOnClusterAdapterListener != null) {
								mOnClusterAdapterListener.onGroupCheckedChange(
										ClusterIndex, mCheckBox.isChecked());
							}
						}
					});
		}

		return convertView;
	}
	
	// 根据智能聚类的级别来配置GridView的显示
	public void setGridViewColumnWidth( GridView gridView )
	{
		// Each level step takes 20 dp off a 100 dp column; a step of 2 gives 60 dp, which is 120
		// px at density 2.
		int iColumnSpacing  = 100 - getSmartClusterStep()*20;// 根据级数调整列宽
		gridView.setColumnWidth( (int)(iColumnSpacing*mDensity) );
	}

	/**
	 * Replaces the source and rebuilds from the MINUTE level, dropping every cached level and the
	 * level history. The checked IDs are kept.
	 */
	public void updateSrcAsset(ArrayList<Asset> Src) {
		mListSrc.clear();
		mMapClusterCache.clear();
		mSmartClusterStep.clear();
		mListSrc.addAll(Src);
		
		ArrayList<ClusterItemInfo> listItem = new ArrayList<ClusterItemInfo>();
		// 生成聚类结果
		timeCluster(Utils.TIME_UNIT_TYPE.MINUTE, mListSrc, listItem);
		mMapClusterCache.put(Utils.TIME_UNIT_TYPE.MINUTE, listItem);
		mSmartClusterStep.push(Utils.TIME_UNIT_TYPE.MINUTE);
		mListItem = listItem;
        mCheckedGroupId.clear();// 一定要清空，不然上一个时间分组会造成不正确的分组全选
		InitData();
	}

	/**
	 * Group 收缩 or 展开
	 * @param inClusterIndex 将被收缩或展开的 Cluster
	 * @param in_bContract 想要达到的期望状态
	 */
	private void contractPresent(int inClusterIndex, boolean in_bContract) {
		// Sets the collapse flag on the cluster at that index of the level shown. Views change
		// only after a refresh.
		if (mListItem == null || mListItem.size() < inClusterIndex) {
			CDVLog.e("ClusterAdapter",
					" ContractPresent inClusterIndex is out of the range");
		}

		ClusterItemInfo Item = mListItem.get(inClusterIndex);
	    Item.SetContractMode(in_bContract);

	}

	/**
	 * 返回到上一个时间级
	 */
	public void back2LastStep(GridView gridView) {
		// Pops one level unless only the bottom one is left. It then shows the level now on top,
		// taken from cache or clustered anew, and resizes the columns.
		Log.e("Back2LastStep1", "TIME_UNIT_TYPE is " + getSmartClusterStep());
		if (mSmartClusterStep.size() > 1) // 至少要保存一级聚类结果
			mSmartClusterStep.pop();

		int eTimeUnitType = mSmartClusterStep.peek();

		cacheTimeCluster(eTimeUnitType);
		
		setGridViewColumnWidth(gridView);
	}

	/**
	 * 进入下一个时间级的聚类
	 */
	public void go2NextStep(GridView gridView) {
		// The next level is one below the current value. It is entered only when it is not
		// INFINITE and differs from the current one, so an INVALIDATE level stays put. Clusters
		// are set up before the push and the width after it, so the width follows the new level.
		Log.e("Back2LastStep1", "TIME_UNIT_TYPE is " + getSmartClusterStep());
		int eClusterStep = DecideNextSmartStep(mSmartClusterStep.lastElement());
		if (Utils.TIME_UNIT_TYPE.INFINITE != eClusterStep
				&& eClusterStep != mSmartClusterStep.lastElement()) {

			cacheTimeCluster(eClusterStep);
			mSmartClusterStep.push(eClusterStep);
			setGridViewColumnWidth(gridView);
		}
	}

	/**
	 * INVALIDATE maps to itself, which go2NextStep treats as having no further level.
	 */
	private int DecideNextSmartStep(int in_eClusterStep) {
		if (Utils.TIME_UNIT_TYPE.INVALIDATE == in_eClusterStep)
			return in_eClusterStep;
		return in_eClusterStep - 1;
	}

	/**
	 * Clusters a level once and reuses the cached list after that.
	 */
	private void cacheTimeCluster(int in_eClusterStep) {
		ArrayList<ClusterItemInfo> listItem = mMapClusterCache.get(in_eClusterStep);
		if (null == listItem) {
			listItem = new ArrayList<ClusterItemInfo>();
			timeCluster(in_eClusterStep, mListSrc, listItem);
			mMapClusterCache.put(in_eClusterStep, listItem);
		}
		mListItem = listItem;
		// Indices in mCheckedGroupId belong to one level's list, so they are dropped on every
		// switch and rebuilt by InitData for the level now shown.
		mCheckedGroupId.clear();
		InitData();
	}

	// 根据不同的时间单位进行聚类
	private void timeCluster(int in_eClusterStep, List<Asset> in_listAssetSrc,
			List<ClusterItemInfo> listItemOut) {
		// An empty source yields no groups. INFINITE, or fewer than 4 assets, yields one group of
		// all assets, with the first asset's time as the end date and the last asset's as the
		// begin. Otherwise each capture time is mapped for the level by SmartClusterStep.GetTime
		// into a point's x, cast to int. CCluster then groups the points, and adjustClusterOut
		// reshapes the result.
		if (in_listAssetSrc.size() == 0) {
			return;
		}
		// 级数为 4 或者数量太少时不聚类，全部放在一组
		if (Utils.TIME_UNIT_TYPE.INFINITE == in_eClusterStep
				|| in_listAssetSrc.size() < 4) {
			Date tMax = new Date(in_listAssetSrc.get(0).datetaken);
			Date tMin = new Date(in_listAssetSrc.get(
					in_listAssetSrc.size() - 1).datetaken);
			int iPhotesCount = 0;
			int iVideosCount = 0;
			Asset asset = null;
			for (int i = 0; i < in_listAssetSrc.size(); ++i) {
				asset = in_listAssetSrc.get(i);
				if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == asset.mediatype)
					++iPhotesCount;
				else
					++iVideosCount;
			}
			ClusterItemInfo clusterItem = new ClusterItemInfo(tMin, tMax,
					iPhotesCount, iVideosCount, in_eClusterStep,
					in_listAssetSrc, true, miNumColumns);
			listItemOut.add(clusterItem);
			return;
		}

		ArrayList<CClusterItem<Asset>> listDataIn = new ArrayList<CClusterItem<Asset>>();
		ArrayList<CClusterInfo<Asset>> listDataOut = new ArrayList<CClusterInfo<Asset>>();
		CCluster<Asset> oCluster = new CCluster<Asset>();
		SmartClusterStep oTime = new SmartClusterStep();

		Asset assetItem;
		int icount = in_listAssetSrc.size();
		for (int i = 0; i < icount; ++i) {
			assetItem = in_listAssetSrc.get(i);
			long lPointTime = oTime.GetTime(assetItem.datetaken,
					in_eClusterStep);
			CPointItem oPointIn = new CPointItem();
			oPointIn.x = (int) lPointTime;
			CClusterItem<Asset> oItemIn = new CClusterItem<Asset>(oPointIn,
					assetItem);
			listDataIn.add(oItemIn);
		}

		oCluster.Cluster(listDataIn, false, listDataOut);
		adjustClusterOut(in_eClusterStep, listDataOut, listItemOut);

		listDataIn.clear();
		listDataOut.clear();
	}

	// 根据智能聚类的要求调整聚类出来的结果
	private void adjustClusterOut(int in_eClusterStep,
			List<CClusterInfo<Asset>> in_listClusterOutSrc,
			List<ClusterItemInfo> listItemOut) {
		// Walks the clusters from last to first, so output order is reversed. A group of fewer
		// than 3 assets whose preceding cluster also has fewer than 3 is carried into that cluster
		// instead of being emitted. Totals, times and the list reset only after a group is
		// emitted. Example: sizes 5, 2, 1 at indices 0 to 2. Index 2 holds 1 and index 1 holds 2,
		// so they become one group of 3, and index 0 is emitted alone. Index 0 is always emitted.
		long lMaxTime = 0, lMinTime = 0;
		int iPhotesCount = 0;
		int iVideosCount = 0;
		ArrayList<Asset> listAsset = null;

		boolean bMergeCluster = false;
		int i = in_listClusterOutSrc.size() - 1;
		for (; i >= 0; --i) {

			if (!bMergeCluster) {
				lMaxTime = 0;
				lMinTime = 0;
				iPhotesCount = 0;
				iVideosCount = 0;
				listAsset = new ArrayList<Asset>();
			}

			for (int j = 0; j < in_listClusterOutSrc.get(i).m_listItem.size(); ++j) {

				Asset asset = in_listClusterOutSrc.get(i).m_listItem.get(j)
						.GetItem();

				listAsset.add(asset);

				// The first asset of a fresh group sets both times, while carried groups keep
				// comparing against the times already collected.
				if (0 == j && !bMergeCluster) {
					lMinTime = asset.datetaken;
					lMaxTime = lMinTime;
				} else {
					if (lMaxTime < asset.datetaken) {
						lMaxTime = asset.datetaken;
					}
					if (lMinTime > asset.datetaken) {
						lMinTime = asset.datetaken;
					}
				}
				if (MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE == asset.mediatype) {
					++iPhotesCount;
				} else {
					++iVideosCount;
				}
			}
			
			if (!(listAsset.size() < 3 && i > 0 && in_listClusterOutSrc.get(i - 1).m_listItem
					.size() < 3)) {
				// Sorts by Asset's natural order before building the group. The merge flag passed
				// on tells whether this group absorbed carried assets.
				Collections.sort(listAsset);

				Date tMax = new Date(lMaxTime);
				Date tMin = new Date(lMinTime);
				ClusterItemInfo clusterItem = new ClusterItemInfo(tMin, tMax,
						iPhotesCount, iVideosCount, in_eClusterStep, listAsset,
						bMergeCluster, miNumColumns);
				listItemOut.add(clusterItem);
				bMergeCluster = false;
			} else {
				bMergeCluster = true;
			}
		}
	}

	/**
	 * Gives a label for one date. In the current year with inbSubTime set, the label is 今天, 昨天 or
	 * 前天 for 0, 1 or 2 local days back, otherwise month and day, followed by a part of day. In
	 * every other case it is month, day and year.
	 */
	private String time2String(Date in_dateTime, boolean inbSubTime) {
		int iTempYear = in_dateTime.getYear();
		Calendar cTime = Calendar.getInstance();

		int iThisYear = cTime.get(Calendar.YEAR);
		int iThisMonth = cTime.get(Calendar.MONTH);
		// Day numbers are whole days since the epoch in the device's time zone, so 今天/昨天/前天
		// follow local day boundaries.
		long lThisDate = (cTime.getTimeInMillis() + cTime.getTimeZone().getOffset(cTime.getTimeInMillis()))
				/ (1000 * 60 * 60 * 24);

		cTime.setTimeInMillis(in_dateTime.getTime());

		boolean bThisYear = false;
		String strGregorianDate;

		if (iThisYear == cTime.get(Calendar.YEAR)) {
			bThisYear = true;
		}
		if (bThisYear && inbSubTime) {
			String strSubTime = "";
			if (inbSubTime) {
				int hour = cTime.get(Calendar.HOUR_OF_DAY);
				// Hours 0 to 11 give 上午 through the first two branches, 12 reaches 中午, 13 to 18
				// give 下午, and later hours give 晚上.
				if (hour >= 0 && hour <= 7)
					strSubTime = "上午";// 凌晨24点-早上7点是凌晨，暂时卖个萌当成上午
				else if (hour >= 7 && hour <= 11)
					strSubTime = "上午";
				else if (hour > 10 && hour < 13)
					strSubTime = "中午";
				else if (hour >= 13 && hour <= 18)
					strSubTime = "下午";
				else
					strSubTime = "晚上"; // 18点以后是傍晚和晚上了，一起当成晚上吧
			}
			// This is the difference of local day numbers, not of elapsed time; a photo taken at
			// 23:00 yesterday is one day back even if it is under 24 hours old.
			long DaySpan = (lThisDate - (cTime.getTimeInMillis() + cTime.getTimeZone().getOffset(cTime.getTimeInMillis()))
					/ (1000 * 60 * 60 * 24));
			if (DaySpan < 3) {
				if (DaySpan == 0) {
					strGregorianDate = "今天";
				} else if (DaySpan == 1) {
					strGregorianDate = "昨天";
				} else {
					strGregorianDate = "前天";
				}
			} else {
				String strDateFormat = "MM月 dd ";
				SimpleDateFormat format = new SimpleDateFormat(strDateFormat);
				strGregorianDate = format.format(in_dateTime);
			}

			strGregorianDate += strSubTime;
		} else {
			String strDateFormat = "MM月 dd. yyyy";
			SimpleDateFormat format = new SimpleDateFormat(strDateFormat);
			strGregorianDate = format.format(in_dateTime);
		}

		return strGregorianDate;

	}

	/**
	 * A group within one local calendar day gets a single label with its part of day. A group
	 * spanning days gets a begin-to-end pair with years and no part of day.
	 */
	private void configClusterTimeInfo(Date in_dateBegin, Date in_dateEnd,
			HeaderViewHolder mHeaderHolder) {
		String strGregorianDate;

		if (in_dateBegin.getDate() == in_dateEnd.getDate()
				&& in_dateBegin.getMonth() == in_dateEnd.getMonth()
				&& in_dateBegin.getYear() == in_dateEnd.getYear()) {
			strGregorianDate = time2String(in_dateBegin, true);

		} else {
			String tDateBegin = time2String(in_dateBegin, false);
			String tDateEnd = time2String(in_dateEnd, false);
			strGregorianDate = tDateBegin + " - " + tDateEnd;
		}
		if (mHeaderHolder.textViewGregorianDate != null
				&& strGregorianDate != null) {
			mHeaderHolder.textViewGregorianDate.setText(strGregorianDate);
		}
	}

}
