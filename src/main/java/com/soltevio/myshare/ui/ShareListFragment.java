/*
 * Lists the user's shared works in a pull-to-refresh grid, and sends list refreshes and deletes as
 * REQUEST_* broadcasts instead of direct calls. ShareListBroadcastReceiver is registered between
 * onStart and onStop. It catches the RESPONSE_* and net-state broadcasts and posts them to
 * mHandler, whose ShareListHandlerCallback redraws the adapter and updates the info views. The
 * adapter is built once in onCreateView over the DataProvider works list, and later responses only
 * redraw it. Item actions come back through the adapter listener: delete asks for confirmation,
 * relay shares the existing link, and edit starts a MODIFY workflow whose activity results come
 * back through onActivityResult.
 */
package com.soltevio.myshare.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.onekeyshare.OneKeyShare;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.workflow.ProjectBean;
import com.soltevio.myshare.workflow.Workflow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class ShareListFragment extends Fragment implements ShareListAdapter.OnShareListAdapterListener,
		PullToRefreshBase.OnRefreshListener2<GridView>, AdapterView.OnItemClickListener {

	private View mView;

	private PullToRefreshGridView mPullToRefreshGridView;
	private LinearLayout mInfoView;
	private LinearLayout mInfoLayout;
	private TextView mInfoText;
	private TextView mInfoMsg;
	private GridView mGridView;

	private Context mContext;

	private ShareListAdapter mShareListAdapter;

	/**
	 * Created in onCreateView on the thread that builds the views. The receiver routes every
	 * handled broadcast through it, so all list and banner updates happen in
	 * ShareListHandlerCallback.
	 */
	private Handler mHandler;
	/**
	 * Stays null until the first edit, and onActivityResult only forwards results while it is set.
	 */
	private Workflow workflow = null;
	private User mUser;
	private Conf mConf;
	private ShareListBroadcastReceiver mBroadcastReceiver;

	public ShareListAdapter getAdapter() {
		return mShareListAdapter;
	}

	/**
	 * Forwards each of the three registered actions to mHandler, using the action's index as the
	 * message code; any other action is ignored.
	 */
	public class ShareListBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(MessageDef.RESPONSE_UPDATE_SHARELIST.getName())) {
				Log.d("ShareListBroadcastReceiver.onReceive", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
				// The whole Intent travels as msg.obj so the handler can read its "result" extra.
				mHandler.sendMessage(mHandler.obtainMessage(MessageDef.RESPONSE_UPDATE_SHARELIST.getIndex(), intent));
				Log.d("ShareListBroadcastReceiver.onReceive:sendMessage", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
			} else if (intent.getAction().equals(MessageDef.RESPONSE_DELETE_SHARELIST.getName())) {
				Log.d("ShareListBroadcastReceiver.onReceive", MessageDef.RESPONSE_DELETE_SHARELIST.getName());
				mHandler.sendMessage(mHandler.obtainMessage(MessageDef.RESPONSE_DELETE_SHARELIST.getIndex(), intent));
				Log.d("ShareListBroadcastReceiver.onReceive:sendMessage", MessageDef.RESPONSE_DELETE_SHARELIST.getName());
			} else if (intent.getAction().equals(MessageDef.BROADCAST_CHANGE_NETSTATE.getName())) {
				Log.d("ShareListBroadcastReceiver.onReceive", MessageDef.BROADCAST_CHANGE_NETSTATE.getName());
				mHandler.sendMessage(mHandler.obtainMessage(MessageDef.BROADCAST_CHANGE_NETSTATE.getIndex(), intent));
				Log.d("ShareListBroadcastReceiver.onReceive:sendMessage", MessageDef.BROADCAST_CHANGE_NETSTATE.getName());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = this.getActivity();
		mHandler = new Handler(new ShareListHandlerCallback());
		mUser = User.getInstance(mContext);
		mConf = Conf.getInstance(mContext);

		mView = inflater.inflate(R.layout.fragment_sharelist, container, false);
		mPullToRefreshGridView = (PullToRefreshGridView) mView.findViewById(R.id.sharelist_gridview);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		mInfoView = (LinearLayout) mView.findViewById(R.id.infoview);
		mInfoText = (TextView) mView.findViewById(R.id.infotext);
		mInfoLayout = (LinearLayout) mView.findViewById(R.id.info_layout);
		mInfoMsg = (TextView) mView.findViewById(R.id.info_msg);

		// The adapter wraps the list DataProvider returns at this point, and responses only call
		// notifyDataSetChanged on it, so no new list is ever handed in.
		mShareListAdapter = new ShareListAdapter(mContext, DataProvider.getInstance(mContext).getWorksList());

		mPullToRefreshGridView.setOnRefreshListener(this);
		mGridView.setOnItemClickListener(this);
		mShareListAdapter.setOnShareListAdapterListener(this);
		mGridView.setAdapter(mShareListAdapter);
		// With no items the grid shows mInfoView instead, and the handler rewrites its text to
		// report results.
		mGridView.setEmptyView(mInfoView);

		mInfoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the offline banner opens ConfigActivity when the Wi-Fi-only setting is
				// on; otherwise it opens a system settings screen.
				if (mConf.getIsOnlyWorkInWifi()) {
					Intent intent = new Intent(mContext, ConfigActivity.class);
					startActivity(intent);
				} else {
					// API levels above 10 get the general settings action, while 10 and below get
					// the wireless settings action.
					if (Build.VERSION.SDK_INT > 10) {
						startActivity(new Intent("android.settings.SETTINGS"));
					} else {
						startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));

					}
				}
			}
		});

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new receiver is made on every start, which matches the unregister in onStop.
		mBroadcastReceiver = new ShareListBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		intentFilter.addAction(MessageDef.RESPONSE_DELETE_SHARELIST.getName());
		intentFilter.addAction(MessageDef.BROADCAST_CHANGE_NETSTATE.getName());
		mContext.registerReceiver(mBroadcastReceiver, intentFilter);

		// Each start asks for a list update with type 0, the same request a pull-down refresh
		// sends.
		Intent intent = new Intent(MessageDef.REQUEST_UPDATE_SHARELIST.getName());
		intent.putExtra("type", 0);
		mContext.sendBroadcast(intent);
		Log.d("ShareListFragment.onStart:sendMessage", MessageDef.REQUEST_UPDATE_SHARELIST.getName());
		
		// Here the banner is checked against online preview, while net-state broadcasts later
		// recheck it against upload.
		if (!mConf.IsPhySicalStateSupportJob(getActivity(), Conf.JOB_TYPE_PREVIEW_ONLINE)) {
			mInfoText.setText("网络未连接，更新失败！");
			mInfoLayout.setVisibility(View.VISIBLE);
			mInfoMsg.setText("网络未连接，请点击设置..");
		} else {
			mInfoLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with registerReceiver in onStart, so no responses reach the handler while the
		// fragment is stopped.
		if (mBroadcastReceiver != null)
			mContext.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemDeleteListener(final int position) {
		// Only the positive button sends the delete request, which carries the adapter position.
		// The list is redrawn when RESPONSE_DELETE_SHARELIST arrives.
		new AlertDialog.Builder(getActivity()).setTitle("删除").setMessage("是否删除当前项?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent(MessageDef.REQUEST_DELETE_SHARELIST.getName());
						intent.putExtra("position", position);
						mContext.sendBroadcast(intent);
						Log.d("ShareListFragment.onItemDeleteListener:sendMessage",
								MessageDef.REQUEST_DELETE_SHARELIST.getName() + "(" + position + ")");
					}
				}).setNegativeButton("否", null).show();
	}

	@Override
	public void onItemRelayListener(int position) {

		Work.EWorkState eWorkState = mShareListAdapter.getItem(position).GetWorkState();
		// Only normal-share, unshare and accusation states can be relayed; taps on items in other
		// states are silently ignored.
		if (eWorkState == Work.EWorkState.EWorkStateNormalShare 
				|| eWorkState == Work.EWorkState.EWorkStateUnShare
				|| eWorkState == Work.EWorkState.EWorkStatAccusation) {
			OneKeyShare oneKeyShare = new OneKeyShare();

			ShareAsset shareasset = (ShareAsset) mShareListAdapter.getItem(position);

			// Shares the item's existing link URL together with its title, description and icon.
			oneKeyShare.ShareExistentURL(shareasset.GetLinkInfo().mURL, shareasset.GetWorkTitle(),
					shareasset.GetWorkDesCription(), shareasset.GetIconPath(), mContext);
		}
	}
	
	@Override
	public void onItemEditListener(int position) {
		
		// Items without a project do nothing. A draft goes to the workflow as the same object,
		// while any other project is passed as a new ProjectBean built from it.
		ProjectBean projectBean = mShareListAdapter.getItem(position).getProject();
		if(projectBean!=null) {
			// Kept in the field so onActivityResult can hand activity results to this workflow.
			workflow = DataProvider.getInstance(getActivity()).createWorkflow(this, Workflow.MODIFY);
		
			if(projectBean.isDraft()){
				workflow.setProject(projectBean);
			} else {
				workflow.setProject(new ProjectBean(projectBean));
			}
			workflow.start();
		}
	}

	@Override
	public void onItemCheckedListener(int position) {
		mShareListAdapter.changeItemState(position);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		Intent intent = new Intent(MessageDef.REQUEST_UPDATE_SHARELIST.getName());
		intent.putExtra("type", 0);
		mContext.sendBroadcast(intent);
		Log.d("ShareListFragment.onPullDownToRefresh:sendMessage",
				MessageDef.REQUEST_UPDATE_SHARELIST.getName() + "(FROM_TOP)");

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		Intent intent = new Intent(MessageDef.REQUEST_UPDATE_SHARELIST.getName());
		// Type 1 is sent for a pull-up, while type 0 is sent for a pull-down and from onStart,
		// matching the FROM_BOTTOM and FROM_TOP log tags.
		intent.putExtra("type", 1);
		mContext.sendBroadcast(intent);
		Log.d("ShareListFragment.onPullUpToRefresh:sendMessage",
				MessageDef.REQUEST_UPDATE_SHARELIST.getName() + "(FROM_BOTTOM)");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the item's page for the shared, unshared and accusation states. Compiling items
		// open too unless their present type is "packageonly", and a tap on any other state does
		// nothing.
		if (mShareListAdapter.getItem(position).GetWorkState() == Work.EWorkState.EWorkStateUnShare
				|| mShareListAdapter.getItem(position).GetWorkState() == Work.EWorkState.EWorkStatAccusation
				|| mShareListAdapter.getItem(position).GetWorkState() == Work.EWorkState.EWorkStateNormalShare
				|| (mShareListAdapter.getItem(position).GetWorkState() == Work.EWorkState.EWorkStateCompilling
					&& !mShareListAdapter.getItem(position).GetWorkPresentType().equals("packageonly"))) {

			// A missing nickname or icon becomes an empty parameter instead of the text "null".
			String nickname = "";
			if (mUser.getNickName()==null) {
				nickname = "";
			} else {
				nickname = mUser.getNickName();
			}
			String headimgurl = "";
			if(mUser.getUserIcon()==null) {
				headimgurl = "";
			}else {
				headimgurl = mUser.getUserIcon();
			}
			Intent intent = new Intent(mContext, WebActivity.class);
			// Parameters are appended after "?" with Uri.encode, so a nickname "a b" is sent as
			// "a%20b".
			intent.setData(Uri.parse(((ShareAsset) mShareListAdapter.getItem(position)).GetLinkInfo().mURL
					+ "?nickname="+Uri.encode(nickname)+"&headimgurl="+Uri.encode(headimgurl)+"&opentype=xiaoqiao"));
			startActivity(intent);
		} 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the workflow started by an edit. The return value Workflow.FINISHED switches
		// the host to the "me" tab, which requires the host activity to be MainActivity.
		int ret = 0;
		if(workflow!=null) {
			ret = workflow.onActivityResult(requestCode, resultCode, data);
		}
		if(ret==Workflow.FINISHED) {
			((MainActivity)mContext).setCurrentPage(R.id.main_tab_me);
		}
	}	
	
	public class ShareListHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			// Update response: redraws the grid and ends the pull-to-refresh animation. An
			// optional "result" extra replaces the empty-view text.
			if (msg.what == MessageDef.RESPONSE_UPDATE_SHARELIST.getIndex()) {
				Log.d("ShareListHandlerCallback.handleMessage", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());

				mShareListAdapter.notifyDataSetChanged();
				mPullToRefreshGridView.onRefreshComplete();
				
				Intent intent = (Intent) msg.obj;
				if (null != intent.getExtras()) {
					String result = intent.getExtras().getString("result");
					if (result != null) {
						mInfoText.setText(result);
					}
				}
			} else if (msg.what == MessageDef.RESPONSE_DELETE_SHARELIST.getIndex()) {
				Log.d("ShareListHandlerCallback.handleMessage", MessageDef.RESPONSE_DELETE_SHARELIST.getName());

				// Delete response: a null "result" shows the fixed success toast, and any other
				// text is shown as the toast itself.
				mShareListAdapter.notifyDataSetChanged();
				Intent intent = (Intent) msg.obj;
				String result = intent.getExtras().getString("result");

				if (result == null)
					Toast.makeText(mContext, "删除成功！", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				
				// When the list is empty and the user is logged in, the empty view shows the
				// no-content text.
				if (mShareListAdapter.getCount() == 0 && mUser.isLogin())
					mInfoText.setText("无内容");
				
			} else if (msg.what == MessageDef.BROADCAST_CHANGE_NETSTATE.getIndex()) {
				Log.d("ShareListHandlerCallback.handleMessage", MessageDef.BROADCAST_CHANGE_NETSTATE.getName());
				// Hides the offline banner when uploads are possible on the current connection;
				// otherwise it shows the banner with the offline texts.
				if (mConf.IsPhySicalStateSupportJob(mContext, Conf.JOB_TYPE_UPLOAD)) {
					mInfoLayout.setVisibility(View.GONE);
				} else {
					mInfoText.setText("网络未连接，更新失败！");
					mInfoLayout.setVisibility(View.VISIBLE);
					mInfoMsg.setText("网络未连接，请点击设置..");
				}
			}else
				return false;

			// 如果返回true，则不执行其他注册的handler
			return true;
		}
	}
}
