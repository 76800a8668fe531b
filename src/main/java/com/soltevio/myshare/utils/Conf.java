/*
 * Holds process-wide settings in one lazily created instance backed by the private "ConfigInfo"
 * SharedPreferences file. The wifi-only flag and the saved package lastUpdateTime are loaded once
 * at construction. Both values are rewritten together whenever a setter changes either of them.
 * The saved update time drives first-launch detection. The wifi-only flag decides whether upload,
 * download and online preview jobs may use mobile data, and which screen setNetwork opens.
 */
package com.soltevio.myshare.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.ui.ConfigActivity;

public class Conf {

	private static Conf mConf;
	private Context mContext;

	private boolean mIsOnlyWorkInWifi; // 是否仅仅在wifi情况下工作
	
	/**
	 * Stays 0 until setIsFirstLaunch(false) stores the installed package's lastUpdateTime.
	 */
	private long lastUpdateTimeSaved;   //apk lastUpdateTime is saved
	
	// 作业类型定义
	public final static int JOB_TYPE_BEGIN		= 100;	// 不可修改
	/**
	 * Valid job types run from JOB_TYPE_BEGIN to JOB_TYPE_END inclusive (100..105), so
	 * JOB_TYPE_LITTLE_DATA, which equals JOB_TYPE_END, passes the range check.
	 */
	public final static int JOB_TYPE_UPLOAD 	= 100;
	public final static int JOB_TYPE_DOWNLOAD 	= 101;
	public final static int JOB_TYPE_COMPRESS_VIDEO	= 102;
	public final static int JOB_TYPE_TRANSCODEC_VIDEO = 103;
	public final static int JOB_TYPE_PREVIEW_ONLINE   = 104;
	public final static int JOB_TYPE_END        = 105;	// 不可加
	public final static int JOB_TYPE_LITTLE_DATA      = 105;
	
	/**
	 * Static and never persisted, so setEditLinkCount changes it for every caller, starting from
	 * 10 on each process start.
	 */
	public static int mEditCount = 10;

	/**
	 * 单例模式，防止多线程同步问题
	 * 
	 * @param context
	 * @return
	 */
	synchronized static public Conf getInstance(Context context) {
		if (mConf == null) {
			mConf = new Conf(context);
		}
		return mConf;
	}

	/**
	 * 防止new
	 */
	private Conf(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold on to a
		// caller's Activity.
		this.mContext = context.getApplicationContext();
		initConfigInfo();
	}

	/**
	 * 设置是否仅在wifi下工作，并保存
	 */
	public void setIsOnlyWorkInWifi(boolean flag) {
		this.mIsOnlyWorkInWifi = flag;
		saveConfigInfo();
	}

	public boolean getIsOnlyWorkInWifi() {
		return mIsOnlyWorkInWifi;
	}
	
	/**
	 * Only false has an effect: it stores the package's current lastUpdateTime, so
	 * getIsFirstLaunch turns false until that time changes. If the package lookup fails, nothing
	 * is saved.
	 */
	public void setIsFirstLaunch(boolean flag){
		if(!flag){
			PackageInfo pi;
			try {
				pi = mContext.getPackageManager().getPackageInfo("com.soltevio.myshare", 0);
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
			lastUpdateTimeSaved = pi.lastUpdateTime; 
		    saveConfigInfo();
		}
	}
	
	/**
	 * True unless the saved time equals the package's current lastUpdateTime. For example, a saved
	 * 0 against any real install time gives true. A null context or a failed lookup also yields
	 * true.
	 */
	public boolean getIsFirstLaunch(){
		boolean isFirstLaunch = true;
		if(mContext!= null) {
               PackageInfo pi;
               try {
                    pi = mContext.getPackageManager().getPackageInfo("com.soltevio.myshare", 0);
               } catch (PackageManager.NameNotFoundException e) {
                    return isFirstLaunch;
               }
               if(lastUpdateTimeSaved == pi.lastUpdateTime){
                    isFirstLaunch = false;
               }
          }
		return isFirstLaunch;
	}

	/**
	 * 读取SharedPreferences
	 */
	private void initConfigInfo() {
		SharedPreferences sp = this.mContext.getSharedPreferences("ConfigInfo", Context.MODE_PRIVATE);
		// Wifi-only defaults to true when the key has never been written.
		this.mIsOnlyWorkInWifi = sp.getBoolean("IsOnlyWorkInWifi", true);
		lastUpdateTimeSaved = sp.getLong("lastUpdateTime", 0);
	}

	private void saveConfigInfo() {
		SharedPreferences sp = this.mContext.getSharedPreferences("ConfigInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("IsOnlyWorkInWifi", mIsOnlyWorkInWifi);
		editor.putLong("lastUpdateTime", lastUpdateTimeSaved);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Out-of-range job types return false. Wifi counts when connected, and mobile counts only
	 * without wifi, so at most one flag is set. Upload, download and preview obey the wifi-only
	 * setting, while other types accept either network. Example: with only mobile connected and
	 * wifi-only on, type 100 gives false but type 102 gives true.
	 */
	public boolean IsPhySicalStateSupportJob(ConnectivityManager in_connectivityManager, int in_iJobType){
		boolean bcanWorkIn = false;
		if(!((in_iJobType >= JOB_TYPE_BEGIN) && (in_iJobType <= JOB_TYPE_END))){
			CDVLog.e("Conf.java","没有定义的作业 ="+in_iJobType);
			return bcanWorkIn;
		}
		NetworkInfo mobNetInfo = null;
		NetworkInfo wifiNetInfo = null;
		boolean bWIFIIsConnected = false;
		boolean bMobNetIsConnected = false;
		
		wifiNetInfo = in_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiNetInfo != null && wifiNetInfo.isConnected()){
			bWIFIIsConnected = true;
		}

		// 仅在wifi未连接时检查移动网络
		mobNetInfo = in_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(!bWIFIIsConnected && mobNetInfo != null){
			if(mobNetInfo.isConnected()){
				bMobNetIsConnected = true;
			}
		}
		
		if (!((in_iJobType == JOB_TYPE_UPLOAD)||(in_iJobType == JOB_TYPE_DOWNLOAD)||(in_iJobType == JOB_TYPE_PREVIEW_ONLINE))){
			bcanWorkIn = bWIFIIsConnected || bMobNetIsConnected;
		}
		else{
			if(getIsOnlyWorkInWifi()){
				bcanWorkIn = bWIFIIsConnected;
				CDVLog.i("Conf.java","仅 wifi工作 ；" + " wifi="+ bWIFIIsConnected);
			}else{
				bcanWorkIn = bWIFIIsConnected || bMobNetIsConnected;
				CDVLog.i("Conf.java"," wifi、MobNet下均可工作 ；"
						+ "WIFII="+bWIFIIsConnected + "MobNet="+bMobNetIsConnected);
			}
		}
		return bcanWorkIn;
	}
	
	/**
	 * Looks up the ConnectivityManager through the given context and delegates to the overload
	 * above.
	 */
	public boolean IsPhySicalStateSupportJob(Context in_context, int in_iJobType){
		ConnectivityManager connectivityManager = null;
		connectivityManager = (ConnectivityManager) in_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return IsPhySicalStateSupportJob(connectivityManager, in_iJobType);
	}
	
	public void setEditLinkCount(int count){
		mEditCount = count;
	}
	public int getEditLinkCount(){
		return mEditCount;
	}
	
	/**
	 * Reads the static instance, so getInstance must have run first. With wifi-only on it opens
	 * ConfigActivity. Otherwise, API levels above 10 open the general settings screen and older
	 * ones the wireless settings screen.
	 */
	public static void setNetwork(Context context){
		if(mConf.getIsOnlyWorkInWifi()){//WIFI下登录
               Intent configIntent = new Intent(context, ConfigActivity.class);
               context.startActivity(configIntent);
          }else{
               if(android.os.Build.VERSION.SDK_INT > 10 ){
				 context.startActivity(new Intent(Settings.ACTION_SETTINGS));
			}else{
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
          }
	}
}
