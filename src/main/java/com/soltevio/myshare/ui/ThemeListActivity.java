/*
 * Shows a grid of themes and lets the user pick one, then a template inside it, as one step of a
 * workflow. The grid's list comes from the theme manager in DataProvider. A
 * REQUEST_UPDATE_THEMELIST broadcast asks for a refresh: with type "local" on each start, and with
 * type "server" on pull-down. When the RESPONSE_UPDATE_THEMELIST reply arrives, the receiver
 * passes it to a Handler callback. That callback shows any "result" text as a toast, redraws the
 * grid and ends the pull-to-refresh spinner. Tapping a theme opens NetTemplateListActivity. The
 * template it returns is written into the shared project, and next() moves the workflow forward;
 * the back icon calls prev().
 */
package com.soltevio.myshare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.Template;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.workflow.WorkflowActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class ThemeListActivity extends WorkflowActivity implements View.OnClickListener
	, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<GridView>{
	private ActionBarEx mActionBarEx;
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView mGridView;
	private LinearLayout mInfoView;
	private TextView mInfoText;
	private ThemeListAdapter mThemeListAdapter;
	private ThemeListBroadcastReceiver mBroadcastReceiver;
	private Handler mHandler;
	/**
	 * Read once from the workflow project in onCreate and passed unchanged to the template list as
	 * "templatetype".
	 */
	private int mTemplateType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_themelist);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_theme));
		mTemplateType = project.getTemplateType(this);
		
		// The Handler is bound to the thread that runs onCreate, so the callback's view updates
		// run on the UI thread.
		mHandler = new Handler(new ThemeListHandlerCallback());
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.theme_gridview);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		mInfoView = (LinearLayout)findViewById(R.id.infoview);
		mInfoText = (TextView)findViewById(R.id.infotext);
		
		// The adapter gets the theme list only once, here. Later responses just call
		// notifyDataSetChanged and never pass it a new list, so new themes appear only if this
		// same list object is updated.
		mThemeListAdapter = new ThemeListAdapter(this, DataProvider.getInstance(this).getThemeManager().getThemeList());
		mGridView.setAdapter(mThemeListAdapter);
		// Shows the info layout in place of the grid while the adapter has no items. Its text is
		// set only after a response arrives.
		mGridView.setEmptyView(mInfoView);
		mGridView.setOnItemClickListener(this);
		mPullToRefreshGridView.setOnRefreshListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		mBroadcastReceiver = new ThemeListBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MessageDef.RESPONSE_UPDATE_THEMELIST.getName());
		// The receiver is registered before the local request below, so the reply cannot arrive
		// while nothing is listening. onStop unregisters it, and the next onStart creates a new
		// one.
		registerReceiver(mBroadcastReceiver, filter);
		
		Intent intent = new Intent(MessageDef.REQUEST_UPDATE_THEMELIST.getName());
		intent.putExtra("type", "local");
		sendBroadcast(intent);
		Log.d("ThemeListActivity.onStart:sendMessage", MessageDef.REQUEST_UPDATE_THEMELIST.getName() + "(local)");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, NetTemplateListActivity.class);
		// The position indexes the adapter's list, and the theme name is sent under the key
		// "theme".
		intent.putExtra("theme", mThemeListAdapter.getItem(position).getName());
		intent.putExtra("templatetype", mTemplateType);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		Intent intent = new Intent(MessageDef.REQUEST_UPDATE_THEMELIST.getName());
		intent.putExtra("type", "server");
		sendBroadcast(intent);
		Log.d("ThemeListActivity.onPullDownToRefresh:sendMessage", MessageDef.REQUEST_UPDATE_THEMELIST.getName() + "(server)");
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
	
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the one used in onItemClick. A cancelled result leaves the
		// project unchanged, and so does any other result.
		if(requestCode == 0 && resultCode == RESULT_OK){
			Template template = data.getParcelableExtra("CheckedTemplate");
			project.setTemplateID(template.getID());
			project.setTemplateName(template.getTempletName());
			project.setTemplateIcon(template.getIconUrl());
			// next() runs only after the template ID, name and icon are all stored in the project.
			next();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.topLeftIcon:
			prev();
			break;
		}
	}
	
	public class ThemeListBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();		
			if(action.equals(MessageDef.RESPONSE_UPDATE_THEMELIST.getName())){
				Log.d("ThemeListBroadcastReceiver.onReceive", MessageDef.RESPONSE_UPDATE_THEMELIST.getName());
				// The whole intent travels as msg.obj, and the what value is
				// RESPONSE_UPDATE_THEMELIST's index, so the callback can tell this message apart.
				mHandler.sendMessage(mHandler.obtainMessage(MessageDef.RESPONSE_UPDATE_THEMELIST.getIndex(), intent));
				Log.d("ThemeListBroadcastReceiver.onReceive:sendMessage", MessageDef.RESPONSE_UPDATE_THEMELIST.getName());
			}
		}
	}
	
	public class ThemeListHandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg) {
			// Returning false for any other what value lets the Handler pass that message to its
			// own handleMessage.
			boolean result = false;
			if(msg.what == MessageDef.RESPONSE_UPDATE_THEMELIST.getIndex()){
				Log.d("ThemeListHandlerCallback.handleMessage", MessageDef.RESPONSE_UPDATE_THEMELIST.getName());
				Intent intent = (Intent) msg.obj;
	            Bundle data = intent.getExtras();
	            String toastText = data.getString("result");
	            if( toastText != null ){
	            	Toast.makeText(ThemeListActivity.this, toastText, Toast.LENGTH_SHORT).show();
	            }
	            mInfoText.setText("无内容");
	            mThemeListAdapter.notifyDataSetChanged();
	            // Called for both local and server replies. For a local reply it has no effect if
	            // no pull is in progress.
	            mPullToRefreshGridView.onRefreshComplete();
	            result = true;
			}
			return result;
		}
	}
}
