/*
 * Shows the web page named by the intent's data URL in a WebView with JavaScript, DOM storage and
 * saved form data turned on. The activity exposes itself to page script as "javatojs". Sharing
 * loads the page's getPageInfo() script. ReportPageInfo is the method page script calls with a
 * title, content and image, and it shares the URL without its query. When an activityId extra is
 * present, the right icon opens a popup with share and exit actions. Exit calls
 * PlatformAPI.exitActivity on a background task and, on HTTP 200, drops that activity from the
 * cached link info and sets a result. Network-state broadcasts pause or resume the WebView, and a
 * page's full-screen view is swapped in for the WebView.
 */
package com.soltevio.myshare.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.ActivityInfo;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.onekeyshare.OneKeyShare;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.ActionBarEx;

import java.util.List;

import org.apache.commons.httpclient.HttpStatus;

@SuppressLint("JavascriptInterface")
public class WebActivity extends ActionBarActivity implements View.OnClickListener {
	private ActionBarEx mActionBarEx;
	private ProgressBar mProgressBar;
	private WebView mWebView;
	/**
	 * The full-screen view the page supplies. While it is not null, inCustomView reports true and
	 * back closes that view.
	 */
	private View myView = null;
	private WebChromeClient.CustomViewCallback myCallback = null;
	private MyWebChromeClient mWebChromeClient = null;
	private String mUrl = null;
	private String mActivityId;
	private PopupWindow mPopupWindow;
	private Conf mConf;
	private User mUser;
	private MsgReceiver mMsgReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * A custom result code of 111 rather than RESULT_OK, so callers must check for this value.
	 */
	private static final int ACTIVITY_MODIFY_OK = 111 ;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		Intent intent = getIntent();
		mUrl = intent.getDataString();
		mActivityId = intent.getStringExtra("activityId");
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle("");
		// With no activity ID, the right side becomes a share text button. Otherwise it becomes
		// the icon that opens the popup menu.
		if (TextUtils.isEmpty(mActivityId))
			mActionBarEx.setRightText(getResources().getString(R.string.share));
		else
			mActionBarEx.setRightIcon(R.drawable.more);
		
		//右上角弹出菜单
        View layout = LayoutInflater.from(this).inflate(R.layout.popmenu_web, null);
        // The width is 150 dp converted to pixels. The height wraps the menu's content.
        mPopupWindow = new PopupWindow(layout, (int)(Utils.dp2px(150, this)), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        // 加上这句，点击空白处依然可以让popwindow消失
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.getContentView().findViewById(R.id.popmenu_share).setOnClickListener(this);
        mPopupWindow.getContentView().findViewById(R.id.popmenu_exitactivity).setOnClickListener(this);

        mConf = Conf.getInstance(this);
        mUser = User.getInstance(this);
        
        mMsgReceiver = new MsgReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(MessageDef.BROADCAST_CHANGE_NETSTATE.getName());

		mProgressBar = (ProgressBar) findViewById(R.id.web_progress);
		mWebView = (WebView) findViewById(R.id.web_shareasset);
		mWebChromeClient = new MyWebChromeClient();
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.loadUrl(mUrl);
		// Page script can reach the @JavascriptInterface methods of this activity under the name
		// "javatojs".
		mWebView.addJavascriptInterface(this, "javatojs");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mWebView.onResume();
		// Registered in onResume and unregistered in onPause, so network changes are handled only
		// while the page is in the foreground.
		if (mMsgReceiver != null)
            registerReceiver(mMsgReceiver,mIntentFilter);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mWebView.onPause();
		if (mMsgReceiver != null)
            unregisterReceiver(mMsgReceiver);
	}
	
	public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            Log.e("onReceive", "onReceive");
            // On each network-state broadcast, Conf decides whether online preview is allowed. If
            // it is not, the WebView is paused; otherwise it is resumed.
            if (!mConf.IsPhySicalStateSupportJob(WebActivity.this, Conf.JOB_TYPE_PREVIEW_ONLINE)) 
            	mWebView.onPause();
            else
            	mWebView.onResume();
        }
    }
	
	@Override
	public void onBackPressed() {
		// Back first leaves full screen, then steps back through the WebView's history, and only
		// then closes the activity.
		if (inCustomView())
			hideCustomView();
		else if (mWebView.canGoBack())
			mWebView.goBack();
		else
			super.onBackPressed();
	}

	public boolean inCustomView() {
		return myView != null;
	}

	public void hideCustomView() {
		
		mWebChromeClient.onHideCustomView();
	}
	
	private void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void quitFullScreen() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the FLAG_FULLSCREEN bit and keeps the other window flags.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			mProgressBar.setProgress(newProgress);

			// At 100 percent the bar is hidden for good. Later page loads do not show it again.
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		// 触发该函数时，可调用onHideCustomView隐藏全屏
		public void onShowCustomView(View view, CustomViewCallback callback) {
			setFullScreen();
			getActionBar().hide();
			
			// If a callback is already held, that callback is told its view was hidden and then
			// dropped, and the new view is not added.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
			}else {
				ViewGroup parent = (ViewGroup) mWebView.getParent();
				// The custom view takes the WebView's place in the same parent, so the layout
				// keeps its position.
				parent.removeView(mWebView);
				parent.addView(view);

				myView = view;
				myCallback = callback;
			}
		}

		// 该函数隐藏全屏
		public void onHideCustomView() {
			quitFullScreen();
			getActionBar().show();

			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				// Reverses the swap in onShowCustomView. Clearing myView makes inCustomView false
				// again.
				parent.addView(mWebView);
				myView = null;
				myCallback = null;
			}
		}
	}

	protected boolean onShare() {
		// Runs getPageInfo() inside the page. The share itself happens in ReportPageInfo.
		mWebView.loadUrl("javascript:getPageInfo()");
		return true;
	}
	
	@JavascriptInterface
	public void ReportPageInfo(String Title, String Content, String ImgSrc){
		CDVLog.i("HotShowActivity ReportPageInfo = ", Title + " : " + Content
				+ " : " + ImgSrc + " : " + mUrl);
		OneKeyShare oneKeyShare = new OneKeyShare();
		oneKeyShare.ShareExistentURL(mUrl.split("\\?")[0], Title, Content, ImgSrc,
				getApplicationContext());
	}

	@Override
	public void onClick(View v) {
		String[] pathSegments = null; 
		switch(v.getId()){
		case R.id.topLeftIcon:
			finish();
			break;
			
		case R.id.topRightIcon:
			// showAsDropDown places the popup below the anchor's bottom-left corner, and the
			// offsets move it to the top-right. For example, with a 1080×1600 WebView and a
			// 450-pixel popup, x = 1080 − 450 − 5 = 625 and y = −1600 + 5 = −1595.
			mPopupWindow.showAsDropDown(mWebView,
                    mWebView.getWidth()-mPopupWindow.getWidth()-5, 
                    0-mWebView.getHeight()+5);
			break;
			
		case R.id.popmenu_share:
			onShare();
			mPopupWindow.dismiss();
			break;
			
		case R.id.popmenu_exitactivity:
			// The link ID is the last path segment of the URL, without query
			pathSegments = mUrl.split("\\?")[0].split("/");
			String linkID = pathSegments[pathSegments.length - 1];
			// The argument order must match doInBackground, which reads the activity ID first and
			// then the link ID.
			new WebAsyncTask().execute(mActivityId, linkID);
			mPopupWindow.dismiss();
			break;
			
		case R.id.topRightText:
			onShare();
			break;
		}
	}
	
	private class WebAsyncTask extends
			AsyncTask<String, Integer, ResponseMsg> {
		private String mLinkID;
		private String mActivityID;
		@Override
		protected ResponseMsg doInBackground (String... para) {
			mActivityID = para[0];
			mLinkID = para[1];
			
			// Runs off the UI thread, and the ResponseMsg is passed to onPostExecute on the UI
			// thread.
			return PlatformAPI.exitActivity("YOUR_ACCESS_TOKEN", mActivityID, mLinkID, mUser.getUserID());
		}
		
		@Override
		protected void onPostExecute(ResponseMsg result) {
			super.onPostExecute(result);
			if (result.getHttpStatus() == HttpStatus.SC_OK) {
				// The cached work is looked up by link ID. Any failure while reading its link info
				// is caught, so the result and toast below still happen.
				Work work =DataProvider.getInstance(WebActivity.this).getWorkByID(mLinkID);
				try{
					List<ActivityInfo> mActivityInfoList= ((ShareAsset) work).GetLinkInfo().mActivityInfoList;
					ActivityInfo mActivityInfo = null;
					// If more than one item has the same ID, the last match is the one removed.
					for (ActivityInfo item : mActivityInfoList){
						if (item.mID.equals(mActivityID))
							mActivityInfo = item;
					}
					
					mActivityInfoList.remove(mActivityInfo);
				}catch(Exception e){
					e.printStackTrace();
				}
				Intent intent = new Intent();
				intent.putExtra("ActivityID", mActivityId);
				intent.putExtra("LinkID", mLinkID);
				// This only records the result. The caller receives it when this activity
				// finishes, for example through the back button.
				setResult(ACTIVITY_MODIFY_OK, intent);
				
				Toast.makeText(WebActivity.this, "退出成功！", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(WebActivity.this, "退出失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
