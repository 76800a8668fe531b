/*
 * Deletes the work at the "position" extra of the message's Intent, choosing the action by the
 * work's type, then broadcasts RESPONSE_DELETE_SHARELIST with a "result" text. A draft is removed
 * by deleting draf.json in the edit directory and reloading drafts. A task is passed on in a
 * "myshare.delete" broadcast with its id as "linkid". A share asset is deleted on the platform and
 * dropped from the local list only on HTTP 200.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.database.Draft;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.Task;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;

import java.io.File;

import org.apache.commons.httpclient.HttpStatus;

public class DoRequestDeleteShareList  extends WorkThread {
	public DoRequestDeleteShareList(	MainService mainService, android.os.Message message){
		super( mainService, message);
	}

	@Override
	public void run() {

		String result = null;
		Intent intent = (Intent)mMessage.obj;
		int adapterPosition = intent.getExtras().getInt("position");
  			if(!canHandle()){
  				// When canHandle fails, nothing is deleted and the reply carries a login prompt.
  				result = "请登录";
  			} else {
  				// The position indexes the provider's combined works list; a position outside it
  				// throws here, before any reply is sent.
  				Work work = mDataProvider.getWorksList().get(adapterPosition);
  				if(work instanceof Draft)
  				{
  					File file = new File(Utils.EDIT_DIRECTORY  + "draf.json");
  					if(file.exists())
  					{
  						file.delete();
  					}
  					mDataProvider.updateDrafts();
  				}else if(work instanceof Task)
  				{
  					String linkID = work.GetWorkID();
  					
		        	Intent intentUpLoad = new Intent("myshare.delete");
		        	intentUpLoad.putExtra("linkid", linkID);
		        	
		        	// The result stays null for a task, whatever later happens to this broadcast.
		        	mMainService.sendBroadcast(intentUpLoad);
  				}else if(work instanceof ShareAsset)
  				{
  					 ResponseMsg responseMsg = PlatformAPI.DeleteLink( 
  							"YOUR_ACCESS_TOKEN", 
  							work.GetWorkID());
  					 	if(responseMsg.getHttpStatus() == HttpStatus.SC_OK)
  					 	{
  					 		mDataProvider.getShareAssets().remove(work);
	        	    		}else
	        	    		{
	        	    			// Any status other than 200 keeps the asset in the local list and
	        	    			// sends failure text back.
	        	    			result = ("删除失败，请检查网络设置！");
	        	    		}
  				} 
  			}
			Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
					MessageDef.RESPONSE_DELETE_SHARELIST.getName()
					);	
			Intent responseIntent = new Intent(MessageDef.RESPONSE_DELETE_SHARELIST.getName());
			responseIntent.putExtra("result", result);
			mMainService.sendBroadcast(responseIntent);
		
	}

}
