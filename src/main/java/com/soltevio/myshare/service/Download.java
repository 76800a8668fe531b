/*
 * Downloads missing JPEG thumbnail icons for shared assets listed in the local SQLite table
 * downloadicons, as a started Android Service. Each start command runs Start, which opens the
 * database, prepares the icon folder and launches one worker thread. The thread loops:
 * GetDownloadTasks loads one pending row into the m* fields, then donwnloads asks the REST server
 * for the asset's cloud URI and name. CloudDownload then gets a bucket URL with a server date and
 * a signature from the server, fetches the file, and has GenerateIcon save and check it;
 * UpdateDownloadTasksInfo then records the result in the table. Methods share state only through
 * instance fields, so Start must run before the others, and every network failure path retries
 * through bounded recursion before returning a result code.
 */
package com.soltevio.myshare.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.soltevio.myshare.database.MySQLiteHelper;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.Conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * At most one worker run is active at a time, guarded by bWorking; per-task values, retry counters
 * and the text log are instance fields shared by every step of that run.
 */
public class Download extends Service{
	// -Dmyshare.server=http://host:port/ points the downloads at another server
	private static final String SERVER = System.getProperty("myshare.server", "http://203.0.113.10/");
	/**
	 * Created in Start with a callback that consumes every message; StartDownload posts one empty
	 * message when a run ends, and onDestroy sets this to null.
	 */
	private Handler mhandler;
	/**
	 * Row position in the downloadicons cursor where the next scan starts: 0 after Start, set to
	 * the chosen row by GetDownloadTasks, and moved one past it by donwnloads after a 200 reply.
	 */
	private int mCurrentIndex;//遍历数据库所有分享，那些是速看的
	private Context mContext;
    /**
     * True from just before the worker thread starts until the last line of StartDownload, so a
     * second Start during a run skips all setup.
     */
    private boolean bWorking;
    /**
     * Absolute external storage path with a trailing slash, so names can be appended directly.
     */
    private String EXTERNAL_STORAGE_DIRECTORY="";
    /**
     * External storage path plus MyShare/.icons/, holding icons named after the asset id with a
     * .jpg suffix, and log.txt.
     */
    private String ICON_DIRECTORY="";
    
    /**
     * Opened in Start and closed through mdbhelper at the end of StartDownload or in onDestroy,
     * whichever comes first.
     */
    private SQLiteDatabase mDataBase;
    private MySQLiteHelper mdbhelper;
     
    /**
     * Per-task values filled from the selected row by GetDownloadTasks and reset by flush before
     * each scan.
     */
    private String mAssetID="";
    private String mLinkId="";
    private String mUserID="";
    private String mAccessToken="";
    private String mIconPath="";
    /**
     * Set in Start to test.jpg inside the icon folder.
     */
    private String mIconPathTest="";
    private String mDownloadUrl="";//下载资源的url，下载图标时用到
    private String mExpandkey="";//下载资源的ExpandKey
    private String mThumbname="";//该资源的文件名
    
    /**
     * Bound the recursive self-retries in donwnloads, CloudDownload, getHmacSha1Signature,
     * getExpandContent and getOssUploadUrl. A retry happens while the count is below 5 for non-200
     * replies and general exceptions, or below 3 for socket timeouts. One counter per method
     * serves all of its branches, so earlier failures of any kind use up the timeout allowance
     * too.
     */
    private int mPreDownloadRetryCount;
    private int mCloudDownloadRetryCount;
    private int mGetSignatureRetryCount;
    private int mGetExpandContentRetryCount;
    private int mGetOssUploadUrlRetryCount;
    private Thread mThread=null;
    /**
     * Loop condition of StartDownload; GetDownloadTasks sets it to false when its scan reaches the
     * last row without finding work.
     */
    private boolean mNeedGetNewTask=true;
    
    private final static long   PART_SIZE = 1024L * 1024L; //分片大小，采用1M
    private final static String OSS_LOCATION = "oss-cn-beijing.aliyuncs.com";
    
    
    
    /**
     * Run log, one line per event as timestamp, text and CRLF; WriteLogFile replaces log.txt with
     * its whole content.
     */
    private String LogTxtString="";
    /**
     * Message text chosen by StartDownload from the final result code.
     */
    private String strToast="";
    
    
	/**
	 * Result codes passed between the download steps; StartDownload keeps looping only on RES_OK
	 * and RES_ICONPICTRUEISERROR, and any other code ends the run.
	 */
	private static final int RES_OK=0;
	private static final int RES_PREDOWNLOADFAILED=1;//接口 getassetsattributes 重试几次后都不成功
	private static final int RES_CLOUDDOWNLOADFAILED=2;//cloud 下载失败，
	private static final int RES_RESPONSETIMEOUT=3;//服务器响应超时
	private static final int RES_WIFIDISCONNECTED=4;  
	private static final int RES_ICONPICTRUEISERROR=5;//下载的图片格式有问题
    	
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Start(this);
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called with the service itself as context, and always returns 0. The handler is replaced on
     * every call, even when a run is already active, because it is created before the bWorking
     * check.
     */
    public int Start(Context context){
    	mhandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				return true;
			}
		});
    	
    	if(!bWorking) {   		
    		mContext=context;
    		//数据库操作
    		mdbhelper=new MySQLiteHelper(context, "arfei_ServiceUploading.db", null);
    		try{        	 
        		mDataBase = mdbhelper.getWritableDatabase();
        	}catch(Exception ex){
    		        ex.printStackTrace();
    		        String strex = ex.getClass().getName()+ex.getMessage();
    		        CDVLog.e("myHttpDownloadService:onStartCommand ,Exception: ", strex);
    		        LogTxtString+=GetSystemTime()+"myHttpDownloadService:onStartCommand ,Exception: "+strex;
    				LogTxtString+="\r\n";
    	    } 
        	///////////////////////////////
        	LogTxtString="";
    		CDVLog.i("myHttpDownloadService:onStartCommand ", "Start");
    		LogTxtString+=GetSystemTime()+"myHttpDownloadService:onStartCommand: "+"Start";
    		LogTxtString+="\r\n";
        	//初始化数据
            EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
    		ICON_DIRECTORY = EXTERNAL_STORAGE_DIRECTORY+"MyShare/.icons"+"/";
    		File icondirectory = new File(ICON_DIRECTORY);
        	// mkdir creates only the .icons level, so MyShare must already exist. Otherwise later
        	// writes into this folder throw FileNotFoundException, which GenerateIcon reports as
        	// RES_CLOUDDOWNLOADFAILED.
        	if (!icondirectory.exists()) {
        		icondirectory.mkdir(); //新建文件夹
        	};
            this.mIconPathTest=ICON_DIRECTORY+"test.jpg";
        	////////////////////
        	this.mPreDownloadRetryCount=0;
        	this.mCloudDownloadRetryCount=0;
        	this.mGetSignatureRetryCount=0;
        	this.mGetExpandContentRetryCount=0;
        	this.mGetOssUploadUrlRetryCount=0;
        	this.mNeedGetNewTask=true;
        	this.mCurrentIndex=0;
        	// All HTTP and file work runs on this thread, because Android does not allow network
        	// calls on the main thread.
        	mThread = new Thread() {
        	    @Override
        	    public void run() {
        		//start your work
        	    	StartDownload();
        	    }
        	};
    		// Set before start() so that a Start arriving while the thread is starting already
    		// sees a run in progress.
    		bWorking = true;
    		
    		mThread.start();
      }
    	return 0;
    }
    @Override
    public void onDestroy() {
    	// Interrupts the worker and drops its reference; the loop in StartDownload has no
    	// interrupt check of its own.
    	if(mThread!=null) {
    		mThread.interrupt();
    		mThread=null;
    	}
    	flush();
    	
    	//关闭数据库
    	if (mdbhelper != null && mDataBase != null && mDataBase.isOpen()) {       	 
        	try {
        		mdbhelper.close();  		
        	}catch(Exception ex) {
        	   ex.printStackTrace();
 		       String strex = ex.getClass().getName()+ex.getMessage();
 		       CDVLog.e("myHttpDownloadService:onDestroy ,Exception: ", strex);
			   LogTxtString+=GetSystemTime()+"myHttpDownloadService:onDestroy ,Exception: "+strex;
			   LogTxtString+="\r\n";
        	}
        }
    	
     	CDVLog.i("myHttpDownloadService:onDestroy: ", "onDestroy");
     	LogTxtString+=GetSystemTime()+"myHttpDownloadService:onDestroy: "+"onDestroy";
     	LogTxtString+="\r\n";	
    	mhandler=null;
    	// Writes the whole log collected so far, including the destroy line.
    	WriteLogFile();
          super.onDestroy();
      }
    
    
    /**
     * Runs on the worker thread. Each pass, GetDownloadTasks selects one row and donwnloads
     * processes it. The loop ends when no task is found, when mNeedGetNewTask becomes false, or
     * when a result other than OK or a bad picture comes back. For example, with three rows where
     * only row 1 lacks an icon, pass one handles row 1 and moves the index to 2; pass two scans
     * row 2, finds nothing, and ends the run.
     */
    private void StartDownload() {
    	int res=RES_OK;
    	while(mNeedGetNewTask) {
    		int taskcount=GetDownloadTasks();
    		if(taskcount==0)
    			break;
    		res=donwnloads();
    		// A bad picture does not stop the run: the row has been marked bIconCorrect 0 and is
    		// skipped from then on, and the loop goes on to the next row.
    		if(res!=RES_OK&&res!=RES_ICONPICTRUEISERROR) {
    			CDVLog.i("myHttpDownloadService:StartDownload", "res!=RES_OK , break ! res = "+res);
        		LogTxtString+=GetSystemTime()+"myHttpDownloadService:StartDownload: "+"res!=RES_OK , break ! res = "+res;
        		LogTxtString+="\r\n";
    			break;
    		}
    	};
    	
    	//关闭数据库
    	if (mdbhelper != null && mDataBase != null && mDataBase.isOpen()) {       	 
        	try {
        		mdbhelper.close();  		
        	}catch(Exception ex) {
        	   ex.printStackTrace();
 		       String strex = ex.getClass().getName()+ex.getMessage();
 		       CDVLog.e("myHttpDownloadService:onDestroy ,Exception: ", strex);
			   LogTxtString+=GetSystemTime()+"myHttpDownloadService:onDestroy ,Exception: "+strex;
			   LogTxtString+="\r\n";
        	}
        }
    	
    	///提示信息显示处理
    	String strRes="";
    	// res holds the last donwnloads result, or RES_OK when the first scan found nothing.
    	// RES_ICONPICTRUEISERROR falls to default, leaving strRes empty and strToast as it was.
    	switch(res) {
    		case RES_OK:
    			strRes="Download work is finished!";
    			strToast="com.soltevio.MyShare: 完成！";
    		
    			break;
    			
    		case RES_PREDOWNLOADFAILED:
    			strRes=" Server predownload  failed , thread will stop!";
    			strToast="com.soltevio.MyShare: 服务器预下载失败，下载终止！";
    			break;
    			
    		case RES_CLOUDDOWNLOADFAILED:
    			strRes="Server  download  failed , thread will stop!";
    			strToast="com.soltevio.MyShare: 服务器返回失败，下载终止！";
    			break;
    			
    		case RES_RESPONSETIMEOUT:
    			strRes="server response timeout , thread will stop";
    			strToast="com.soltevio.MyShare: 服务器响应超时，下载终止！";
    			break;
    		case RES_WIFIDISCONNECTED:
    			strRes="wifi disconntected , thread will stop";
    			strToast="com.soltevio.MyShare: wifi不给力，下载终止！";
    			break;
    		default: 
    			break;
    	}
    	
    	CDVLog.i("myHttpDownloadService:StartDownload", strRes);
    	LogTxtString+=GetSystemTime()+"myHttpDownloadService:StartDownload :"+strRes;
    	LogTxtString+="\r\n";
    	WriteLogFile();
    	// The empty message goes to the Handler made in Start, whose callback consumes it and does
    	// nothing else. onDestroy drops it when the service ends before the run does.
    	Handler handler = mhandler;
    	if(handler != null) {
    		Message msg = handler.obtainMessage();
    		handler.sendMessage(msg);
    	}
    	// Cleared last, so a later Start can begin a new run only after this one has finished its
    	// logging and cleanup.
    	bWorking = false;
    }   
    
    /**
     * Scans downloadicons from mCurrentIndex and selects the first usable row whose icon is
     * missing, loading its values into the m* fields. A usable row has a non-empty assetid and
     * bIconCorrect 1, and its icon is missing when iconurl is empty or names a file that does not
     * exist. Returns the total row count when a row was chosen, or 0 when there is nothing left.
     * Every row either breaks, continues, or returns 0 at the last row, so reaching the end of the
     * loop always means a task was selected.
     */
    private int GetDownloadTasks() {
    	int count = 0;
    	// Clears the previous task first, so a reply that fails to parse in donwnloads leaves
    	// mDownloadUrl empty instead of holding the last asset's URL.
    	flush();
    	
    	///开始遍历
    	String[] projection = { "linkid", "assetid", "username","accesstoken ","iconurl","bIconCorrect" };
        Cursor cursor = null;
        try{
    	    cursor = mDataBase.query("downloadicons", projection, null, null, null, null,null);
        }catch(Exception ex){
	        ex.printStackTrace();
		       String strex = ex.getClass().getName()+ex.getMessage();
		       CDVLog.e("myHttpDownloadService:GetDownloadTasks ,Exception: ", strex);
		       LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks ,Exception: "+strex;
  			   LogTxtString+="\r\n";
	    }
        
        if(cursor==null) {
        	CDVLog.e("myHttpDownloadService:GetDownloadTasks ", "cursor = null ! ");
        	LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"cursor = null ! ";
        	LogTxtString+="\r\n";
        	return count;
        }else {
        	count=cursor.getCount();
        }
        
        CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "total sharelink count = "+count);
        LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"total sharelink count = "+count;
    	LogTxtString+="\r\n";
        
        // An index at or past the end returns 0 without touching mNeedGetNewTask; StartDownload
        // stops on the 0 count alone.
        if(count<=mCurrentIndex) {
        	return 0;
        }
        
        for(int i=mCurrentIndex ; i<count ; i++) {
        	 cursor.moveToPosition(i);
        	 
        	 String assteid=cursor.getString(cursor.getColumnIndex("assetid"));
        	 int bIconCorrect= cursor.getInt(cursor.getColumnIndex("bIconCorrect"));
        	 
        	 // Rows without an asset id, or marked 0 after a bad picture, are never tasks; if such
        	 // a row is the last one, the whole run's work ends here.
        	 if((assteid.equals(""))||(bIconCorrect!=1)) {
        		 if(i==count-1) {
        			 mNeedGetNewTask=false;
        			 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "none assetid ! so mNeedGetNewTask = false ");
        			 LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"none assetid ! so mNeedGetNewTask = false ";
        			 LogTxtString+="\r\n";
        			 return 0;
        		 }else {
        		     continue;
        		 }
             }	
        	
        	//查看是否已经下载了速看
        	String iconurl = cursor.getString(cursor.getColumnIndex("iconurl"));
        	
            // An empty iconurl means no icon has been saved for this row yet.
            if((iconurl==null)||(iconurl.equals(""))) {   
            	 // The row becomes the task. After a 200 reply, donwnloads increments the index so
            	 // the next scan starts at the following row.
            	 mCurrentIndex=i;
                 mAssetID=cursor.getString(cursor.getColumnIndex("assetid"));
                 mLinkId=cursor.getString(cursor.getColumnIndex("linkid"));
                 mUserID=cursor.getString(cursor.getColumnIndex("username"));
                 mAccessToken=cursor.getString(cursor.getColumnIndex("accesstoken"));
                 // The icon is named after the asset id, for example asset id a1 gives
                 // ICON_DIRECTORY plus a1.jpg.
                 mIconPath = ICON_DIRECTORY + String.valueOf(mAssetID) + ".jpg";
                                  
                 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "cursorpositin = "+i);
                 LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"cursorpositin = "+i;
       			 LogTxtString+="\r\n";
                 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mAssetID = "+mAssetID);
                 LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mAssetID = "+mAssetID;
          		 LogTxtString+="\r\n";
                 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mLinkId = "+mLinkId);
                 LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mLinkId = "+mLinkId;
    			 LogTxtString+="\r\n";
                 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mUserName = "+mUserID);
                 LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mUserName = "+mUserID;
      			 LogTxtString+="\r\n";
      			 // The access token is masked in both logs.
      			 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mAccessToken = ******");
                 LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mAccessToken = ******";
      			 LogTxtString+="\r\n";
                CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mIconPath = "+mIconPath);
                LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mIconPath = "+mIconPath;
     			LogTxtString+="\r\n";         
                 break;
            }else {
            	
            	// iconurl holds the local file path that UpdateDownloadTasksInfo stored; if that
            	// file was deleted, the icon is fetched again.
            	String Iconpath = cursor.getString(cursor.getColumnIndex("iconurl"));
            	File temp = new File(Iconpath);
            	if(!temp.exists()) {
            		 mCurrentIndex=i;
                     mAssetID=cursor.getString(cursor.getColumnIndex("assetid"));
                     mLinkId=cursor.getString(cursor.getColumnIndex("linkid"));
                     mUserID=cursor.getString(cursor.getColumnIndex("username"));
                     mAccessToken=cursor.getString(cursor.getColumnIndex("accesstoken"));
                     mIconPath = ICON_DIRECTORY + String.valueOf(mAssetID) + ".jpg";
                                      
                     CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "cursorpositin = "+i);
                     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"cursorpositin = "+i;
           			 LogTxtString+="\r\n";
                     CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mAssetID = "+mAssetID);
                     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mAssetID = "+mAssetID;
              		 LogTxtString+="\r\n";
                     CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mLinkId = "+mLinkId);
                     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mLinkId = "+mLinkId;
        			 LogTxtString+="\r\n";
                     CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mUserName = "+mUserID);
                     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mUserName = "+mUserID;
          			 LogTxtString+="\r\n";
          			 CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mAccessToken = ******");
                     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mAccessToken = ******";
          			 LogTxtString+="\r\n";
                     CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "mIconPath = "+mIconPath);
                     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"mIconPath = "+mIconPath;
         			 LogTxtString+="\r\n";         
                     break;
            	}else {
            	     // The last row already has its icon, so the run is over.
            	     if(i==count-1) {
            	    	 //需要下载的任务已经全部下载了
            		     mNeedGetNewTask=false;     
            		     CDVLog.i("myHttpDownloadService:GetDownloadTasks ", "none need download icon ! so mNeedGetNewTask = false ");
            		     LogTxtString+=GetSystemTime()+"myHttpDownloadService:GetDownloadTasks: "+"none need download icon ! so mNeedGetNewTask = false ";
            			 LogTxtString+="\r\n";         
                         return 0;
                     }else {
                         continue;
                     }
            	}        	 
            }
        }
        // Reached only after a task has been selected.
        cursor.close();
    	return count;
    }
    
    /**
     * Calls the assets API method getassetsattributes for the current asset and reads the first
     * asset's clouduri and name. The file is fetched only when the last path segment of clouduri
     * equals name. An empty URL or a name mismatch returns RES_OK and leaves the row unchanged,
     * and the index still moves past it. Failures retry by calling this method again with the same
     * task fields, and the nested result becomes this call's result.
     */
    private int donwnloads() {
    	int res=RES_OK;
    	String url=SERVER+"Platform/rest/1.0/api/assets";
		
		String method = "";
		String  access_token = "";
		String request = "";
		String userID = mUserID.trim();
        access_token =mAccessToken.trim();
        
        GetMethod fileGet = new GetMethod(url); 
		fileGet.getParams().setContentCharset("utf-8");
		   
		try {
			 
   			fileGet.getParams().setContentCharset("utf-8");
   			try {
   				method = "getassetsattributes";
   				method=URLEncoder.encode(method, "utf-8");
   				access_token=URLEncoder.encode(access_token, "utf-8");
					// The request parameter is the JSON {"userid": ..., "assetids": [assetID]}
					// with one asset, URL-encoded.
					JSONArray jsonarry = new JSONArray();
					jsonarry.put(mAssetID); 	 
					JSONObject jsnRequest = new JSONObject();
					jsnRequest.put("userid", userID);
					jsnRequest.put("assetids", jsonarry);
					request = jsnRequest.toString();
					request=URLEncoder.encode(request, "utf-8");
   			} catch (UnsupportedEncodingException e) {
   				e.printStackTrace();
   			}
   			
   			NameValuePair[] dataPost={
   					  new   NameValuePair("method", method),
   					  new   NameValuePair("access_token", access_token),
   					  new   NameValuePair("request", request),
   					};
   				     
   			fileGet.setQueryString(dataPost);
   		    HttpClient client = new HttpClient();
			client.getParams().setContentCharset("utf-8");
			// Connect and read limits of 30 seconds each; a read that times out raises
			// SocketTimeoutException and takes the timeout branch below.
			client. getHttpConnectionManager().getParams().setConnectionTimeout(30000); 
			client.getHttpConnectionManager().getParams().setSoTimeout(30000);
			int status = client.executeMethod(fileGet);
			
			if(status==HttpStatus.SC_OK)
			{
				// The 200 reply moves the scan start forward by one, once per task whatever the
				// retries before it. The next GetDownloadTasks call begins from this position.
				mCurrentIndex++;
				String responseMsg =fileGet.getResponseBodyAsString();
					  try {
						    JSONObject jsnObj = new JSONObject(responseMsg);
						    // Expected reply:
						    // {"response":{"assets":[{"clouduri":...,"name":...}]}}. Only the
						    // first asset is read, and a parse error is only printed.
						    JSONObject jsnResponse = jsnObj.getJSONObject("response");	
						    JSONArray assetArray=new JSONArray();
						    assetArray = jsnResponse.getJSONArray("assets");
						    JSONObject jsnAssetItem = assetArray.getJSONObject(0);
						    mDownloadUrl = jsnAssetItem.getString("clouduri");
						    mThumbname= jsnAssetItem.getString("name");
						} catch (Exception e) {
						    e.printStackTrace();
						}
					  CDVLog.i("myHttpDownloadService:Download ", "getassetsattributes successed , responseMsg:"+responseMsg);
					  LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes successed , responseMsg:"+responseMsg;
         			LogTxtString+="\r\n";         
					  // With no URL, which includes a failed parse, the asset is skipped as a
					  // success, so the run moves on.
					  if(mDownloadUrl.equals("")) {
						  return res;
					  }
					  
					  //判断是否为速看格式
					  String[] clouduri = mDownloadUrl.split("/");					 
					  int length=clouduri.length;
					  String fileName=clouduri[length-1];
					  if(!fileName.equals(mThumbname)){
						  //该文件不支持速看，跳过
						  return res;
					  }
					  
					  // Only OK and bad-picture results change the table; other codes leave the
					  // row pending, and StartDownload then ends the run.
					  res=CloudDownload(mDownloadUrl,mThumbname); 
					  if(res==RES_OK) {
						  UpdateDownloadTasksInfo(true);//成功下载后更新数据库中的下载任务
					  }else if(res==RES_ICONPICTRUEISERROR){				 
						  UpdateDownloadTasksInfo(false);//从服务器下载的图片为错误格式，更新数据库中的下载任务的显示标志
					  }
					  // Reset after a completed attempt so the next task gets the full retry
					  // allowance; the early returns above leave the counter as it is.
					  this.mPreDownloadRetryCount=0; 	
			}
			else{
				String responseMsg =fileGet.getResponseBodyAsString();
				if(IsNetConnected())
				{
					// Count 0 to 4 retries, so five retries after the first failure; at 5 the
					// method gives up with RES_PREDOWNLOADFAILED. Each nested call releases its
					// own GetMethod in its finally block.
					if(mPreDownloadRetryCount<5)
					{
						CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes failed , service will retry, responseMsg:"+responseMsg);
						LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes failed , service will retry, responseMsg:"+responseMsg;
             			LogTxtString+="\r\n";         
					    mPreDownloadRetryCount++;
						res=donwnloads();	
					}
					else{
						CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes failed ,responseMsg:"+responseMsg);
						LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes failed ,responseMsg:"+responseMsg;
             			LogTxtString+="\r\n";         
						return RES_PREDOWNLOADFAILED;
					}		
				}
				else{
					CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes failed ,wifi disconnected ,responseMsg:"+responseMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes failed ,wifi disconnected ,responseMsg:"+responseMsg;
         			LogTxtString+="\r\n";         
         			return RES_WIFIDISCONNECTED;              	
                }	
			}
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			String responseMsg=e.getClass().getName()+" "+e.getMessage();
			if(IsNetConnected()) 
      		{
        	   if(mPreDownloadRetryCount<3)
        	   {
        		  CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes response timeout , service will retry, responseMsg:"+responseMsg);
        		  LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes response timeout , service will retry, responseMsg:"+responseMsg;
         		  LogTxtString+="\r\n";         
        		  mPreDownloadRetryCount++;
        		  res=donwnloads();
        	    }
        	   else{
          		  CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes response timeout ,responseMsg:"+responseMsg);
          		  LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes response timeout ,responseMsg:"+responseMsg;
             	  LogTxtString+="\r\n";
        	      return RES_RESPONSETIMEOUT;
        	   }
           }
       	else{
       		CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes response timeout ,wifi disconnected ,responseMsg:"+responseMsg);
       		LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes response timeout ,wifi disconnected ,responseMsg:"+responseMsg;
         	LogTxtString+="\r\n";         
       		return RES_WIFIDISCONNECTED;         	
        }
		} catch (Exception ex) {
    	    ex.printStackTrace();  
    	    String responseMsg = ex.getClass().getName()+" "+ex.getMessage();
    	    if(IsNetConnected())
			{
				if(mPreDownloadRetryCount<5)
				{
					CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes failed , service will retry ,responseMsg:"+responseMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes failed , service will retry ,responseMsg:"+responseMsg;
         			LogTxtString+="\r\n";         
					mPreDownloadRetryCount++;
					res=donwnloads();
				}
				else{
					CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes failed  ,responseMsg:"+responseMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download: "+"getassetsattributes failed  ,responseMsg:"+responseMsg;
         			LogTxtString+="\r\n";         
		    		return RES_PREDOWNLOADFAILED;
				}		
			}
    		else
			{
    			CDVLog.e("myHttpDownloadService:Download ", "getassetsattributes failed , wifi disconnected,responseMsg:"+responseMsg);
    			LogTxtString+=GetSystemTime()+"myHttpDownloadService:Download "+"getassetsattributes failed , wifi disconnected,responseMsg:"+responseMsg;
         		LogTxtString+="\r\n";                    	
                return RES_WIFIDISCONNECTED;
			}
			
        } finally {
    	   fileGet.releaseConnection();
        }
    	
    	
    	return res;
    }
    
    
    /**
     * Gets a bucket URL and a server date from getOssUploadUrl and builds the string to sign from
     * the date and /bucket/decoded-name. It has getHmacSha1Signature sign that string with the
     * access token. It then sends GET to the cloud URI with matching Date and Authorization
     * headers and streams the body into GenerateIcon. Each retry repeats the whole sequence, so a
     * fresh date and signature are fetched every time.
     */
    private int CloudDownload(String downloadurl,String Thumname) {
    	int res=RES_OK;
    	GetMethod fileGet =null;
    	try {
    		String SH1Signature="";
			String Datestr="";
    		
    		String returnUrl = getOssUploadUrl(); 
            // When getOssUploadUrl returns "failed", parsing it throws a JSONException, which goes
            // to the general exception branch and counts as a CloudDownload retry.
            JSONObject jsonExpand = new JSONObject(returnUrl);
            String ossLocation = jsonExpand.getString("uploadurl"); 	
            // The bucket name is the first dot-separated label of uploadurl; for example,
            // mybucket.example.com gives mybucket.
            String bucketName = ossLocation.split("\\.")[0]; 
            Datestr=jsonExpand.getString("date");
	      	    
       	    fileGet = new GetMethod(downloadurl); 
		    fileGet.getParams().setContentCharset("utf-8");
		    
		    String dateString = Datestr;
	  	    // The Date header must equal the date inside the signed string; both come from the
	  	    // server's Date response header, so the signature uses the server's clock.
	  	    fileGet.addRequestHeader("Date", dateString);
	  	     
	  	    // Percent-escapes in the name are decoded for the signed resource; for example,
	  	    // a%20b.jpg becomes a b.jpg.
	  	    String decodename = URLDecoder.decode(Thumname,"UTF-8");
	  	    String resource = "/" + bucketName + "/" + decodename;	

	    	// String to sign: method, two empty lines, date and resource, each separated by a
	    	// newline.
	    	String srcContent= "GET" + "\n" + "\n" + "\n" + dateString + "\n" + resource;
	    	String returnAuth = getHmacSha1Signature(srcContent,mAccessToken);
	    	// The signature call has already used its own retries, so this returns without a
	    	// CloudDownload retry.
	    	if(returnAuth.equals("failed")) {
	    		return RES_CLOUDDOWNLOADFAILED;
	    	}
	    	
	    	SH1Signature=returnAuth.trim();
	  	    fileGet.addRequestHeader("Authorization", SH1Signature);

            HttpClient client = new HttpClient();
            client.getParams().setContentCharset("utf-8");
            // Limits of 60 seconds, longer than the metadata call, because the file body is
            // transferred here.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(60000);
            client.getHttpConnectionManager().getParams().setSoTimeout(60000);
            int status = client.executeMethod(fileGet);

            if (status == HttpStatus.SC_OK) {            	
            	InputStream instream = fileGet.getResponseBodyAsStream(); 
            	// Reset as soon as the server answers 200, so a bad picture does not use up
            	// CloudDownload retries.
            	mCloudDownloadRetryCount=0;
            	
            	CDVLog.i("myHttpDownloadService:CloudDownload ", "filedownload successed");
            	LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload successed";
         		LogTxtString+="\r\n";         
            	
            	// GenerateIcon's code (OK, bad picture, or cloud-download failure on an I/O error)
            	// becomes this method's result.
            	res=GenerateIcon(instream);
            	if(res==RES_OK) {
            		CDVLog.i("myHttpDownloadService:CloudDownload ", "GenerateIcon successed");
                	LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"GenerateIcon successed";
             		LogTxtString+="\r\n";         
            	}else {
            		CDVLog.i("myHttpDownloadService:CloudDownload ", "GenerateIcon error : picture data is error!");
                	LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"GenerateIcon error : picture data is error!";
             		LogTxtString+="\r\n";         
            	}
            } else {
            		String responseMsg= fileGet.getResponseBodyAsString();	
            		responseMsg= HttpStatus.getStatusText(status)+"\n statuscode="+status+":"+responseMsg;
      			    if(IsNetConnected())
        			{
            		     // Up to five recursive retries; the final failure code is returned
            		     // without resetting the counter, and Start resets it for the next run.
            		     if(mCloudDownloadRetryCount<5)
            		     {
            		    	CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload failed , service will retry ,responseMsg:"+responseMsg);
                        	LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload failed , service will retry ,responseMsg:"+responseMsg;
                     		LogTxtString+="\r\n";         
            		       	mCloudDownloadRetryCount++;
            		    	res=CloudDownload(downloadurl,Thumname);
            		     }
            		     else{
            		    	CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload failed , responseMsg:"+responseMsg);
                        	LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload failed , responseMsg:"+responseMsg;
                     		LogTxtString+="\r\n";         
            		    	res=RES_CLOUDDOWNLOADFAILED;  
            		     }             		           		       		
            		}
            		else{
            		    CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload failed , wifi disconnected ,responseMsg:"+responseMsg);  
            		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload failed , wifi disconnected ,responseMsg:"+responseMsg;
                 		LogTxtString+="\r\n";         
            		    res=RES_WIFIDISCONNECTED;
            		}    
           }        
       
         } 
		catch(SocketTimeoutException e){
				e.printStackTrace();
				String responseMsg=e.getClass().getName()+" "+e.getMessage();
				if(IsNetConnected()) 
	      		{
	        	   // Timeouts retry only while the shared counter is below 3.
	        	   if(mCloudDownloadRetryCount<3)
	        	   {
	        		  CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload response timeout ,service will retry ,responseMsg:"+responseMsg);  
	        		  LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload response timeout ,service will retry ,responseMsg:"+responseMsg;
	             	  LogTxtString+="\r\n";         
	        		  mCloudDownloadRetryCount++;
	        		  res=CloudDownload(downloadurl,Thumname);
	        	    }
	        	   else{
	          		  CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload response timeout ,responseMsg:"+responseMsg);
	          		  LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload response timeout ,responseMsg:"+responseMsg;
	             	  LogTxtString+="\r\n";
	        	      res=RES_RESPONSETIMEOUT;
	        	   }
	           }
	       	else{
	       		CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload response timeout, wifi disconnected,responseMsg:"+responseMsg);
	       		LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload response timeout, wifi disconnected,responseMsg:"+responseMsg;
	         	LogTxtString+="\r\n";         
	       		res=RES_WIFIDISCONNECTED;         	
	        }
		} catch (Exception ex ) {
	            ex.printStackTrace();
	            String responseMsg = ex.getClass().getName()+" "+ex.getMessage();
	            if(IsNetConnected())
				{
					if(mCloudDownloadRetryCount<5)
					{
						CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload failed , service will retry,responseMsg:"+responseMsg);
						LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload failed , service will retry,responseMsg:"+responseMsg;
	                 	LogTxtString+="\r\n";         
						mCloudDownloadRetryCount++;
						res=CloudDownload(downloadurl,Thumname);
					}
					else{
						CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload failed ,responseMsg:"+responseMsg);
						LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload failed ,responseMsg:"+responseMsg;
	                 	LogTxtString+="\r\n";         
			    		res=RES_CLOUDDOWNLOADFAILED;
					}		
				} 
	    		else
				{
	    			CDVLog.e("myHttpDownloadService:CloudDownload ", "filedownload failed , wifi disconnected ,responseMsg:"+responseMsg);
	    			LogTxtString+=GetSystemTime()+"myHttpDownloadService:CloudDownload "+"filedownload failed , wifi disconnected ,responseMsg:"+responseMsg;
	             	LogTxtString+="\r\n"; 
	                res=RES_WIFIDISCONNECTED;
				}
            
        } finally {
            // Release the connection.
        	if(fileGet!=null) {
        		fileGet.releaseConnection();
        	}
        }
        return  res;
    }
    
    /**
     * Stores the outcome for every row whose linkid equals mLinkId, not only the scanned row. A
     * good icon stores mIconPath in iconurl, so the next scan finds the file and skips the row. A
     * bad picture sets bIconCorrect to 0, so the row is never selected again. The query serves
     * only to check that such rows exist; if it fails, nothing is updated.
     */
    private void UpdateDownloadTasksInfo(boolean bIconCorrect) {
    	String[] projection = { "rowid", "linkid", "iconurl","bIconCorrect"};
        Cursor cursor = null;
        try{
        	//数据库操作
    	    cursor = mDataBase.query("downloadicons", projection, "linkid = ?", new String[]{ mLinkId }, null, null, "rowid");
        }catch(Exception ex){
    	    ex.printStackTrace();
   		    String strex = ex.getClass().getName()+ex.getMessage();
   		    CDVLog.e("myHttpDownloadService:UpdateDownloadTasksInfo ,Exception: ", strex);
   		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:UpdateDownloadTasksInfo ,Exception: "+strex;
           	LogTxtString+="\r\n";
        }
    	
    	if(cursor!=null&&cursor.getCount()!=0) {
    		if(!bIconCorrect) {
    			ContentValues values = new ContentValues();
	            
    			values.put("bIconCorrect",0); 
               
			    try{
			    	mDataBase.update("downloadicons", values, "linkid=?", new String[] { mLinkId });
			    }catch(Exception ex){
				    ex.printStackTrace();
				    String strex = ex.getClass().getName()+ex.getMessage();
				    CDVLog.e("myHttpDownloadService:UpdateDownloadTasksInfo ,Exception: ", strex);
			    	LogTxtString+=GetSystemTime()+"myHttpDownloadService:UpdateDownloadTasksInfo ,Exception: "+strex;
		           	LogTxtString+="\r\n";
				}  
			 
    		}else {
                //更新下载后的数据
			    ContentValues values = new ContentValues();
			    values.put("iconurl",mIconPath);
			    try{
			    	mDataBase.update("downloadicons", values, "linkid=?", new String[] { mLinkId });
			    }catch(Exception ex){
				    ex.printStackTrace();
				    String strex = ex.getClass().getName()+ex.getMessage();
				    CDVLog.e("myHttpDownloadService:UpdateDownloadTasksInfo ,Exception: ", strex);
			    	LogTxtString+=GetSystemTime()+"myHttpDownloadService:UpdateDownloadTasksInfo ,Exception: "+strex;
		           	LogTxtString+="\r\n";
				} 
                
		    } 
    		cursor.close();
    	}    	
    }
    
    
    /**
     * Streams the body into mIconPath in 1 KB chunks, checking that the first two bytes are FF D8
     * and the last two are FF D9; a failed check deletes the file and returns
     * RES_ICONPICTRUEISERROR. If the first read returns one byte, buf[1] is still 0 from the new
     * array, so the start check fails. An empty body skips the loop, and readcount 0 fails the end
     * check.
     */
    private int GenerateIcon(InputStream instream) {  
    	   int res=RES_OK;
    	    File file = new File(mIconPath);
		    
			//按JPEG起止标记(FF D8 / FF D9)校验下载的图片数据
			
	        try {
	        	
	        	// Creates or truncates the icon file; a missing folder throws
	        	// FileNotFoundException, which is reported as RES_CLOUDDOWNLOADFAILED.
	        	FileOutputStream outstream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				boolean bfirstread=true;
				int readcount=0;
				int len=0;
				byte[] tail=new byte[2];
				while ((len = instream.read(buf)) != -1) {
					// readcount counts the bytes read and tail keeps the last two of them, so the
					// end check below also holds when the last chunk is a single byte.
					readcount+=len;
					tail[0]=len>1?buf[len-2]:tail[1];
					tail[1]=buf[len-1];
					if(bfirstread) {
					   if(buf[0]!=(byte)0xff||(buf[1]!=((byte)0xd8))) {
						   file.delete();
						   return RES_ICONPICTRUEISERROR;
					   }
					}
					bfirstread=false;
					outstream.write(buf, 0, len);
				}
				if(readcount<2||tail[0]!=(byte)0xff||(tail[1]!=((byte)0xd9))) {
					file.delete();
					return RES_ICONPICTRUEISERROR;
				}
				
				CDVLog.i("myHttpDownloadService:GenerateIcon ", "Generate Icon successed !");
	        	LogTxtString+=GetSystemTime()+"myHttpDownloadService:GenerateIcon "+"Generate Icon successed !";
	         	LogTxtString+="\r\n"; 
				
				outstream.flush();
				outstream.close();				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				String reson = e.getClass().getName()+" "+e.getMessage();
				CDVLog.i("myHttpDownloadService:GenerateIcon ", "Generate Icon failed ,reson :"+reson);
				LogTxtString+=GetSystemTime()+"myHttpDownloadService:GenerateIcon "+"Generate Icon failed ,reson :"+reson;
		     	LogTxtString+="\r\n"; 
				res=RES_CLOUDDOWNLOADFAILED;
			} catch (IOException e) {
				e.printStackTrace();
				String reson = e.getClass().getName()+" "+e.getMessage();
				CDVLog.i("myHttpDownloadService:GenerateIcon ", "Generate Icon failed ,reson :"+reson);
				LogTxtString+=GetSystemTime()+"myHttpDownloadService:GenerateIcon "+"Generate Icon failed ,reson :"+reson;
		     	LogTxtString+="\r\n"; 
				res=RES_CLOUDDOWNLOADFAILED;
			}
	        finally {
				// The input stream is closed on every path, including the early bad-picture
				// returns, because finally runs after them.
				try {
					instream.close();
				} catch (Exception e) {
					e.printStackTrace();
					String reson = e.getClass().getName()+" "+e.getMessage();
					CDVLog.i("myHttpDownloadService:GenerateIcon ", "close instream  failed ,reson :"+reson);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:GenerateIcon "+"close instream failed ,reson :"+reson;
			     	LogTxtString+="\r\n"; 
				}
	     }
         return res;
   }
    
    /**
     * Resets the per-task fields before each scan; mUserID is not cleared and is overwritten when
     * the next row is selected.
     */
    private void flush() {
        mAssetID="";
        mLinkId="";
        mAccessToken="";
        mIconPath="";
        mDownloadUrl="";
        mExpandkey="";
        mThumbname="";
     } 
    
    /**
    * 检测当前网络是否可用
    * 
    * @return boolean
    */
    public boolean IsNetConnected() {    
    	// Depends on mContext from Start. Every failure branch of the network methods uses this
    	// answer to choose between retrying or giving up and returning the disconnected result.
    	ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE); 
		boolean bIsNetConnected =Conf.getInstance(mContext).IsPhySicalStateSupportJob(connectivityManager,Conf.JOB_TYPE_DOWNLOAD);	
		
		CDVLog.i("myHttpDownloadService:IsNetConnected", "bIsNetConnected="+bIsNetConnected);				
	    return bIsNetConnected;
    }
    
	////////////////////
	private void WriteLogFile() {
		String logpath=this.ICON_DIRECTORY+"log.txt";
		File file = new File(logpath);       
		if (file.exists()) {           
			file.delete();
		}
	  FileWriter fw;
	  try {
	   fw = new FileWriter(logpath,true);      
	   fw.write(LogTxtString);
	   fw.close();
	  } catch (IOException e) {
	   e.printStackTrace();
	   System.out.println("写入失败");
	  }
	}
	
	/**
	 * Builds the timestamp prefix for log lines: year, zero-padded month, day, hours, minutes,
	 * seconds and milliseconds, with a trailing ": ". Calendar.MONTH counts from 0, hence the +1.
	 * Milliseconds are padded only to two digits, so 9:05:03.007 prints as 09:05:03:07 and 250 ms
	 * prints as 250.
	 */
	@SuppressLint("DefaultLocale")
	private String GetSystemTime()
	{
		int iCurrentYear=0;
		int iCurrentYueFu=0;
		int iCurrentRiQi=0;
		int iCurrentShi=0;
		int iCurrentMin=0;
		int iCurrentSec=0;
		int iCurrentMSec=0;
		
		Calendar calendar = Calendar.getInstance();    
		calendar.setTimeInMillis(System.currentTimeMillis()); 
		iCurrentYear = calendar.get(Calendar.YEAR); 
		iCurrentYueFu = calendar.get(Calendar.MONTH) + 1;
		iCurrentRiQi = calendar.get(Calendar.DAY_OF_MONTH); 
		iCurrentShi=calendar.get(Calendar.HOUR_OF_DAY);
		iCurrentMin=calendar.get(Calendar.MINUTE);
		iCurrentSec=calendar.get(Calendar.SECOND);
		iCurrentMSec=calendar.get(Calendar.MILLISECOND);

		String strSystemTime = String.format("%d-%02d-%02d : %02d:%02d:%02d:%02d: ", iCurrentYear,iCurrentYueFu,iCurrentRiQi,iCurrentShi,iCurrentMin,iCurrentSec,iCurrentMSec);
		
		return strSystemTime;
	}
	/**
	 * Runs a local file through GenerateIcon's checks; the output goes to mIconPath, not to
	 * filepath, the result code is ignored, and GenerateIcon closes the stream.
	 */
	private void test(String filepath) {
		File file = new File(filepath);
		
        try {
			InputStream instream = new FileInputStream(file);
		    GenerateIcon(instream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	//////////////////////
	private String getExpandContent(String expandKey){
		String responseMsg="";
		String returnInfo="";
		String expandurl="";
		
		try{
			expandurl=SERVER+"Platform/rest/1.0/api/config?method=decrypt&access_token=YOUR_ACCESS_TOKEN&content="+expandKey;
			GetMethod stringGet = new GetMethod(expandurl);
			HttpClient sclient = new HttpClient();
			sclient.getParams().setContentCharset("utf-8");  
			int status = sclient.executeMethod(stringGet);
			responseMsg = stringGet.getResponseBodyAsString();
			if(status==HttpStatus.SC_OK){					
			     {
				     JSONObject json = new JSONObject(responseMsg);
				     String content = json.getString("content");	
				      
				     // A reply without a Date header gives null here, so getValue throws, and the
				     // general branch treats it as a retryable failure.
				     Header responseC = stringGet.getResponseHeader("Date");
				     String date = responseC.getValue();
				   				     
				     json = new JSONObject(content);
				     json.put("date", date);
				     returnInfo = json.toString();	
				     CDVLog.i("myHttpDownloadService:getExpandContent:  ","date:"+date);
				     CDVLog.i("myHttpDownloadService:getExpandContent: success, response : ",responseMsg);
				     LogTxtString+=GetSystemTime()+"myHttpUploadService:getExpandContent : success , response"+responseMsg;
	             	 LogTxtString+="\r\n";         
				     
				     mGetExpandContentRetryCount=0;
			     }
			}	
			else{
					if(IsNetConnected()) 
        		    {
		        	   if(mGetExpandContentRetryCount<5)
		        	   {
						    CDVLog.e("myHttpDownloadService:getExpandContent: failed, service will retry ,response : ",responseMsg);
						    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent failed, service will retry ,response :"+responseMsg;
			             	LogTxtString+="\r\n";
					        mGetExpandContentRetryCount++;
					        returnInfo=getExpandContent(expandKey);
		        	   }
		        	   else{
		        		    CDVLog.e("myHttpDownloadService:getExpandContent: failed,response : ",responseMsg);
		        		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent : failed ,response :"+responseMsg;
				        	LogTxtString+="\r\n";
		        		    returnInfo="failed";
		        	   }
        		    }
        		   else{
    					CDVLog.e("myHttpDownloadService:getExpandContent: wifi disconnected : ",responseMsg);
	        		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent: wifi disconnected :"+responseMsg;
			        	LogTxtString+="\r\n";
	        		    returnInfo="failed";         	
                    }
			}		
		}
		catch(SocketTimeoutException e){
			System.out.print(e.getMessage());
			String timeoutMsg=e.getClass().getName()+" "+e.getMessage();
			if(IsNetConnected())
			{
				if(mGetExpandContentRetryCount<3)
				{
					CDVLog.e("myHttpDownloadService:getExpandContent: response timeout, service will retry, response:",timeoutMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent: response timeout, service will retry, response:"+timeoutMsg;
					LogTxtString+="\r\n";
					mGetExpandContentRetryCount++;
					returnInfo=getExpandContent(expandKey);
				}
				else{
					CDVLog.e("myHttpDownloadService:getExpandContent: response timeout,response : ",timeoutMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent : response timeout ,response :"+timeoutMsg;
					LogTxtString+="\r\n";
					returnInfo="failed";
				}
			}
			else{
				CDVLog.e("myHttpDownloadService:getExpandContent: wifi disconnected : response:",timeoutMsg);
				LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent: wifi disconnected, response:"+timeoutMsg;
				LogTxtString+="\r\n";
				returnInfo="failed";
			}
		}
		
		catch( Exception ex ) {
			responseMsg = ex.toString();
			if(IsNetConnected()) 
 		    {
	        	   if(mGetExpandContentRetryCount<5)
	        	   {
					    CDVLog.e("myHttpDownloadService:getExpandContent: Exception, service will retry ,Exception : ",responseMsg);
					    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent Exception , service will retry ,Exception :"+responseMsg;
	                	LogTxtString+="\r\n";
				        mGetExpandContentRetryCount++;
				        returnInfo=getExpandContent(expandKey);
	        	   }
	        	   else{
	        		    CDVLog.e("myHttpDownloadService:getExpandContent: Exception,response : ",responseMsg);
	        		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent : Exception ,response :"+responseMsg;
			        	LogTxtString+="\r\n";
	        		    returnInfo="failed";
	        	   }
 		    }
 		   else{
 			        CDVLog.e("myHttpDownloadService:getExpandContent: wifi disconnected ,Exception: ",responseMsg);
	        		LogTxtString+=GetSystemTime()+"myHttpDownloadService:getExpandContent: wifi disconnected ,Exception:"+responseMsg;
		        	LogTxtString+="\r\n";
	        		returnInfo="failed";         	
                }
		} 
	    return returnInfo;
	}

	@SuppressLint("DefaultLocale")
	private String getHmacSha1Signature(String srcString,String sAccessToken){
		String returnInfo ="";	
		String responseMsg="";
		String authUrl="";
		
		try{
			authUrl=SERVER+"uploadfile/rest/FileServer/IDAuthToken";
			GetMethod stringGet = new GetMethod(authUrl);
			
			stringGet.setRequestHeader("ContentToken", URLEncoder.encode(srcString,"UTF-8"));
			stringGet.setRequestHeader("Access_Token", sAccessToken);
			
			HttpClient sclient = new HttpClient();
			sclient.getParams().setContentCharset("utf-8");  
			int status = sclient.executeMethod(stringGet);
			
			if(status==HttpStatus.SC_OK){					
			     {
			    	 String strSignature = stringGet.getResponseBodyAsString(); //获取结果
	        		 strSignature =strSignature.trim();//去除空格
	        		 returnInfo=strSignature;
	        		 CDVLog.i("myHttpDownloadService:getHmacSha1Signature: success,   ,response : ",returnInfo);
	        		 LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature success ,response :"+returnInfo;
		             LogTxtString+="\r\n";
	        		 mGetSignatureRetryCount=0;
					
			     } 
			}
			else{
					responseMsg =stringGet.getResponseBodyAsString();
					if(IsNetConnected()) 
	        		{
		        	   if(mGetSignatureRetryCount<5)
		        	   {
						    CDVLog.e("myHttpDownloadService:getHmacSha1Signature: failed, service willretry ,response : ",responseMsg);
						    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature :failed,service will retry ,response :"+responseMsg;
			             	LogTxtString+="\r\n";
					        mGetSignatureRetryCount++;
					        returnInfo=getHmacSha1Signature(srcString,sAccessToken);
		        	   }
		        	   else{
		        		    CDVLog.e("myHttpDownloadService:getHmacSha1Signature: failed,response : ",responseMsg);
		        		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature : failed ,response :"+responseMsg;
				        	LogTxtString+="\r\n";
		        		    returnInfo="failed";
		        	   }
	        		}
	        		else{
        					CDVLog.e("myHttpDownloadService:getHmacSha1Signature: wifi disconnected : ",responseMsg);
		        		    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature: wifi disconnected :"+responseMsg;
				        	LogTxtString+="\r\n";
		        		    returnInfo="failed";         	
                    }
			}
		}
		catch(SocketTimeoutException e){
			System.out.print(e.getMessage());
			responseMsg=e.getClass().getName()+" "+e.getMessage();
			if(IsNetConnected())
			{
				if(mGetSignatureRetryCount<3)
				{
					CDVLog.e("myHttpDownloadService:getHmacSha1Signature: response timeout, service willretry, response:",responseMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature: response timeout, service willretry, response:"+responseMsg;
					LogTxtString+="\r\n";
					mGetSignatureRetryCount++;
					returnInfo=getHmacSha1Signature(srcString,sAccessToken);
				}
				else{
					CDVLog.e("myHttpDownloadService:getHmacSha1Signature: response timeout,response : ",responseMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature : response timeout ,response :"+responseMsg;
					LogTxtString+="\r\n";
					returnInfo="failed";
				}
			}
			else{
				CDVLog.e("myHttpDownloadService:getHmacSha1Signature: wifi disconnected : response:",responseMsg);
				LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature: wifi disconnected, response:"+responseMsg;
				LogTxtString+="\r\n";
				returnInfo="failed";
			}
		}
		
		catch( Exception ex ) {
			responseMsg = ex.toString();
			if(IsNetConnected()) 
	    	{
		       if(mGetSignatureRetryCount<5)
		       {
					CDVLog.e("myHttpDownloadService:getHmacSha1Signature: Exception, service willretry ,response : ",responseMsg);
					LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature Exception , service will retry ,response :"+responseMsg;
					LogTxtString+="\r\n";
					mGetSignatureRetryCount++;
					returnInfo=getHmacSha1Signature(srcString,sAccessToken);
			   }
			  else{
			        	CDVLog.e("myHttpDownloadService:getHmacSha1Signature: Exception,response : ",responseMsg);
			        	LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature : Exception ,response :"+responseMsg;
						LogTxtString+="\r\n";
			        	returnInfo="failed";
			 }
	    	}
	       else{
				CDVLog.e("myHttpDownloadService:getHmacSha1Signature: wifi disconnected ,Exception: ",responseMsg);
			    LogTxtString+=GetSystemTime()+"myHttpDownloadService:getHmacSha1Signature: wifi disconnected,Exception :"+responseMsg;
				LogTxtString+="\r\n";
				returnInfo="failed";         	
           }
		}

	    return returnInfo;
	}
	
	/**
	 * Calls getossuploadurl for the current user and returns {"uploadurl": ..., "date": ...}, with
	 * the date taken from the reply's Date header, so that CloudDownload can sign with the
	 * server's time. Returns "failed" after the bounded retries or when disconnected.
	 */
	private String getOssUploadUrl(){
        String returnInfo ="";
        String responseMsg ="";
         String getUrl ="";
         String assetString="";
         // Request parameters are fixed apart from the user id: location beijing, version android,
         // and an empty user IP.
         JSONObject assetJson = new JSONObject();
        
        try {
            assetJson.put("userid", this.mUserID);
            assetJson.put("location", "beijing");
            assetJson.put("version", "android");
            assetJson.put("userip", "");
            assetString = assetJson.toString();
            assetString = URLEncoder.encode(assetString, "utf-8");
            
            // Only the asset JSON is URL-encoded here; the access token goes into the query string
            // as it is.
            getUrl = SERVER+"Platform/rest/1.0/api/assets?method=getossuploadurl&access_token="+this.mAccessToken+"&asset="+assetString;
            GetMethod stringGet = new GetMethod(getUrl);
    		HttpClient sclient = new HttpClient();
    		sclient.getParams().setContentCharset("utf-8");  
            
            int status = sclient.executeMethod(stringGet);
            responseMsg = stringGet.getResponseBodyAsString();
            if(status==HttpStatus.SC_OK){
			     {    
			         returnInfo = responseMsg;	
			         // A 200 reply without an uploadurl key throws a JSONException here and is
			         // retried through the general exception branch.
			         String uploadUrl = new JSONObject(returnInfo).getString("uploadurl");
			         Header responseC = stringGet.getResponseHeader("Date");
			         String date = responseC.getValue();
				     JSONObject temp = new JSONObject();
				     temp.put("uploadurl", uploadUrl);
				     temp.put("date", date);
			         returnInfo=temp.toString();
			         CDVLog.i("myHttpUploadService:getOssUploadUrl: success, response : ",responseMsg);
			         LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl : success , response"+responseMsg;
		   		     LogTxtString+="\r\n";
		   		     mGetOssUploadUrlRetryCount=0;
			    }
            }
            else{
                    if(IsNetConnected())
                    {
                        if(mGetOssUploadUrlRetryCount<5)
                        {
                            CDVLog.e("myHttpUploadService:getOssUploadUrl: failed, service will retry ,response : ",responseMsg);
                            LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl failed, service will retry ,response :"+responseMsg;
  				            LogTxtString+="\r\n";                            
                            mGetOssUploadUrlRetryCount++;
                            returnInfo=getOssUploadUrl();
                         }
                        else{
                            CDVLog.e("myHttpUploadService:getOssUploadUrl: failed,response : ",responseMsg);
                            LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl : failed ,response :"+responseMsg;
       				        LogTxtString+="\r\n";
                            returnInfo="failed";
                         }
                    }
                   else{
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: wifi disconnected : ",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl: wifi disconnected :"+responseMsg;
   				        LogTxtString+="\r\n";
                        returnInfo="failed";         	
                    }
            }
       }
        catch(SocketTimeoutException e){
            System.out.print(e.getMessage());
            responseMsg = e.getClass().getName()+" "+e.getMessage();
            
            if(IsNetConnected())
            {
                if(mGetOssUploadUrlRetryCount<3)
                {
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: response timeout, service will retry, response:",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl: response timeout, service will retry, response:"+responseMsg;
                        LogTxtString+="\r\n";
                        mGetOssUploadUrlRetryCount++;
                        returnInfo=getOssUploadUrl();
                }
                else{
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: response timeout,response : ",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl : response timeout ,response :"+responseMsg;
                        LogTxtString+="\r\n";
                        returnInfo="failed";
                }
             }
            else{
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: wifi disconnected : response:",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl: wifi disconnected, response:"+responseMsg;
                        LogTxtString+="\r\n";
                        returnInfo="failed";
                }
        }
        catch( Exception ex ) {
            responseMsg = ex.toString();
            
            if(IsNetConnected())
            {
                if(mGetOssUploadUrlRetryCount<5)
                {
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: Exception, service will retry ,Exception : ",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl Exception , service will retry ,Exception :"+responseMsg;
                        LogTxtString+="\r\n";
                        mGetOssUploadUrlRetryCount++;
                        returnInfo=getOssUploadUrl();
                }
                else{
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: Exception,response : ",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl : Exception ,response :"+responseMsg;
                        LogTxtString+="\r\n";
                        returnInfo="failed";
                }
             }
            else{
                        CDVLog.e("myHttpUploadService:getOssUploadUrl: wifi disconnected ,Exception: ",responseMsg);
                        LogTxtString+=GetSystemTime()+"myHttpUploadService:getOssUploadUrl: wifi disconnected ,Exception:"+responseMsg;
                        LogTxtString+="\r\n";
                        returnInfo="failed";         	
                }
        }       
        return returnInfo;
    }
	
	

}
