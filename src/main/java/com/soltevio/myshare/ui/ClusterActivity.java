/*
 * Shows the device media library as a grid with group headers and lets the user pick up to 200
 * items for the current workflow project or for an immediate share. Ticking a cell's checkbox or a
 * group header moves from display to edit pattern and starts an action mode whose title tracks the
 * checked count. Ending that mode clears every check and returns to display. Videos pass through
 * TrimVideoActivity first, and the trim points it returns are written onto the adapter's asset
 * before it is checked. Sharing builds an UploadTask, then a background thread checks or registers
 * the user and reports back through mhandler, whose arg1 codes drive toasts, the login screen or
 * closing the action mode.
 */
package com.soltevio.myshare.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.workflow.UploadAssetBean;
import com.soltevio.myshare.workflow.WorkflowActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tonicartos.widget.stickygridheaders.PullToRefreshStickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClusterActivity extends WorkflowActivity  implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<StickyGridHeadersGridView>,ClusterAdapter.OnClusterAdapterListener,AdapterView.OnItemClickListener{
	/**
	 * Tells whether the selection action mode is running: each selection path starts the mode only
	 * from display pattern, and onDestroyActionMode resets it to display.
	 */
	public enum CLICKPATTERN{
	    	ECLICKPATTERN_DISPLAY,
	     	ECLICKPATTERN_EDIT,
	 }
	 /**
	  * Reloaded from DataProvider on create, on return from the folder screen and on pull-down
	  * refresh, then handed to the adapter.
	  */
	 private ArrayList<Asset> mAssetList=new ArrayList<Asset>();
	 /**
	  * Filled by onShareActionItemClicked with the icon path first, then each chosen asset's data
	  * path; cleared at the start of every share.
	  */
	 private ArrayList<String> mListurl=new ArrayList<String>();
	 /**
	  * Snapshot of the adapter's checked assets, taken anew on each action item click.
	  */
	 private ArrayList<Asset> mCheckedItems;
	 private User mUser;
	 /**
	  * Created in onCreate on the UI thread, so messages posted here by background threads are
	  * handled by mHandlerCallback on that thread.
	  */
	 private Handler mhandler ;
	 /**
	  * Set from mUser before a share; the register thread may set it again, and UserinfoThread
	  * reads it for the share-count query.
	  */
	 private String mUserName;
	 private CLICKPATTERN mClickPattern ;
	 private UploadTask muploadTask;
	 /**
	  * Non-null once a selection mode has been started; revert() finishes it.
	  */
	 private ActionMode mActionMode;
	 /**
	  * Kept from onCreateActionMode so onResume can re-enable the next item; null until the first
	  * action mode is created.
	  */
	 private Menu mMenu;
	 private LinearLayout mInfoView;
	 private TextView mInfoText;
	 private Button mInfoButton;
	 private PullToRefreshStickyGridHeadersGridView mPullToRefreshStickyGridHeadersGridView; 
	 private GridView mGridView;
	 private ClusterAdapter mClusterAdapter;
	 private ActionBarEx mActionBarEx;
	
	 
	 /**
	  * arg1 codes: 1 means a guest is over the share limit and opens UserLogin, 2 shows the
	  * network error toast, 3 ends the action mode, and 0 or any other code does nothing.
	  * Returning true marks the message as handled.
	  */
	 Handler.Callback mHandlerCallback = new Handler.Callback(){
		public boolean handleMessage(Message msg) {
			if(msg.arg1 == 1)
			{ 
				Toast.makeText(ClusterActivity.this, "对不起，您的分享条数已经超过游客分享允许最大条数，为了您的信息安全，请您先注册登录", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(ClusterActivity.this,UserLogin.class);
				startActivity(intent);
			}else if(msg.arg1 == 2){
				Toast.makeText(ClusterActivity.this, "对不起，网络异常，请重试", Toast.LENGTH_SHORT).show();
			}else if(msg.arg1 == 3){
				revert();
				
			}
			
			return true;
		}
	   };
	    
         
	  private ActionMode.Callback mActionModeCallback=new ActionMode.Callback() {
			@Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		    mCheckedItems=mClusterAdapter.getCheckedAssets();
		    ArrayList<UploadAsset> uploadAssets = new ArrayList<UploadAsset>();
		    
		    // At most 200 checked items go through; with more, only a toast is shown and neither
		    // menu action runs, though true is still returned. Example: 201 checked gives the
		    // toast and nothing is shared.
		    if(mCheckedItems.size()<=200){
		     	// Each checked asset becomes an UploadAsset with an empty description; the list
		     	// feeds the share branch and the empty checks of both items.
		     	for(int i=0;i<mCheckedItems.size();i++){
		     		UploadAsset uploadAsset = new UploadAsset();
		     		uploadAsset.mAsset = mCheckedItems.get(i);
		     		uploadAsset.mDescription = "";
		     		uploadAssets.add(uploadAsset);
		    	}
		      switch (item.getItemId()) {
	            case R.id.mode_next:
	            	if (uploadAssets.size() == 0) {
	            		Toast.makeText(ClusterActivity.this, "您还没有选择分享内容！", Toast.LENGTH_SHORT).show();
	            		break;
	            	}	
            		if( (mCheckedItems.size() > 0) && (ClusterActivity.this instanceof WorkflowActivity)){
	            		// Stores the checked assets in the workflow project before next() advances
	            		// the workflow, so the next step sees this selection.
	            		project.UpDateUploadAsset(mCheckedItems);
	            		next();
            		}
	            	
	                break;
	            case R.id.mode_share:
	            	if (uploadAssets.size() == 0) {
	            		Toast.makeText(ClusterActivity.this, "您还没有选择分享内容！", Toast.LENGTH_SHORT).show();
	            		break;
	            	}
	  
	            	onShareActionItemClicked(uploadAssets);
	            	
	                break;

	            default:
	            }
		     }else{
		    	 Toast.makeText(ClusterActivity.this, "分享数最大为200，请重新选择", Toast.LENGTH_SHORT).show();
		     }
		        return true;
	        }   
	   
	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	         	// Runs for finish() and for the user closing the mode alike; clearing checks here
	         	// keeps the grid and mClickPattern in step.
	         	mClickPattern=CLICKPATTERN.ECLICKPATTERN_DISPLAY;
	         	mClusterAdapter.clearCheckedAssets();
	         	mClusterAdapter.notifyDataSetChanged();
	        }

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            final MenuInflater inflater = mode.getMenuInflater();
	            inflater.inflate(R.menu.mode_home, menu);
	            menu.findItem(R.id.mode_next).setVisible(true);
	            mMenu = menu;
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	            // Returning false tells the framework the menu was not changed.
	            return false;
	        }
	    };   
	
       
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cluster);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.select_photo));
		mActionBarEx.setRightIcon(R.drawable.ic_cdv_folder);
		mUser=User.getInstance(this);
		mhandler = new Handler(mHandlerCallback);
		mClickPattern=CLICKPATTERN.ECLICKPATTERN_DISPLAY;
		System.gc();
		mInfoView=(LinearLayout)findViewById(R.id.infoview);
		mInfoText=(TextView)findViewById(R.id.infotext);
		mInfoButton=(Button)findViewById(R.id.infobutton);
		mPullToRefreshStickyGridHeadersGridView = (PullToRefreshStickyGridHeadersGridView)findViewById(R.id.cluster_gridview);
		// The inner grid of the pull-to-refresh wrapper is what gets the adapter, the empty view
		// and the item click listener.
		mGridView=mPullToRefreshStickyGridHeadersGridView.getRefreshableView();
		
		mAssetList = DataProvider.getInstance(this).getAssets();
		List<Integer> choiceds = project.GetAssetIDs();
		List<UploadAssetBean> UploadAssets = project.getUploadAssets();
		
		// Trim points already stored in the project are copied onto the freshly loaded assets
		// before the adapter is built, so earlier trims survive re-entering this screen.
		UpDateAssetByUploadInfo(mAssetList, UploadAssets);
		// Column count is the window width in dp, cast to int, then integer-divided by 100: a
		// 360.5 dp window gives 360/100 = 3. choiceds passes the project's already chosen asset
		// ids.
		mClusterAdapter=new ClusterAdapter(this,mAssetList,(int)Utils.getWindowWidthDP(this)/100,choiceds);
		mInfoButton.setOnClickListener(this);
		mPullToRefreshStickyGridHeadersGridView.setOnRefreshListener(this);
		mGridView.setAdapter(mClusterAdapter);
		mGridView.setEmptyView(mInfoView);
		mGridView.setOnItemClickListener(this);
		mClusterAdapter.setGridViewColumnWidth(mGridView);
		mClusterAdapter.setOnClusterAdapterListener(this);
		
		// Empty library: sets the message text and reveals the button that opens FolderActivity.
		if(mClusterAdapter.getCount()==0){
			mInfoText.setText("您的媒体库中没有任何内容");
			mInfoButton.setVisibility(View.VISIBLE);
		}
		
		// With an existing project selection, edit mode starts at once and the title shows the
		// count; 4 chosen ids give a title that begins with 4.
		if (choiceds.size()>0) {
        	mActionMode=startActionMode(mActionModeCallback);
        	mClickPattern=CLICKPATTERN.ECLICKPATTERN_EDIT;
        	if (mActionMode!=null) {
        		mActionMode.setTitle(choiceds.size() + "个被选中");
			}
		}
	    } // end onCreate

         /**
          * For each upload bean, the first asset with the same id gets its trim start and cut
          * length; beans with no matching asset are skipped. Cost grows as beans times assets.
          */
         private void UpDateAssetByUploadInfo(ArrayList<Asset> AssetList, List<UploadAssetBean> UploadAssets){
		for (UploadAssetBean uploadAsset : UploadAssets){
			for (Asset asset : AssetList){
				if (uploadAsset.getAsset().id==asset.id){
					asset.setTrimIn(uploadAsset.getMsecTrimIn());
					asset.setTrimLength(uploadAsset.getMsecCutLengthMs());
					break;
				}
			}
		}
	    }
	   
	    /**
	     * Finishing triggers onDestroyActionMode, which clears checks and returns to display; does
	     * nothing when no mode was started.
	     */
	    public void revert() {
		if (mActionMode != null) {
		    mActionMode.finish();
		}
	    }
	
	    @Override
	    public void onResume() {
		super.onResume();
		if (mMenu!=null) {
			mMenu.findItem(R.id.mode_next).setEnabled(true);
		}
	    }
	    @Override 
	    public void onActivityResult(int requestCode,int resultCode,Intent data) {
			// Request 0 comes from FolderActivity: the asset list is reloaded and pushed into the
			// adapter.
			if (resultCode == RESULT_OK && requestCode == 0) {
				mAssetList = DataProvider.getInstance(this).getAssets();
				mClusterAdapter.updateSrcAsset(mAssetList);
				mClusterAdapter.notifyDataSetChanged();
				
			}else if (resultCode == RESULT_OK ){
				int pos = data.getExtras().getInt("Position");
				long msecTrimIn = data.getExtras().getLong("TrimIn");
				long msecTrimOut = data.getExtras().getLong("TrimOut");
				
				mClusterAdapter.getItem(pos).setTrimIn(msecTrimIn);
				mClusterAdapter.getItem(pos).setTrimLength(msecTrimOut-msecTrimIn);
				
				// Only request 1, a first trim, changes the item's check state; request 2, a
				// re-trim of a checked video, just updates its trim points.
				if (requestCode == 1) {
					if (mClickPattern==CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
						mClickPattern=CLICKPATTERN.ECLICKPATTERN_EDIT;		
		                mActionMode = startActionMode(mActionModeCallback);
		                mActionMode.setTitle("0个被选中");
					}
					
					boolean isOk = mClusterAdapter.changeItemStates(pos);
					// A false result from the adapter is reported with the 200-item limit toast
					// and the title is left as it was.
					if(!isOk){
						Toast.makeText(this, "分享数最大为200", Toast.LENGTH_SHORT).show();
					}else{							
						if (mActionMode!=null) {
							mActionMode.setTitle(mClusterAdapter.getCheckedCount() + "个被选中");
						}
					}
				}
			}
				
		}

	    /**
	     * Both callers return early on an empty list, so item 0 exists and supplies the icon file.
	     */
	    private void onShareActionItemClicked(ArrayList<UploadAsset> mediaLst) {

		mListurl.clear();
		muploadTask=new UploadTask();
		muploadTask.mTitle="我的分享";
		muploadTask.mDescription="分享美好时光";
		
		muploadTask.mUploadAssetList = mediaLst;
		
		muploadTask.mIconPath=Utils.createIconFile(muploadTask.mUploadAssetList.get(0),ClusterActivity.this);
		mListurl.add(muploadTask.mIconPath);
		for(int i=0;i<muploadTask.mUploadAssetList.size();i++){
			mListurl.add(muploadTask.mUploadAssetList.get(i).mAsset.data.toString());
		}
		mUserName =mUser.getUserID();
		// A null user id means no account yet, so an anonymous registration runs off the UI
		// thread; otherwise UserinfoThread checks the guest share count.
		if (mUserName==null) {
			 Thread threadUseradd=new Thread(){
			    	 public void run() {
			    		 String rtncd=mUser.register("", "", "","", "anonymous");
			    		   // A null return counts as success: the id is reread and code 0 is
			    		   // posted, which the handler ignores; any other return posts code 2.
			    		   if(rtncd==null){
			    			   
			    			   mUserName=mUser.getUserID();
			    			   Message msg =mhandler.obtainMessage();
			    				msg.arg1 = 0;
			    				mhandler.sendMessage(msg);
			    				
			    		   }else {
			    			   Message msg =mhandler.obtainMessage();
			       				msg.arg1 = 2;
			       				mhandler.sendMessage(msg);
	
			    		   }
			    		 
			    	 }
			     };
			     threadUseradd.start();
			     // Code 3 is posted right after the thread starts, so the action mode closes
			     // without waiting for the thread's result.
			     Message msg_useradd =mhandler.obtainMessage();
					msg_useradd.arg1 = 3;
					mhandler.sendMessage(msg_useradd);
					
		}else {
			UserinfoThread threadUserinfo=new UserinfoThread();
			threadUserinfo.start();
			
			Message msg_useradd =mhandler.obtainMessage();
			msg_useradd.arg1 = 3;
			mhandler.sendMessage(msg_useradd);
		}
		
	    }

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// The back icon returns to the previous workflow step; the folder icon and the
			// empty-view button open FolderActivity with request 0, handled in onActivityResult.
			case R.id.topLeftIcon:
				prev();
				break;
			case R.id.topRightIcon:
			case R.id.infobutton:
				Intent intent = new Intent(this, FolderActivity.class);
				startActivityForResult(intent, 0);
				
				break;
				default:
					break;
			
			}
		}
		
		/**
		 * Posts exactly one message per run, since the send sits in finally.
		 */
		public class UserinfoThread extends Thread {

			public void run() {
				JSONObject jsnShareInfo = null;
				Message msg;
				msg = mhandler.obtainMessage();
				try {
					// A null password marks a guest, whose share list for mUserName is fetched.
					// Example: total 30 gives code 1 and the login screen, 29 gives 0. A null JSON
					// leaves arg1 at 0.
					if(mUser.getPassWord()==null){
						 ResponseMsg respMsg = PlatformAPI.ShareVideoList("YOUR_UPLOAD_USER_TOKEN", mUserName);
						 jsnShareInfo = respMsg.getJson();
						 if (jsnShareInfo != null){
							  // guests may share at most 30 items before they must log in
							  if(jsnShareInfo.getInt("total")>=30){
								  msg.arg1 = 1;
							  }else {
								  msg.arg1 = 0;
							  }
						 }
					}else {
						msg.arg1 = 0;
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					msg.arg1 = 2;
				}finally{
				    mhandler.sendMessage(msg);
				}
				
			}
			
		}
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
			// Reloads assets, hides the refresh indicator, and restores the empty message if
			// nothing was found.
			mAssetList = DataProvider.getInstance(this).getAssets();
			mClusterAdapter.updateSrcAsset(mAssetList);
			mClusterAdapter.notifyDataSetChanged();
			mPullToRefreshStickyGridHeadersGridView.onRefreshComplete();
			
			if(mClusterAdapter.getCount()==0){
				mInfoText.setText("您的媒体库中没有任何内容");
				mInfoButton.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
			// Pull-up has nothing to load; completing the refresh just hides the indicator.
			mPullToRefreshStickyGridHeadersGridView.onRefreshComplete();
		}
		@Override
		public void onGroupCheckedChange(int groupPosition,boolean isChecked) {
			// A group header toggle enters edit mode if needed, then applies to the whole group;
			// even after a cap failure the title is updated to the count the adapter reports.
			if (mClickPattern==CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
				mClickPattern=CLICKPATTERN.ECLICKPATTERN_EDIT;		
	                mActionMode = startActionMode(mActionModeCallback);
	                mActionMode.setTitle("0个被选中");
	            }
			if (mClickPattern==CLICKPATTERN.ECLICKPATTERN_EDIT) {
				
				boolean isOk = mClusterAdapter.changeGroupStates(groupPosition,isChecked);
				if(!isOk){
					Toast.makeText(this, "分享数最大为200", Toast.LENGTH_SHORT).show();
				}
				if (mActionMode!=null) {
					mActionMode.setTitle(mClusterAdapter.getCheckedCount() + "个被选中");
				}
			}
			
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// While the adapter's smart-cluster step is non-zero, a tap advances that step instead
			// of opening the item; at step 0 the item's data is shown in DisplayActivity.
			if (mClusterAdapter.getSmartClusterStep()!=0) {
				mClusterAdapter.go2NextStep(mGridView);
				mClusterAdapter.notifyDataSetChanged();
			}else {
				Intent mIntent = new Intent(this,DisplayActivity.class);
				mIntent.putExtra("data", mClusterAdapter.getItem(position).data);
				startActivity(mIntent);
			}
			
		}
		@Override
		public void onCheckBoxChange(final int position) {
			    // unchecked video: open the trimmer before selecting it
			    if (!mClusterAdapter.isItemChecked(position) && mClusterAdapter.getItem(position).mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
					// The cut limit comes from the project; MV projects set it to 10000 ms in
					// CreateFragment.
					long msecCutLengthLimit = project.getMsecVideoCutLimit();
					Intent mIntent = new Intent(this,TrimVideoActivity.class);
					mIntent.putExtra("Position", position);
					mIntent.putExtra("URL", mClusterAdapter.getItem(position).data);
					mIntent.putExtra("Limit", msecCutLengthLimit);
					startActivityForResult(mIntent, 1);
				}
			    else if(mClusterAdapter.isItemChecked(position) && mClusterAdapter.getItem(position).mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ){
					
			    	 String[] items={"重新选取","取消选择"};
	                	 new  AlertDialog.Builder(this)
	                	.setItems(items, new DialogInterface.OnClickListener(){

						     public void onClick(DialogInterface dialog, int which) {
							      switch (which) {
						
							      case 0:	
								      long msecCutLengthLimit = project.getMsecVideoCutLimit();
								      Intent mIntent = new Intent(ClusterActivity.this,TrimVideoActivity.class);
								      mIntent.putExtra("Position", position);
								      mIntent.putExtra("URL", mClusterAdapter.getItem(position).data);
								      mIntent.putExtra("Limit", msecCutLengthLimit);
								      startActivityForResult(mIntent, 2);
								      break;
						   
							      case 1:
									if (mClickPattern==CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
										mClickPattern=CLICKPATTERN.ECLICKPATTERN_EDIT;		
						                mActionMode = startActionMode(mActionModeCallback);
						                mActionMode.setTitle("0个被选中");
						            }
									
									boolean isOk = mClusterAdapter.changeItemStates(position);
									if(!isOk){
										Toast.makeText(ClusterActivity.this, "分享数最大为200", Toast.LENGTH_SHORT).show();
										return ;
									}else{							
										if (mActionMode!=null) {
											mActionMode.setTitle(mClusterAdapter.getCheckedCount() + "个被选中");
										}
									}
									break;
							      }
								}
		        	 	 }).show();
					}
				else {
					// Items that are not videos toggle at once, the same path a video takes after
					// its first trim.
					if (mClickPattern==CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
						mClickPattern=CLICKPATTERN.ECLICKPATTERN_EDIT;		
		                mActionMode = startActionMode(mActionModeCallback);
		                mActionMode.setTitle("0个被选中");
		            }
					
					boolean isOk = mClusterAdapter.changeItemStates(position);
					if(!isOk){
						Toast.makeText(this, "分享数最大为200", Toast.LENGTH_SHORT).show();
					}else{							
						if (mActionMode!=null) {
							mActionMode.setTitle(mClusterAdapter.getCheckedCount() + "个被选中");
						}
					}
				}
			
				
		}
	   }
