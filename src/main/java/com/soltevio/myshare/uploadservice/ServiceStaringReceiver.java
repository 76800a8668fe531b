/*
 * Turns upload-pipeline broadcasts into service starts, each carrying a command extra, and into
 * task and share-asset update broadcasts for the rest of the app. The chain runs from linkadded to
 * PreUploadService, from its assettranscoded to AssetUploadService, and from assetuploaded to
 * LinkService. startall, stopall, retry and delete send commands straight to the services.
 */
package com.soltevio.myshare.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevio.myshare.service.mainservice.MessageDef;

public class ServiceStaringReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(action.equals("myshare.fail")){
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_TASK.getName()));
		}
		
		// A finished link refreshes both the share-asset and task views.
		if(action.equals("myshare.linksucceed")) {
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_SHAREASSET.getName()));
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_TASK.getName()));
		}
		
		if(action.equals("myshare.linkadded")) {
            startService(context, PreUploadService.class, "start");
            startService(context, LinkService.class, "start");
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_TASK.getName()));
		}
		if (action.equals("myshare.assettranscoded")) {
            startService(context, AssetUploadService.class, "start");
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_TASK.getName()));
		}
		if (action.equals("myshare.assetuploaded")) {
            startService(context, LinkService.class, "start");
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_TASK.getName()));
        }
		if (action.equals("myshare.startall")) {
            startService(context, LinkService.class, "start");
            startService(context, AssetUploadService.class, "start");
            startService(context, PreUploadService.class, "start");
        	context.sendBroadcast(new Intent(MessageDef.BROADCAST_UPDATE_TASK.getName()));
        }
		
		// Stopping is also delivered as a command intent; PreUploadService handles it by setting
		// its stop flag.
		if (action.equals("myshare.stopall")) {
            startService(context, LinkService.class, "stop");
            startService(context, AssetUploadService.class, "stop");
            startService(context, PreUploadService.class, "stop");
        }
		if (action.equals("myshare.retryall")) {
            startService(context, LinkService.class, "fixall");
        }
		if (action.equals("myshare.retry")) {
            // linkid may be null; the helper then sends the fix command without it.
            String linkid = intent.getStringExtra("linkid");
            startService(context, LinkService.class, "fix",
                            "linkid", linkid);
        }
		if (action.equals("myshare.delete")) {
            String linkid = intent.getStringExtra("linkid");
            startService(context, LinkService.class, "delete", 
                            "linkid", linkid);
        }
	}
	
    private void startService(Context context, Class<?> cls, String cmd) {
    	startService(context, cls, cmd, null, null);
    }

    private void startService(Context context, Class<?> cls, String cmd,
                                String extraKey, String extraValue) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("command", cmd);
        // The extra is added only when both key and value are non-null, so the three-argument form
        // sends just the command.
        if (extraKey != null && extraValue != null) {
            intent.putExtra(extraKey, extraValue);
        }
        context.startService(intent);
    }
}
