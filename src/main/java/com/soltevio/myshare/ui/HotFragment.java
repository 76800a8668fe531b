/*
 * Hosts two switchable panels: a JavaScript-enabled WebView showing the hot page, and a
 * pull-to-refresh list of activities fetched from the platform API. onCreateView builds both,
 * starts the first web load and the first LoadActivityInfoTask, and shows the web panel.
 * mCurrLayout records which panel is shown, so the error view's retry knows what to reload. A
 * broadcast registered between onStart and onStop is forwarded through mHandler, which refreshes
 * progress and reloads the web page. Links tapped inside the page open in WebActivity rather than
 * in the WebView, and each task's parsed result replaces the list before the adapter is notified.
 */
package com.soltevio.myshare.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.view.ErrorInfo;
import com.soltevio.myshare.view.ProgressInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 活动列表页的Fragment
 **/
public class HotFragment extends Fragment implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Whichever of mHotLayout or mActivityLayout is currently selected; selectWebPage sets it and
     * onClick reads it when retrying after an error.
     */
    private ViewGroup mCurrLayout;
    private ViewGroup mHotLayout;
    private ViewGroup mActivityLayout;

    private WebView mHotWebView;
    private ErrorInfo mErrorInfo;
    private ProgressBar mHotProgressBar;
    private ProgressInfo mProgressInfo;
    private ProgressDialog mProgressDialog;
    private HotFragmentBroadcastReceiver mBroadcastReceiver;
    private Context mContext;
    private Uri mHotUrl;
    private User mUser;
    private String mCurrUrl;// 用来过滤 当前活动 的链接 当前活动只传递url数值，不需要跳转到活动详情页
    private Handler mHandler;

    /**
     * Backing list shared with mActivityListAdapter. LoadActivityInfoTask changes it on the main
     * thread in onPostExecute and then notifies the adapter, and the pull handlers read its first
     * and last items to choose time bounds.
     */
    private List<ActivityObj> mActivityList = new ArrayList<ActivityObj>();
    private PullToRefreshListView mPullToRefreshListView;
    private ActivityViewHolder mActivityViewHolder;
    private ActivityListAdapter mActivityListAdapter;
    /**
     * Result code that, together with request code 200, makes onActivityResult reload the list.
     */
    private final static int ACTIVITY_MODIFY_OK = 111;

    /**
     * Holds the list view inside the pull-to-refresh wrapper and the header image added above its
     * rows.
     */
    private class ActivityViewHolder {
        public ListView mGrid;
        public ImageView mImage;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity();
        // HotFragmentHandlerCallback handles the messages sent from the broadcast receiver on the
        // thread that creates this Handler, which is the main thread here.
        mHandler = new Handler(new HotFragmentHandlerCallback());
        mUser = User.getInstance(mContext);
        View rootView = inflater.inflate(R.layout.fragment_hot, container,
                false);
        mHotLayout = (ViewGroup) rootView.findViewById(R.id.hot_layout);
        mActivityLayout = (ViewGroup) rootView
                .findViewById(R.id.activity_layout);

        mCurrLayout = mHotLayout;

        mHotProgressBar = (ProgressBar) rootView.findViewById(R.id.hot_progress);
        mHotWebView = (WebView) rootView.findViewById(R.id.hot_webview);

        WebSettings hotWebSettings = mHotWebView.getSettings();
        hotWebSettings.setJavaScriptEnabled(true);
        hotWebSettings.setSaveFormData(true);
        hotWebSettings.setDomStorageEnabled(true);
        mHotWebView.setWebChromeClient(new MyWebChromeClient());
        mHotWebView.setWebViewClient(new MyshareWebViewClient());
        // The query carries the user's nickname and icon URL, each percent-encoded with Uri.encode
        // so spaces or ampersands in them cannot break the query string; the handler callback
        // rebuilds the same URL.
        mHotUrl = Uri.parse(PlatformAPI.HOT_SERVER
                + "?" + "nickname=" + Uri.encode(mUser.getNickName()) + "&"
                + "headimgurl=" + Uri.encode(mUser.getUserIcon()) + "&"
                + "opentype=" + "xiaoqiao");
        mHotWebView.loadUrl(mHotUrl.toString());

        mActivityViewHolder = new ActivityViewHolder();
        View headerView = LayoutInflater.from(mContext).inflate(
                R.layout.header_acitivity, null);
        mPullToRefreshListView = (PullToRefreshListView) rootView
                .findViewById(R.id.activity_gridview);
        mActivityViewHolder.mImage = (ImageView) headerView
                .findViewById(R.id.activity_header_image);

        mActivityViewHolder.mGrid = mPullToRefreshListView.getRefreshableView();
        // The header is added before setAdapter below, so the header image appears as the first
        // row above the activities.
        mActivityViewHolder.mGrid.addHeaderView(headerView);
        mPullToRefreshListView.setOnRefreshListener(this);

        mActivityListAdapter=new ActivityListAdapter(this, mActivityList);
        mActivityViewHolder.mGrid.setAdapter(mActivityListAdapter);
        ViewGroup.LayoutParams params = mActivityViewHolder.mImage
                .getLayoutParams();
        params.width = getActivity().getWindowManager().getDefaultDisplay()
                .getWidth();
        // The header height follows the screen width at a fixed ratio; for example, a display 1080
        // pixels wide gives a height of 384 pixels.
        params.height = (int) (params.width * 0.35555555555555557);
        mActivityViewHolder.mImage.setLayoutParams(params);
        // Task arguments are activity ID, range, comparison symbol and time; this first load
        // passes an empty ID, range 0-10, ">=" and time "0".
        new LoadActivityInfoTask().execute(new String[] { "", "0-10", ">=","0" });
        // ProgressInfo and ErrorInfo are built from the inflated root view, so they are created
        // after inflation; clicks on mErrorInfo come back to onClick.
        mProgressInfo = new ProgressInfo(rootView, DataProvider.getInstance(
                mContext).getWorksList());
        mErrorInfo = new ErrorInfo(rootView);
        mErrorInfo.setImage(R.drawable.refresh);
        mErrorInfo.setOnClickListener(this);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Starts with the web panel visible and the list hidden.
        selectWebPage(R.id.hot_layout);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is created and registered on every start and unregistered on stop, so
        // updates arrive only while the fragment is started.
        mBroadcastReceiver = new HotFragmentBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    public class HotFragmentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the share-list update action is forwarded; the intent travels as the message
            // object, but the callback does not read it.
            if (intent.getAction().equals(
                    MessageDef.RESPONSE_UPDATE_SHARELIST.getName())) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        MessageDef.RESPONSE_UPDATE_SHARELIST.getIndex(),
                        intent));
            }
        }
    }

    public class HotFragmentHandlerCallback implements
            Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Returns true only for the update message, telling the Handler the message was
            // consumed.
            boolean ret = false;
            if (msg.what == MessageDef.RESPONSE_UPDATE_SHARELIST.getIndex()) {
                // Rebuilds the URL from the User singleton, so a changed nickname or icon shows up
                // in the reloaded page.
                mProgressInfo.updateProgress();
                mHotUrl = Uri.parse(PlatformAPI.HOT_SERVER
                        + "?" + "nickname=" + Uri.encode(mUser.getNickName()) + "&"
                        + "headimgurl=" + Uri.encode(mUser.getUserIcon()) + "&"
                        + "opentype=" + "xiaoqiao");
                mHotWebView.loadUrl(mHotUrl.toString());
                ret = true;
            }
            return ret;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Retry after a load failure: hides the error view, shows the panel that was current again
        // and repeats that panel's load. The list reload restarts from range 0-10 with ">=" and
        // time "0", and the spinner dialog stays up until onPostExecute dismisses it.
        case R.id.error_image:
            mErrorInfo.setVisibility(View.GONE);
            if (mCurrLayout == mHotLayout) {
                mHotLayout.setVisibility(View.VISIBLE);
                mHotWebView.loadUrl(mHotUrl.toString());
            } else if (mCurrLayout == mActivityLayout) {
                mActivityLayout.setVisibility(View.VISIBLE);
                new LoadActivityInfoTask().execute(new String[] { "", "0-10",">=" ,"0"});
                mProgressDialog.show();
            }
            break;
        }
    }

    /**
     * Shows the panel matching the given layout ID and hides the other one; an unknown ID changes
     * nothing.
     */
    public void selectWebPage(int id) {
        switch (id) {
        case R.id.hot_layout:
            mHotLayout.setVisibility(View.VISIBLE);
            mActivityLayout.setVisibility(View.GONE);
            mCurrLayout = mHotLayout;
            break;
        case R.id.activity_layout:
            mHotLayout.setVisibility(View.GONE);
            mActivityLayout.setVisibility(View.VISIBLE);
            mCurrLayout = mActivityLayout;
            break;
        }
    }

    public class MyshareWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CDVLog.i("HotFragment shouldOverrideUrlLoading = ", view
                    + " URL: " + url);
            // 与已记录的 URL 相同时不再跳转
            if (url.equals(mCurrUrl)) {
            } else {
                // 保存页面的 第一次加载的URL
                if (TextUtils.isEmpty(mCurrUrl)) {
                    mCurrUrl = url;
                }
                Intent intent = new Intent(getActivity()
                        .getApplicationContext(), WebActivity.class);
                intent.setData(Uri.parse(url));
                startActivityForResult(intent, 0);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            mErrorInfo.setVisibility(View.VISIBLE);
            mHotLayout.setVisibility(View.GONE);
            mActivityLayout.setVisibility(View.GONE);
            mErrorInfo.setText("加载失败/点击重试");
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mHotProgressBar.setProgress(newProgress);

            if (newProgress == 100) {
                mHotProgressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every return, so the next link from the page is recorded again.
        mCurrUrl = null;
        if (requestCode == 200 && resultCode == ACTIVITY_MODIFY_OK) {
            String time="0";
            // Uses the create time of the last item, or "0" when the list is empty. The range
            // covers the current list size, so 7 items give "0-7".
            if(mActivityList!=null && mActivityList.size()>0){
                time=String.valueOf(mActivityList.get(mActivityList.size()-1).getActivityInfo().mCreateTime);
            }
            new LoadActivityInfoTask().execute(new String[] { "", String.format("0-%s",mActivityList.size()),">=",time  });
            mProgressDialog.show();
        }
    }
    /**
     * Fetches activities with their links off the main thread and rebuilds mActivityList from the
     * JSON in onPostExecute. The symbol is kept in a field because onPostExecute uses it to decide
     * where the batch goes.
     */
    private class LoadActivityInfoTask extends
            AsyncTask<String, Integer, ResponseMsg> {
        private String mActivityID;
        private String mSymbol;

        @Override
        protected ResponseMsg doInBackground(String... params) {
            mActivityID = params[0];
            String limit = params[1];
            mSymbol = params[2];
            String time=params[3];
            String token = "YOUR_ACCESS_TOKEN";
            // Returns the platform API response; onPostExecute checks its status and JSON.
            return PlatformAPI.getActivityInfoIncludingLink(
                    token, mActivityID, mUser.getUserID(), limit, mSymbol,time);
        }

        @Override
        protected void onPostExecute(ResponseMsg rspMsg) {
            // Any status other than 200 shows a server error toast; a 200 response without an
            // "activity" key leaves the list untouched.
            if (rspMsg.getHttpStatus() == HttpStatus.SC_OK) {
                JSONObject jsonResponse = rspMsg.getJson();
                if (jsonResponse != null && jsonResponse.has("activity")) {
                    try {
                        JSONArray activityList = jsonResponse
                                .getJSONArray("activity");
                        List<ActivityObj> activityObjLinkList = new ArrayList<ActivityObj>();
                        // Each activity needs all seven string keys. getString throws
                        // JSONException for a missing key, which abandons the whole batch and
                        // leaves mActivityList as it was.
                        for (int i = 0; i < activityList.length(); i++) {
                            JSONObject activityItem = activityList
                                    .getJSONObject(i);
                            String activityId = activityItem.getString("id");
                            String activitytitle = activityItem
                                    .getString("name");
                            String activityDescribute = activityItem
                                    .getString("introduction");
                            String activitycount = activityItem
                                    .getString("joinedcount");
                            String activitydetailurl = activityItem
                                    .getString("activitydetailurl");
                            String activityimageuri = activityItem
                                    .getString("bigiconuri");
                            String createTime = activityItem
                                    .getString("createtime2");
                            ActivityInfo activityInfo = new ActivityInfo(
                                    activityId, activitytitle,
                                    activityDescribute, activitycount,
                                    activitydetailurl, activityimageuri,
                                    createTime);
                            List<Work> linkInfoList = new ArrayList<Work>();
                            // "linkinfo" is optional; an activity without it gets an empty link
                            // list.
                            if (activityItem.has("linkinfo")) {
                                JSONArray linkInfoListJson = activityItem
                                        .getJSONArray("linkinfo");
                                for (int j = 0; j < linkInfoListJson.length(); j++) {
                                    JSONObject linkInfoJson = linkInfoListJson
                                            .getJSONObject(j);
                                    String linkUrl = linkInfoJson
                                            .getString("linkurl");
                                    String createTime2 = linkInfoJson
                                            .getString("createtime2");
                                    String readCount = linkInfoJson
                                            .getString("readcount");
                                    String headImgUrl = linkInfoJson
                                            .getString("headimgurl");
                                    String nickName = linkInfoJson
                                            .getString("nickname");
                                    String userId = linkInfoJson
                                            .getString("userid");
                                    String imgUrl = linkInfoJson
                                            .getString("thumb");
                                    String imgUrlWidth = linkInfoJson
                                            .getString("thumbwidth");
                                    String imgUrlHeight = linkInfoJson
                                            .getString("thumbheight");
                                    // Thumbnail width and height arrive as strings and are parsed
                                    // to integers; createtime2 is parsed as a long for the
                                    // ShareAsset.
                                    ThumbInfo thumbInfo = new ThumbInfo(
                                            imgUrl,
                                            Integer.valueOf(imgUrlWidth),
                                            Integer.valueOf(imgUrlHeight));
                                    OwnerInfo ownerInfo = new OwnerInfo(userId,
                                            headImgUrl, nickName);
                                    LinkInfo linkInfo = new LinkInfo(
                                            readCount, "0", linkUrl, "", null);
                                    ShareAsset tempLinkInfo = new ShareAsset(
                                            Long.parseLong(createTime2), "", "",
                                            "", linkInfo, "all");
                                    tempLinkInfo.SetThumbInfo(thumbInfo);
                                    tempLinkInfo.SetOwnerInfo(ownerInfo);
                                    tempLinkInfo.SetWorkState(Work.EWorkState.EWorkStateNormalShare);
                                    linkInfoList.add(tempLinkInfo);

                                }
                            }

                            ActivityObj activityObjLink = new ActivityObj(
                                    activityInfo, linkInfoList);
                            activityObjLinkList.add(activityObjLink);

                        }
                        // This batch replaces the list: ">=" and "<=" both put the batch into the
                        // emptied list, and any other symbol leaves it empty.
                        mActivityList.clear();
                        if(mSymbol.equals(">=")){
                            mActivityList.addAll(0, activityObjLinkList);
                        }else if(mSymbol.equals("<=")){
                            mActivityList.addAll(activityObjLinkList);
                        }
                    } catch (JSONException e) {
                        // getActivity() is null once the fragment has been detached, so the toast
                        // is skipped then.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "数据解析错误！",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "服务器错误！",
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Runs on every outcome, so the pull indicator and progress dialog are always closed
            // and the adapter sees the current list.
            mActivityListAdapter.notifyDataSetChanged();
            mPullToRefreshListView.onRefreshComplete();
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down asks for ">=" the last item's create time, with a range ten longer than the
        // current list; with 10 items the range is "0-20".
        String time="0";
        if(mActivityList!=null && mActivityList.size()>0){
            time=String.valueOf(mActivityList.get(mActivityList.size()-1).getActivityInfo().mCreateTime);
        }
        new LoadActivityInfoTask().execute(new String[] { "", String.format("0-%s",mActivityList.size()+10),">=",time });
        
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up uses the first item's create time with "<=" and the same range of current size
        // plus ten.
        String time="0";
        if(mActivityList!=null && mActivityList.size()>0){
            time=String.valueOf(mActivityList.get(0).getActivityInfo().mCreateTime);
        }
        new LoadActivityInfoTask().execute(new String[] { "", String.format("0-%s",mActivityList.size()+10),"<=",time });
    }
}
