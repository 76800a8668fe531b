/*
 * Polls compile progress for share assets in the compiling state until none are left. Each pass
 * walks a copy of the asset list and asks Utils.getCompillingProgress about every compiling asset.
 * A finished asset is marked unshared; otherwise its progress is updated. The asset list is then
 * refreshed and RESPONSE_UPDATE_SHARELIST is broadcast. Passes are 10 seconds apart, including
 * after an exception. The loop ends when a pass finds no compiling asset, or when canHandle turns
 * false partway through a pass.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DoCompillingUpdateShareList extends WorkThread {

	public DoCompillingUpdateShareList(	MainService mainService, android.os.Message message){
		super( mainService, message);
	}
	
	@Override
	public void run() {
		if( !canHandle() 
				||
	        	// 不能更新的话，则不循环更新了
				!mConf.IsPhySicalStateSupportJob( mMainService, Conf.JOB_TYPE_PREVIEW_ONLINE)){
			Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
					" can't Handle " +MessageDef.COMPILLING_UPDATE_SHARELIST.getName()
					);
			return ;			
		}
		
        while(true)
        {
        	// Reset on each pass, and set again by any asset found compiling, also by one that
        	// finishes in this pass, so the others still compiling are polled on.
        	boolean bHasCompilling = false;
        	try
        	{
				// A copy, since updateShareAssetList below changes the list.
				for(ShareAsset shareWork : new ArrayList<ShareAsset>(mDataProvider.getShareAssets()))
				{
					// Checked for each asset, so a logout stops the polling within one pass.
					if(!canHandle()) {
						return ;
					}
					if(shareWork.GetWorkState() == Work.EWorkState.EWorkStateCompilling)
					{
						Log.d("CompillingProgress", "find a share:" + shareWork.GetWorkID());
						bHasCompilling = true;
						
						String info = Utils.getCompillingProgress
								(shareWork.GetWorkID(), 
									mUser.getUserID(),
									"YOUR_ACCESS_TOKEN");
						// A "failed" reply skips only this asset for this pass; bHasCompilling is
						// already true, so the asset is asked about again next pass.
						if(info.equals("failed")) 
							continue;
						
						JSONObject json = new JSONObject(info);
						// getString throws if either key is missing, and the outer catch then
						// turns that into a 10 second wait.
						String progress = json.getString("packageprogress");
						String isFinish = json.getString("ispackagefinished");
						
						Log.d("CompillingProgress", "progress:" + progress
								 + ":isFinish:" + isFinish);
						
						// Both fields empty means no news: the asset keeps its state, and no
						// refresh or broadcast is made for it.
						if(progress.equals("") 
								&& isFinish.equals(""))
						{
							continue;
						}else
						{
							Log.d("CompillingProgress", "!progress.equals() || !isFinish.equals()");

							// State and progress are set together while holding the asset's own
							// lock.
							synchronized(shareWork)
							{
								if(isFinish.equals("true"))
								{
									shareWork.SetProgress(100);
									shareWork.SetWorkState(Work.EWorkState.EWorkStateUnShare);
									
									Log.d("CompillingProgress", "progress:100");
									Utils.ShowNotification("sample.pushtest.action.BringToFront",
											mMainService.getApplicationContext(),
											Utils.EMessageType.EWorkStateInValidate, false);									
								}else if(!progress.equals(""))
								{
									// The reported value is halved and added to
									// ICOMPILEVIDEOPROGRESS, so a report of "60" gives
									// ICOMPILEVIDEOPROGRESS + 30. Text that is not a number
									// throws, and the outer catch handles it.
									shareWork.SetProgress(
											Work.ICOMPILEVIDEOPROGRESS + Integer.valueOf(progress) / 2);
									Log.d("CompillingProgress", "progress:" + (
											Work.ICOMPILEVIDEOPROGRESS + Integer.valueOf(progress) / 2));
								}
							}
						}
						
						Utils.updateShareAssetList(mMainService, 
								mDataProvider.getShareAssets(), 0,
								"YOUR_ACCESS_TOKEN",
								mUser.getUserID());
						
						Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
						Intent intent = new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
						mMainService.sendBroadcast(intent);
						
					}
					
				}
				
				// A pass with no compiling asset ends the job; otherwise the next pass waits 10
				// seconds.
				if(!bHasCompilling) 
					break;
				Thread.sleep(10000);
        	}catch(Exception e)
        	{
        		e.printStackTrace();
        		// A bad reply also waits for the next pass instead of asking again at once.
        		try {
        			Thread.sleep(10000);
        		} catch (InterruptedException ie) {
        			ie.printStackTrace();
        		}
        	}
        }
	}
};
