/*
 * Robolectric tests drive the main screen's tab switching, MainService's theme-list reply, the
 * Wi-Fi-only switch, the about and manual pages and the in-app update check, all against a
 * StandInServer started for each test. setUp starts the server, clears the static instances of
 * Conf, UpdateManager and DataProvider, then logs the User singleton out and registers a guest, so
 * no test starts with another test's settings or data. tearDown stops the server and clears the
 * same instances again. Replies from other threads are awaited by waitFor, which keeps idling the
 * main looper so work posted back to the UI thread runs.
 */
package com.soltevio.myshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.apkupdate.UpdateManager;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.Conf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The main screen's tabs and service, and the settings jobs: Wi-Fi only, about, manual, update. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		mApp = RuntimeEnvironment.getApplication();
		// Cleared before User is touched, so these singletons are rebuilt on this test's
		// application rather than the previous test's.
		resetSingletons();
		// a fresh guest on the fresh server (User is a singleton)
		User user = User.getInstance(mApp);
		user.logout();
		// The guest registration is expected to return null; any other value fails setup before a
		// test runs.
		assertEquals(null, user.register("", "", "", "", "anonymous"));
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		resetSingletons();
	}

	/** Each test is a fresh process: these singletons would keep one test's application into the next. */
	private static void resetSingletons() throws Exception {
		reset(Conf.class, "mConf");
		reset(UpdateManager.class, "mUpdateManager");
		reset(DataProvider.class, "mDataProvider");
	}

	private static void reset(Class<?> singleton, String field) throws Exception {
		// getDeclaredField only sees fields declared on that exact class, so the name must match a
		// field of the class passed, not of a superclass.
		Field instance = singleton.getDeclaredField(field);
		instance.setAccessible(true);
		// The target is null because the field is static; writing null makes the next getInstance
		// build a new object.
		instance.set(null, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// At most 100 rounds of 50 ms, about 5 s; idling after each sleep lets results posted to
		// the main thread be applied before the next check.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		// A condition still false after the last round fails here rather than letting the test go
		// on.
		assertTrue(done.call());
	}

	private static Fragment tab(MainActivity main, int tabId) {
		// Tab fragments are looked up by a tag equal to the tab's resource id written as a decimal
		// string.
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tabId));
	}

	@Test
	public void mainScreenSwitchesTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(tab(main, R.id.main_tab_square) instanceof HotFragment);
		// The fragment transaction only commits when the main looper is idled, so the checks below
		// wait for idle().
		main.setCurrentPage(R.id.main_tab_me);
		idle();
		assertTrue(tab(main, R.id.main_tab_me) instanceof ShareListFragment);
		assertTrue(tab(main, R.id.main_tab_square).isHidden());
		// Two switches with no idle between them: the create tab must still be added even though
		// it is left straight away.
		main.setCurrentPage(R.id.main_tab_create);
		main.setCurrentPage(R.id.main_tab_setting);
		idle();
		assertTrue(tab(main, R.id.main_tab_create) instanceof CreateFragment);
		assertTrue(tab(main, R.id.main_tab_setting).isVisible());
		assertTrue(tab(main, R.id.main_tab_me).isHidden());
		// uploadservice.TestActivity's button
		assertFalse(main.findViewById(R.id.button1).isShown());
	}

	@Test
	public void requestIsAnsweredOnceMainActivityStartedMainService() throws Exception {
		// Robolectric records a started service without running it, so the test reads the recorded
		// intent and builds MainService from it.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1, as the system would for a first start.
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);

		final List<Intent> responses = new ArrayList<Intent>();
		// The receiver is registered before the request is sent, so a quick reply cannot be
		// missed.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				responses.add(intent);
			}
		}, new IntentFilter(MessageDef.RESPONSE_UPDATE_THEMELIST.getName()));
		mApp.sendBroadcast(new Intent(MessageDef.REQUEST_UPDATE_THEMELIST.getName()).putExtra("type", "server"));
		// Only the first response is checked; its null "result" extra is what the test expects for
		// a reply to a "server" request.
		waitFor(() -> !responses.isEmpty());
		assertEquals(null, responses.get(0).getStringExtra("result"));
	}

	@Test
	public void wifiOnlySwitchPersistsAndGatesUploads() throws Exception {
		Conf conf = Conf.getInstance(mApp);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		CompoundButton onlyWifi = (CompoundButton) config.findViewById(R.id.config_onlywifi);
		// The switch starts checked, matching Conf's Wi-Fi-only default.
		assertTrue(onlyWifi.isChecked());
		// Robolectric's network is mobile data without Wi-Fi
		assertFalse(conf.IsPhySicalStateSupportJob(mApp, Conf.JOB_TYPE_UPLOAD));
		// One click unchecks the switch; with Wi-Fi-only off, uploads are allowed on mobile data.
		onlyWifi.performClick();
		assertTrue(conf.IsPhySicalStateSupportJob(mApp, Conf.JOB_TYPE_UPLOAD));
		// a new Conf, as after a restart, reads the saved value
		reset(Conf.class, "mConf");
		// Clearing the instance forces Conf to read the stored value again, so this proves the
		// click was persisted and not only kept in memory.
		assertFalse(Conf.getInstance(mApp).getIsOnlyWorkInWifi());
	}

	@Test
	public void aboutShowsVersionAndOpensAgreement() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version label is compared with the exact text the about screen builds.
		assertEquals("小桥 1.0", ((TextView) about.findViewById(R.id.setting_versionName)).getText().toString());
		about.findViewById(R.id.setting_protocol).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(ProtocolActivity.class.getName(), next.getComponent().getClassName());
		ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, next).setup().get();
		WebView web = (WebView) protocol.findViewById(R.id.protocol_web);
		// The agreement is loaded as inline data with a base URL; any non-empty data counts as
		// loaded.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.length() > 0);
	}

	@Test
	public void manualLoadsBundledPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setCurrentPage(R.id.main_tab_setting);
		idle();
		main.findViewById(R.id.setting_guide).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, next).setup().get();
		WebView web = (WebView) manual.findViewById(R.id.protocol_web);
		assertEquals("file:///android_res/raw/manual.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void updateCheckFromSettings() throws Exception {
		// the settings of a main screen that was left, then the app launched again
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		// A first main screen is opened on the settings tab and destroyed, so the update check
		// below must use the screen now shown.
		left.get().setCurrentPage(R.id.main_tab_setting);
		idle();
		left.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setCurrentPage(R.id.main_tab_setting);
		idle();
		// the stand-in's latest version is the installed one
		main.findViewById(R.id.setting_updateapk).performClick();
		// Because the server's version equals the installed one, the first check ends with the "no
		// update" toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.update_no), ShadowToast.getTextOfLatestToast());

		File data = File.createTempFile("standin", ".json");
		// The data file is copied with its version changed from 1 to 2; the replace matches only
		// that exact text, so a differently spaced file would leave the version unchanged and the
		// dialog wait would time out.
		String text = new String(Files.readAllBytes(new File("stubs/standin-data.json").toPath()), "UTF-8");
		Files.write(data.toPath(), text.replace("\"version\": \"1\"", "\"version\": \"2\"").getBytes("UTF-8"));
		// Restarting the server with the edited copy makes the next check find a newer version.
		StandInServer.start(0, data.getPath());
		main.findViewById(R.id.setting_updateapk).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The dialog's context is a wrapper; its base context must be the second activity, not the
		// destroyed one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// on the screen shown
		assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
		// Wi-Fi only (the default) and no Wi-Fi: the download is refused
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Wi-Fi-only is on by default and Robolectric reports no Wi-Fi, so confirming gives the
		// no-connection toast instead of a download.
		idle();
		assertEquals(main.getString(R.string.physicalnetstate_noconnect), ShadowToast.getTextOfLatestToast());

		// on any network: the stand-in's APK is downloaded and handed to the installer
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted and Wi-Fi-only off, the same dialog button now starts the download.
		Conf.getInstance(mApp).setIsOnlyWorkInWifi(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = null;
		// getNextStartedActivity removes the intent it returns, so this loop keeps it in a
		// variable; waitFor would call the check twice and lose it.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			idle();
			install = shadowOf(mApp).getNextStartedActivity();
		}
		// The installer intent is recognised by the APK MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
