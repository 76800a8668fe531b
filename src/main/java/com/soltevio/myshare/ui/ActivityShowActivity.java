/*
 * Shows one activity (a header with its picture, title, join count and description, and a
 * pull-to-refresh grid of works that joined it) and lets the user join it, make or share media for
 * it, or open a work. onCreate wires the header, grid, popup menu and spinner, then starts a
 * LoadActivityInfoTask. That task fills the header and merges fetched works into
 * mActivityLinkInfoList, the same list the adapter reads, so every change to it must be followed
 * by notifyDataSetChanged. Pull down fetches works newer than the first entry and prepends them;
 * pull up fetches works older than the last and appends them. Joining runs JoinAtivityTask after a
 * work is picked in ShareListActivity, and a successful join starts another load.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.ActivityInfo;
import com.soltevio.myshare.database.ActivityObj;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.LinkInfo;
import com.soltevio.myshare.database.OwnerInfo;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.ThumbInfo;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.utils.BigImageLoader;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.workflow.ProjectBean;
import com.soltevio.myshare.workflow.Workflow;
import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeaderGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShowActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<HeaderGridView>{

    private ActionBarEx mActionBarEx;
    private PullToRefreshHeaderGridView mPullToRefreshHeaderGridView;
    private ViewHolder mViewHolder;
    private ActivityShowAdapter mActivityShowAdapter;
    
    private ActivityObj mActivityObj;
    
    /**
     * Same list instance the adapter holds, kept newest-first by the prepend/append rule in
     * LoadActivityInfoTask, so edits here show in the grid after notifyDataSetChanged.
     */
    private List<Work> mActivityLinkInfoList = new ArrayList<Work>();
    
    private ProgressDialog mProgressDialog;
    private PopupWindow mPopupWindow;
    /**
     * Kept after the menu starts it so onActivityResult can forward unhandled results to it.
     */
    private Workflow workflow;
    
    private User mUser;
    
    private String mActivityId;
    private String mActivityTitle;
    
    /**
     * Result code read from WebActivity and also returned by this activity whenever a work joins
     * or leaves the activity.
     */
    private static final int ACTIVITY_MODIFY_OK = 111;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showactivity);
        
        mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
        mActionBarEx.setOnClickListener(this);
        mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setRightText(getResources().getString(R.string.activity_join_activity));
		mActionBarEx.setRightIcon(R.drawable.jion);
		mUser = User.getInstance(this);
		// Both extras are read without a check, so the launching intent must carry extras.
		mActivityId = getIntent().getExtras().getString("ActivityID");
		mActivityTitle=getIntent().getExtras().getString("ActivityTitle");
		
		mViewHolder = new ViewHolder();
		View headerview= LayoutInflater.from(this).inflate(R.layout.header_acitivityshow,null);
		mPullToRefreshHeaderGridView = (PullToRefreshHeaderGridView)findViewById(R.id.activityshow_gridview);
		mViewHolder.mImage = (ImageView)headerview.findViewById(R.id.activityshow_header_image);
		mViewHolder.mTitle = (TextView)headerview.findViewById(R.id.activityshow_header_title);
		mViewHolder.mCount = (TextView)headerview.findViewById(R.id.activityshow_header_count);
		mViewHolder.mDescription = (TextView)headerview.findViewById(R.id.activityshow_header_description);
		// The header view is added to the inner grid rather than to the pull-to-refresh wrapper.
		mViewHolder.mGrid = mPullToRefreshHeaderGridView.getRefreshableView();
		mViewHolder.mGrid.addHeaderView(headerview);
		mViewHolder.mGrid.setOnItemClickListener(this);
		
		mPullToRefreshHeaderGridView.setOnRefreshListener(this);
		
		
		mActivityShowAdapter = new ActivityShowAdapter(this, mActivityLinkInfoList);
		
		mViewHolder.mGrid.setAdapter(mActivityShowAdapter);
	    
		View view = LayoutInflater.from(this).inflate(R.layout.popmenu_activityshow, null);
		// 150 dp is converted to pixels for the popup width; the height wraps the menu content.
		mPopupWindow = new PopupWindow(view, (int)Utils.dp2px(150, this),ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// A non-null background is what lets the focusable, outside-touchable popup close on
		// outside taps on older platform versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.getContentView().findViewById(R.id.popmenu_mv).setOnClickListener(this);
		mPopupWindow.getContentView().findViewById(R.id.popmenu_share).setOnClickListener(this);
		mPopupWindow.getContentView().findViewById(R.id.popmenu_work).setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		
		// The first load asks for works newer than timestamp 0, which the task prepends to the
		// still-empty list; the dialog is closed by the task's onPostExecute.
		new LoadActivityInfoTask().execute(new String[]{mActivityId,">","0"});
		mProgressDialog.show();
    }
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.topLeftIcon:
            finish();
            break;
        case R.id.topRightText:
        case R.id.topRightIcon:
        	// The offsets pin the popup near the top-right of the grid: with a 1080x1800 grid and
        	// a 450 px popup, x = 1080-450-5 = 625 and y = -1800+5 = -1795, moving it from below
        	// the grid up to its top edge.
        	mPopupWindow.showAsDropDown(mPullToRefreshHeaderGridView,mPullToRefreshHeaderGridView.getWidth()-mPopupWindow.getWidth()-5, 0-mPullToRefreshHeaderGridView.getHeight()+5);
        	break;
        case R.id.popmenu_mv:
        	// Making a video limits each cut to 10 seconds and tags the project with this activity
        	// id.
        	workflow = DataProvider.getInstance(this).createWorkflow(this, Workflow.MAKE_MV);
			ProjectBean projectBean = new ProjectBean();
			projectBean.setMsecVideoCutLimit(10 * 1000);
			projectBean.setActivityID(mActivityId);
			workflow.setProject(projectBean);
			workflow.start();
			
        	mPopupWindow.dismiss();
        	break;
            
        case R.id.popmenu_share:
        	workflow = DataProvider.getInstance(this).createWorkflow(this, Workflow.SHARE_MEDIAS);
			projectBean = new ProjectBean();
			projectBean.setActivityID(mActivityId);
			workflow.setProject(projectBean);
			workflow.start();
        	mPopupWindow.dismiss();
            break;
        case R.id.popmenu_work:
        	
        	// Request 100 returns the chosen work's LinkID, handled in onActivityResult.
        	startActivityForResult(new Intent(this, ShareListActivity.class), 100);
        	mPopupWindow.dismiss();
        	break;
        default:
            break;
    }
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the grid header
		if(position !=0 )	{
			Intent intent=new Intent(this,WebActivity.class);
			// The work's URL is opened with the current user's nickname and avatar URL appended as
			// encoded query parameters.
			intent.setData(
	    			Uri.parse(
	    				((Work)parent.getAdapter().getItem(position)).GetLinkInfo().mURL+
	    				"?nickname="+Uri.encode(User.getInstance(this).getNickName())+
	    				"&headimgurl="+Uri.encode(User.getInstance(this).getUserIcon())+
	    				"&opentype=xiaoqiao"));
			// The activity id extra is only attached when the signed-in user owns the tapped work.
			if(User.getInstance(this).getUserID().equals(((Work)parent.getAdapter().getItem(position)).GetOwnerInfo().mUserID)){
				intent.putExtra("activityId", mActivityId);
			}
			startActivityForResult(intent, 200);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A work chosen in ShareListActivity is joined; the dialog shown here is dismissed by the
		// load task the join triggers on success, or by the join task on failure.
		case 100:
			if(resultCode == Activity.RESULT_OK){
				String linkID = data.getExtras().getString("LinkID");
				mProgressDialog.show();
				new JoinAtivityTask().execute(new String[]{linkID});
			}
			break;
		case 200:
			// WebActivity reported the work left the activity, so the entry whose URL yields the
			// returned LinkID is removed, and the same data is passed back to this screen's
			// caller.
			if(resultCode == ACTIVITY_MODIFY_OK){
	            String linkID = data.getExtras().getString("LinkID");
	            mProgressDialog.show();
	            Work work = null;
	            for(Work item : mActivityLinkInfoList){
	            	if(Utils.getLinkId(item.GetLinkInfo().mURL).equals(linkID)){
	            		work = item;
	            		break;
	            	}
	            }
	          
	           if(work != null){
	            	mActivityLinkInfoList.remove(work);
	            	mActivityShowAdapter.notifyDataSetChanged();
	            }
	           mProgressDialog.dismiss();
	            setResult(ACTIVITY_MODIFY_OK, data);
			}
			break;
		default:
			// Other request codes belong to the running workflow, if one was started from the
			// menu.
			int rc = 0;
			if (workflow != null) {
				rc = workflow.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<HeaderGridView> refreshView) {
		// "0" means no entries are loaded yet, which asks for everything newer than time 0.
		String createTime = "0";
		if(mActivityLinkInfoList != null){
			// The first entry is the newest, so its create time is the lower bound for newer
			// works.
			if(mActivityLinkInfoList.size()>0)createTime=String.valueOf(mActivityLinkInfoList.get(0).GetCreateTime());
		}
		new LoadActivityInfoTask().execute(new String[]{mActivityId, ">", createTime});
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
		String createTime = "0";
		if(mActivityLinkInfoList != null){
			// The last entry is the oldest, so its create time with "<" pages backward; for
			// example a last time of 1500 asks for works created before 1500, which are appended.
			if(mActivityLinkInfoList.size()>0)createTime=String.valueOf(mActivityLinkInfoList.get(mActivityLinkInfoList.size()-1).GetCreateTime());
		}
		new LoadActivityInfoTask().execute(new String[]{mActivityId, "<", createTime});
	}
	
	
	/**
	 * Params are activity id, comparison symbol (">" or "<") and create-time bound; the request
	 * asks for range "0-10".
	 */
	private class LoadActivityInfoTask extends AsyncTask<String, Integer, ResponseMsg>{

		String mSymbol;
		@Override
		protected ResponseMsg doInBackground(String... params) {
			String activityID = params[0];
			String symbol = params[1];
			String timesTamp = params[2];
			// Stored so onPostExecute knows whether to prepend or append; AsyncTask makes this
			// write visible to the UI thread.
			mSymbol = symbol;
				
			return PlatformAPI.getActivityInfoIncludingLink(
					"ACCESS_TOKEN_PLACEHOLDER",
					activityID,
					mUser.getUserID(),
					"0-10",
					symbol,
					timesTamp);
		}
		
		/**
		 * Runs on the UI thread; the header is rebuilt from each response, and the list only
		 * changes when "linkinfo" is present.
		 */
		protected void onPostExecute(ResponseMsg result) {
			if(result.getHttpStatus() == HttpStatus.SC_OK){
				
				JSONObject  jsonObject = result.getJson();
				if(jsonObject != null){
					try {
						// Only the first element of the "activity" array is read.
						JSONObject activityJsonObject = jsonObject.getJSONArray("activity").getJSONObject(0);
						String id = activityJsonObject.getString("id");
						String title = activityJsonObject.getString("name");
						String description = activityJsonObject.getString("introduction");
						String count = activityJsonObject.getString("joinedcount");
						String url = activityJsonObject.getString("activitydetailurl");
						String thumbURL = activityJsonObject.getString("bigiconuri");
						String createTime2 = activityJsonObject.getString("createtime2");
						
						ActivityInfo activityInfo = new ActivityInfo(id, title, description, count, url, thumbURL,createTime2);
						
						List<Work> activityLinkInfoList = new ArrayList<Work>();
						
						if(activityJsonObject.has("linkinfo")){
							JSONArray linkinfoJsonArray = activityJsonObject.getJSONArray("linkinfo");
							
							for(int j =0; j<linkinfoJsonArray.length(); j++){
								JSONObject linkJsonObject = linkinfoJsonArray.getJSONObject(j);
								
								String linkUrl = linkJsonObject.getString("linkurl");
								String createTime = linkJsonObject.getString("createtime2");
								String readCount = linkJsonObject.getString("readcount");
								String headImgUrl = linkJsonObject.getString("headimgurl");
								String nickName = linkJsonObject.getString("nickname");
								String userID = linkJsonObject.getString("userid");
								String thumb = linkJsonObject.getString("thumb");
								String thumbWidth = linkJsonObject.getString("thumbwidth");
								String thumbHeight = linkJsonObject.getString("thumbheight");
								
								// Thumb sizes arrive as strings and are parsed to integers here.
								ThumbInfo thumbInfo = new ThumbInfo(thumb,Integer.valueOf(thumbWidth),Integer.valueOf(thumbHeight));
							    OwnerInfo ownerInfo = new OwnerInfo(userID, headImgUrl, nickName);
							    LinkInfo linkInfo = new LinkInfo(readCount, "0", linkUrl, "", null);
							    // The create time parsed here is what the pull handlers later use
							    // as paging bounds.
							    ShareAsset activityLinkInfo = new ShareAsset(Long.parseLong(createTime),"", "", "", linkInfo, "all");
							    activityLinkInfo.SetThumbInfo(thumbInfo);
							    activityLinkInfo.SetOwnerInfo(ownerInfo);
							    activityLinkInfo.SetWorkState(Work.EWorkState.EWorkStateNormalShare);
							    
							    activityLinkInfoList.add(activityLinkInfo);
							}
							// ">" results are newer than everything loaded and go to the front;
							// "<" results are older and go to the end, keeping the list
							// newest-first.
							if(mSymbol.equals(">")){
								mActivityLinkInfoList.addAll(0, activityLinkInfoList);
							}else if(mSymbol.equals("<")){
								mActivityLinkInfoList.addAll(activityLinkInfoList);
							}					
						}
						
						
						// Wraps the shared list, so it always reflects the merged entries.
						mActivityObj = new ActivityObj(activityInfo,mActivityLinkInfoList);
						
						// header image spans the screen width at a 36:17 ratio
						ViewGroup.LayoutParams params = mViewHolder.mImage.getLayoutParams();
						params.width=getWindowManager().getDefaultDisplay().getWidth();
						// Height is 17/36 of the display width, e.g. 1080 px wide gives 510 px
						// high.
						params.height=(int) ((double)17/36*params.width);
						mViewHolder.mImage.setLayoutParams(params);
						BigImageLoader.getInstance(ActivityShowActivity.this).displayImage(mActivityObj.getActivityInfo().mThumbURL, mViewHolder.mImage);
						mViewHolder.mTitle.setText(mActivityObj.getActivityInfo().mTitle);
						mViewHolder.mDescription.setText(Html.fromHtml(mActivityObj.getActivityInfo().mDescription));
						// The join count is wrapped in blue HTML font markup inside the fixed
						// sentence.
						mViewHolder.mCount.setText(Html.fromHtml(String.format("共<font color='#0099FF'>%s</font>个活动作品", mActivityObj.getActivityInfo().mCount)));
						
					} catch (JSONException e) {
						// Any missing or mistyped JSON field aborts parsing of the whole response
						// and leaves the list as it was.
						Toast.makeText(ActivityShowActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}else{
				Toast.makeText(ActivityShowActivity.this, "服务器错误！", Toast.LENGTH_SHORT).show();
				
			}
			// Runs for success and failure alike, so the refresh indicator and dialog always
			// close.
			mActivityShowAdapter.notifyDataSetChanged();
			mPullToRefreshHeaderGridView.onRefreshComplete();
			mProgressDialog.dismiss();
			
		}
	}

	/**
	 * Joins the work with the given LinkID to this activity using the user's token.
	 */
	private class JoinAtivityTask extends AsyncTask<String,Integer,ResponseMsg>{

		private String mLinkID = null;
		@Override
		protected ResponseMsg doInBackground(String... params) {
			mLinkID = params[0];
			return PlatformAPI.joinActivity(
					mUser.getAccessToken(),
					mActivityId,
					mLinkID,
					mUser.getUserID());
		}
		
		@Override
		protected void onPostExecute(ResponseMsg result) {
			if(result.getHttpStatus() == HttpStatus.SC_OK){
				// After a join, the new work is fetched as newer than the current first entry, and
				// that load closes the dialog.
				String createTime = "0";
				if(mActivityLinkInfoList != null){
					if(mActivityLinkInfoList.size()>0)createTime=String.valueOf(mActivityLinkInfoList.get(0).GetCreateTime());
				}
				new LoadActivityInfoTask().execute(new String[]{mActivityId, ">", createTime});
				
				// The local copy of the work also records the activity so other screens see the
				// membership without reloading; any exception from the lookup, cast or list add is
				// caught so the result below is still set.
				Work work = DataProvider.getInstance(ActivityShowActivity.this).getWorkByID(mLinkID);
				try{
				((ShareAsset)work).GetLinkInfo().mActivityInfoList.add(new ActivityInfo(mActivityId,mActivityTitle,"","","","",""));
				}catch(Exception e)
				{
					e.printStackTrace();
					
				}
				Intent resultIntent = new Intent();
				resultIntent.putExtra("ActivityID", mActivityId);
				resultIntent.putExtra("LinkID", mLinkID);
				// Tells the caller which activity and work changed.
				setResult(ACTIVITY_MODIFY_OK, resultIntent);
			}else if(result.getHttpStatus() == HttpStatus.SC_NOT_FOUND){
				mProgressDialog.dismiss();
				String error_msg = "加入失败！";
				try {
					// A 404 carries a server message in "error_msg"; if it can't be read the
					// default text is shown.
					error_msg = result.getJson().getString("error_msg");
				} catch (JSONException e) {
				}
				Toast.makeText(ActivityShowActivity.this, error_msg, Toast.LENGTH_SHORT).show();

			}else{
				mProgressDialog.dismiss();
				Toast.makeText(ActivityShowActivity.this, "加入失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Holds the header's views, filled once in onCreate.
	 */
	private class ViewHolder{
		public ImageView mImage;
		public TextView mTitle;
		public TextView mDescription;
		public TextView mCount;
		public HeaderGridView mGrid;
	}
	
}
