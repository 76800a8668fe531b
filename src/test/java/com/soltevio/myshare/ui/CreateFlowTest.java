/*
 * Tests the create flow on photos and videos written into MediaStoreProvider, which is registered
 * as the media content provider before each test. put writes a small PNG file to external storage
 * and inserts its MediaStore row. openCluster follows a create-tab button on MainActivity to
 * ClusterActivity, the workflow's pick step. Tests then drive ClusterAdapter, FolderActivity,
 * DisplayActivity, TrimVideoActivity and ShowVideoActivity, handing each result back with
 * receiveResult and reading the chosen assets from the workflow project. DataProvider's static
 * instance is cleared before and after each test, so no test reuses another's.
 */
package com.soltevio.myshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.Folder;
import com.soltevio.myshare.database.UploadAsset;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.TrimView;
import com.soltevio.myshare.workflow.UploadAssetBean;
import com.soltevio.myshare.workflow.Workflow;
import com.soltevio.myshare.workflow.WorkflowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Create jobs on photos and videos put in MediaStore: pick (grouped), folders, view, trim, play. */
@RunWith(RobolectricTestRunner.class)
public class CreateFlowTest {

	/**
	 * DAY is 86,400,000 ms. T0 is a fixed epoch time in ms, so the taken dates do not depend on
	 * the clock.
	 */
	static final long DAY = 24 * 3600 * 1000L, T0 = 1700000000000L;

	@Before
	public void setUp() {
		resetDataProvider();
		// The provider is registered under the media authority, so MediaStore URIs resolve to it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** DataProvider keeps the context of the test that first made it. */
	@After
	public void resetDataProvider() {
		ReflectionHelpers.setStaticField(DataProvider.class, "mDataProvider", null);
	}

	/** A small file in folder bucket and its MediaStore row (type 1 photo, 3 video). */
	static String put(String bucket, String name, int type, long taken) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), bucket + "/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Every file is a 40 x 30 PNG, even under an .mp4 name, and the media_type of its row
		// gives its kind.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		v.put("media_type", type);
		v.put("title", name);
		v.put("_display_name", name);
		v.put("datetaken", taken);
		v.put("latitude", 0.0);
		v.put("longitude", 0.0);
		// Videos get a duration of 20000 ms and photos get 0.
		v.put("duration", type == 3 ? 20000 : 0);
		v.put("_size", file.length());
		v.put("orientation", 0);
		// bucket_id is the hashCode of the bucket name, so all files in one folder share an ID.
		v.put("bucket_id", bucket.hashCode());
		v.put("bucket_display_name", bucket);
		v.put("width", 40);
		v.put("height", 30);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
		return file.getPath();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainActivity mMain;
	Intent mToCluster;

	/** Main screen, create tab, "make MV" or "share" button: the workflow's first step. */
	ClusterActivity openCluster(int button) {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		mMain.setCurrentPage(R.id.main_tab_create);
		idle();
		mMain.findViewById(button).performClick();
		// The button starts the next step for a result on the main screen, and that intent must
		// carry CLUSTER_ACTIVITY.
		mToCluster = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(Workflow.CLUSTER_ACTIVITY, mToCluster.getAction());
		// A copy is passed, so mToCluster stays as it was sent for the later receiveResult.
		return Robolectric.buildActivity(ClusterActivity.class, new Intent(mToCluster)).setup().get();
	}

	/** The item's grid position (headers and fillers take grid cells too). */
	static int gridPosition(ClusterActivity cluster, String name) {
		// mGridView is private to ClusterActivity, so it is read by reflection.
		GridView grid = ReflectionHelpers.getField(cluster, "mGridView");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof Asset && name.equals(((Asset) item).displayname))
				return i;
		}
		// This fails with the asset's name when no grid item has it.
		throw new AssertionError(name);
	}

	static List<String> chosen(WorkflowActivity step) {
		List<String> names = new ArrayList<String>();
		for (UploadAssetBean bean : step.getProject().getUploadAssets())
			names.add(bean.getAsset().displayname + "/" + bean.getMsecTrimIn() + "+" + bean.getMsecCutLengthMs());
		return names;
	}

	static void next(ClusterActivity cluster) {
		// Next is a menu item, so it is fired through the activity's private mMenu.
		Menu menu = ReflectionHelpers.getField(cluster, "mMenu");
		menu.performIdentifierAction(R.id.mode_next, 0);
	}

	@Test
	public void shareGroupSelectionReachesProject() throws Exception {
		for (int i = 0; i < 3; i++)
			put("Camera", "old" + i + ".png", 1, T0 + i * 60000);
		// Three old photos a minute apart, then three items ten days later; the ten-day gap must
		// split them into two groups.
		put("Camera", "new0.png", 1, T0 + 10 * DAY);
		put("Camera", "new1.mp4", 3, T0 + 10 * DAY + 60000);
		put("Camera", "new2.png", 1, T0 + 10 * DAY + 120000);

		ClusterActivity cluster = openCluster(R.id.create_btn_share);
		ClusterAdapter adapter = ReflectionHelpers.getField(cluster, "mClusterAdapter");
		// two groups by time, newest first
		assertEquals(0, adapter.getHeaderId(0));
		assertEquals("new2.png", adapter.getItem(0).displayname);
		assertEquals(3, adapter.getGroupItems(0).size());
		// Positions 0 to 2 belong to group 0, so position 3 begins group 1.
		assertEquals(1, adapter.getHeaderId(3));

		// check all of the newest group, then next
		CheckBox all = (CheckBox) adapter.getHeaderView(0, null, null).findViewById(R.id.listview_cluster_item_checkall);
		all.performClick();
		assertEquals(3, adapter.getCheckedCount());
		next(cluster);
		// Nothing was trimmed, so each item has an in point of 0 and a length of 0.
		assertEquals("[new0.png/0+0, new1.mp4/0+0, new2.png/0+0]", chosen(cluster).toString());

		// the workflow goes on to the edit step
		shadowOf(mMain).receiveResult(mToCluster, shadowOf(cluster).getResultCode(), shadowOf(cluster).getResultIntent());
		assertEquals(Workflow.EDIT_ACTIVITY, shadowOf(mMain).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void folderChoiceChangesPicker() throws Exception {
		put("Camera", "cam.png", 1, T0);
		put("Travel", "trip.png", 1, T0 + DAY);
		ClusterActivity cluster = openCluster(R.id.create_btn_share);
		ClusterAdapter adapter = ReflectionHelpers.getField(cluster, "mClusterAdapter");
		// Only the Camera folder shows at first, so its one photo is the only item.
		assertEquals(1, adapter.getCount());

		cluster.findViewById(R.id.topRightIcon).performClick();
		Intent toFolders = shadowOf(cluster).getNextStartedActivityForResult().intent;
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class, toFolders).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.folder_listView);
		// folders by name: Camera (checked by default), Travel
		assertEquals("Travel", ((Folder) list.getAdapter().getItem(1)).mFolderName);
		// Clicking both rows turns Camera off and Travel on.
		for (int i = 0; i < 2; i++)
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		folders.findViewById(R.id.topRightText).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());

		// The result is handed back with null data, and the adapter must then hold only Travel's
		// photo.
		shadowOf(cluster).receiveResult(toFolders, Activity.RESULT_OK, null);
		assertEquals(1, adapter.getCount());
		assertEquals("trip.png", adapter.getItem(0).displayname);
	}

	@Test
	public void displayOpensOnTappedItem() throws Exception {
		for (int i = 0; i < 5; i++)
			put("Camera", "p" + i + ".png", 1, T0 + i * DAY);
		ClusterActivity cluster = openCluster(R.id.create_btn_share);
		GridView grid = ReflectionHelpers.getField(cluster, "mGridView");
		// p2 is the middle photo of five, so it is third whichever way they sort.
		grid.performItemClick(null, gridPosition(cluster, "p2.png"), 0);
		Intent toDisplay = shadowOf(cluster).getNextStartedActivity();

		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, toDisplay).setup().get();
		ViewPager pager = (ViewPager) display.findViewById(R.id.viewPager);
		assertEquals("p2.png", ((DisplayAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).displayname);
		assertEquals("3/5", ((TextView) display.findViewById(R.id.topCenterTitle)).getText().toString());
	}

	@Test
	public void trimReturnsChosenWindow() throws Exception {
		put("Camera", "a.png", 1, T0);
		String clip = put("Camera", "clip.mp4", 3, T0 + DAY);
		// The shadow retriever reports a duration of 20000 ms for the clip, whose bytes are a PNG.
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
		ClusterActivity cluster = openCluster(R.id.create_btn_mv);
		ClusterAdapter adapter = ReflectionHelpers.getField(cluster, "mClusterAdapter");
		// the video's check box opens the trimmer; an MV cut spans at most 10 s
		adapter.getView(0, null, null).findViewById(R.id.item_checkedasset_checkview).performClick();
		Intent toTrim = shadowOf(cluster).getNextStartedActivityForResult().intent;
		assertEquals(clip, toTrim.getStringExtra("URL"));

		TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class, toTrim).setup().get();
		TrimView trimView = (TrimView) trim.findViewById(R.id.trim_trimView);
		// the bars are placed when the view is first drawn
		trimView.draw(new Canvas(Bitmap.createBitmap(trimView.getWidth(), trimView.getHeight(), Bitmap.Config.ARGB_8888)));
		// drag the in bar to 2 s
		float x = trimView.ms2px(2000);
		trimView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 8, 50, 0));
		trimView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 8 + x, 50, 0));
		trimView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 8 + x, 50, 0));
		trimView.draw(new Canvas(Bitmap.createBitmap(trimView.getWidth(), trimView.getHeight(), Bitmap.Config.ARGB_8888)));
		trim.findViewById(R.id.topRightText).performClick();

		shadowOf(cluster).receiveResult(toTrim, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
		next(cluster);
		// The window starts at 0 and spans the 10 s cap, so moving the in point to 2000 leaves
		// 10000 - 2000 = 8000.
		assertEquals("[clip.mp4/2000+8000]", chosen(cluster).toString());
	}

	@Test
	public void playerOpensGivenUrl() throws Exception {
		String clip = put("Camera", "clip.mp4", 3, T0);
		// A frame at time 0 gives DisplayActivity a picture for the clip.
		ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		Intent toDisplay = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class).putExtra("data", clip);
		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, toDisplay).setup().get();
		display.findViewById(R.id.display_play).performClick();
		Intent toPlayer = shadowOf(display).getNextStartedActivity();
		// The player intent must carry TemplateType 1.
		assertEquals(1, toPlayer.getIntExtra("TemplateType", 0));

		ShowVideoActivity player = Robolectric.buildActivity(ShowVideoActivity.class, toPlayer).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.showvideo_video);
		// The player's VideoView must be given the clip's file path unchanged.
		assertEquals(clip, shadowOf(video).getVideoURIString());
	}

	/** A photo whose file is gone, rotated or not, still gives the share its icon path. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconOfMissingPhotoDoesNotCrash() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With external storage mounted and the cache directory made, createIconFile has a place
		// to write to.
		new File(Utils.MYSHARE_CACHE_DIRECTORY).mkdirs();
		// Orientation 90 is tried first, then 0, and each time the file is missing.
		for (int orientation : new int[] { 90, 0 }) {
			UploadAsset upload = new UploadAsset();
			upload.mAsset = new Asset();
			upload.mAsset.data = new File(Environment.getExternalStorageDirectory(), "Camera/gone.jpg").getPath();
			upload.mAsset.mediatype = 1;
			upload.mAsset.orientation = orientation;
			assertTrue(Utils.createIconFile(upload, RuntimeEnvironment.getApplication()).startsWith(Utils.MYSHARE_CACHE_DIRECTORY));
		}
	}

	/** Every reload of the photos keeps the asset details in step with the assets. */
	@Test
	public void reloadedAssetsKeepDetailsInStep() throws Exception {
		put("Camera", "a.png", 1, T0);
		put("Camera", "b.png", 1, T0 + DAY);
		DataProvider provider = DataProvider.getInstance(RuntimeEnvironment.getApplication());
		// The first call loads the assets and the second reloads them, and both lists must then
		// hold two entries, one detail bean per asset.
		provider.getAssets();
		assertEquals(2, provider.getAssets().size());
		assertEquals(2, ((List<?>) ReflectionHelpers.getField(provider, "mAssetBeans")).size());
	}

	/**
	 * An in-memory photo with no file and no MediaStore row, used by tests that build
	 * ClusterAdapter directly.
	 */
	static Asset photo(int id, long taken) {
		Asset asset = new Asset();
		asset.id = id;
		asset.data = "/sdcard/DCIM/" + id + ".png";
		asset.displayname = id + ".png";
		asset.mediatype = 1;
		asset.datetaken = taken;
		return asset;
	}

	static CheckBox checkAll(ClusterAdapter adapter) {
		// This is the check-all box in group 0's header.
		return (CheckBox) adapter.getHeaderView(0, null, null).findViewById(R.id.listview_cluster_item_checkall);
	}

	@Test
	public void fullGroupsStayCheckedAndUncheckAtTheLimit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 200 chosen photos: three taken months after the others
		ArrayList<Asset> assets = new ArrayList<Asset>();
		List<Integer> checked = new ArrayList<Integer>();
		for (int i = 0; i < 200; i++) {
			// IDs 1 to 3 are taken 100 days after T0, while the rest are a minute apart from T0,
			// so the three newest form group 0. All 200 IDs are checked.
			assets.add(photo(i + 1, i < 3 ? T0 + 100 * DAY + i * 60000 : T0 + i * 60000));
			checked.add(i + 1);
		}
		ClusterAdapter adapter = new ClusterAdapter(activity, assets, 4, checked);
		assertEquals(3, adapter.getGroupItems(0).size());
		assertTrue(checkAll(adapter).isChecked());

		// a finer level and back: the full group is still shown checked
		GridView grid = new GridView(activity);
		// go2NextStep moves the grid to a finer level, and back2LastStep must return to step 0.
		adapter.go2NextStep(grid);
		adapter.back2LastStep(grid);
		assertEquals(0, adapter.getSmartClusterStep());
		assertTrue(checkAll(adapter).isChecked());

		// clearing the group at the limit takes its three out
		assertTrue(adapter.changeGroupStates(0, false));
		assertEquals(197, adapter.getCheckedCount());
	}

	@Test
	public void headerNamesTodayByLocalDay() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone ahead of UTC in which it is already the same day as in UTC, but a photo
			// taken just after local midnight falls on the UTC day before
			long now = System.currentTimeMillis();
			// ahead is half the time left until the next UTC midnight, cut to whole minutes. At
			// 18:00 UTC, 6 h remain and ahead is 3 h, so the zone is GMT+03:00 and local time is
			// 21:00 on the same day.
			long ahead = (DAY - now % DAY) / 2 / 60000 * 60000;
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", ahead / 3600000, ahead / 60000 % 60)));
			// This is UTC midnight of the current UTC day. With ahead at 3 h, the photo is taken
			// at 21:01 UTC on the day before, which is 00:01 local time.
			long localMidnight = now - now % DAY;
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ArrayList<Asset> assets = new ArrayList<Asset>();
			assets.add(photo(1, localMidnight - ahead + 60000));
			ClusterAdapter adapter = new ClusterAdapter(activity, assets, 4, new ArrayList<Integer>());
			TextView date = (TextView) adapter.getHeaderView(0, null, null).findViewById(R.id.listview_item_title_gregorian_date);
			// The header must label the photo by its local day, which is today, and not by the UTC
			// day before.
			assertEquals("今天上午", date.getText().toString());
		} finally {
			// The default zone is process-wide, so it is put back even when the assert fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void displayShowsVideoWithoutFrame() throws Exception {
		// a video no frame can be read from
		String clip = put("Camera", "broken.mp4", 3, T0);
		Intent toDisplay = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class).putExtra("data", clip);
		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, toDisplay).setup().get();
		// No frame was added to the retriever for this clip, yet the screen must still open and
		// count it as 1 of 1.
		assertEquals("1/1", ((TextView) display.findViewById(R.id.topCenterTitle)).getText().toString());
	}
}
