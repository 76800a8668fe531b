/*
 * Checks the older broadcast receivers and services by their effects: services started or stopped,
 * log files on external storage, rows in arfei_ServiceUploading.db and ShadowLog lines. Tests that
 * reach the network start StandInServer and stop it in finally. The icon-download tests upload and
 * register icons with iconRow, run Download, and wait for its closing log line with
 * waitForDownloadEnd. broadcast sends an intent and runs the main looper so the receivers have run
 * before the asserts; work on background threads is waited on by polling with sleeps.
 */
package com.soltevio.myshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.soltevio.myshare.database.MySQLiteHelper;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.uploadservice.Asset;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.mekuHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** The older receivers the manifest declares, each on its own broadcast, and the old icon downloader. */
@RunWith(RobolectricTestRunner.class)
public class OldReceiversTest {
	private Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void wifiGoodStartsUploadStopsDetectorAndLogs() throws Exception {
		// The action name is the one the receiver is declared for; one broadcast must start the
		// upload service and stop the Wi-Fi detector.
		broadcast(new Intent("com.soltevio.myshare.service.MsgReceiver"));
		// getNextStartedService and getNextStoppedService take the oldest queued entry, so each
		// assert looks at the first service started or stopped in this test.
		assertEquals(myHttpUploadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertEquals(WiFiDetectService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		// The receiver writes its own log file; contains lets other lines stand in the file.
		File log = new File(Environment.getExternalStorageDirectory(), "MyShare/LogReciever.txt");
		assertTrue(read(log).contains("start myHttpUploadService!"));
	}

	@Test
	public void shutdownStopsUpload() {
		// The shutdown broadcast must stop the upload service.
		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		assertEquals(myHttpUploadService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}

	/** WeChat's answer for the first unshared task: OK marks it shared, cancel deletes its link. */
	@Test
	public void wxResultMarksSharedOrDeletesLink() throws Exception {
		StandInServer.start(0);
		try {
			// This is the database file the services read, so rows inserted here are what the
			// receiver works on.
			SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
			for (String link : new String[] { "L1", "L2" }) {
				// Each task gets a link on the server, so the cancel case shows up as one link
				// fewer.
				mekuHttpClient.registerlink(mApp, "u1", link, "t", "d");
				ContentValues cv = new ContentValues();
				cv.put("taskid", link);
				cv.put("filecount", 1);
				cv.put("username", "u1");
				cv.put("accesstoken", "");
				cv.put("uploadedfilecount", 0);
				// bshare 0 leaves both tasks unshared, so each broadcast works on the first task
				// still unshared.
				cv.put("bshare", 0);
				db.insert("tasks", null, cv);
			}
			// OK comes first and takes L1; cancel then finds L2 as the first unshared task.
			broadcast(new Intent("WXRECEIVER").putExtra("msg", "SHAREOK"));
			broadcast(new Intent("WXRECEIVER").putExtra("msg", "SHARECANCEL"));
			// The link is deleted off the main thread, so the test polls up to about 10 seconds
			// for the count to drop from 2 to 1.
			for (int i = 0; i < 100 && links() != 1; i++)
				Thread.sleep(100);
			assertEquals(1, links());
			// Only L1 may have bshare set to 1.
			Cursor c = db.query("tasks", new String[] { "taskid" }, "bshare=1", null, null, null, null);
			assertTrue(c.moveToNext());
			assertEquals("L1", c.getString(0));
		} finally {
			StandInServer.stop();
		}
	}

	/** The old icon downloader (J48) on two rows: it fetches both icons, then ends its run. */
	@Test
	public void downloadFetchesIconsThenEnds() throws Exception {
		StandInServer.start(0);
		try {
			User user = User.getInstance(mApp);
			user.register("", "", "", "", "anonymous");
			File jpg = jpg();
			SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
			// Two rows, so the run must go past the first one.
			for (String id : new String[] { "A1", "A2" })
				iconRow(db, user, id, jpg);
			// Download makes only the .icons level
			File icons = new File(Environment.getExternalStorageDirectory(), "MyShare/.icons");
			// Only MyShare is created, not .icons, so the downloader's own mkdir is exercised.
			icons.getParentFile().mkdirs();
			// startCommand returns at once; the run is finished when its log file holds the
			// closing line.
			Robolectric.buildService(Download.class).create().startCommand(0, 1);
			File log = new File(icons, "log.txt");
			// Polls up to about 10 seconds, 100 ms apart.
			for (int i = 0; i < 100 && !(log.exists() && read(log).contains("Download work is finished!")); i++)
				Thread.sleep(100);
			assertTrue(read(log).contains("Download work is finished!"));
			// Both icons must be saved as non-empty files named after their asset ids.
			assertTrue(new File(icons, "A1.jpg").length() > 0 && new File(icons, "A2.jpg").length() > 0);
		} finally {
			StandInServer.stop();
		}
	}

	/** An empty icon on the storage is a bad picture: its row is flagged and the next row still gets its icon. */
	@Test
	public void downloadFlagsEmptyIconAndGoesOn() throws Exception {
		StandInServer.start(0);
		try {
			User user = User.getInstance(mApp);
			user.register("", "", "", "", "anonymous");
			// A zero-length file is uploaded as E1's icon.
			File empty = new File(mApp.getFilesDir(), "empty.jpg");
			empty.createNewFile();
			File jpg = jpg();
			SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
			iconRow(db, user, "E1", empty);
			iconRow(db, user, "E2", jpg);
			File icons = new File(Environment.getExternalStorageDirectory(), "MyShare/.icons");
			icons.getParentFile().mkdirs();
			Robolectric.buildService(Download.class).create().startCommand(0, 1);
			// The closing line must be the normal one even though E1's picture was bad.
			assertEquals("Download work is finished!", waitForDownloadEnd());
			assertTrue(new File(icons, "E2.jpg").length() > 0);
			// bIconCorrect went in as 1, so 0 means the downloader flagged E1.
			Cursor c = db.query("downloadicons", new String[] { "bIconCorrect" }, "assetid='E1'", null, null, null, null);
			assertTrue(c.moveToNext());
			assertEquals(0, c.getInt(0));
		} finally {
			StandInServer.stop();
		}
	}

	/** With no MyShare folder the icon cannot be saved: the run ends without marking the row done, and the app lives on. */
	@Test
	public void downloadWithoutFolderLeavesRowToFetch() throws Exception {
		StandInServer.start(0);
		try {
			User user = User.getInstance(mApp);
			user.register("", "", "", "", "anonymous");
			File jpg = jpg();
			SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
			iconRow(db, user, "F1", jpg);
			// The test needs storage without MyShare, so this guards that starting state.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "MyShare").exists());
			Robolectric.buildService(Download.class).create().startCommand(0, 1);
			waitForDownloadEnd();
			// A null iconurl means the row was not recorded as fetched and stays for a later run.
			Cursor c = db.query("downloadicons", new String[] { "iconurl" }, null, null, null, null, null);
			assertTrue(c.moveToNext());
			assertNull(c.getString(0));
		} finally {
			StandInServer.stop();
		}
	}

	/** The service ends while its request waits for a slow server: the run still ends without a crash. */
	@Test
	public void downloadEndsCleanlyAfterServiceDestroyed() throws Exception {
		// the server address without the stand-in behind it: a server that takes the request and does not answer
		StandInServer.start(0);
		StandInServer.stop();
		// start set this property to the server address; after stop nothing listens on that port,
		// so the test can open its own socket there.
		URL server = new URL(System.getProperty("myshare.server"));
		final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that escape any thread are collected instead of ending the test, and the
		// previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		try {
			SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("linkid", "LD1");
			cv.put("assetid", "D1");
			cv.put("username", "u1");
			cv.put("accesstoken", "t");
			cv.put("bIconCorrect", 1);
			db.insert("downloadicons", null, cv);
			new File(Environment.getExternalStorageDirectory(), "MyShare/.icons").getParentFile().mkdirs();
			ServiceController<Download> service;
			// The socket is bound on loopback at the server's port with a 10 s accept timeout; it
			// takes the request and never answers.
			try (ServerSocket slow = new ServerSocket(server.getPort(), 50, InetAddress.getLoopbackAddress())) {
				slow.setSoTimeout(10000);
				service = Robolectric.buildService(Download.class).create().startCommand(0, 1);
				// The service is destroyed while its request hangs, and closing the connection
				// afterwards makes the download fail only after destruction.
				Socket request = slow.accept();
				service.destroy();
				request.close();
			}
			// The extra 500 ms lets a late exception from the download thread reach the handler
			// before the check.
			waitForDownloadEnd();
			Thread.sleep(500);
			assertNull(crash.get());
		} finally {
			// The default handler is process-wide, so restoring it keeps later tests unaffected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** A video whose size can't be read ends like a failed coding: marked done, upload started, the next row taken. */
	@Test
	public void transcodeWithoutVideoSizeGoesOn() throws Exception {
		SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
		File video = new File(mApp.getFilesDir(), "clip.mp4");
		// An empty file, so its video size cannot be read.
		video.createNewFile();
		for (int i = 0; i < 2; i++) {
			ContentValues cv = new ContentValues();
			cv.put("SRCURL", video.getPath());
			cv.put("DSTURL", new File(mApp.getFilesDir(), "out" + i + ".mp4").getPath());
			cv.put("complete", 0);
			// mediatype 1 on both rows, each pointing at the same empty file and its own output
			// file.
			cv.put("mediatype", 1);
			cv.put("bUpDateExist", 1);
			cv.put("bExist", 0);
			db.insert("PreUpload", null, cv);
		}
		// The asserts follow right after startCommand with no waiting.
		Robolectric.buildService(TransferCodecService.class).create().startCommand(0, 1);
		Cursor c = db.query("PreUpload", new String[] { "rowid" }, "complete=0", null, null, null, null);
		// No row left incomplete shows that the service went on to the second row after the first
		// one failed.
		assertEquals(0, c.getCount());
		assertEquals(myHttpUploadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	/** The server's answer for a photo lacks its thumbnail fields: the lookup fails once and is not asked again at once. */
	@Test
	public void shareLookupWithIncompleteAnswerAsksOnce() throws Exception {
		StandInServer.start(0);
		try {
			User user = User.getInstance(mApp);
			user.register("", "", "", "", "anonymous");
			File photo = new File(mApp.getFilesDir(), "photo.jpg");
			// A real 8x8 JPEG, so the server gets a readable photo.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			// Registering the asset with mobid m1 gives the server an entry for the row inserted
			// below.
			Asset asset = new Asset("P1", "m1", user.getUserID(), 1, "", "", photo.getPath(), null, 0, 0);
			assertEquals(200, PlatformAPI.registerAssets(user.getUserID(), new Asset[] { asset }).getHttpStatus());
			SQLiteDatabase db = new MySQLiteHelper(mApp, "arfei_ServiceUploading.db", null).getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("SRCURL", photo.getPath());
			cv.put("mediatype", 0);
			cv.put("complete", 0);
			cv.put("bExist", 0);
			cv.put("mobid", "m1");
			cv.put("bUpDateExist", 0);
			db.insert("PreUpload", null, cv);
			Robolectric.buildService(MyShareService.class).create().startCommand(0, 1);
			// About 3 seconds of looper runs and sleeps give the service time to ask more than
			// once.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			// One log entry under this tag is counted as one lookup.
			assertEquals(1, ShadowLog.getLogsForTag("MyShareService update count=").size());
			// Drains the started-service queue; none of the starts may be TransferCodecService.
			for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null;)
				assertFalse(TransferCodecService.class.getName().equals(started.getComponent().getClassName()));
		} finally {
			StandInServer.stop();
		}
	}

	/** A downloadicons row for an icon put on the storage and registered as asset id. */
	private void iconRow(SQLiteDatabase db, User user, String id, File icon) throws Exception {
		// putUserIcon uploads the file and returns its URL; the part after the last slash becomes
		// the asset name, e.g. a URL ending in /abc.jpg gives abc.jpg.
		String url = user.putUserIcon(icon.getPath());
		Asset asset = new Asset();
		asset.setAssetID(id);
		asset.setName(url.substring(url.lastIndexOf('/') + 1));
		asset.setCloudUri(url);
		// Registering the asset is what lets the downloader find the icon's URL for this id.
		assertEquals(200, PlatformAPI.registerAssets(user.getUserID(), new Asset[] { asset }).getHttpStatus());
		ContentValues cv = new ContentValues();
		// linkid is L plus the asset id, e.g. A1 gives LA1; bIconCorrect starts at 1 for every
		// row.
		cv.put("linkid", "L" + id);
		cv.put("assetid", id);
		cv.put("username", user.getUserID());
		cv.put("accesstoken", user.getAccessToken());
		cv.put("bIconCorrect", 1);
		db.insert("downloadicons", null, cv);
	}

	/** An 8x8 JPEG icon in the app's files. */
	private File jpg() throws Exception {
		// Each call rewrites the same file, so one path serves each valid icon in a test.
		File jpg = new File(mApp.getFilesDir(), "icon.jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		return jpg;
	}

	/** Waits for the downloader's closing line, which it logs whether the run ends well or not, and returns it. */
	private static String waitForDownloadEnd() throws Exception {
		for (int i = 0; i < 200; i++) {
			// Lines starting with res!=RES_OK are per-row failures and are skipped; the first
			// other line under the tag is returned as the closing one, and about 20 seconds pass
			// before the error.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myHttpDownloadService:StartDownload"))
				if (!item.msg.startsWith("res!=RES_OK"))
					return item.msg;
			Thread.sleep(100);
		}
		throw new AssertionError("the download run did not end");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private void broadcast(Intent intent) {
		mApp.sendBroadcast(intent);
		// Sending only queues the broadcast; idling the main looper delivers it to the receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int links() throws Exception {
		// Counts the links on the server for user u1 from the total field of ShareVideoList's
		// JSON.
		return new JSONObject(new mekuHttpClient(mApp).ShareVideoList(mApp, "u1", "t")).getInt("total");
	}

	/** The older Wi-Fi detector polls once a second after each start: started twice it polls once, destroyed it polls no more. */
	@Test
	public void wifiDetectorKeepsOneTimerAndStopsAtDestroy() throws Exception {
		WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi on, with an address and an RSSI of -90, gives the detector a connection to report.
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setRssi(-90);
		shadowOf(wifi).setConnectionInfo(info);
		ServiceController<com.soltevio.myshare.utils.WiFiDetectService> detector =
				Robolectric.buildService(com.soltevio.myshare.utils.WiFiDetectService.class).create().startCommand(0, 1).startCommand(0, 2);
		// 1.5 s covers one one-second poll, so two starts must still leave a single timer.
		Thread.sleep(1500);
		assertEquals(1, polls());
		// A second instance destroyed right after its start must leave no timer of its own
		// running.
		Robolectric.buildService(com.soltevio.myshare.utils.WiFiDetectService.class).create().startCommand(0, 1).destroy();
		detector.destroy();
		Thread.sleep(1500);
		// After both instances are destroyed, another 1.5 s adds no poll.
		assertEquals(1, polls());
	}

	private static int polls() {
		int n = 0;
		// Only log lines holding "level = " count as polls.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WiFiDetectService:onStartCommand: "))
			if (item.msg.contains("level = "))
				n++;
		return n;
	}
}
