/*
 * Runs the hot page and the activity screens against StandInServer under Robolectric. setUp starts
 * the server, registers the user and clears DataProvider's static instance by reflection, so each
 * test builds a fresh provider on its own context. tearDown stops the server and clears the
 * instance again. Helpers put works on the server through PlatformAPI, open the square tab of
 * MainActivity or an ActivityShowActivity for an activity ID, and read works out of grid adapters.
 * Screens that load on other threads are awaited with waitFor, which idles the main looper until a
 * condition holds, and results between screens are handed back by hand with receiveResult.
 */
package com.soltevio.myshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshHeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soltevio.myshare.R;
import com.soltevio.myshare.database.ActivityInfo;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.LinkInfo;
import com.soltevio.myshare.database.ShareAsset;
import com.soltevio.myshare.database.Task;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.uploadservice.Asset;
import com.soltevio.myshare.uploadservice.Link;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.HorizontalListView;
import com.soltevio.myshare.view.ProgressInfo;
import com.soltevio.myshare.workflow.Workflow;

import io.realm.RealmList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Hot page and activities (J31-J35) against the stand-in server, from the main screen's square tab. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	/**
	 * This is the application of the running test. JUnit builds one instance per test method, so
	 * each test takes its own.
	 */
	private Context mContext = RuntimeEnvironment.getApplication();
	private User mUser;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		mUser = User.getInstance(mContext);
		mUser.register("", "", "", "", "anonymous");
		// The instance is cleared before each test, so a provider made on another test's
		// application is not reused.
		newDataProvider();
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		// It is cleared after the test as well, so whatever runs next starts with no instance.
		newDataProvider();
	}

	/** DataProvider keeps the application context of the test that made it. */
	private static void newDataProvider() throws Exception {
		Field provider = DataProvider.class.getDeclaredField("mDataProvider");
		provider.setAccessible(true);
		// mDataProvider is static, so null is set with no target object; the next getInstance call
		// then has none to return.
		provider.set(null, null);
	}

	/** The user's works as the share list caches them. */
	private void cache(ShareAsset... works) {
		DataProvider provider = DataProvider.getInstance(mContext);
		// The provider's share assets are replaced by a new list of the given works before
		// updateWorksList runs.
		provider.setShareAssets(new ArrayList<ShareAsset>(Arrays.asList(works)));
		provider.updateWorksList();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Every 20 ms for up to 10000 ms, this idles the main looper and then checks done. The
		// idle comes first so that callbacks posted from background threads have run before the
		// check. Running out of time fails the test.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** A work of the user's on the server, joined to an activity when one is given. */
	private void work(String linkId, String activityId) throws Exception {
		Link link = new Link(linkId, mUser.getUserID(), "", linkId, "", "", null);
		Asset thumb = new Asset();
		thumb.setAssetID("t" + linkId);
		// The thumbnail is named t plus the link ID, and its cloud URI lies under oss/ on the
		// server from the myshare.server property, e.g. oss/tl1 for link l1.
		thumb.setCloudUri(System.getProperty("myshare.server") + "oss/t" + linkId);
		// Each server call must answer 200, in order: the asset is registered, then the link, then
		// linkMod, then the join.
		assertEquals(200, PlatformAPI.registerAssets(mUser.getUserID(), new Asset[] { thumb }).getHttpStatus());
		link.setThumbAsset(thumb);
		link.setAssetList(new RealmList<Asset>());
		assertEquals(200, PlatformAPI.registerlink("", link).getHttpStatus());
		assertEquals(200, PlatformAPI.linkMod("", link).getHttpStatus());
		if (activityId != null) {
			assertEquals(200, PlatformAPI.joinActivity("", activityId, linkId, mUser.getUserID()).getHttpStatus());
			// The sleep keeps successive joins at least 2 ms apart, so their times differ and
			// their order is fixed.
			Thread.sleep(2);
		}
	}

	private int serverWorks(String activityId) throws Exception {
		// This asks for the activity with its links, passing "0-100", ">" and "0". The count is
		// the length of the linkinfo array in the first activity returned.
		JSONObject json = PlatformAPI.getActivityInfoIncludingLink("", activityId, "", "0-100", ">", "0").getJson();
		return json.getJSONArray("activity").getJSONObject(0).getJSONArray("linkinfo").length();
	}

	/**
	 * Set by squareTab, so tests can click views on the main screen.
	 */
	private MainActivity main;

	private HotFragment squareTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The tab's fragment is found by a tag made from the square tab's view ID.
		return (HotFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.main_tab_square));
	}

	private ActivityShowActivity show(String activityId) {
		// The screen is opened with the ActivityID and ActivityTitle extras set.
		Intent intent = new Intent(mContext, ActivityShowActivity.class).putExtra("ActivityID", activityId)
				.putExtra("ActivityTitle", "A");
		return Robolectric.buildActivity(ActivityShowActivity.class, intent).setup().get();
	}

	private static ArrayList<Work> works(HeaderGridView grid) {
		ArrayList<Work> works = new ArrayList<Work>();
		// The adapter may hold items that are not Work, so only Work items are kept, in adapter
		// order.
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Work) {
				works.add((Work) adapter.getItem(i));
			}
		}
		return works;
	}

	@Test
	public void hotPageLoadsAndLinkOpensWebActivity() {
		HotFragment hot = squareTab();
		View root = hot.getView();
		WebView web = (WebView) root.findViewById(R.id.hot_webview);
		ShadowWebView shadowWeb = shadowOf(web);
		// The page URL carries the user's nickname and icon, each Uri-encoded, followed by
		// opentype=xiaoqiao.
		assertEquals(PlatformAPI.HOT_SERVER + "?nickname=" + Uri.encode(mUser.getNickName()) + "&headimgurl=" + Uri.encode(mUser.getUserIcon())
				+ "&opentype=xiaoqiao", shadowWeb.getLastLoadedUrl());
		assertEquals(View.VISIBLE, root.findViewById(R.id.hot_layout).getVisibility());

		String link = System.getProperty("myshare.server") + "s/l1";
		// A link to the server's s/ path must be taken over by the app and opened in WebActivity,
		// with the link as its data.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent started = shadowOf(hot.getActivity()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(link, started.getDataString());

		// a failed load shows the error view; its retry loads the page again
		shadowWeb.getWebViewClient().onReceivedError(web, -2, "", link);
		assertEquals(View.GONE, root.findViewById(R.id.hot_layout).getVisibility());
		// about:blank is loaded first, so the last loaded URL goes back to the hot page only if
		// the retry really loads it again.
		web.loadUrl("about:blank");
		root.findViewById(R.id.error_image).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.hot_layout).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.error_layout).getVisibility());
		assertTrue(shadowWeb.getLastLoadedUrl().startsWith(PlatformAPI.HOT_SERVER));

		// an uploading work shows the progress strip when the share list updates
		DataProvider.getInstance(mContext).getWorksList().add(new Task(0, "t1", "up", "", 40, false, "all"));
		// A Task at progress 40 goes into the works list, and the share list update broadcast must
		// show the strip with that value.
		mContext.sendBroadcast(new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, root.findViewById(R.id.progress_layout).getVisibility());
		assertEquals(40, ((NumberProgressBar) root.findViewById(R.id.progress_numberprogressbar)).getProgress());
	}

	@Test
	public void activitiesListedWithTheirWorks() throws Exception {
		StandInServer.putActivity("A1", "first", "");
		Thread.sleep(2);
		// A1 is put 2 ms before A2, so A2 is the newer one, and only A2 gets a work.
		String a2 = StandInServer.putActivity("A2", "second", "");
		work("l1", a2);
		HotFragment hot = squareTab();
		// The activity button switches the tab from the hot page to the activity list.
		main.findViewById(R.id.main_square_activity).performClick();
		View root = hot.getView();
		assertEquals(View.GONE, root.findViewById(R.id.hot_layout).getVisibility());
		ListView list = ((PullToRefreshListView) root.findViewById(R.id.activity_gridview)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, and the wrapped
		// adapter holds the activities themselves.
		final ListAdapter activities = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activities.getCount() == 2;
			}
		});
		// the newest first
		View row = activities.getView(0, null, list);
		HorizontalListView links = (HorizontalListView) row.findViewById(R.id.activity_item_linklist);
		// Row 0 must be A2, the newer activity, holding its one work.
		assertEquals(1, links.getAdapter().getCount());

		// one's own work opens with its activity, so it can be left there
		links.performItemClick(links.getChildAt(0), 0, 0);
		Intent web = shadowOf(hot.getActivity()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The work's page carries the activity ID as an extra, and the user's details in the query
		// after s/l1.
		assertEquals(a2, web.getStringExtra("activityId"));
		assertTrue(web.getDataString().startsWith(System.getProperty("myshare.server") + "s/l1?nickname="));

		// The row's enter button opens ActivityShowActivity for that same activity.
		row.findViewById(R.id.activity_item_enter).performClick();
		Intent show = shadowOf(hot.getActivity()).getNextStartedActivity();
		assertEquals(ActivityShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(a2, show.getStringExtra("ActivityID"));
	}

	@Test
	public void activityShownWithItsWorksPaged() throws Exception {
		String a = StandInServer.putActivity("A", "intro", "");
		for (int i = 0; i < 12; i++) {
			// This makes twelve works, w0 first and w11 last, and the first load must show 10 of
			// them.
			work("w" + i, a);
		}
		ActivityShowActivity show = show(a);
		final HeaderGridView grid = ((PullToRefreshHeaderGridView) show.findViewById(R.id.activityshow_gridview))
				.getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return works(grid).size() == 10;
			}
		});
		// The newest work, w11, comes first.
		assertTrue(works(grid).get(0).GetLinkInfo().mURL.endsWith("/s/w11"));

		// pulling up adds the older ones
		show.onPullUpToRefresh(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return works(grid).size() == 12;
			}
		});
		assertTrue(works(grid).get(11).GetLinkInfo().mURL.endsWith("/s/w0"));

		int position = 0;
		// This skips grid items that are not Work to reach the first work, w11.
		while (!(grid.getAdapter().getItem(position) instanceof Work)) {
			position++;
		}
		grid.performItemClick(null, position, 0);
		Intent web = shadowOf(show).getNextStartedActivity();
		assertTrue(web.getDataString().contains("/s/w11?nickname="));
		assertEquals(a, web.getStringExtra("activityId"));
	}

	@Test
	public void joiningWithAnExistingWorkAddsItOnTheServer() throws Exception {
		String a = StandInServer.putActivity("A", "intro", "");
		// The work is on the server but not yet in any activity.
		work("mine", null);
		// the user's works as the "me" tab fetched them
		DataProvider provider = DataProvider.getInstance(mContext);
		// A null return is expected, and the provider's share assets are then filled from the
		// server.
		assertEquals(null, Utils.updateShareAssetList(mContext, provider.getShareAssets(), Utils.UpdateType.FROM_TOP, "",
				mUser.getUserID()));
		provider.updateWorksList();
		ShareAsset mine = provider.getShareAssets().get(0);
		final ActivityShowActivity show = show(a);
		// The top right text opens a popup menu, and its work item starts ShareListActivity for a
		// result.
		show.getActionBar().getCustomView().findViewById(R.id.topRightText).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popmenu_work)
				.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(show).getNextStartedActivityForResult();
		assertEquals(ShareListActivity.class.getName(), pick.intent.getComponent().getClassName());

		// the user picks the work in ShareListActivity
		ShareListActivity list = Robolectric.buildActivity(ShareListActivity.class, pick.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((ShareListFragment) list.getSupportFragmentManager().findFragmentById(R.id.shareListFragment)).getAdapter()
				.changeItemState(0);
		// changeItemState(0) selected the first work, mine. The top right text sets the result,
		// which is handed to show by hand because Robolectric does not deliver results between
		// screens by itself.
		list.getActionBar().getCustomView().findViewById(R.id.topRightText).performClick();
		shadowOf(show).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The join finishes off the main thread, so the test waits until show has set
				// result code 111.
				return shadowOf(show).getResultCode() == 111;
			}
		});
		assertEquals(1, serverWorks(a));
		assertEquals("mine", shadowOf(show).getResultIntent().getStringExtra("LinkID"));
		// The server now lists one work, and the cached ShareAsset's first activity is this one.
		assertEquals(a, mine.GetLinkInfo().mActivityInfoList.get(0).mID);

		// a new MV is made in the create workflow for this activity
		show.getActionBar().getCustomView().findViewById(R.id.topRightIcon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popmenu_mv)
				.performClick();
		Intent mv = shadowOf(show).getNextStartedActivity();
		assertEquals(Workflow.MAKE_MV[0], mv.getAction());
		// The workflow stored under the workflowid extra carries this activity ID on its project.
		assertEquals(a, DataProvider.getInstance(mContext).getWorkflow(mv.getStringExtra("workflowid")).getProject()
				.getActivityID());
	}

	@Test
	public void leavingRemovesTheWork() throws Exception {
		String a = StandInServer.putActivity("A", "intro", "");
		work("mine", a);
		ArrayList<ActivityInfo> in = new ArrayList<ActivityInfo>();
		// The cached work lists the activity in the list in, which the test keeps to see whether
		// leaving empties it.
		in.add(new ActivityInfo(a, "A", "", "", "", "", ""));
		cache(new ShareAsset(1, "mine", "mine", "", new LinkInfo("0", "0", "", "", in), "all"));
		final ActivityShowActivity show = show(a);
		final HeaderGridView grid = ((PullToRefreshHeaderGridView) show.findViewById(R.id.activityshow_gridview))
				.getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return works(grid).size() == 1;
			}
		});
		// The last adapter position holds the one work, and tapping it starts WebActivity for a
		// result.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		ShadowActivity.IntentForResult open = shadowOf(show).getNextStartedActivityForResult();

		final WebActivity web = Robolectric.buildActivity(WebActivity.class, open.intent).setup().get();
		web.getActionBar().getCustomView().findViewById(R.id.topRightIcon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popmenu_exitactivity).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getResultCode() == 111;
			}
		});
		// The server lists no works, and the same list object given to LinkInfo is emptied in
		// place.
		assertEquals(0, serverWorks(a));
		assertTrue(in.isEmpty());

		// back on the activity the work is gone
		shadowOf(show).receiveResult(open.intent, 111, shadowOf(web).getResultIntent());
		assertTrue(works(grid).isEmpty());
		assertEquals(111, shadowOf(show).getResultCode());
	}

	@Test
	public void workPageGetsNameAndIconWhole() throws Exception {
		String a = StandInServer.putActivity("A", "intro", "");
		work("l1", a);
		String nickName = mUser.getNickName(), icon = mUser.getUserIcon();
		// Values with &, # and ? are set straight on the user's fields by reflection, to check
		// that they reach the page intact.
		ReflectionHelpers.setField(mUser, "mNickName", "Tom & Jerry #1");
		ReflectionHelpers.setField(mUser, "mUserIcon", "http://127.0.0.1/icon.png?size=64");
		try {
			HotFragment hot = squareTab();
			main.findViewById(R.id.main_square_activity).performClick();
			ListView list = ((PullToRefreshListView) hot.getView().findViewById(R.id.activity_gridview)).getRefreshableView();
			final ListAdapter activities = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return activities.getCount() == 1;
				}
			});
			HorizontalListView links = (HorizontalListView) activities.getView(0, null, list).findViewById(R.id.activity_item_linklist);
			links.performItemClick(links.getChildAt(0), 0, 0);
			Uri page = shadowOf(hot.getActivity()).getNextStartedActivity().getData();
			// getQueryParameter decodes each value, so exact matches show that each parameter was
			// encoded whole and not split at & or #.
			assertEquals("Tom & Jerry #1", page.getQueryParameter("nickname"));
			assertEquals("http://127.0.0.1/icon.png?size=64", page.getQueryParameter("headimgurl"));
			assertEquals("xiaoqiao", page.getQueryParameter("opentype"));
		} finally {
			// the user is kept for the other tests
			ReflectionHelpers.setField(mUser, "mNickName", nickName);
			ReflectionHelpers.setField(mUser, "mUserIcon", icon);
		}
	}

	@Test
	public void progressStripTapReachesItsListener() {
		HotFragment hot = squareTab();
		// A one-element array lets the anonymous listener set a flag that the test can read.
		final boolean[] tapped = { false };
		// mProgressInfo is a private field of the fragment, read by reflection to set a listener
		// on it.
		ProgressInfo progress = ReflectionHelpers.getField(hot, "mProgressInfo");
		progress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tapped[0] = true;
			}
		});
		DataProvider.getInstance(mContext).getWorksList().add(new Task(0, "t1", "up", "", 40, false, "all"));
		mContext.sendBroadcast(new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The tap goes to progress_layout, and the listener set on mProgressInfo must receive it.
		hot.getView().findViewById(R.id.progress_layout).performClick();
		assertTrue(tapped[0]);
	}
}
