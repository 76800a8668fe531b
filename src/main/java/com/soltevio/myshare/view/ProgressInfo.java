/*
 * Shows a bottom bar with the title and progress of a work that is uploading or compiling, taken
 * from the work list passed in. Callers call updateProgress to refresh it. A tap on the bar goes
 * to the outside listener, while the cancel icon hides the bar and stops all later updates,
 * because nothing sets mIsShow back to true.
 */
package com.soltevio.myshare.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Work;

import java.util.ArrayList;

/**
 * 底部视频合成进度View
 * */
public class ProgressInfo implements View.OnClickListener {
	// 成员变量
	private View mLayout;
	private TextView mInfo;
	private NumberProgressBar mProgress;
	private ImageView mCancel;
	private View.OnClickListener mOnClickListener;
	private ArrayList<Work> mWorks;
	/**
	 * Starts true and is set false only by the cancel icon.
	 */
	private Boolean mIsShow=true;

	public ProgressInfo(View activityBaseView,ArrayList<Work> works) {
		mLayout = activityBaseView.findViewById(R.id.progress_layout);
		mInfo = (TextView) activityBaseView.findViewById(R.id.progress_info);
		mProgress = (NumberProgressBar) activityBaseView
				.findViewById(R.id.progress_numberprogressbar);
		mCancel = (ImageView) activityBaseView.findViewById(R.id.progress_cancel);
		mWorks=works;
		mCancel.setOnClickListener(this);
		mLayout.setOnClickListener(this);
		mLayout.setVisibility(View.GONE);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	
	public void updateProgress() {
		if(mIsShow)
		{
			// Scans from the end, so the last matching work in the list is the one shown; if no
			// work is uploading or compiling, the bar is hidden.
			for (int i = mWorks.size()-1; i >=0; i--) {
				Work work=mWorks.get(i);
				if(work.GetWorkState()==Work.EWorkState.EWorkStateUpLoading||
						work.GetWorkState()==Work.EWorkState.EWorkStateCompilling)
				{
					mLayout.setVisibility(View.VISIBLE);
					mInfo.setText("正在制作: " + work.GetWorkTitle());
					mProgress.setProgress(work.GetProgress());
					return;
				}
			}
			mLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.progress_layout:
			if (mOnClickListener != null) {
				mOnClickListener.onClick(v);
			}
			break;
		case R.id.progress_cancel:
			mLayout.setVisibility(View.GONE);
			mIsShow=false;
		default:
			break;
		}
	}
	
	
}
