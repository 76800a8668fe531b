/*
 * Lists the folders DataProvider returns in a ListView through FolderAdapter, which owns the
 * checked state of each row. Tapping a row hands the row's view and position to the adapter. The
 * top bar has two exits: the left icon just finishes, and the right text saves through the adapter
 * first.
 */
package com.soltevio.myshare.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.view.ActionBarEx;

/**
 * Picks the device folders the gallery shows. Confirm saves the checked names through the
 * adapter and returns RESULT_OK, so the caller reloads its assets; back returns RESULT_CANCELED.
 */
public class FolderActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ActionBarEx mActionBarEx;
	private ListView mListView;
	private FolderAdapter mFolderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setRightText(getResources().getString(R.string.ok));
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_folder));

		mListView = (ListView) findViewById(R.id.folder_listView);
		mFolderAdapter = new FolderAdapter(this, DataProvider.getInstance(this).getFolders());
		mListView.setAdapter(mFolderAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row view goes along with the position so the adapter can change that visible row as
		// well as its state.
		mFolderAdapter.changeItemStates(view, position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topLeftIcon:
			finish();
			break;
		case R.id.topRightText:
			// Saving comes before setResult and finish, so the caller that reloads on RESULT_OK
			// already reads the new folder choice.
			mFolderAdapter.savefolderSpec();
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
}
