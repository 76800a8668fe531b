/*
 * Broadcast receiver for two custom actions. It brings the app's existing task to the front, or
 * starts MainActivity when no such task is found. Every broadcast first gets the MessageManager
 * and calls AppShortCutUtil.addNumShortCut with "0". For either action, it scans up to 100 running
 * tasks for one whose top activity belongs to this package and moves that task to the front.
 * Otherwise it launches MainActivity with a broadcast flag and a message type that differs per
 * action. Other actions do nothing beyond the shortcut call.
 */
package com.soltevio.myshare.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.MessageManager;
import com.soltevio.myshare.ui.AppShortCutUtil;
import com.soltevio.myshare.ui.MainActivity;

import java.util.List;

public class BringToFrontReceiver extends BroadcastReceiver {
	public static final String ACTION_BRING_TO_FRONT = "sample.pushtest.action" + ".BringToFront";
	public static final String ACTION_BRING_TO_Message = "sample.pushtest.action" + ".noticeMessage";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MessageManager messageManager = DataProvider.getInstance(context).getMessageManager();
        AppShortCutUtil.addNumShortCut(context, MainActivity.class,
                true, "0", false);
        // A sender that omits the extra gets 1, which takes the single-message path below.
        int messageCount = intent.getIntExtra("messagecount", 1);
        if (action.equals(ACTION_BRING_TO_FRONT)) {
        	ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo rti : taskList) {
                if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                    // Bring the saved activity to foreground
                    mAm.moveTaskToFront(rti.id, 0);
                    return;
                }
            }
            Intent resultIntent = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
            // context. SINGLE_TOP reuses MainActivity if it is already on top.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("broadcast", true);
            // 设置EMessageType为工作状态失效消息
            resultIntent.putExtra("messagetype", Utils.EMessageType.EWorkStateInValidate);
            context.startActivity(resultIntent);
        } else  if (action.equals(ACTION_BRING_TO_Message)) {
        	ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo rti : taskList) {
                if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                    // Bring the saved activity to foreground
                    mAm.moveTaskToFront(rti.id, 0);
                    if(messageCount == 1) {
                    	// Only for exactly one message, and only when an existing task was found:
                    	// it opens the first entry of mMessageList, so that list must not be empty
                    	// here.
                    	Utils.startMessageActivity(context, messageManager.mMessageList.get(0));
                    }
                    return;
                }
            }
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("broadcast", true);
            // Same launch as the other branch, but with EWorkStateHotMessage as the message type.
            resultIntent.putExtra("messagetype", Utils.EMessageType.EWorkStateHotMessage);
            context.startActivity(resultIntent);
        }
    }
}
