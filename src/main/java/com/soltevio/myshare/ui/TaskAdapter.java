/*
 * Adapts upload tasks to item_task rows showing an icon, a title, a progress bar and a state text,
 * and reuses rows through a ViewHolder kept in the view's tag. updateSrcAsset swaps in new data
 * but does not notify the ListView, so the caller has to call notifyDataSetChanged afterwards.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Task;
import com.soltevio.myshare.utils.SmallImageLoader;

import java.util.ArrayList;

/*
 * 上传任务列表适配器
 */
public class TaskAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * A copy: the caller passes DataProvider's own task list, which updateSrcAsset would
	 * otherwise clear before copying it.
	 */
	private ArrayList<Task> mTasks;

	public TaskAdapter(Context context, ArrayList<Task> tasks) {
		mContext = context;
		mTasks = new ArrayList<Task>();
		mTasks.addAll(tasks);
	}

	/**
	 * Clearing and refilling the adapter's own copy keeps the list object the ListView reads the
	 * same.
	 */
	public void updateSrcAsset(ArrayList<Task> tasks) {
		mTasks.clear();
		mTasks.addAll(tasks);
	}

	@Override
	public int getCount() {
		return mTasks.size();
	}

	@Override
	public Task getItem(int position) {
		return mTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a task after updateSrcAsset reorders the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with attachToRoot false keeps item_task's layout params without
			// adding the row yet.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_task, parent, false);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_task_icon);
			holder.mTitle = (TextView) convertView.findViewById(R.id.item_task_title);
			holder.mProgress = (ProgressBar) convertView.findViewById(R.id.item_task_progress);
			holder.mState = (TextView) convertView.findViewById(R.id.item_task_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Task task = getItem(position);
		holder.mTitle.setText(task.GetWorkTitle());
		// The icon of an uploading work is a local file, as in ShareListAdapter.
		SmallImageLoader.getInstance(mContext).displayImage("file://" + task.GetIconPath(), holder.mIcon);
		holder.mProgress.setProgress(task.GetProgress());
		// A failed task shows the failure text in place of the percentage, while the bar keeps the
		// last progress, for example 40. Otherwise a progress of 75 reads "75%".
		if (task.ismFailure()) {
			holder.mState.setText("上传失败");
		} else {
			holder.mState.setText(task.GetProgress() + "%");
		}
		return convertView;
	}

	private class ViewHolder {
		public ImageView mIcon;
		public TextView mTitle;
		public ProgressBar mProgress;
		public TextView mState;
	}
}
