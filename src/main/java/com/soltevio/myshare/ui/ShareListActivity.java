/*
 * Provides a picker screen that hosts ShareListFragment in small-icon mode. The top bar's back
 * icon leaves without a choice. Its right text returns the selected Work's id to the caller as the
 * "LinkID" extra with RESULT_OK, or shows a toast and stays open when nothing is selected.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.view.ActionBarEx;

public class ShareListActivity extends ActionBarActivity implements View.OnClickListener {
	
	private ActionBarEx mActionBarEx;
	private ShareListFragment mShareListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_list);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setRightText(getResources().getString(R.string.ok));
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_share_list));  
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment is looked up in onStart, after the layout has attached it, and the
		// small-icon mode is reapplied each time the activity becomes visible.
		mShareListFragment = (ShareListFragment)getSupportFragmentManager().findFragmentById(R.id.shareListFragment);
		mShareListFragment.getAdapter().setShowMode(ShareListAdapter.SHOW_MODE.SMALL_ICON);
	}

	/***  ON CLICK FUNCTION ***/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.topLeftIcon:
				// No setResult is called here, so the caller receives RESULT_CANCELED with no
				// data.
				finish();
				break;
			case R.id.topRightText:
			{
				// Relies on mShareListFragment, which onStart set before any click could arrive.
				Work selectedWork = mShareListFragment.getAdapter().getSelectItem();
				if (selectedWork != null) {
					Intent intent = new Intent();
					intent.putExtra("LinkID", selectedWork.GetWorkID());
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(this, "您还没有选择作品！", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
		}
	}
}
