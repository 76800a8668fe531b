/*
 * Feeds a list of Work items to a ListView, drawing each row in one of two layouts chosen by the
 * show mode, and lets one item be marked as selected by its work ID. The small layout shows title,
 * icon, a selection radio and every linked activity name; the big layout switches its counters,
 * progress ring and corner mark on the work's state. Row buttons report the clicked position
 * through OnShareListAdapterListener. The progress ring sends a retry broadcast for a failed
 * upload, and tapping an activity name fills a shared popup list whose entries open
 * ActivityShowActivity.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.ActivityInfo;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.database.Work.EWorkState;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.BigImageLoader;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.CornerMark;
import com.soltevio.myshare.view.RoundProgressBar;
import com.soltevio.myshare.view.SingleSelectable;
import com.soltevio.myshare.workflow.ProjectBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selection is kept as a work ID rather than a row index, so the checked item follows its work
 * when the list is refreshed or reordered.
 */
public class ShareListAdapter extends BaseAdapter implements SingleSelectable<Work>
{
	//
	// 图文介绍(大)：		显示工程图标、工程标题、创建时间、已读、顶、分享、删除、编辑、活动
	// 图文介绍(小)：		显示工程图标、工程标题、已选、活动
	//
	public static enum SHOW_MODE
	{
		SMALL_ICON,		// 小图标
		BIG_ICON 		// 大图标
	}

	/**
	 * Each callback gets the row position captured when that row was last bound, so the receiver
	 * must resolve it against the same list this adapter reads.
	 */
	public static interface OnShareListAdapterListener
	{
		void onItemDeleteListener(int nIndex);
		void onItemEditListener(int nIndex);
		void onItemRelayListener(int nIndex);
		void onItemCheckedListener(int nIndex);
	}
	
	/**
	 * One holder type serves both layouts, and fields the current layout does not have stay null.
	 * getView uses a null mCheck or mRoundProgressBar to tell which layout a recycled row was
	 * built for.
	 */
	private class ViewHolder
	{
		public TextView mTitle;
		public ImageView mIcon;
		public TextView mCreateTime;
		public TextView mReadCount;
		public TextView mUpCount;
		public ImageView mReadCountIcon;
		public ImageView mUpCountIcon;
		public LinearLayout mShare;
		public LinearLayout mDelete;
        public LinearLayout mEdit;
		public CornerMark mCornerMark;
		public RoundProgressBar mRoundProgressBar;
		public RadioButton mCheck;		// 小图标时的选中
		public View mMark;		// 模仿按钮
		public TextView mActivityName;
	}
	/**
	 * Null until changeItemState runs; a null value matches no row, because a work ID's
	 * equals(null) is false.
	 */
	private String mCheckedID;
	private Context mContext;
	/**
	 * The list passed to the constructor is kept by reference, so changes the caller makes to it
	 * show after the next notifyDataSetChanged.
	 */
	private List<Work> mWorkList;
	private SHOW_MODE mShowMode = SHOW_MODE.BIG_ICON;
	private OnShareListAdapterListener mOnShareListAdapterListener;
    /**
     * A single popup serves all rows, so opening it from one row replaces whatever another row
     * showed.
     */
    private PopupWindow mPopupWindow;
    private ListView mActivityListView;
    private ActivityInfoListAdapter mActivityInfoListAdapter;

    /**
     * Backs the popup's list; it holds its own copy of the activities so it does not depend on the
     * list it was given.
     */
    private class ActivityInfoListAdapter extends BaseAdapter {

        public class ViewHolder {
            public TextView mActivityName;
        }

        public List<ActivityInfo> mActivityInfoList = new ArrayList<ActivityInfo>();

        /**
         * Clears and refills the internal list, then refreshes, so the popup shows exactly the
         * last activity list passed in.
         */
        public void setActivityInfoList(List<ActivityInfo> mActivityInfoList) {
            this.mActivityInfoList.clear();
            this.mActivityInfoList.addAll(mActivityInfoList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mActivityInfoList.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return mActivityInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_activity_item, parent, false);
                viewHolder.mActivityName = (TextView)convertView.findViewById(R.id.activity_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Wraps the title in hash signs, so an activity titled "Run" shows as "#Run#".
            viewHolder.mActivityName.setText(String.format("#%s#", getItem(position).mTitle));
            return convertView;
        }
    }

	public ShareListAdapter(Context context, List<Work> list)
	{
		super();
		
		mContext = context;
		mWorkList = list;

        // The popup content is built once here and reused for every row; its width is fixed at
        // 150dp and its height wraps the list.
        View menuListView = LayoutInflater.from(mContext).inflate(R.layout.menu_activity_list, null);

        mPopupWindow = new PopupWindow(menuListView,
                (int)Utils.dp2px(150, mContext), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable with a background drawable set lets a touch
        // outside the popup close it; on older platform versions outside touches do not dismiss a
        // popup that has no background.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mActivityListView = (ListView)mPopupWindow.getContentView().findViewById(R.id.activity_listview);

        mActivityInfoListAdapter = new ActivityInfoListAdapter();
        mActivityListView.setAdapter(mActivityInfoListAdapter);

        // Looks up the tapped entry in the popup adapter, opens its activity page with the ID
        // under the "ActivityID" extra, then closes the popup.
        mActivityListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strActivityID = mActivityInfoListAdapter.getItem(position).mID;
                Intent intent = new Intent(mContext, ActivityShowActivity.class);
                intent.putExtra("ActivityID", strActivityID);
                mContext.startActivity(intent);
                mPopupWindow.dismiss();
            }
        });
	}

	/**
	 * Only stores the mode; rows switch layout on the next bind, so callers need to call
	 * notifyDataSetChanged afterwards.
	 */
	public void setShowMode(SHOW_MODE mode)
	{
		mShowMode = mode;
	}
	
	public void setOnShareListAdapterListener(OnShareListAdapterListener l)
	{
		mOnShareListAdapterListener = l;
	}

	@Override
	public int getCount()
	{
		return mWorkList.size();
	}

	@Override
	public Work getItem(int position)
	{
		return mWorkList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Every refresh, including the one from changeItemState, first asks DataProvider to update its
	 * works list and only then lets the ListView rebind.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		//
		// 先刷新作品列表
		//
		DataProvider.getInstance(mContext).updateWorksList();

		super.notifyDataSetChanged();
	}

	/**
	 * Binds one row for whichever layout the mode selects; each branch resets view state it may
	 * change, because recycled rows carry over what the previous item set.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (mShowMode == SHOW_MODE.SMALL_ICON)
		{
			ViewHolder viewHolder;
			// A row made in big mode has no check radio, so it is not reused here.
			if (convertView == null || ((ViewHolder) convertView.getTag()).mCheck == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shareasset_smallicon, parent, false);

				viewHolder.mTitle = (TextView) convertView.findViewById(R.id.item_shareasset_title);
				viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.item_shareasset_image);
				viewHolder.mCheck = (RadioButton) convertView.findViewById(R.id.item_shareasset_check);
				viewHolder.mMark = convertView.findViewById(R.id.item_shareasset_mark);
				viewHolder.mActivityName = (TextView) convertView.findViewById(R.id.item_shareasset_activityname);

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			//
			// 隔行背景色
			//
			if (position % 2 == 0)
			{
				// Even positions get white and odd positions light grey, so position 0 is white
				// and position 1 is grey.
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			else
			{
				convertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
			}

			//
			// 勾选
			//
            if (getItem(position).GetWorkID().equals(mCheckedID))
            {
                // The radio is set both ways on every bind; otherwise a recycled row would keep
                // the checked state of the item it showed before.
                viewHolder.mCheck.setChecked(true);
            }
            else
            {
                viewHolder.mCheck.setChecked(false);
            }

			//
			// 显示数据
			//
			Work pCurWork = getItem(position);
			EWorkState eWorkState = pCurWork.GetWorkState();
			String strWorkTitle = pCurWork.GetWorkTitle();
			String strWorkIconPath = pCurWork.GetIconPath();
			viewHolder.mTitle.setText(strWorkTitle);
            
			// Drafts and uploads store a bare file path, so it is prefixed to a file URI here; for
			// other states the stored path is passed to the loader unchanged.
			if (eWorkState == EWorkState.EWorkStateDraftEditing
				|| eWorkState == EWorkState.EWorkStateUpLoading)
			{
                strWorkIconPath = "file://" + strWorkIconPath;
			}
			
			BigImageLoader.getInstance(mContext).displayImage(strWorkIconPath, viewHolder.mIcon);

			//
			// 勾选事件
			//
			viewHolder.mMark.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mOnShareListAdapterListener != null)
					{
						mOnShareListAdapterListener.onItemCheckedListener(position);
					}
				}
			});

			//
			// 活动名称(活动有几个显示几个)
			//
			viewHolder.mActivityName.setVisibility(View.GONE);
            if (eWorkState == EWorkState.EWorkStateNormalShare || eWorkState == EWorkState.EWorkStateUnShare
                    || eWorkState == EWorkState.EWorkStatAccusation)
            {
                // Items in these three states must be ShareAsset instances, or this cast throws.
                // With activities "A" and "B", the text becomes "#A# #B# ".
                List<ActivityInfo> listActivityInfo = ((ShareAsset)pCurWork).GetLinkInfo().mActivityInfoList;
                if (listActivityInfo != null && listActivityInfo.size() > 0)
                {
                    viewHolder.mActivityName.setVisibility(View.VISIBLE);
                    viewHolder.mActivityName.setText("");
                    for (ActivityInfo activityInfo: listActivityInfo) {
                        viewHolder.mActivityName.append(String.format("#%s# ", activityInfo.mTitle, listActivityInfo.size()));
                    }
                    
                }
            }
		}
		else
		{
			ViewHolder viewHolder;
			// A row made in small mode has no progress bar, so it is not reused here.
			if (convertView == null || ((ViewHolder) convertView.getTag()).mRoundProgressBar == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shareasset, parent, false);
	
				viewHolder.mTitle = (TextView) convertView.findViewById(R.id.item_shareasset_title);
				viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.item_shareasset_image);
				viewHolder.mCornerMark = (CornerMark) convertView.findViewById(R.id.item_shareasset_cornermark);
				viewHolder.mCreateTime = (TextView) convertView.findViewById(R.id.item_shareasset_createtime);
				viewHolder.mReadCount = (TextView) convertView.findViewById(R.id.item_shareasset_readcount);
				viewHolder.mReadCountIcon = (ImageView) convertView.findViewById(R.id.item_shareasset_readcount_icon);
				viewHolder.mUpCount = (TextView) convertView.findViewById(R.id.item_shareasset_upcount);
				viewHolder.mUpCountIcon = (ImageView) convertView.findViewById(R.id.item_shareasset_upcount_icon);
				viewHolder.mRoundProgressBar = (RoundProgressBar) convertView.findViewById(R.id.item_shareasset_progressbar);
				viewHolder.mShare = (LinearLayout) convertView.findViewById(R.id.item_shareasset_share);
				viewHolder.mDelete = (LinearLayout) convertView.findViewById(R.id.item_shareasset_delete);
                viewHolder.mEdit = (LinearLayout) convertView.findViewById(R.id.item_shareasset_edit);
                viewHolder.mActivityName = (TextView) convertView.findViewById(R.id.item_shareasset_activityname);
                // Installed once when the row is inflated; it reads the retry ID from the view's
                // tag rather than from a captured item, so it stays correct after the row is
                // rebound to another work.
                viewHolder.mRoundProgressBar.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        CDVLog.d("ShareListAdapter RoundProgressBar antion ", "onClick");
                        if (((RoundProgressBar)v).CanDoAction()){
                            CDVLog.d("ShareListAdapter RoundProgressBar antion ", "CanDoAction");
                            String linkId = (String)v.getTag();
                            //发送重试的广播上传
                            if(linkId != null && !linkId.equalsIgnoreCase("")){
                                CDVLog.d("ShareListAdapter RoundProgressBar antion ", "CanDoAction RETRY " + linkId);
                                Intent intentUpLoad = new Intent("myshare.retry");
                                intentUpLoad.putExtra("linkid", linkId);
                                mContext.sendBroadcast(intentUpLoad);
                            }
                        }
                    }
                });
	
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
                // Clears the retry label and ID left by a failed upload this row showed before, so
                // the retry cannot fire for the wrong work.
                viewHolder.mRoundProgressBar.setTipText("");
                viewHolder.mRoundProgressBar.setTag(null);
			}

			//
			// 显示数据
			//
			
			Work pCurWork = getItem(position);
			EWorkState eWorkState = pCurWork.GetWorkState();
			String strWorkTitle = pCurWork.GetWorkTitle();
			ProjectBean pProjectBean = pCurWork.getProject();
			String strWorkIconPath = pCurWork.GetIconPath();

            // The edit button only appears when the work has a project attached.
            if (pProjectBean != null){
                viewHolder.mEdit.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mEdit.setVisibility(View.GONE);
            }
			viewHolder.mTitle.setText(strWorkTitle);

			// Hidden by default; only the unshared, reported and shared cases below show it again.
			viewHolder.mActivityName.setVisibility(View.GONE);
			
			// Each case sets the visibility of every counter, the ring, the share button and the
			// corner mark, because recycled rows keep the previous item's settings. The default
			// case changes none of them.
			switch(eWorkState)
			{
			case EWorkStateDraftEditing:	// 草稿
				viewHolder.mCreateTime.setVisibility(View.INVISIBLE);
				viewHolder.mReadCount.setVisibility(View.GONE);
				viewHolder.mReadCountIcon.setVisibility(View.GONE);
				viewHolder.mUpCount.setVisibility(View.GONE);
				viewHolder.mUpCountIcon.setVisibility(View.GONE);
				viewHolder.mRoundProgressBar.setVisibility(View.GONE);
				viewHolder.mShare.setVisibility(View.GONE);
				viewHolder.mCornerMark.setVisibility(View.VISIBLE);
				viewHolder.mCornerMark.setText("草稿");
				break;
			case EWorkStateUpLoading:		// 上传中
				viewHolder.mCreateTime.setVisibility(View.INVISIBLE);
				viewHolder.mReadCount.setVisibility(View.GONE);
				viewHolder.mReadCountIcon.setVisibility(View.GONE);
				viewHolder.mUpCount.setVisibility(View.GONE);
				viewHolder.mUpCountIcon.setVisibility(View.GONE);
				viewHolder.mRoundProgressBar.setVisibility(View.VISIBLE);
				viewHolder.mShare.setVisibility(View.GONE);
				viewHolder.mCornerMark.setVisibility(View.VISIBLE);
                // A failed upload shows the "继续" label and stores the work ID as the ring's tag,
                // which arms the retry click. Otherwise the ring shows the current progress.
                if (pCurWork.ismFailure()) {
                    viewHolder.mRoundProgressBar.setTipText("继续");
                    viewHolder.mRoundProgressBar.setTag(pCurWork.GetWorkID());
                }else {
                    viewHolder.mRoundProgressBar.setProgress(pCurWork.GetProgress());
                }
                
				viewHolder.mCornerMark.setText("上传中");
				break;
			case EWorkStateCompilling:		// 合成中
				// packageonly 时只显示进度
				if (pCurWork.GetWorkPresentType().equalsIgnoreCase("packageonly")){
					viewHolder.mCreateTime.setVisibility(View.INVISIBLE);
					viewHolder.mReadCount.setVisibility(View.GONE);
					viewHolder.mReadCountIcon.setVisibility(View.GONE);
					viewHolder.mUpCount.setVisibility(View.GONE);
					viewHolder.mUpCountIcon.setVisibility(View.GONE);
					viewHolder.mRoundProgressBar.setVisibility(View.VISIBLE);
					viewHolder.mShare.setVisibility(View.GONE);
					viewHolder.mCornerMark.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mCreateTime.setVisibility(View.VISIBLE);
					viewHolder.mReadCount.setVisibility(View.VISIBLE);
					viewHolder.mReadCountIcon.setVisibility(View.VISIBLE);
					viewHolder.mUpCount.setVisibility(View.VISIBLE);
					viewHolder.mUpCountIcon.setVisibility(View.VISIBLE);
					viewHolder.mRoundProgressBar.setVisibility(View.GONE);
					viewHolder.mShare.setVisibility(View.VISIBLE);
					viewHolder.mCornerMark.setVisibility(View.GONE);

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					viewHolder.mCreateTime.setText(formatter.format(pCurWork.GetCreateTime()));
					viewHolder.mReadCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mReadCount.toString());
					viewHolder.mUpCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mUpCount.toString());
				}
				// Runs in both sub-branches, so the ring's progress and the corner text are set
				// even when the else branch hides them.
				viewHolder.mRoundProgressBar.setProgress(pCurWork.GetProgress());
				viewHolder.mCornerMark.setText("合成中");
				break;
			case EWorkStateUnShare:			// 未分享
			{
				viewHolder.mCreateTime.setVisibility(View.VISIBLE);
				viewHolder.mReadCount.setVisibility(View.VISIBLE);
				viewHolder.mReadCountIcon.setVisibility(View.VISIBLE);
				viewHolder.mUpCount.setVisibility(View.VISIBLE);
				viewHolder.mUpCountIcon.setVisibility(View.VISIBLE);
				viewHolder.mRoundProgressBar.setVisibility(View.GONE);
				viewHolder.mShare.setVisibility(View.VISIBLE);
				viewHolder.mCornerMark.setVisibility(View.GONE);
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				viewHolder.mCreateTime.setText(formatter.format(((ShareAsset)pCurWork).GetCreateTime()));
				viewHolder.mReadCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mReadCount.toString());
				viewHolder.mUpCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mUpCount.toString());																													
				viewHolder.mCornerMark.setText("未分享");

                List<ActivityInfo> listActivityInfo = ((ShareAsset)pCurWork).GetLinkInfo().mActivityInfoList;
                if (listActivityInfo != null && listActivityInfo.size() > 0) {
                    viewHolder.mActivityName.setVisibility(View.VISIBLE);
                    // Only the first activity is named, with the total count appended, so "Spring"
                    // among three activities shows "#Spring# (3)". The first activity's ID is
                    // stored as the tag.
                    viewHolder.mActivityName.setText(String.format("#%s# (%d)", listActivityInfo.get(0).mTitle, listActivityInfo.size()));
                    viewHolder.mActivityName.setTag(listActivityInfo.get(0).mID);
                }
				break;
			}
			case EWorkStatAccusation:			// 被举报
				{
					viewHolder.mCreateTime.setVisibility(View.VISIBLE);
					viewHolder.mReadCount.setVisibility(View.VISIBLE);
					viewHolder.mReadCountIcon.setVisibility(View.VISIBLE);
					viewHolder.mUpCount.setVisibility(View.VISIBLE);
					viewHolder.mUpCountIcon.setVisibility(View.VISIBLE);
					viewHolder.mRoundProgressBar.setVisibility(View.GONE);

                    viewHolder.mShare.setVisibility(View.VISIBLE);

                    // Unlike the unshared and shared cases, a reported work keeps its corner mark
                    // visible so the "被举报" label shows.
                    viewHolder.mCornerMark.setVisibility(View.VISIBLE);
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					viewHolder.mCreateTime.setText(formatter.format(((ShareAsset)pCurWork).GetCreateTime()));
					viewHolder.mReadCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mReadCount.toString());
					viewHolder.mUpCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mUpCount.toString());																													
					viewHolder.mCornerMark.setText("被举报");

                    List<ActivityInfo> listActivityInfo = ((ShareAsset)pCurWork).GetLinkInfo().mActivityInfoList;
                    if (listActivityInfo != null && listActivityInfo.size() > 0) {
                        viewHolder.mActivityName.setVisibility(View.VISIBLE);
                        viewHolder.mActivityName.setText(String.format("#%s# (%d)", listActivityInfo.get(0).mTitle, listActivityInfo.size()));

                        viewHolder.mActivityName.setTag(listActivityInfo.get(0).mID);
                    }
					break;
				}
			case EWorkStateNormalShare:			// 已经分享
			{
				viewHolder.mCreateTime.setVisibility(View.VISIBLE);
				viewHolder.mReadCount.setVisibility(View.VISIBLE);
				viewHolder.mReadCountIcon.setVisibility(View.VISIBLE);
				viewHolder.mUpCount.setVisibility(View.VISIBLE);
				viewHolder.mUpCountIcon.setVisibility(View.VISIBLE);
				viewHolder.mRoundProgressBar.setVisibility(View.GONE);
				viewHolder.mShare.setVisibility(View.VISIBLE);
				// A normally shared work shows no corner mark; its counters and first activity are
				// filled as in the other shared states.
				viewHolder.mCornerMark.setVisibility(View.GONE);
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				viewHolder.mCreateTime.setText(formatter.format(((ShareAsset)pCurWork).GetCreateTime()));
				viewHolder.mReadCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mReadCount.toString());
				viewHolder.mUpCount.setText(((ShareAsset)pCurWork).GetLinkInfo().mUpCount.toString());

                List<ActivityInfo> listActivityInfo = ((ShareAsset)pCurWork).GetLinkInfo().mActivityInfoList;
                if (listActivityInfo != null && listActivityInfo.size() > 0) {
                    viewHolder.mActivityName.setVisibility(View.VISIBLE);
                    viewHolder.mActivityName.setText(String.format("#%s# (%d)", listActivityInfo.get(0).mTitle, listActivityInfo.size()));
                    viewHolder.mActivityName.setTag(listActivityInfo.get(0).mID);
                }
				break;
			}
			default:
				break;
			}
			
			// Same file-URI rule as the small layout: only drafts and uploads get the prefix.
			if (eWorkState == EWorkState.EWorkStateDraftEditing
				|| eWorkState == EWorkState.EWorkStateUpLoading)
			{
                strWorkIconPath = "file://" + strWorkIconPath;
			}
			
			BigImageLoader.getInstance(mContext).displayImage(strWorkIconPath, viewHolder.mIcon);
	
			//
			// 分享事件
			//
			viewHolder.mShare.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mOnShareListAdapterListener != null)
					{
						mOnShareListAdapterListener.onItemRelayListener(position);
					}
				}
			});
	
			//
			// 删除事件
			//
			viewHolder.mDelete.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mOnShareListAdapterListener != null)
					{
						mOnShareListAdapterListener.onItemDeleteListener(position);
					}
				}
			});

            //
            // 编辑
            //
            viewHolder.mEdit.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (mOnShareListAdapterListener != null)
                    {
                        mOnShareListAdapterListener.onItemEditListener(position);
                    }
                }
            });

            // The list is read again from the item when the tap happens, so the popup shows the
            // current activities. It casts to ShareAsset, which holds in practice because the name
            // is visible only for the shared states.
            viewHolder.mActivityName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ActivityInfo> listActivityInfo = ((ShareAsset)getItem(position)).GetLinkInfo().mActivityInfoList;

                    if (listActivityInfo != null && listActivityInfo.size() > 0) {

                        mActivityInfoListAdapter.setActivityInfoList(listActivityInfo);

                        // Climbs three parents from the tapped view to find the row's image as the
                        // anchor, so this depends on how deeply the name is nested in
                        // item_shareasset; changing that nesting breaks the lookup.
                        View parentView = ((View)v.getParent().getParent().getParent()).findViewById(R.id.item_shareasset_image);

                        // The negative offset lifts the popup by 30dp per activity. The cast
                        // applies before the multiply, so at a density of 2, three activities give
                        // 60 * 3 = -180 pixels.
                        mPopupWindow.showAsDropDown(parentView, 0, 0 - (int) Utils.dp2px(30, mContext) * listActivityInfo.size());
                    }
                }
            });
		}
		
		return convertView;
	}

	@Override
	public void changeItemState(int nIndex)
	{
		// Stores the work ID at that index, then refreshes so every visible radio is redrawn; an
		// out-of-range index throws from the list lookup.
		mCheckedID = getItem(nIndex).GetWorkID();
		
		notifyDataSetChanged();
	}

	@Override
	public Work getSelectItem()
	{
		// A linear scan that returns the first work whose ID matches. It returns null when nothing
		// has been selected or the selected work is no longer in the list.
		for (int i = 0; i < getCount(); ++i)
		{
			if (getItem(i).GetWorkID().equals(mCheckedID))
			{
				return getItem(i);
			}
		}
		return null;
	}
}
