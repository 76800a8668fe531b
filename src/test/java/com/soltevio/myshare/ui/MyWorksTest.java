/*
 * Robolectric tests of the "me" list (ShareListFragment in MainActivity and in ShareListActivity),
 * its row actions, the compiling-progress poll, the task list and the order of works, against a
 * StandInServer. setUp starts the server, reports a connected Wi-Fi network so Wi-Fi-only settings
 * do not block work, registers a guest User, clears DataProvider's static instance and creates
 * MainService, which answers the list requests. Helpers build Link objects, store an upload in
 * progress in Realm, or share a work on the server through PlatformAPI. Tests then open a screen
 * and wait until the adapter holds the expected number of items before checking rows or actions.
 */
package com.soltevio.myshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.UploadAsset;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.uploadservice.Asset;
import com.soltevio.myshare.uploadservice.Link;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.CornerMark;
import com.soltevio.myshare.view.RoundProgressBar;
import com.soltevio.myshare.workflow.ProjectBean;
import com.soltevio.myshare.workflow.UploadAssetBean;
import com.soltevio.myshare.workflow.Workflow;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The "me" tab (J24-J30, J42) against the stand-in server, with MainService answering the lists. */
@RunWith(RobolectricTestRunner.class)
public class MyWorksTest {
	private Context mContext;
	private User mUser;
	private ServiceController<MainService> mService;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		mContext = RuntimeEnvironment.getApplication();
		// A connected Wi-Fi network is set up, since Robolectric's default network has none.
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mUser = User.getInstance(mContext);
		// The registration result is not checked here; later PlatformAPI calls use this user's id.
		mUser.register("", "", "", "", "anonymous");
		// a fresh provider on this test's application (and so its Realm), dropped again after
		ReflectionHelpers.setStaticField(DataProvider.class, "mDataProvider", null);
		// as MainActivity starts it
		mService = Robolectric.buildService(MainService.class).create();
	}

	@After
	public void tearDown() {
		// Destroying the service created in setUp stops it between tests; the DataProvider
		// instance is then cleared like in setUp.
		mService.destroy();
		ReflectionHelpers.setStaticField(DataProvider.class, "mDataProvider", null);
		StandInServer.stop();
	}

	private Link link(String id, String title, String templateID) throws Exception {
		// Every link shares this one empty file as its thumbnail; createNewFile does nothing if it
		// already exists.
		File thumb = new File(mContext.getFilesDir(), "thumb.jpg");
		thumb.createNewFile();
		Link link = new Link(id, mUser.getUserID(), "t", title, templateID, "", null);
		// The thumbnail asset's id is "a" followed by the link id, so it is unique per link.
		link.setThumbAsset(new Asset("a" + id, "m", mUser.getUserID(), 1, "", "", thumb.getPath(), null, 0, 0));
		// An empty asset list is set so the link has a list, not null.
		link.setAssetList(new RealmList<Asset>());
		return link;
	}

	/** An upload in progress, as ProjectBean.startUpload stores it. */
	private void store(Link link) {
		// Written in its own transaction and closed, so the Realm later opened by the app sees the
		// row.
		Realm db = Realm.getInstance(mContext);
		db.beginTransaction();
		db.copyToRealm(link);
		db.commitTransaction();
		db.close();
	}

	/** A work shared the way LinkService shares it: registerlink, linkmod, renderlink (unless still compiling). */
	private String share(String title, String templateID, boolean render) throws Exception {
		// A fresh UUID per work, so repeated shares never collide on link id.
		Link link = link(Utils.getUUID(), title, templateID);
		assertEquals(200, PlatformAPI.registerlink("t", link).getHttpStatus());
		assertEquals(200, PlatformAPI.linkMod("t", link).getHttpStatus());
		// Leaving out renderlink keeps the work in the compiling state on the server.
		if (render)
			PlatformAPI.renderlink("t", mUser.getUserID(), link.getLinkID());
		return link.getLinkID();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 800 rounds of 25 ms, about 20 s, long enough to cover a 10 s poll interval; the
		// loop idles before sleeping so posted UI work runs first.
		for (int i = 0; i < 800 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	private ShareListFragment openMeTab(MainActivity activity, final int count) throws Exception {
		activity.setCurrentPage(R.id.main_tab_me);
		shadowOf(Looper.getMainLooper()).idle();
		final ShareListFragment fragment = (ShareListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.main_tab_me));
		// The tab fills its adapter asynchronously, so the test waits for the expected count
		// instead of checking once.
		waitFor(() -> fragment.getAdapter().getCount() == count);
		// one fragment per tab shown (square, me)
		assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
		return fragment;
	}

	private View row(ShareListFragment fragment, int position) {
		GridView grid = ((PullToRefreshGridView) fragment.getView().findViewById(R.id.sharelist_gridview)).getRefreshableView();
		// A null convertView makes the adapter inflate and bind a fresh row.
		return fragment.getAdapter().getView(position, null, grid);
	}

	@Test
	public void listShowsNewShareAndPages() throws Exception {
		// A stored upload is listed even when marked failed; with 21 shares the first load shows
		// it plus one page of 20, so 21 items.
		Link failed = link("l1", "up", "");
		failed.setFailure(true);
		store(failed);
		for (int i = 0; i < 21; i++)
			share("w" + i, "", true);
		final ShareListFragment fragment = openMeTab(Robolectric.buildActivity(MainActivity.class).setup().get(), 21);
		// the upload in progress first, then a page of 20 shares, newest first
		View row = row(fragment, 0);
		// Position 0 is the stored upload, shown with the uploading corner mark and a progress bar
		// whose CanDoAction is true.
		assertEquals("上传中", ((CornerMark) row.findViewById(R.id.item_shareasset_cornermark)).getText().toString());
		assertTrue(((RoundProgressBar) row.findViewById(R.id.item_shareasset_progressbar)).CanDoAction());
		assertEquals("w20", fragment.getAdapter().getItem(1).GetWorkTitle());
		// Pulling up loads the next page: one more share, 22 items, the oldest "w0" last.
		fragment.onPullUpToRefresh(null);
		waitFor(() -> fragment.getAdapter().getCount() == 22);
		assertEquals("w0", fragment.getAdapter().getItem(21).GetWorkTitle());

		share("new", "", true);
		// Pulling down reloads from the start and picks up the new share just after the upload
		// row, for 23 items.
		fragment.onPullDownToRefresh(null);
		waitFor(() -> fragment.getAdapter().getCount() == 23);
		assertEquals("new", fragment.getAdapter().getItem(1).GetWorkTitle());
		row = row(fragment, 1);
		// A freshly shared work shows a read count of "0".
		assertEquals("0", ((TextView) row.findViewById(R.id.item_shareasset_readcount)).getText().toString());
	}

	@Test
	public void compilingReachesDoneAndNotifies() throws Exception {
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "Launcher");
		// The only running task's top activity is a launcher, so the app is not in front when the
		// compile finishes and a notification is expected.
		shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(home));
		share("older", "", true);
		String id = share("mv", "t1", false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentPage(R.id.main_tab_me);
		shadowOf(Looper.getMainLooper()).idle();
		// the list request runs on its own thread
		final DataProvider provider = DataProvider.getInstance(mContext);
		// The list request runs on its own thread, so this polls the provider directly, up to 400
		// rounds of 25 ms, without idling.
		for (int i = 0; i < 400 && provider.getShareAssets().size() < 2; i++)
			Thread.sleep(25);
		// Newest first, so index 0 is the still-compiling "mv".
		Work work = provider.getShareAssets().get(0);
		assertEquals(Work.EWorkState.EWorkStateCompilling, work.GetWorkState());
		// the poll asks for the progress once, then every 10 s
		waitFor(() -> progressQueries() > 0);
		// One second after the first progress query there must still be only one, proving the poll
		// waits between queries rather than repeating at once.
		Thread.sleep(1000);
		assertEquals(1, progressQueries());
		// Rendering on the server ends the compile; the next poll should set progress to 100, mark
		// the work as unshared and post a notification.
		PlatformAPI.renderlink("t", mUser.getUserID(), id);

		final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(100, work.GetProgress());
		assertEquals(Work.EWorkState.EWorkStateUnShare, work.GetWorkState());
	}

	private static int progressQueries() {
		int n = 0;
		// Counts progress queries by the log lines the poll writes under that tag starting with
		// "find a share".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CompillingProgress"))
			if (item.msg.startsWith("find a share"))
				n++;
		return n;
	}

	/** Two works compiling: the last in the list finishing first leaves the poll on for the other one. */
	@Test
	public void compilingPollGoesOnAfterLastOneFinishes() throws Exception {
		String older = share("mv1", "t1", false);
		String newer = share("mv2", "t1", false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentPage(R.id.main_tab_me);
		shadowOf(Looper.getMainLooper()).idle();
		final DataProvider provider = DataProvider.getInstance(mContext);
		for (int i = 0; i < 400 && provider.getShareAssets().size() < 2; i++)
			Thread.sleep(25);
		// The list is newest first: first is the later share, last the earlier one.
		final Work first = provider.getShareAssets().get(0), last = provider.getShareAssets().get(1);
		assertEquals(newer, first.GetWorkID());
		// Waiting for two queries means both compiling works have been polled at least once.
		waitFor(() -> progressQueries() >= 2);
		PlatformAPI.renderlink("t", mUser.getUserID(), older);
		// Finishing the last work in the list must not stop polling for the first, which is still
		// compiling.
		waitFor(() -> last.GetWorkState() == Work.EWorkState.EWorkStateUnShare);
		assertEquals(Work.EWorkState.EWorkStateCompilling, first.GetWorkState());
		PlatformAPI.renderlink("t", mUser.getUserID(), newer);
		waitFor(() -> first.GetWorkState() == Work.EWorkState.EWorkStateUnShare);
	}

	@Test
	public void openBuildsPageUrlWithUserName() throws Exception {
		share("w", "", true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShareListFragment fragment = openMeTab(activity, 1);
		fragment.onItemClick(null, null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		String url = ((ShareAsset) fragment.getAdapter().getItem(0)).GetLinkInfo().mURL;
		// The opened URL is the link's URL plus nickname, head image and a fixed opentype
		// parameter, with the user values Uri-encoded.
		assertEquals(url + "?nickname=" + Uri.encode(mUser.getNickName()) + "&headimgurl=" + Uri.encode(mUser.getUserIcon()) + "&opentype=xiaoqiao", intent.getDataString());

		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		// WebActivity must load the intent's data URL unchanged.
		assertEquals(intent.getDataString(), shadowOf((WebView) web.findViewById(R.id.web_shareasset)).getLastLoadedUrl());
	}

	@Test
	public void reshareHandsLinkOn() throws Exception {
		share("w", "", true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShareListFragment fragment = openMeTab(activity, 1);
		row(fragment, 0).findViewById(R.id.item_shareasset_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Resharing goes through a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// A listed work has no description, so the shared text is exactly the link URL.
		String url = ((ShareAsset) fragment.getAdapter().getItem(0)).GetLinkInfo().mURL;
		// a listed work has no description: the link alone
		assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteRemovesLinkOnServer() throws Exception {
		share("w", "", true);
		final ShareListFragment fragment = openMeTab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
		row(fragment, 0).findViewById(R.id.item_shareasset_delete).performClick();
		// Idling lets the confirmation dialog be shown before its positive button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, fragment.getAdapter().getCount());
		// After the toast the row is gone from the adapter and the server's share list for the
		// user is empty.
		assertEquals(0, PlatformAPI.ShareVideoList("t", mUser.getUserID()).getJson().getJSONArray("list").length());
	}

	@Test
	public void modifyStartsEditWithOldProject() throws Exception {
		// the project a finished upload saved under its link id
		File picture = new File(mContext.getFilesDir(), "p.jpg");
		// A picture file and a finished, non-draft project with one asset; the link reuses the
		// project's id, as an upload would save it.
		picture.createNewFile();
		com.soltevio.myshare.database.Asset asset = new com.soltevio.myshare.database.Asset();
		asset.data = picture.getPath();
		asset.mediatype = 1;
		ProjectBean project = new ProjectBean();
		project.setTitle("old");
		project.addUploadAsset(new UploadAssetBean(asset));
		project.setDraft(false);
		project.save(mContext);
		Link link = link(project.getId(), "old", "");
		PlatformAPI.registerlink("t", link);
		PlatformAPI.linkMod("t", link);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShareListFragment fragment = openMeTab(activity, 1);
		row(fragment, 0).findViewById(R.id.item_shareasset_edit).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Workflow.EDIT_ACTIVITY, intent.getAction());
		// Edit starts the edit action with a workflow id; its project is a copy with the same
		// title and asset count but a new id.
		ProjectBean edited = DataProvider.getInstance(mContext).getWorkflow(intent.getStringExtra(Workflow.WORKFLOW_ID)).getProject();
		assertEquals("old", edited.getTitle());
		assertEquals(1, edited.getUploadAssetsCount());
		assertNotEquals(project.getId(), edited.getId());

		// the edit step goes on: a new upload of the copy
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(intent)).setup().get();
		// Confirming the edit sets a result, which is handed back to MainActivity; a Link for the
		// copy's id with the old title must then be stored in Realm.
		edit.getActionBar().getCustomView().findViewById(R.id.topRightText).performClick();
		shadowOf(activity).receiveResult(intent, shadowOf(edit).getResultCode(), null);
		Realm db = Realm.getInstance(mContext);
		assertEquals("old", db.where(Link.class).equalTo("linkID", edited.getId()).findAll().first().getTitle());
		db.close();
	}

	@Test
	public void pickerReturnsChosenLinkID() throws Exception {
		share("a", "", true);
		String id = share("b", "", true);
		ShareListActivity activity = Robolectric.buildActivity(ShareListActivity.class).setup().get();
		// In ShareListActivity the fragment comes from the layout by id, not by tab tag.
		final ShareListFragment fragment = (ShareListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.shareListFragment);
		waitFor(() -> fragment.getAdapter().getCount() == 2);
		// Marking row 0, the newest share "b", then confirming must return its link id with
		// RESULT_OK.
		row(fragment, 0).findViewById(R.id.item_shareasset_mark).performClick();
		activity.getActionBar().getCustomView().findViewById(R.id.topRightText).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getStringExtra("LinkID"));
	}

	@Test
	public void taskListShowsUploads() throws Exception {
		store(link("l1", "up", ""));
		// updateTasks is called before the activity opens so the stored link is listed as one
		// task.
		DataProvider.getInstance(mContext).updateTasks();
		TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
		assertNotNull(activity.getSupportActionBar());
		assertEquals(1, ((ListView) activity.findViewById(R.id.tasklist_listView)).getAdapter().getCount());
	}

	/** Works sort by state, then by creation time; an invalid work and equal times order the same from both sides. */
	@Test
	public void worksSortConsistentlyWithInvalidWorkAndEqualTimes() {
		// a and b share the same time, so they compare as 0 both ways; invalid is newer but marked
		// invalid.
		ShareAsset a = new ShareAsset(1000L, "a", "a", "", null, "useronly");
		ShareAsset b = new ShareAsset(1000L, "b", "b", "", null, "useronly");
		ShareAsset invalid = new ShareAsset(2000L, "c", "c", "", null, "useronly");
		invalid.SetWorkState(Work.EWorkState.EWorkStateInValidate);
		assertEquals(0, a.compareTo(b));
		assertEquals(0, b.compareTo(a));
		// Comparing a with invalid and invalid with a must give opposite signs, so the order is
		// consistent.
		assertEquals(-Integer.signum(a.compareTo(invalid)), Integer.signum(invalid.compareTo(a)));
		List<Work> works = new ArrayList<Work>(Arrays.asList(a, invalid, b));
		Collections.sort(works);
		// After sorting, the invalid work comes first despite its later time, showing state sorts
		// ahead of time.
		assertEquals(invalid, works.get(0));
	}

	/** Modifying a link from an upload task keeps the task's template. */
	@Test
	public void linkModFromTaskKeepsItsTemplate() throws Exception {
		// The link is registered with no template, then modified from a task whose template is t5.
		Link link = link(Utils.getUUID(), "w", "");
		assertEquals(200, PlatformAPI.registerlink("t", link).getHttpStatus());
		UploadTask task = new UploadTask();
		task.mTitle = "w";
		task.mDescription = "";
		task.mTemplateID = "t5";
		task.mUploadAssetList = new ArrayList<UploadAsset>();
		assertEquals(200, PlatformAPI.linkMod("t", mUser.getUserID(), link.getLinkID(), new ArrayList<String>(), "", task).getHttpStatus());
		// The server's list must report the task's template t5 for the modified link.
		assertEquals("t5", PlatformAPI.ShareVideoList("t", mUser.getUserID()).getJson().getJSONArray("list").getJSONObject(0).getString("templateid"));
	}

	@Test
	public void rowsRemadeWhenShowModeChanges() throws Exception {
		share("w", "", true);
		ShareListFragment fragment = openMeTab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
		GridView grid = ((PullToRefreshGridView) fragment.getView().findViewById(R.id.sharelist_gridview)).getRefreshableView();
		View big = row(fragment, 0);
		// the list switched to small icons, then back, reusing the rows it has
		fragment.getAdapter().setShowMode(ShareListAdapter.SHOW_MODE.SMALL_ICON);
		// Passing the big-icon row as convertView after switching to small icons must still yield
		// a row with the check box, so rows are remade for the new mode.
		View small = fragment.getAdapter().getView(0, big, grid);
		assertNotNull(small.findViewById(R.id.item_shareasset_check));
		fragment.getAdapter().setShowMode(ShareListAdapter.SHOW_MODE.BIG_ICON);
		// Switching back to big icons and reusing the small row must again give a big row with its
		// read count.
		View again = fragment.getAdapter().getView(0, small, grid);
		assertEquals("0", ((TextView) again.findViewById(R.id.item_shareasset_readcount)).getText().toString());
	}
}
