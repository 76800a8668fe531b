/*
 * Loads or refreshes the network template list for the "theme" extra, keeping a cache file named
 * theme plus ".json" in the template directory. It then broadcasts RESPONSE_UPDATE_NETTEMPLATELIST
 * with the result of the last step taken. Each NetTemplateManager step that yields null lets the
 * chain go on to saving; a non-null string ends the chain and is sent back as it is.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.database.NetTemplateManager;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Utils;

import java.io.File;

public class DoRequestUpdateNetTemplateList extends WorkThread {
    public DoRequestUpdateNetTemplateList(	MainService mainService, android.os.Message message){
		super( mainService, message);
	}

	@Override
	public void run() {

		String result = null;
		Intent intent = (Intent)mMessage.obj;
		String theme = intent.getExtras().getString("theme");
		String updateType = intent.getExtras().getString("type");
	
        NetTemplateManager netTemplateManager = mDataProvider.getNetTemplateManager();
        // The directory is created first so that SaveNetTemplateList has somewhere to write the
        // file.
        File dir = new File(Utils.MYSHARE_TEMPLATE_DIRECTORY);
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		File file = new File(Utils.MYSHARE_TEMPLATE_DIRECTORY + theme +".json");
        
        // For "local", nothing happens and the result stays null if the theme's list already has
        // entries in memory.
        if(updateType.equals("local")){
        	if(netTemplateManager.getNetTemplateList(theme).size() == 0 ) {
        		if(file.exists()) {
					// A cached file is opened first; a non-null result from opening falls back to
					// fetching the list and then saving it to the file.
					result =netTemplateManager.openNetTemplateList(theme, file.getAbsolutePath());
					if(result != null) {
						result = netTemplateManager.updateTemplateList(theme);
						if(result == null)
							result = netTemplateManager.SaveNetTemplateList(theme,  file.getAbsolutePath());
					} 
				} else {
					// With no cached file, the list is fetched and, if that yields null, saved.
					result =netTemplateManager.updateTemplateList(theme);
					if(result == null)
						result = netTemplateManager.SaveNetTemplateList(theme,  file.getAbsolutePath());
				}
			}
        } else if(updateType.equals("server")){
        	// "server" always fetches and saves, ignoring any cached list or file; any other type
        	// does nothing and replies with null.
        	result = netTemplateManager.updateTemplateList(theme);
			if(result == null)
				
				result = netTemplateManager.SaveNetTemplateList(theme,  file.getAbsolutePath());
        }
        Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
				MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName()
				);	
		Intent responseIntent = new Intent(MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName());
		responseIntent.putExtra("result", result);
		mMainService.sendBroadcast(responseIntent);
		
	}

}
