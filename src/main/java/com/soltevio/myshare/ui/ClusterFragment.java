/*
 * Shows the media assets from DataProvider in a pull-to-refresh grid with sticky headers, backed
 * by ClusterAdapter. Taps move the grid to finer time levels, and at the finest level they open
 * DisplayActivity. A long click or a checkbox change opens a contextual action mode, and
 * mClickPattern records whether that mode is open. From the mode, the checked assets go to
 * EditActivity, or they become an UploadTask. A background thread then checks or registers the
 * user and posts a code to mhandler on the main thread, which opens the share dialog, asks for
 * login, shows an error or closes the mode.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.UploadAsset;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.register.UserLogin;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.utils.mekuHttpClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tonicartos.widget.stickygridheaders.PullToRefreshStickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClusterFragment extends Fragment {
	/**
	 * Paths passed to ShareActivity. It is cleared and refilled on each share: the icon file comes
	 * first, then each asset's data as a string, so three assets give four entries.
	 */
	private ArrayList<String> mListurl = new ArrayList<String>();
	/**
	 * DISPLAY means taps navigate. EDIT means an action mode opened by this fragment is active and
	 * checks change the selection.
	 */
	public static enum CLICKPATTERN {
		ECLICKPATTERN_DISPLAY, ECLICKPATTERN_EDIT
	}

	public GridView getGridView() {
		return mGridView;
	}

	public ClusterAdapter getAdapter() {
		return mClusterAdapter;
	}

	/**
	 * Set to EDIT whenever this fragment starts the action mode, and set back to DISPLAY only in
	 * onDestroyActionMode.
	 */
	private CLICKPATTERN mClickPattern;

	private GridView mGridView;
    private PullToRefreshStickyGridHeadersGridView mPullToRefreshStickyGridHeadersGridView;
	private ClusterAdapter mClusterAdapter;
	private float mDensity;

	private Button mInfoButton;
	private TextView mInfoText;
	private LinearLayout mInfoView;

	private User mUser;
	/**
	 * Created in onCreateView on the main thread. The share threads post to it with a code in arg1
	 * so that UI work runs there.
	 */
	private Handler mhandler;
	private String mUserName;
	private SharedPreferences sp;

	/**
	 * Replaced from DataProvider on create, on pull-down and after FolderActivity returns OK; the
	 * whole list is handed to DisplayActivity.
	 */
	private ArrayList<Asset> assetList = new ArrayList<Asset>();
	private ArrayList<Asset> mCheckedItems;

	private ActionMode mActionMode;
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Returning false tells the framework the menu was not changed.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Here, you can checked selected items to adapt available actions
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends (revert, back, or handler code 3), the selection is dropped
			// and taps return to navigation.
			mClickPattern = CLICKPATTERN.ECLICKPATTERN_DISPLAY;
			mClusterAdapter.clearCheckedAssets();
			mClusterAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.mode_home, menu);
			MenuItem item = menu.findItem(R.id.mode_edit);
			item.setVisible(true);
			item = menu.findItem(R.id.mode_share);
			item.setVisible(true);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			// A selection larger than 50 is rejected before either action, and the mode stays open
			// so the user can deselect.
			mCheckedItems = mClusterAdapter.getCheckedAssets();
			 int length=50;
			 if(mCheckedItems.size()>length){
				 Toast.makeText(getActivity(), "分享数最大为"+length+"，请重新选择", Toast.LENGTH_LONG).show();
				 return true;
			 }
			 // Each checked asset is wrapped with an empty description; the list's size drives the
			 // empty-selection check in both branches.
			 ArrayList<UploadAsset> uploadAssets =new ArrayList<UploadAsset>();
			 int i = 0;
			 for(;i<mCheckedItems.size();i++){
				 UploadAsset uploadAsset = new UploadAsset();
				 uploadAsset.mAsset = mCheckedItems.get(i);
				 uploadAsset.mDescription = "";
				 uploadAssets.add(uploadAsset);
			 }
			switch (item.getItemId()) {
			case R.id.mode_edit:
				if (uploadAssets.size()==0){
					 Toast.makeText(getActivity(), "您还没有选择分享内容！", Toast.LENGTH_SHORT).show();
					 return true;
				}
				if (mCheckedItems.size() > 0) {
					Intent intent = new Intent(getActivity(),	EditActivity.class);
					intent.putParcelableArrayListExtra("assets", mCheckedItems);
					startActivity(intent);
				}
				return true;
			case R.id.mode_share:
				 if (uploadAssets.size()==0){
					 Toast.makeText(getActivity(), "您还没有选择分享内容！", Toast.LENGTH_SHORT).show();
					 return true;
				 }
				 // The list is rebuilt here, and not appended to, because the handler reads it
				 // later for this share only.
				 mListurl.clear();
				 muploadTask = new UploadTask();
				 muploadTask.mTitle = "我的分享";
				 muploadTask.mDescription = "分享美好时光";
				 muploadTask.mUploadAssetList = uploadAssets;
				 // Safe to index 0 because the empty case returned above; the icon is built from
				 // the first selected asset.
				 muploadTask.mIconPath = Utils.createIconFile(
					 muploadTask.mUploadAssetList.get(0), getActivity());
				 mListurl.add(muploadTask.mIconPath);
				 for(i = 0;i<muploadTask.mUploadAssetList.size();i++){
					 mListurl.add(muploadTask.mUploadAssetList.get(i).mAsset.data.toString()); 
				 }
				 sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				 mUserName = mUser.getUserID();
				 sp.getString("PASSWORD", "");
				 // With no user ID yet, the user is registered anonymously off the main thread. A
				 // null result from register counts as success and posts 0; anything else posts 2.
				 // This branch returns without posting 3, so the action mode is not closed here.
				 if(mUserName==null){
					 Thread  threadUseradd = new Thread() {
			             public void run() {
			                 String s = mUser.register("", "", "", "", "anonymous");
			                 if(s==null){
			                	 // Re-read after registering, because the handler's code 0 passes
			                	 // mUserName to ShareActivity.
			                	 mUserName= mUser.getUserID();
			            		 Message msg = mhandler.obtainMessage();
		            			 msg.arg1 = 0;
		            			 mhandler.sendMessage(msg); 
			                 }else{
			            		 Message msg = mhandler.obtainMessage();
			            		 msg.arg1 = 2;
		            			 mhandler.sendMessage(msg); 
			                 }
			             }
			         };
			         threadUseradd.start();
					 return true;
				 }
				 // Known user: a null password marks them anonymous. Anonymous users have their
				 // server share count checked, while registered users get code 0 at once. A JSON
				 // parse failure posts 2.
				 Thread  threadUserinfo = new Thread() {
		             @SuppressWarnings("unused")
					 @Override
					 public void run() {
		            	String type = "register";
		            	String Password = mUser.getPassWord();
		            	if(Password == null ){
		            		type = "anonymous";
		            	}
		            	
		            	try {
		            		if(type.equals("anonymous")){
		            			mekuHttpClient httpclient = new mekuHttpClient(getActivity());
		            			String s = httpclient.ShareVideoList(getActivity(), mUserName,"YOUR_ACCESS_TOKEN");
		            			JSONObject result = new JSONObject(s);
		            			// For example, a total of 30 posts 1 (login prompt) and 29 posts 0
		            			// (share dialog).
		            			if(result.getInt("total") >=30){
		            				Message msg = mhandler.obtainMessage();
				            		msg.arg1 = 1;
		            				mhandler.sendMessage(msg);
		            			}
		            			else 
		            			{
		            				Message msg = mhandler.obtainMessage();
		            				msg.arg1 = 0;
		            				mhandler.sendMessage(msg); 
		            			}
		            		}else{
		            			Message msg = mhandler.obtainMessage();
			            		msg.arg1 = 0;
			            		mhandler.sendMessage(msg);
		            		}
	              		}catch(JSONException e){
	              			e.printStackTrace();
	           			    Message msg = mhandler.obtainMessage();
	           			    msg.arg1 = 2;
	          		        mhandler.sendMessage(msg);
	              		}
		             }
		         };
		         threadUserinfo.start();
		         // Code 3 is posted right after the thread starts, without waiting for it, so the
		         // action mode closes while the check runs. The share data already sits in
		         // muploadTask and mListurl for a later code 0.
		         Message msg = mhandler.obtainMessage();
	             msg.arg1 = 3;
	             mhandler.sendMessage(msg);
				 return true;
			}
			return true;
		}
	};
	/**
	 * Finishing the mode triggers onDestroyActionMode, which resets the click pattern and clears
	 * the checks; with no open mode this does nothing.
	 */
	public void revert() {
		if(mActionMode!=null)mActionMode.finish();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		  super.setUserVisibleHint(isVisibleToUser);
		if(!isVisibleToUser)revert();
	}
	private UploadTask muploadTask;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the FolderActivity launch from the info button; on OK the asset list
		// is reloaded into the adapter.
		if(resultCode == getActivity().RESULT_OK && requestCode == 0){
			
			assetList = DataProvider.getInstance(getActivity().getApplication())
					.getAssets();
			mClusterAdapter.updateSrcAsset(assetList);
			mClusterAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mUser=User.getInstance(getActivity());
	    // Codes in arg1: 0 opens the share dialog with the current task, user and paths; 1 means
	    // the anonymous share limit was reached and opens UserLogin; 2 reports a network error; 3
	    // ends the action mode.
	    mhandler = new Handler(new Handler.Callback(){  
	    @Override  
	    public boolean handleMessage(Message msg)  {     
		   if(msg.arg1 == 0) {
			   ShareActivity mShareActivity = new ShareActivity(getActivity(),	muploadTask, mUserName, mListurl, true);
			   mShareActivity.SetEditList(null);
			   mShareActivity.regToWx();
			   mShareActivity.showListDialog();
		   }else if(msg.arg1==1){
			   Toast.makeText(getActivity(), "对不起，您的分享条数已经超过匿名分享允许最大条数，为了您的信息安全，请您先注册登录", Toast.LENGTH_LONG).show();
			   Intent intent = new Intent();
			   intent.setClass(getActivity(),UserLogin.class);
			   startActivity(intent);
		   }else if(msg.arg1==2){
			   Toast.makeText(getActivity(), "对不起，网络异常，请重试", Toast.LENGTH_LONG).show();
		   }else if(msg.arg1==3){

			revert();
		   }
		   return true;  
	    }  
	    });
		mDensity = Utils.getDensity(getActivity());
		mClickPattern = CLICKPATTERN.ECLICKPATTERN_DISPLAY;

		View rootView = inflater.inflate(R.layout.fragment_cluster, container,
				false);

		mInfoView = (LinearLayout) rootView.findViewById(R.id.infoview);
		mInfoText = (TextView) rootView.findViewById(R.id.infotext);
		mInfoButton = (Button) rootView.findViewById(R.id.infobutton);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FolderActivity.class);
				startActivityForResult(intent, 0);
				
			}
		});
        // The pull-to-refresh wrapper holds the real grid; adapter and click listeners go on the
        // inner view returned by getRefreshableView.
        mPullToRefreshStickyGridHeadersGridView = (PullToRefreshStickyGridHeadersGridView)rootView.findViewById(R.id.cluster_gridview);
		mGridView = mPullToRefreshStickyGridHeadersGridView.getRefreshableView();
		
		mPullToRefreshStickyGridHeadersGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
            	// A pull-down reloads the whole list and completes the refresh at once. If nothing
            	// is left, the info text and button are set on mInfoView, which the grid shows as
            	// its empty view.
            	assetList = DataProvider.getInstance(getActivity().getApplication())
            			.getAssets();
            	mClusterAdapter.updateSrcAsset(assetList);
            	mClusterAdapter.notifyDataSetChanged();
            	mPullToRefreshStickyGridHeadersGridView.onRefreshComplete();
            	if (mClusterAdapter.getCount() == 0){
            		mInfoText.setText("您的媒体库中没有任何内容");
            		mInfoButton.setVisibility(View.VISIBLE);

            	}
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
            	// Pull-up has nothing to load, so it just ends the refresh indicator.
            	mPullToRefreshStickyGridHeadersGridView.onRefreshComplete();
            }
        });
		
		assetList = DataProvider.getInstance(getActivity().getApplication())
				.getAssets();
		// The third argument is the window width in dp, truncated to int and then divided by 100
		// as integers; for example 411.4 dp gives 4.
		mClusterAdapter = new ClusterAdapter(getActivity(), assetList,
				(int)Utils.getWindowWidthDP(getActivity())/100, new ArrayList<Integer>());

		if (mClusterAdapter.getCount() == 0){
			mInfoText.setText("您的媒体库中没有任何内容");
			mInfoButton.setVisibility(View.VISIBLE);
		}
			

		mGridView.setAdapter(mClusterAdapter);
		mGridView.setEmptyView(mInfoView);
		// Called after setAdapter so that the adapter sizes columns on the grid it now backs.
		mClusterAdapter.setGridViewColumnWidth(mGridView);
		mClusterAdapter
				.setOnClusterAdapterListener(new ClusterAdapter.OnClusterAdapterListener() {

					@Override
					public void onGroupCheckedChange(int groupPosition,
							boolean isChecked) {
						// A first group check opens edit mode and then falls through to the edit
						// branch in the same call, so that check is applied too. A false result
						// from changeGroupStates means the 50 limit was hit; the title is
						// refreshed either way.
						if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
							mClickPattern = CLICKPATTERN.ECLICKPATTERN_EDIT;
							mActionMode = getActivity().startActionMode(
									mActionModeCallback);
							mActionMode.setTitle("0个被选中");
						}
						if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_EDIT) {
							boolean isOk = mClusterAdapter.changeGroupStates(groupPosition, isChecked);
							if(!isOk)Toast.makeText(getActivity(), "分享数最大为50", Toast.LENGTH_SHORT).show();
							
							if (mActionMode != null)
								mActionMode.setTitle(mClusterAdapter
										.getCheckedAssets().size() + "个被选中");
						}
					}

					@Override
					public void onCheckBoxChange(int position) {
						// Same entry into edit mode as group checks, but here the title is only
						// refreshed when the adapter accepted the change.
						if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
							mClickPattern = CLICKPATTERN.ECLICKPATTERN_EDIT;
							mActionMode = getActivity().startActionMode(
									mActionModeCallback);
							mActionMode.setTitle("0个被选中");
						}
						 boolean isOk = mClusterAdapter.changeItemStates(position);
						 if(!isOk)Toast.makeText(getActivity(), "分享数最大为50", Toast.LENGTH_SHORT).show();
							else if (mActionMode != null) mActionMode.setTitle(mClusterAdapter
									.getCheckedAssets().size() + "个被选中");
					}
				});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// Long click starts selection only at the finest level (TIME_UNIT_TYPE.MINUTE). At
				// other levels it returns false, leaving the click unconsumed.
				if (mClusterAdapter.getSmartClusterStep() != Utils.TIME_UNIT_TYPE.MINUTE)
					return false;
				// At the finest level a long click only opens the mode with nothing checked;
				// returning true consumes it, so the item click does not also fire.
				if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
					mClickPattern = CLICKPATTERN.ECLICKPATTERN_EDIT;
					mActionMode = getActivity().startActionMode(mActionModeCallback);
					if (mActionMode != null)mActionMode.setTitle("0个被选中");
				}
				return true;
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Above the finest level a tap moves the grid one level finer. At the finest level
				// it opens the whole list at the tapped asset.
				if (mClusterAdapter.getSmartClusterStep() != Utils.TIME_UNIT_TYPE.MINUTE){
					// The adapter changes its own level and column layout on the grid; notify
					// redraws with the new grouping.
					mClusterAdapter.go2NextStep(mGridView);
					mClusterAdapter.notifyDataSetChanged();
				}else{
					// Passes the full list plus the tapped asset's data so that DisplayActivity
					// can start at that asset.
					Intent intent = new Intent(getActivity(), DisplayActivity.class);
					intent.putExtra("assets", assetList);
					intent.putExtra("data", mClusterAdapter.getItem(position).data);
					startActivity(intent);
				}
			
			}
		});
		return rootView;
	}


}
