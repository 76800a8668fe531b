/*
 * Lets the user pick a template for the current workflow project from a grid, optionally limited
 * to landscape or portrait templates. The list is refreshed through broadcasts. onStart registers
 * a receiver for the update response and requests a local update, and a pull-down requests a
 * server update. Each response is handed to the Handler, which rebuilds the adapter and ends the
 * refresh spinner. The receiver exists only between onStart and onStop, so updates are taken only
 * while the screen is started. A template checked here is returned to the caller as the
 * "CheckedTemplate" extra. One picked from the theme list is also written into the project before
 * next() is called.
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
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.workflow.WorkflowActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/** 
 * 类描述： 模板列表，提供模板使用 
 */
public class TemplateListActivity extends WorkflowActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<GridView>, TemplateListAdapter.OnTemplateListAdapterListener {

	private ActionBarEx mActionBarEx;
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView mGridView;
	private TemplateListAdapter mTemplateListAdapter;
	private LinearLayout mInfoView;
	private TextView mInfoText;

	private User mUser;
	private Conf mConf;
	private Handler mHandler;

	/**
	 * Filter passed to the adapter: TYPE_HORIZONTAL, TYPE_VERTICAL, or any other value (0 when the
	 * extra is absent) for all templates.
	 */
	private int mTemplateType;

	// 基线模板列表横版模板类型
	public static final int TYPE_HORIZONTAL = 1;
	// 基线模板列表纵版模板类型
	public static final int TYPE_VERTICAL = 2;

	private TemplateListBroadcastReceiver mBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_templatelist);
		// 设置top bar
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setRightText(getResources().getString(R.string.next));

		// 注册模板列表控件
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.template_gridview);
		mGridView = mPullToRefreshGridView.getRefreshableView();

		// 推荐模板列表无数据时显示的控件
		mInfoView = (LinearLayout) findViewById(R.id.infoview);
		mInfoText = (TextView) findViewById(R.id.infotext);

		mUser = User.getInstance(this);
		mConf = Conf.getInstance(this);
		mHandler = new Handler(new TemplateListHandlerCallback());

		// 获取需要显示的模板类型，默认位全部模板类型
		mTemplateType = getIntent().getIntExtra("templatetype", 0);
		// 模板列表适配器
		mTemplateListAdapter = new TemplateListAdapter(this, DataProvider
				.getInstance(this).getTemplateManager().getTemplateList(),
				mTemplateType);

		// 模板列表
		mGridView.setAdapter(mTemplateListAdapter);
		// The adapter's display list stays empty until its notifyDataSetChanged rebuilds it. Here
		// that first happens when an update response is handled, so the info view shows until
		// then.
		mGridView.setEmptyView(mInfoView);
		mGridView.setOnItemClickListener(this);
		mPullToRefreshGridView.setOnRefreshListener(this);

		mTemplateListAdapter.setOnTemplateListAdapterListener(this);

		if(mTemplateType==TYPE_HORIZONTAL){
			mActionBarEx.setCenterTitle("推荐模板(横版)");
		}else if(mTemplateType==TYPE_VERTICAL){
			mActionBarEx.setCenterTitle("推荐模板(竖版)");
		}else{
			mActionBarEx.setCenterTitle("推荐模板");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 注册广播，用以模板列表的更新
		mBroadcastReceiver = new TemplateListBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessageDef.RESPONSE_UPDATE_TEMPLATELIST
				.getName());
		// The receiver is registered before the local request is sent, so the response to that
		// request has a listener.
		registerReceiver(mBroadcastReceiver, intentFilter);

		// 先发送一次更新模板列表广播，在本地更新。
		Intent intent = new Intent(
				MessageDef.REQUEST_UPDATE_TEMPLATELIST.getName());
		intent.putExtra("type", "local");
		sendBroadcast(intent);
		Log.d("TemplateListActivity.onStart:sendMessage",
				MessageDef.REQUEST_UPDATE_TEMPLATELIST.getName() + "(local)");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// 注销广播，停止模板列表的更新
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the adapter's layout. Position 0 is the no-template entry, which is
		// selected only through its check view, so a plain tap does nothing. The last position is
		// the "more" entry. For example, with two real templates getCount() is 4: positions 1 and
		// 2 play their preview videos, and position 3 opens ThemeListActivity for a result.
		if (position == 0) {
			// 选择无模板
		} else if (position == mTemplateListAdapter.getCount() - 1) {
			// 跳转到主题列表
			Intent intent = new Intent(this, ThemeListActivity.class);
			intent.putExtra("templatetype", mTemplateType);
			startActivityForResult(intent, 0);
		} else {
			// 点击相应的模板列表，播放模板视频
			Intent intent = new Intent(this, ShowVideoActivity.class);
			intent.putExtra(
					"TemplateType",
					mTemplateType);
			intent.putExtra("URL", mTemplateListAdapter.getItem(position)
					.getVideoUrl());
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the theme list (request 0) is handled. The same data
		// becomes this screen's result, and the template's name and ID are copied into the
		// project. Without a CheckedTemplate extra the project is left as it is, but next() is
		// still called.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);

			Template template = data
					.getParcelableExtra("CheckedTemplate");
			if (template != null) {
				project.setTemplateName(template.getTempletName());
				project.setTemplateID(template.getID());
			}

			next();
		}
	}
	
	@Override
	public void onCheckClickListener(int position) {
		// Reached from a row's check view; the adapter records that row's template ID and redraws,
		// so only that row's radio button is on.
		mTemplateListAdapter.changeItemState(position);
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		// 发送更新模板列表广播，在服务器更新
		Intent intent = new Intent(
				MessageDef.REQUEST_UPDATE_TEMPLATELIST.getName());
		intent.putExtra("type", "server");
		sendBroadcast(intent);
		Log.d("TemplateListActivity.onStart:sendMessage",
				MessageDef.REQUEST_UPDATE_TEMPLATELIST.getName() + "(server)");
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topLeftIcon:
			finish();
			break;
		case R.id.topRightText:
			// The checked item may be the no-template entry, which is returned like any other.
			// With nothing checked, a toast asks for a choice and the screen stays open.
			if (mTemplateListAdapter.getSelectItem() != null) {
				Intent intent = new Intent();
				intent.putExtra("CheckedTemplate",
						mTemplateListAdapter.getSelectItem());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(this, "请选择一个模板！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// 模板列表更新广播接收器
	public class TemplateListBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the update response action is handled. The Intent itself travels as the message
			// object so the handler can read its extras.
			String action = intent.getAction();
			if (action.equals(MessageDef.RESPONSE_UPDATE_TEMPLATELIST
					.getName())) {
				Log.d("TemplateListBroadcastReceiver.onReceive", MessageDef.RESPONSE_UPDATE_TEMPLATELIST
					.getName());
				mHandler.sendMessage(mHandler.obtainMessage(
						MessageDef.RESPONSE_UPDATE_TEMPLATELIST.getIndex(), intent));
				Log.d("TemplateListBroadcastReceiver.onReceive:sendMessage",
						MessageDef.RESPONSE_UPDATE_TEMPLATELIST.getName());
			}
			
		}
	}
	
	/**
	 * Handles the update response on the Handler's thread. It shows the optional "result" extra as
	 * a toast, sets the empty-view text, rebuilds the adapter's display list and stops the
	 * pull-to-refresh spinner. It returns true only for that message, so any other message falls
	 * through to the Handler.
	 */
	public class TemplateListHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MessageDef.RESPONSE_UPDATE_TEMPLATELIST.getIndex()) {
				Log.d("TemplateListHandlerCallback.handleMessage", MessageDef.RESPONSE_UPDATE_TEMPLATELIST
						.getName());
				Intent receiveIntent = (Intent) msg.obj;
				String resultEx = receiveIntent.getExtras().getString("result");
				if (resultEx != null) {
					Toast.makeText(TemplateListActivity.this, resultEx, Toast.LENGTH_SHORT).show();
				}
				mInfoText.setText("无内容");
				// 更新模版列表
				mTemplateListAdapter.notifyDataSetChanged();
				// 停止刷新
				mPullToRefreshGridView.onRefreshComplete();
				return true;
			}
			return false;
		}
	}
	
}
