package com.soltevio.myshare.uploadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.workflow.ProjectBean;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The upload pipeline (J21, J22, J44) against the stand-in server. Robolectric only records
 * startService, so runChain runs each recorded service as the system would, until none is left;
 * broadcasts reach the manifest receivers when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadPipelineTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		mApp = RuntimeEnvironment.getApplication();
		// a fresh install (the folder's path is fixed by the first test that loaded Utils)
		Utils.deleteDir(new File(Utils.MYSHARE_DIRECTORY));
		Realm.deleteRealmFile(mApp);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Conf.getInstance(mApp).setIsOnlyWorkInWifi(true);
		wifi(true);
		// the app is in the background: finished shares raise a notification
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		// the notification made DataProvider keep this test's context: later tests need their own
		Field provider = DataProvider.class.getDeclaredField("mDataProvider");
		provider.setAccessible(true);
		provider.set(null, null);
	}

	private void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** A noise JPEG: about 0.6 bytes a pixel. */
	private static File photo(File file, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(w);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, r.nextInt());
			}
		}
		file.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** A 2 s, 320x240 clip as MediaMetadataRetriever reads it. */
	private static void video(File file) {
		DataSource source = DataSource.toDataSource(file.getPath());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
	}

	private ProjectBean upload(String activityID, File... photos) throws Exception {
		ProjectBean project = new ProjectBean();
		project.setActivityID(activityID);
		for (File f : photos) {
			Asset a = new Asset();
			a.setId(f.getName().hashCode());
			a.setData(f.getPath());
			a.setMediaType(f.getName().endsWith(".mp4") ? 3 : 1);
			a.setTitle(f.getName());
			a.setDatetaken(f.lastModified());
			project.addUploadAsset(a);
		}
		project.setTitle("trip");
		project.startUpload(mApp, "u1", "t1");
		runChain();
		return project;
	}

	private void runChain() throws Exception {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(mApp).getNextStartedService();
			if (intent == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			Class<TaskService> cls = (Class<TaskService>) Class.forName(intent.getComponent().getClassName());
			ServiceController<TaskService> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			shadowOf(service.get().mServiceHandler.getLooper()).idle();
			service.destroy();
		}
		fail("the chain does not end");
	}

	private int links() {
		Realm db = Realm.getInstance(mApp);
		int n = db.where(Link.class).findAll().size();
		db.close();
		return n;
	}

	/** The project's assets as the stand-in has them registered. */
	private JSONArray registered(ProjectBean project) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < project.getUploadAssetsCount(); i++) {
			ids.add(project.getUploadAsset(i).getAssetID());
		}
		return PlatformAPI.getAssetsAttributes("t1", "u1", ids.toArray(new String[0])).getJson()
				.getJSONObject("response").getJSONArray("assets");
	}

	private static int stored(JSONObject asset) throws Exception {
		return new URL(asset.getString("clouduri")).openStream().readAllBytes().length;
	}

	private JSONObject serverLink() throws Exception {
		return PlatformAPI.ShareVideoList("t1", "u1").getJson().getJSONArray("list").getJSONObject(0);
	}

	@Test
	public void projectPhotosBecomeARenderedLink() throws Exception {
		File p1 = photo(new File(mApp.getFilesDir(), "p1.jpg"), 200, 150);
		File p2 = photo(new File(mApp.getFilesDir(), "p2.jpg"), 160, 120);
		String activity = StandInServer.putActivity("spring", "photos of spring", "");
		ProjectBean project = upload(activity, p1, p2);

		assertEquals(0, links());
		JSONObject link = serverLink();
		assertEquals(project.getId(), link.getString("linkid"));
		assertEquals("true", link.getString("ispackagefinished"));
		assertEquals(activity, link.getJSONArray("activityinfo").getJSONObject(0).getString("id"));
		JSONArray assets = registered(project);
		assertEquals(2, assets.length());
		assertEquals(p1.length(), stored(assets.getJSONObject(0)));
		assertEquals(p2.length(), stored(assets.getJSONObject(1)));
		boolean told = false;
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			told |= MessageDef.BROADCAST_UPDATE_SHAREASSET.getName().equals(i.getAction());
		}
		assertTrue(told);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	/** A clip goes with the photos; here it can't be transcoded (no MediaCodec) and is marked failed. */
	@Test
	public void shareKeepsItsClip() throws Exception {
		File p1 = photo(new File(mApp.getFilesDir(), "p1.jpg"), 200, 150);
		File clip = new File(mApp.getFilesDir(), "v1.mp4");
		Files.write(clip.toPath(), new byte[2000]);
		video(clip);
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		upload("", p1, clip);

		Realm db = Realm.getInstance(mApp);
		Link link = db.where(Link.class).findAll().first();
		assertEquals(2, link.getAssetList().size());
		assertTrue(link.getAssetList().get(1).isFailure());
		db.close();
	}

	@Test
	public void largePhotoIsCompressedBeforeUpload() throws Exception {
		File big = photo(new File(mApp.getFilesDir(), "big.jpg"), 1000, 800);
		assertTrue(big.length() > 300 * 1024);
		ProjectBean project = upload("", big);

		assertEquals(0, links());
		JSONObject asset = registered(project).getJSONObject(0);
		assertTrue(asset.getLong("size") <= 300 * 1024);
		assertEquals(asset.getLong("size"), stored(asset));
	}

	@Test
	public void failedUploadIsMarkedAndRetried() throws Exception {
		File p1 = photo(new File(mApp.getFilesDir(), "p1.jpg"), 200, 150);
		StandInServer.stop();
		ProjectBean project = upload("", p1);

		Realm db = Realm.getInstance(mApp);
		assertTrue(db.where(Link.class).findAll().first().getAssetList().get(0).isFailure());
		db.close();
		StandInServer.start(0);
		// as the works grid's retry button does
		mApp.sendBroadcast(new Intent("myshare.retry").putExtra("linkid", project.getId()));
		runChain();
		assertEquals(0, links());
		assertEquals("true", serverLink().getString("ispackagefinished"));
	}

	@Test
	public void wifiOnlyUploadsWaitForWifi() throws Exception {
		wifi(false);
		File p1 = photo(new File(mApp.getFilesDir(), "p1.jpg"), 200, 150);
		ProjectBean project = upload("", p1);

		assertEquals(1, links());
		assertEquals(0, registered(project).length());
		wifi(true);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runChain();
		assertEquals(0, links());
		assertEquals(1, registered(project).length());
	}

	@Test
	public void testActivityUploadsItsSamples() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "example");
		photo(new File(dir, "ico_org.jpg"), 64, 64);
		photo(new File(dir, "vt_org.jpg"), 64, 48);
		photo(new File(dir, "p1.jpg"), 200, 150);
		photo(new File(dir, "p2.jpg"), 160, 120);
		File video = new File(dir, "v1.mp4");
		Files.write(video.toPath(), new byte[600]);
		video(video);

		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.button1).isShown());
		activity.findViewById(R.id.button1).performClick();
		runChain();

		// the photos and the icon are up; the video can't be transcoded here (no MediaCodec) and is marked failed
		Realm db = Realm.getInstance(mApp);
		Link link = db.where(Link.class).findAll().first();
		assertTrue(link.getAssetList().get(0).isFailure());
		assertEquals(5, link.getAssetList().get(1).getState());
		assertEquals(5, link.getAssetList().get(2).getState());
		assertEquals(5, link.getThumbAsset().getState());
		assertFalse(link.getAssetList().get(1).isFailure());
		db.close();
	}

	/** A clip shorter than a second goes with the photos as the longer one does. */
	@Test
	public void shareKeepsItsShortClip() throws Exception {
		File p1 = photo(new File(mApp.getFilesDir(), "p1.jpg"), 200, 150);
		File clip = new File(mApp.getFilesDir(), "v1.mp4");
		Files.write(clip.toPath(), new byte[2000]);
		video(clip);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "600");
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		upload("", p1, clip);

		Realm db = Realm.getInstance(mApp);
		Link link = db.where(Link.class).findAll().first();
		assertEquals(2, link.getAssetList().size());
		assertEquals(600, link.getAssetList().get(1).getDuration());
		db.close();
	}
}
