/*
 * Shows the tasks held by DataProvider in a list and keeps that list current while the screen
 * exists. onCreate loads the tasks, binds them to a TaskAdapter and registers MsgReceiver for two
 * broadcast actions. Each broadcast makes the receiver re-read the tasks, hand them to the adapter
 * and re-apply the rule that shows or hides the notice bar under the list. The receiver is
 * unregistered in onDestroy.
 */
package com.soltevio.myshare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.Task;
import com.soltevio.myshare.utils.Conf;

import java.util.ArrayList;

public class TaskListActivity extends ActionBarActivity {

	private LinearLayout mInfo;
	private TextView mInfoText;
	private TextView mInfoMsg;
	private LinearLayout mInfoView;
	private ListView mListView;
	private ArrayList<Task> mTasks;
	private TaskAdapter mTaskAdapter;
	private Conf mConf;
	private MsgReceiver msgReceiver;

	/**
	 * Returns true for every item, including unhandled ones, so each is reported as consumed; only
	 * the home item closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasklist);

		getSupportActionBar().setDisplayShowHomeEnabled(true);// 显示app 的应用
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_cdv_return);

		mConf = Conf.getInstance(this);

		// The receiver is registered without a handler, so broadcasts arrive on the main thread
		// and cannot run before onCreate finishes binding the adapter.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.soltevio.myshare.service.RECEIVER");
		intentFilter.addAction("com.soltevio_myshare.ACTION_CHANGE_UPLOADSERVICE");

		registerReceiver(msgReceiver, intentFilter);

		mTasks = DataProvider.getInstance(getApplication()).getTasks();

		mListView = (ListView) this.findViewById(R.id.tasklist_listView);
		mInfoView = (LinearLayout) this.findViewById(R.id.infoview);
		mInfoText = (TextView) this.findViewById(R.id.infotext);

		mInfo = (LinearLayout) this.findViewById(R.id.info);
		mInfoMsg = (TextView) this.findViewById(R.id.infomsg);

		mTaskAdapter = new TaskAdapter(this, mTasks);
		mListView.setAdapter(mTaskAdapter);

		// While the adapter has no rows, the list is hidden and this empty view is shown with its
		// text.
		mListView.setEmptyView(mInfoView);
		mInfoText.setText("\u6ca1\u6709\u4e0a\u4f20\u4efb\u52a1");

		// Notice bar rule: hidden when there are no tasks; with tasks, shown only when Conf
		// reports that the current state does not support JOB_TYPE_PREVIEW_ONLINE.
		if (mTasks.size() == 0) {
			mInfo.setVisibility(View.GONE);

		} else {
			if (!(mConf.IsPhySicalStateSupportJob(this, Conf.JOB_TYPE_PREVIEW_ONLINE))) {
				// 如果此时的状态为不能上传 表格下面的提示语就提醒
				mInfoMsg.setText("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u4e0a\u4f20\u4efb\u52a1\u6682\u505c\uff01");
				mInfo.setVisibility(View.VISIBLE);

			} else {
				mInfo.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
	}

	/**
	 * Replaces mTasks with a fresh list from DataProvider and passes it through updateSrcAsset
	 * before notifyDataSetChanged, so the redraw uses the new rows.
	 */
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("onReceive", "onReceive");
			mTasks = DataProvider.getInstance(getApplication()).getTasks();
			mTaskAdapter.updateSrcAsset(mTasks);
			mTaskAdapter.notifyDataSetChanged();

			// Same rule as in onCreate, re-applied so the notice follows state changes while the
			// screen is open.
			if (mTasks.size() == 0) {
				mInfo.setVisibility(View.GONE);

			} else {
				if (!(mConf.IsPhySicalStateSupportJob(TaskListActivity.this,
						Conf.JOB_TYPE_PREVIEW_ONLINE))) {
					// 如果此时的状态为不能上传 表格下面的提示语就提醒
					mInfoMsg.setText("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u4e0a\u4f20\u4efb\u52a1\u6682\u505c\uff01");
					mInfo.setVisibility(View.VISIBLE);

				} else {
					mInfo.setVisibility(View.GONE);
				}
			}

		}
	}

}
