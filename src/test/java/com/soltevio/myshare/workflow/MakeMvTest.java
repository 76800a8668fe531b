/*
 * Robolectric tests for the MV workflow from the step after the picker. setUp builds the MAKE_MV
 * workflow through DataProvider, gives it a project with two wide PNG photos, starts it and
 * reports RESULT_NEXT, so the workflow launches its next screen from the host activity. Each test
 * opens screens from the host's recorded intents, acts on their views and returns their results
 * through Workflow.onActivityResult, then asserts on ProjectBean. Template data comes from the
 * local StandInServer, and music comes from the Media provider registered under "media".
 */
package com.soltevio.myshare.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.Template;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MusicService;
import com.soltevio.myshare.ui.EditActivity;
import com.soltevio.myshare.ui.MusicActivity;
import com.soltevio.myshare.ui.NetTemplateListActivity;
import com.soltevio.myshare.ui.TemplateListActivity;
import com.soltevio.myshare.ui.ThemeListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mobeta.android.dslv.DragSortListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The MV workflow's steps after the picker: template (theme, then template), edit, music; and the recommended list. */
@RunWith(RobolectricTestRunner.class)
public class MakeMvTest {
	/**
	 * This is a plain activity whose recorded started-activity queue holds each screen the
	 * workflow opens.
	 */
	private Activity mHost;
	private Workflow mWorkflow;
	private ProjectBean mProject;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		// Each test starts with no user logged in.
		User.getInstance(RuntimeEnvironment.getApplication()).logout();
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
		// as CreateFragment: the MV workflow, its picker step already done with two wide photos
		mWorkflow = DataProvider.getInstance(mHost).createWorkflow(mHost, Workflow.MAKE_MV);
		mProject = new ProjectBean();
		// 64x32 and 64x48 are both wider than tall (2:1 and 4:3).
		// themeThenTemplateChosenIntoProject depends on this.
		mProject.addUploadAsset(photo(1, 64, 32));
		mProject.addUploadAsset(photo(2, 64, 48));
		mWorkflow.setProject(mProject);
		mWorkflow.start();
		// Request code 1 with RESULT_NEXT finishes the picker step. The next screen is left in
		// mHost's started-activity queue.
		mWorkflow.onActivityResult(1, Workflow.RESULT_NEXT, null);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private Asset photo(int id, int w, int h) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".png");
		// An all-black PNG is enough; only its size and path matter.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		Asset a = new Asset();
		a.id = id;
		a.data = f.getPath();
		a.mediatype = 1;
		return a;
	}

	/** The screen the workflow started, resolved through the manifest. */
	private <T extends Activity> T open(Class<T> c) {
		Intent i = shadowOf(mHost).getNextStartedActivity();
		// The intent is resolved through the manifest, which checks that it targets c. The screen
		// is then built from that intent so its extras reach it.
		assertEquals(c.getName(), i.resolveActivity(mHost.getPackageManager()).getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** A workflow screen's result, handed to the workflow as CreateFragment does. */
	private int back(Activity a) {
		// The recorded result code and intent are handed back. The workflow's return value is
		// returned, for example Workflow.WORKING.
		return mWorkflow.onActivityResult(1, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// This polls up to 400 times with 25 ms sleeps, about 10 s. Each pass idles the main
		// looper so callbacks posted by background loads can run.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private static AdapterView<?> grid(Activity a, int id) throws Exception {
		final AdapterView<?> grid = ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
		// The grid fills asynchronously, so callers get it only after it has at least one item.
		await(() -> grid.getCount() > 0);
		return grid;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// The main looper is idled so work posted by the click runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void themeThenTemplateChosenIntoProject() throws Exception {
		Robolectric.buildService(MainService.class).create();
		ThemeListActivity themes = open(ThemeListActivity.class);
		AdapterView<?> grid = grid(themes, R.id.theme_gridview);
		grid.performItemClick(null, 0, 0);

		ShadowActivity.IntentForResult req = shadowOf(themes).getNextStartedActivityForResult();
		// The first theme's name is passed to the template screen.
		assertEquals("旅行", req.intent.getStringExtra("theme"));
		// The template screen is built from the themes screen's request intent, so it gets the
		// same extras.
		NetTemplateListActivity templates = Robolectric.buildActivity(NetTemplateListActivity.class, req.intent).setup().get();
		grid = grid(templates, R.id.template_gridview);
		// the photos are wide: the tall template is left out
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		// Tapping a template's cell opens a preview whose "URL" extra ends with the template's
		// video path.
		assertTrue(shadowOf(templates).getNextStartedActivity().getStringExtra("URL").endsWith("oss/tpl-album.mp4"));

		// Without measure and layout the grid has no child views, and getChildAt(0) would return
		// null.
		grid.measure(480, 800);
		grid.layout(0, 0, 480, 800);
		grid.getChildAt(0).findViewById(R.id.item_template_check).performClick();
		click(templates, R.id.topRightText);
		// The template screen's result is handed to the themes screen by hand, as if the framework
		// had delivered it.
		shadowOf(themes).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(templates).getResultIntent());
		assertEquals("tpl-album", mProject.getTemplateID());
		assertEquals("相册", mProject.getTemplateName());
		// The themes screen's result returns to the workflow, which opens the edit step next.
		back(themes);
		open(EditActivity.class);
	}

	@Test
	public void editReordersRemovesAndCaptions() throws Exception {
		mProject.addUploadAsset(photo(3, 64, 32));
		// This second RESULT_NEXT moves past the template step to the edit step.
		mWorkflow.onActivityResult(1, Workflow.RESULT_NEXT, null);
		EditActivity edit = open(EditActivity.class);
		DragSortListView list = (DragSortListView) edit.findViewById(R.id.edit_listview);
		// Ids go from 1,2,3 to 3,1,2 after the move, and to 3,2 after removing index 1. The next
		// assertions check that result.
		list.moveItem(2, 0);
		list.removeItem(1);
		// The main looper runs one second ahead, so delayed work from the move and the removal
		// reaches the project.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(2, mProject.getUploadAssetsCount());
		assertEquals(3, mProject.getUploadAsset(0).getAsset().id);
		assertEquals(2, mProject.getUploadAsset(1).getAsset().id);

		// The tall layout makes every row a child. Child 2 maps to the project's asset 1, so one
		// child view comes before the asset rows.
		list.measure(480, 2000);
		list.layout(0, 0, 480, 2000);
		((EditText) list.getChildAt(2).findViewById(R.id.item_edit_description)).setText(" 海边 ");
		((EditText) edit.findViewById(R.id.edit_title)).setText("夏天");
		click(edit, R.id.topRightText);
		assertEquals("海边", mProject.getUploadAsset(1).getDescription());
		assertEquals("夏天", mProject.getTitle());
		// The description was never typed. The expected value is the one the edit step fills in
		// itself.
		assertEquals("美好时光", mProject.getDescription());
		assertEquals(Workflow.RESULT_NEXT, shadowOf(edit).getResultCode());
	}

	@Test
	public void musicPickedIntoProject() throws Exception {
		// MediaStore uses the "media" authority, so the music screen's queries reach Media.
		Robolectric.setupContentProvider(Media.class, "media");
		mProject.setTemplateID("tpl-album");
		mWorkflow.onActivityResult(1, Workflow.RESULT_NEXT, null);
		EditActivity edit = open(EditActivity.class);
		click(edit, R.id.edit_music_btn);
		// The music button keeps the workflow WORKING and sends it to the music screen.
		assertEquals(Workflow.WORKING, back(edit));

		MusicActivity music = open(MusicActivity.class);
		ListView list = (ListView) music.findViewById(R.id.music_list);
		// Media returns an mp3 and an ogg, but only one row is listed, so the ogg is left out.
		assertEquals(1, list.getCount());
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("/sdcard/Music/a.mp3", play.getStringExtra("url"));

		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The shadow of the player the service creates is captured. The 1000 ms media info lets
		// that player prepare and start.
		ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = s);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		org.robolectric.android.controller.ServiceController<MusicService> service =
				Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

		click(music, R.id.topRightText);
		// Confirming stops MusicService. Destroying it afterwards moves the player to END.
		assertEquals(MusicService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		// The chosen file becomes the project's background music.
		assertEquals("/sdcard/Music/a.mp3", mProject.getBgmUploadAsset().getAsset().getData());
		// back from the detour to the edit step
		back(music);
		open(EditActivity.class);
	}

	@Test
	public void recommendedTemplatesListed() throws Exception {
		Robolectric.buildService(MainService.class).create();
		// The workflow id lets the screen find this workflow.
		Intent i = new Intent(mHost, TemplateListActivity.class).putExtra(Workflow.WORKFLOW_ID, mWorkflow.getId());
		TemplateListActivity recommended = Robolectric.buildActivity(TemplateListActivity.class, i).setup().get();
		AdapterView<?> grid = grid(recommended, R.id.template_gridview);
		// "no template", both templates, "more..."
		assertEquals(4, grid.getCount());
		// Position 2 holds the second of the two templates, after the "no template" entry.
		assertEquals("日记", ((Template) grid.getItemAtPosition(2)).getTempletName());
	}

	/** The device's audio files as MediaStore lists them: one mp3 and one ogg. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Rows follow the caller's projection, and columns past the first three stay null. A
			// projection with fewer than three columns throws ArrayIndexOutOfBoundsException.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(row(p, 7, "/sdcard/Music/a.mp3"));
			c.addRow(row(p, 8, "/sdcard/Music/b.ogg"));
			return c;
		}

		// _id, _data and media_type lead the projection
		private static Object[] row(String[] p, int id, String path) {
			Object[] r = new Object[p.length];
			r[0] = id;
			r[1] = path;
			// Both rows get media type 2.
			r[2] = 2;
			return r;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
