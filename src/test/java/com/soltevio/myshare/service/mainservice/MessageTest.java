/*
 * Drives MessageService against StandInServer under Robolectric and checks what the user sees: the
 * polling alarm that MainActivity schedules, the badge count broadcasts, the single notification
 * and the screen its intent opens. setUp starts the server, registers the user if it is not logged
 * in, empties the message store and lists another package's task above the app's. Each test puts
 * messages on the server and calls poll, which starts the service and waits on the badge
 * broadcasts. It then reads the notification through the shadow NotificationManager. The server is
 * stopped after each test.
 */
package com.soltevio.myshare.service.mainservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.MessageManager;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.ui.ActivityShowActivity;
import com.soltevio.myshare.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/** Messages put on the stand-in server reach the user as a notification and a badge, and open their screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private Application mApp;
	private User mUser;
	private MessageManager mMessages;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server run, stopped again in tearDown.
		StandInServer.start(0);
		mApp = RuntimeEnvironment.getApplication();
		mUser = User.getInstance(mApp);
		// register runs only when isLogin is false, so a user already logged in is reused and its
		// ID addresses the messages.
		if (!mUser.isLogin())
			mUser.register("", "", "", "", "anonymous");
		mMessages = DataProvider.getInstance(mApp).getMessageManager();
		// Messages left from an earlier test would raise the badge counts the tests expect, so the
		// store is emptied first.
		mMessages.clearMessage();
		// another app's screen on top, the app's task behind it: the app is in the background
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Arrays.asList(task(1, "com.android.launcher"), task(2, mApp.getPackageName())));
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void mainActivityStartsPollingAlarm() {
		// setup takes the activity through create, start and resume, and idling the main looper
		// lets posted work run before the alarm is read.
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The alarm must repeat every 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes, and
		// its PendingIntent must target MessageService.
		assertEquals(20 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(MessageService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void polledMessagesBecomeNotificationAndBadge() throws Exception {
		StandInServer.putMessage(mUser.getUserID(), "re_men", "h1", "Hot", "http://127.0.0.1/hot");
		StandInServer.putMessage(mUser.getUserID(), "huo_dong", "a1", "Act", "http://127.0.0.1/a");
		// Both messages are on the server before the first run, yet the first run must leave the
		// badge at 1 and the second run at 2.
		poll(1);
		poll(2);
		assertEquals("你有2条新消息", shadowOf(notification()).getContentText());
	}

	@Test
	public void activityNotificationOpensActivityScreen() throws Exception {
		StandInServer.putMessage(mUser.getUserID(), "huo_dong", "a1", "Act", "http://127.0.0.1/a");
		poll(1);
		// send fires the notification's PendingIntent, and the started activity is read only after
		// the looper has idled.
		notification().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ActivityShowActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("a1", started.getStringExtra("ActivityID"));
		// Opening the message must remove it from the message list, leaving the list empty.
		assertEquals(0, mMessages.mMessageList.size());
	}

	/** Runs MessageService once and waits until its thread has set the badge to count. */
	private void poll(int count) throws Exception {
		// startCommand(0, 1) passes no flags and start ID 1. The badge is set on the service's own
		// thread, so the loop below polls for it.
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// The loop checks every 100 ms for at most 100 tries, about 10 s. The assert then fails
		// with the last count seen.
		for (int i = 0; i < 100 && badge() != count; i++)
			Thread.sleep(100);
		assertEquals(count, badge());
	}

	private int badge() {
		// -1 stands for no badge broadcast yet, so poll never mistakes silence for a count.
		int count = -1;
		// Every broadcast sent so far is scanned, and the badge_count extra of the last
		// BADGE_COUNT_UPDATE wins.
		for (Intent i : shadowOf(mApp).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				count = i.getIntExtra("badge_count", -1);
		return count;
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification may be posted, so a later message has to update it rather than
		// add a second one.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static ActivityManager.RunningTaskInfo task(int id, String pkg) {
		// For example, task(1, "com.android.launcher") gives task 1 with the top activity
		// com.android.launcher.Top.
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.id = id;
		t.topActivity = new ComponentName(pkg, pkg + ".Top");
		return t;
	}

	/** With no task listed, or only the app's own task (as later versions list) while its process is in the background, messages still notify. */
	@Test
	public void backgroundAppWithoutTaskOrWithOwnTaskNotifies() throws Exception {
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		// With an empty task list, the first message must still notify.
		shadowOf(am).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		StandInServer.putMessage(mUser.getUserID(), "re_men", "h1", "Hot", "http://127.0.0.1/hot");
		poll(1);

		// Next only the app's own task is listed. Its process is marked IMPORTANCE_CACHED, so the
		// process reads as in the background.
		shadowOf(am).setTasks(Arrays.asList(task(2, mApp.getPackageName())));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(mApp.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Arrays.asList(process));
		StandInServer.putMessage(mUser.getUserID(), "huo_dong", "a1", "Act", "http://127.0.0.1/a");
		poll(2);
		// poll(2) shows that the second run counts on from the first, and the one notification
		// covers both.
		assertEquals("你有2条新消息", shadowOf(notification()).getContentText());
	}
}
