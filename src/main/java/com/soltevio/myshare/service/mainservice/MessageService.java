/*
 * Polls the platform for pushed messages while the app is not in the foreground, and turns each
 * entry of the reply's "list" array into a stored message plus a notification. onCreate fetches
 * the shared User and UpdateManager. onStartCommand starts a background thread that returns early
 * unless the user is logged in, then calls PlatformAPI.getMessage. Each entry's "content" is
 * URL-decoded twice: once for the wrapper holding category and id, and again for the inner
 * payload. Each recognised category builds its own message type for the MessageManager, and the
 * launcher badge is then set to the manager's list size.
 */
package com.soltevio.myshare.service.mainservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soltevio.myshare.apkupdate.UpdateManager;
import com.soltevio.myshare.database.ActivityMessge;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.HotMessage;
import com.soltevio.myshare.database.MessageManager;
import com.soltevio.myshare.database.TemplateMessage;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.VersionMessage;
import com.soltevio.myshare.ui.AppShortCutUtil;
import com.soltevio.myshare.ui.MainActivity;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.utils.Utils.EMessageType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service
{
	/**
	 * Set in onCreate and read from the worker thread for the login state and the user id.
	 */
	User mUser = null;
	/**
	 * Used here only to read the installed version code when a "ban_ben" entry arrives.
	 */
	UpdateManager mAPKUpdateManager;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so the service is driven only through start
		// requests.
		return null;
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    	mUser = User.getInstance(getApplicationContext());
    	
    	mAPKUpdateManager = UpdateManager.getInstance(getApplicationContext(), mUser);
    }
	public int onStartCommand(Intent intent, int flags, int startId) {
		// While the app is in the foreground, no poll is started and the request goes straight to
		// the superclass.
		if(Utils.isRunningForeground(getApplicationContext())) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		final MessageManager messageManager = DataProvider.getInstance(getApplicationContext()).getMessageManager();
		// Network and JSON work run on a new thread so that onStartCommand returns at once; every
		// start request that gets past the foreground check starts its own thread.
		Thread th = new Thread() {
		     public void run() {
		    	if(!mUser.isLogin())
		    		return;
		    	ResponseMsg responseMsg = PlatformAPI.getMessage(mUser.getUserID(), "YOUR_ACCESS_TOKEN");
		    	JSONObject jsnObject = responseMsg.getJson();
		    	if(jsnObject != null)
		    	{
		    		try {
						// getJSONArray throws JSONException if "list" is absent, and the outer
						// catch then logs it and the whole batch is dropped.
						JSONArray jsonArray = jsnObject.getJSONArray("list");
						// An empty list ends the thread and leaves the badge unchanged.
						if(jsonArray.length() == 0)
							return;
						for(int i = 0; i < jsonArray.length(); ++i)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							
							JSONObject content = null;
							try {
								// Decoding the URL-encoded "content" with UTF-8 gives the wrapper
								// JSON, which holds category, id and a further encoded content
								// string.
								content = new JSONObject(URLDecoder.decode(jsonObject.getString("content"),"UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							String category = content.getString("category");
							String id = content.getString("id");
							// This stays the type when the category matches none of the four
							// branches; such an entry is stored nowhere but still reaches the
							// badge update below.
							EMessageType eMessageType = EMessageType.EWorkStateInValidate;
							if(category.equals("re_men"))
							{	
								JSONObject message = null;	
								eMessageType = EMessageType.EWorkStateHotMessage;	
								try {
									message = new JSONObject(URLDecoder.decode(content.getString("content"),"UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}								
								
								String name = message.getString("name");
								String url = message.getString("url");
								HotMessage hotMessage = new HotMessage();
								hotMessage.id = id;
								hotMessage.title = name;
								hotMessage.url = url;
								hotMessage.setMessageType(EMessageType.EWorkStateHotMessage);
								messageManager.AddMessage(hotMessage);
								Utils.ShowNotification("sample.pushtest.action.noticeMessage",
										getApplicationContext(), eMessageType, true);
								
							}
							else if(category.equals("huo_dong"))
							{				
								eMessageType = EMessageType.EWorkStateActivityMessage;
								JSONObject message = null;
								try {
									message = new JSONObject(URLDecoder.decode(content.getString("content"),"UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								String name = message.getString("name");
								String url = message.getString("url");
								ActivityMessge activityMessage = new ActivityMessge();
								activityMessage.id = id;
								activityMessage.title = name;
								activityMessage.url = url;
								messageManager.AddMessage(activityMessage);
								Utils.ShowNotification("sample.pushtest.action.noticeMessage",
										getApplicationContext(), eMessageType, true);								
								 
							}
							else if(category.equals("ban_ben"))
							{		
								eMessageType = EMessageType.EWorkStateVersionMessage;
								JSONObject message = null;
								
								try {
									message = new JSONObject(URLDecoder.decode(content.getString("content"),"UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
								String name = message.getString("name");
								String description = message.getString("description");
								VersionMessage versionMessage = new VersionMessage();
								versionMessage.id = id;
								versionMessage.name = name;
								versionMessage.description = description;
								// The pushed name is compared as text with the installed version
								// code, so a name of "12" matches a version code of 12.
								int vaersionCode = mAPKUpdateManager.getVersionCode(getApplicationContext());
								// 当用户手机上的软件版本号与推送过来的版本号相同时，不在通知栏显示此条推送消息以及角标提示
								if(name.equals(String.valueOf(vaersionCode)))
									continue;
								// Version entries are stored, but this branch raises no
								// notification for them.
								messageManager.AddMessage(versionMessage);
								
							}
							else if(category.equals("mo_ban"))
							{
								// The "mo_ban" branch stores a TemplateMessage but raises its
								// notification with EWorkStateVersionMessage as the type.
								eMessageType = EMessageType.EWorkStateVersionMessage;
								
								JSONObject message = null;
								try {
									message = new JSONObject(URLDecoder.decode(content.getString("content"),"UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
								String name = message.getString("name");
								TemplateMessage templateMessage = new TemplateMessage();
								templateMessage.id = id;
								templateMessage.name = name;
								messageManager.AddMessage(templateMessage);
								Utils.ShowNotification("sample.pushtest.action.noticeMessage",
										getApplicationContext(), eMessageType, true);
							}
							// show the current message count on the launcher icon
				        	String messageSize = String.valueOf(messageManager.mMessageList.size());
				        	// Runs after each entry that is not skipped by continue, so the badge
				        	// ends up showing the list size after the last such entry.
				        	AppShortCutUtil.addNumShortCut(getApplicationContext(), MainActivity.class, true, messageSize, false);
						}
					} catch (JSONException e) {
						// A JSONException stops the loop, and entries stored before it are kept.
						e.printStackTrace();
					}
		    	}
		    }
		  };
		  
		  th.start();
		  
		
		return super.onStartCommand(intent, flags, startId);
	}

}
