/*
 * Checks a server for a newer build of this app, asks the user, downloads the package file in a
 * background thread and opens the system installer on it. getInstance hands out one shared
 * manager; checkUpdate calls isUpdate, which fills mHashMap through getLatestVersionInfo and
 * compares the server version with the installed versionCode. Results reach the UI only as message
 * codes sent to mHandler. From there showNoticeDialog, DownloadAPKStart and the download thread
 * run in turn. The thread posts progress and a finish message, and the handler redraws the
 * notification and calls installApk.
 */
package com.soltevio.myshare.apkupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONObject;

public class UpdateManager {
    /**
     * Filled by getLatestVersionInfo under the keys versionid, name, terminaltype, version,
     * PackageType, versionname, updatelog, mustupdate and downloadurl; later steps read name,
     * version, versionname, updatelog and downloadurl from it, so key spelling must match on both
     * sides.
     */
    HashMap<String, String> mHashMap = new HashMap<String, String>();
    private int progress;
    private int Lastprogress = 0;
    private Context mContext;
    /**
     * Set by the notification's cancel receiver and read by the download loop once per chunk;
     * DownloadAPKStart clears it before each new download.
     */
    private boolean m_bcancelUpdate = false;
    /**
     * True only while downloadApkThread.run is executing; checkUpdate reads it so a second check
     * during a download shows a toast instead of offering the update again.
     */
    private boolean m_bUpdateDownLoading = false;
    /**
     * Stays null until the download thread sets it, so getApkFile and installApk depend on a
     * download having started first.
     */
    private String mSavePath;
    private Notification mNotification = null;
    private NotificationManager mNotificationManager = null;
    private BroadcastReceiver onClickReceiver = null;
    /**
     * Shared instance behind getInstance; its user is fixed by the first call, while its context
     * is replaced on every call.
     */
    private static UpdateManager mUpdateManager = null;
    
    Conf mconfig ;
    User mUser ;
    
    
    /**
     * Result codes of getLatestVersionInfo, kept apart from the Handler message codes, which reuse
     * some of the same numbers.
     */
    private static final int RES_OK = 0;
	private static final int RES_WIFIDISCONNECTED = 1;
	private static final int RES_SERVERNOWORK = 2;
	private static final int RES_FAILED = 3;
	
	/**
	 * Message codes for mHandler; with the CHECK_ codes below they run from 1 to 9, so every code
	 * the handler switches on is distinct.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	
	 /**
	  * The no-argument Handler binds to the Looper of the thread that creates the manager, so
	  * messages posted by the download thread are handled on that thread, where the dialog, toasts
	  * and notification are updated.
	  */
	 private Handler mHandler = new MHandler(this);
	 /**
	  * Holds the manager only through a WeakReference, so pending messages do not keep it
	  * reachable by themselves.
	  */
	 static class MHandler extends Handler {
		 WeakReference<UpdateManager> outerClass = null;
		 MHandler(UpdateManager manager){   
	            outerClass = new WeakReference<UpdateManager>(manager);  
	      }  
		 
       @Override  
       public void handleMessage(Message msg) {
    	    if(outerClass == null)	  
				return;  
            
  			UpdateManager theClass = outerClass.get();
            switch (msg.what) {
                // 正在下载 
            case  DOWNLOAD:
            	// Redraws only when the percentage has risen since the last redraw; the download
            	// loop sends DOWNLOAD once per 100 KB chunk, so repeated values are skipped
            	// instead of re-posting the notification.
            	if(theClass.progress > theClass.Lastprogress){
					theClass.mNotification.contentView.setProgressBar(R.id.notificationProgress, 100, theClass.progress, false);
	                theClass.mNotification.contentView.setTextViewText(R.id.notificationPercent, theClass.progress + "%");
	                theClass.mNotificationManager.notify(R.string.app_name, theClass.mNotification);
	                theClass.Lastprogress =  theClass.progress;	
	                System.out.println("syx progress Update");
				}	 
                break;
                // 下载完毕  
				case DOWNLOAD_FINISH:
					theClass.mNotification.contentView.setTextViewText(R.id.notificationTitle,
			        		theClass.mContext.getResources().getString(R.string.update_downloadCompleted));
			        theClass.mNotification.contentView.setTextViewText(R.id.notificationPercent, "100%");
			        theClass.mNotification.contentView.setViewVisibility(R.id.cancel, View.GONE);
					theClass.mNotificationManager.notify(R.string.app_name, theClass.mNotification);
					// 安装文件  
					theClass.installApk();
					break;
				case CHECK_NONEED_UPLOAD:
		        	Toast.makeText(theClass.mContext, R.string.update_no, Toast.LENGTH_LONG).show();
			        break;
				case CHECK_NEED_UPLOAD:
			        theClass.showNoticeDialog();
			        break;
					
				case CHECK_DOWNLOADING:
					Toast.makeText(theClass.mContext, theClass.mContext.getResources().getString(R.string.updating), Toast.LENGTH_LONG).show();
			        break;
					 
				case CHECK_UPDATE_NO_NET: 
		        	Toast.makeText(theClass.mContext, theClass.mContext.getResources().getString(R.string.physicalnetstate_noconnect), Toast.LENGTH_LONG).show();
			        break;
					
		        case CHECK_UPDATE_CANNOT_ACCESS_SERVER:
		        	Toast.makeText(theClass.mContext, theClass.mContext.getResources().getString(R.string.cloudserver_cannotaccess), Toast.LENGTH_LONG).show();
		        	break;
		        	
		        // Sent when the network check fails partway through a download; besides the toast
		        // it removes the progress notification.
		        case CHECK_UPDATE_NO_NET_CANCEL:
		        	Toast.makeText(theClass.mContext, theClass.mContext.getResources().getString(R.string.physicalnetstate_noconnect), Toast.LENGTH_LONG).show();
		        	theClass.mNotificationManager.cancel(R.string.app_name);
		        	break;
					
					
                default:  
                    break;  
            }  
        }  
	 }
	
	public UpdateManager(Context context,User in_User) {  
        this.mContext = context;
        this.mUser = in_User;
        mconfig = Conf.getInstance(mContext);
    }
	 
	 /**
	  * Lazily creates the single manager under the class lock; later calls only swap in the new
	  * context, so the User passed after the first call is ignored.
	  */
	 public static synchronized UpdateManager getInstance(Context context,User in_User) {
        if (mUpdateManager == null) {
        	mUpdateManager = new UpdateManager(context,in_User);
        }
        mUpdateManager.mContext = context;
        return mUpdateManager;	 
	 }
	
	 /**
	  * When the check finds a newer version, the dialog is posted through the handler rather than
	  * shown directly. When a download is already running, only an optional toast is posted.
	  */
	 public void checkUpdate(boolean in_bPopMsg) {
		 if(m_bUpdateDownLoading == true){
			 if(in_bPopMsg == true){
				 mHandler.sendEmptyMessage(CHECK_DOWNLOADING);
			 }		
		 }else{
			 if(isUpdate(in_bPopMsg)){
				 mHandler.sendEmptyMessage(CHECK_NEED_UPLOAD);
			    }
		 }
	 }
	 
	 private static final int CHECK_NEED_UPLOAD = 3;
	 private static final int CHECK_NONEED_UPLOAD = 4;
	 private static final int CHECK_HAS_NEW_UPDATE = 5;
	 private static final int CHECK_DOWNLOADING = 6;
	 private static final int CHECK_UPDATE_NO_NET = 7;
	 private static final int CHECK_UPDATE_CANNOT_ACCESS_SERVER = 8;
	 private static final int CHECK_UPDATE_NO_NET_CANCEL = 9;
	 
	
    public boolean isUpdate(boolean in_bPopMsg) {
    	boolean res = false;
    	
        // Becomes 0 if the package lookup fails, so any positive server version would then count
        // as newer.
        int versionCode = getVersionCode(mContext);
        
		int RetValue= getLatestVersionInfo();

		if( RetValue == RES_OK){
			if((mHashMap != null)&&(mHashMap.containsKey("version"))){
				// Drops every non-digit from the server version string before parsing it, e.g.
				// "1.2.3" becomes "123", which is then compared numerically with the installed
				// versionCode.
				String regEx = "[^0-9]"; 
		        Pattern p = Pattern.compile(regEx); 
		        Matcher m = p.matcher(mHashMap.get("version"));
		        System.out.println(m.replaceAll("").trim());
		        int serviceCode =  Integer.valueOf(m.replaceAll("").trim());
		        
		        if(serviceCode > versionCode){
		        	res = true;
		        }
		        else
		        	res = false;
			}
			
			// Without a newer version nothing is returned to the caller but false; the "no update"
			// toast is posted only when in_bPopMsg asks for messages.
			if(res == false){
				if(in_bPopMsg == true){
					mHandler.sendEmptyMessage(CHECK_NONEED_UPLOAD);
				}
			}
		}else{
			res = false;
			// RES_FAILED, from a missing user ID or token, gets no toast of its own.
			if(in_bPopMsg == true){
				if(RetValue == RES_WIFIDISCONNECTED)
					mHandler.sendEmptyMessage(CHECK_UPDATE_NO_NET);
				else if(RetValue == RES_SERVERNOWORK)
					mHandler.sendEmptyMessage(CHECK_UPDATE_CANNOT_ACCESS_SERVER);
			}
		}
		
        
        return res;
    }
    
    /**
     * 获取软件版本号
     * @param context
     * @return
     */
    public int getVersionCode(Context context) {
    	// Default returned when the hard-coded package name is not installed.
    	int versionCode = 0;
    	try {
    		// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
    		versionCode = context.getPackageManager().getPackageInfo(
    				"com.soltevio.myshare", 
    				0).versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return versionCode;
    }
    
    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog(){
        // 构造对话框  
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.update_title);
        String strNewFeatureLog = mHashMap.get("updatelog");
        // The body text is set only when an update log is present; each '|' in it becomes a line
        // break, so "Fix A|Fix B" shows as two lines under the version name.
        if(!"".equals(strNewFeatureLog)){
        	String strVersionName = mHashMap.get("versionname");
     	    String strNewFeature = strNewFeatureLog.replace('|', '\n');
     	    builder.setMessage(strVersionName+ mContext.getResources().getString(R.string.update_version_feature) + "\n" + strNewFeature);
        }
        // 更新  
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 开始下载  
                Lastprogress = 0;
               
                // Starts the download only when Conf reports that the current network allows
                // download jobs; otherwise the same no-network toast as the check is posted.
                if(mconfig.IsPhySicalStateSupportJob(mContext,Conf.JOB_TYPE_DOWNLOAD)){
                    DownloadAPKStart();
                }else{
                	mHandler.sendEmptyMessage(CHECK_UPDATE_NO_NET);
                }
            }
        });
        // 稍后更新  
        builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }
    
    /**
     * 显示下载通知（可点击取消），然后开始下载
     */
    private void DownloadAPKStart(){
    	mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotification = new Notification(android.R.drawable.stat_sys_download, mContext.getResources().getString(R.string.update_downloading), System.currentTimeMillis());
	    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_view_linearlayout);
	    mNotification.contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
	    mNotification.contentView.setTextViewText(R.id.notificationTitle, mContext.getResources().getString(R.string.update_downloading));
	    mNotification.contentView.setTextViewText(R.id.notificationPercent, "0%");
	    // Fires when the notification's cancel button sends the STATUS_BAR_COVER_CLICK_ACTION
	    // broadcast; it stops the loop through m_bcancelUpdate, unregisters itself and removes the
	    // notification.
	    onClickReceiver = new BroadcastReceiver(){
	    	@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("STATUS_BAR_COVER_CLICK_ACTION")){
					
					m_bcancelUpdate = true;
					mContext.unregisterReceiver(onClickReceiver);
					mNotificationManager.cancel(R.string.app_name);
				}				
			}
		};
        
		IntentFilter filter = new IntentFilter();
		filter.addAction("STATUS_BAR_COVER_CLICK_ACTION");
		mContext.registerReceiver(onClickReceiver, filter);
				
		Intent buttonIntent = new Intent("STATUS_BAR_COVER_CLICK_ACTION");
		PendingIntent pendButtonIntent = PendingIntent.getBroadcast(mContext, 0, buttonIntent, 0);
        
		mNotification.contentView.setOnClickPendingIntent(R.id.cancel, pendButtonIntent);
		
		// Every notify and cancel call in this class uses R.string.app_name as the id, so they all
		// update the one notification.
		mNotificationManager.notify(R.string.app_name, mNotification);
		// Must be cleared before the thread starts; a flag left true by an earlier cancel would
		// end the new loop after its first chunk.
		m_bcancelUpdate = false;
		downloadApk();
    }
    
    /**
     * 下载apk文件
     */
    private void downloadApk(){
        // 启动新线程下载软件  
        new downloadApkThread().start();
    }
    
    /**
     * 下载文件线程
     */
    private class downloadApkThread extends Thread{
		@Override
		public void run() {
				// No catch rethrows, so this flag is cleared at the end of run even when the URL
				// or I/O fails.
				m_bUpdateDownLoading = true;
				try {
					Log.i("UpDate APK  ", "begin ");
					// Without mounted external storage the thread does nothing, and no message is
					// sent to the handler.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						
						String sdpath = Environment.getExternalStorageDirectory() + "/";
						mSavePath = sdpath + "download"; 
						File apkFile = getApkFile();
						URL url = new URL(mHashMap.get("downloadurl"));
						String protocol = url.getProtocol();
						// Only http and https URLs from the server are opened; any other scheme is
						// raised as MalformedURLException and only logged below.
						if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
							throw new MalformedURLException("Unsupported protocol: " + protocol);
						}
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.connect();
						// Used as the divisor for progress.
						int length = conn.getContentLength();
						InputStream is = conn.getInputStream();					
						File file = new File(mSavePath);
						if(!file.exists()){
							file.mkdir();
						}
						FileOutputStream fos = new FileOutputStream(apkFile);	
						int count = 0;
						byte buf[] = new byte[1024*100];
						do{		
							// The network check runs before every chunk, so losing a
							// download-capable connection stops the download and posts
							// CHECK_UPDATE_NO_NET_CANCEL.
							if(mconfig.IsPhySicalStateSupportJob(mContext,Conf.JOB_TYPE_DOWNLOAD)){
								int numread = is.read(buf);
								count += numread;
								// Percentage of bytes read so far, e.g. 500,000 of 2,000,000 bytes
								// gives (0.25 * 100) = 25.
								progress =(int)(((float)count / length) * 100);
								// 更新进度  
								mHandler.sendEmptyMessage(DOWNLOAD);
								// A read of zero or less marks the end of the stream, and the
								// finish message then makes the handler install the file.
								if(numread <= 0){	
									// 下载完成  
									mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
									break;
								}
								fos.write(buf,0,numread);
							}else{
								mHandler.sendEmptyMessage(CHECK_UPDATE_NO_NET_CANCEL);
								break;
							}
						} while(!m_bcancelUpdate);//点击取消就停止下载. 
						Log.i("UpDate APK  ", "m_bcancelUpdate= " + m_bcancelUpdate);	
						fos.close();
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				    Log.i("UpDate APK  ", "MalformedURLException " );
				} catch(IOException e){
					e.printStackTrace();
					Log.i("UpDate APK  ", "IOException " );
				}
				m_bUpdateDownLoading = false;
		}
    };
    
    /**
     * 安装APK文件
     */
    private void installApk(){
    	File apkfile;
    	try {
    		apkfile = getApkFile();
    	} catch (IOException e) {
    		e.printStackTrace();
    		return;
    	}
        // Only an existing file in the download folder is handed to the installer.
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件  
        Intent intent = new Intent(Intent.ACTION_VIEW);
        int flags = intent.getFlags();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("syx " + flags);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
    
    /**
     * 获取APK文件路径（限定在下载目录内）
     */
    private File getApkFile() throws IOException {
    	// Both paths are made canonical first, so a server-supplied name such as "../x.apk"
    	// resolves to the download folder's parent. That path does not start with the folder plus
    	// a separator, so it is rejected with an IOException.
    	File base = new File(mSavePath).getCanonicalFile();
    	File apkFile = new File(base, mHashMap.get("name")).getCanonicalFile();
    	if (!apkFile.getPath().startsWith(base.getPath() + File.separator)) {
    		throw new IOException("Invalid file name");
    	}
    	return apkFile;
    }
    
    /**
     * 获取最新版本信息
     */
    private int getLatestVersionInfo(){
    	
    	int res  = RES_OK;
		
		// Both values are needed for the server call; if either is null the method returns
		// RES_FAILED without contacting the server.
		String userID = mUser.getUserID();
		String access_token = mUser.getAccessToken();
		
		if((userID != null )&&(access_token != null)){
			  userID   = userID.trim();
			  access_token  = access_token.trim();
			  
			  
			  // Fixed app name and terminal type identify this Android package to the version
			  // service.
			  String strAPKName = "myshare";
			  String strterminaltype = "ANDROID";			 			  
			  
			  ResponseMsg responseMsg = PlatformAPI.getLatestVersion(access_token, userID, strAPKName,strterminaltype);
			
			try {
				// Any missing JSON field or a null JSON body throws here and is handled by the
				// catch below, so a partial reply can leave some map entries from earlier calls in
				// place.
				if(responseMsg.getHttpStatus()==HttpStatus.SC_OK){
					JSONObject jsnObjRet = responseMsg.getJson();
					JSONObject jsnResponse = jsnObjRet.getJSONObject("response");
					
					String versionID = jsnResponse.getString("versionid");
					mHashMap.put("versionid", versionID);		
					
					String name = jsnResponse.getString("appname");
					mHashMap.put("name", name);
					
					String terminaltype = jsnResponse.getString("terminaltype");
					mHashMap.put("terminaltype", terminaltype);
					
					String strversionNUM = jsnResponse.getString("version");
					mHashMap.put("version", strversionNUM);
					
					String strPackageType = jsnResponse.getString("packagetype");
					mHashMap.put("PackageType", strPackageType);
					
					String strVersionName = jsnResponse.getString("versionname");
					mHashMap.put("versionname", strVersionName);			
					
					String strUpdateLog = jsnResponse.getString("updatelog");
					mHashMap.put("updatelog", strUpdateLog);
					
					String strmustupdate = jsnResponse.getString("mustupdate");
					mHashMap.put("mustupdate", strmustupdate);						
					
					// The server field is named downloaduri but is stored under downloadurl, the
					// key the download thread reads.
					String strdownloadURL = jsnResponse.getString("downloaduri");
					mHashMap.put("downloadurl", strdownloadURL);
					
				
				}else{
					// A non-200 reply counts as no network only when Conf reports the network
					// unusable for downloads; otherwise it is returned as RES_OK, and isUpdate
					// compares whatever version the map already holds.
					res = RES_WIFIDISCONNECTED;
					if(mconfig.IsPhySicalStateSupportJob(mContext,Conf.JOB_TYPE_DOWNLOAD)){
						res = RES_OK;
					}
				    return res;
				}
			}catch(Exception  ex){
				ex.printStackTrace();
				// Errors are told apart by the network state: with a usable network the server is
				// blamed, without it the connection.
				if(mconfig.IsPhySicalStateSupportJob(mContext,Conf.JOB_TYPE_DOWNLOAD)){
					res = RES_SERVERNOWORK;
				}else{
					res = RES_WIFIDISCONNECTED;
				}
			}			
		}else{
			res = RES_FAILED;
		}
			
        return res;
    }

}
