/*
 * Two Robolectric tests against the in-memory Realm store. The first saves a link with a video
 * asset (carrying a thumbnail) and a photo asset, reads it back as a DataProvider task, and then
 * deletes it together with its rows. The second edits a managed link's asset list inside one write
 * transaction. Each test empties the store first, so the row counts it asserts start from zero.
 */
package com.soltevio.myshare.uploadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.Task;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A link is stored the way TestActivity stores it, listed as a task by DataProvider.updateTasks,
 * then removed with everything it links to by Link.delete.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkStoreTest {

	@Test
	public void linkIsListedThenDeleted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File video = new File(context.getFilesDir(), "v1.mp4");
		File thumb = new File(context.getFilesDir(), "vt.jpg");
		File picture = new File(context.getFilesDir(), "p1.jpg");
		// Empty files are enough here: the assets only need paths that exist on disk.
		video.createNewFile();
		thumb.createNewFile();
		picture.createNewFile();
		// This drops the store kept for this context's path, so rows from an earlier test cannot
		// inflate the counts below.
		Realm.deleteRealmFile(context);

		Link link = new Link("link1", "user", "token", "test title", "", "test description", null);
		RealmList<Asset> assetList = new RealmList<Asset>();
		Asset asset = new Asset("a1", "m1", "user", 3, "d", "t", video.getPath(), thumb.getPath(), 0, 0);
		assetList.add(asset);
		assetList.add(new Asset("a2", "m2", "user", 1, "d", "t", picture.getPath(), null, 0, 0));
		link.setAssetList(assetList);
		// The video asset is reached twice, through the list and as the thumb asset. copyToRealm
		// turns it into one row, so the store holds two assets, not three.
		link.setThumbAsset(asset);
		Realm db = Realm.getInstance(context);
		db.beginTransaction();
		db.copyToRealm(link);
		db.commitTransaction();
		db.close();

		DataProvider provider = DataProvider.getInstance(context);
		provider.updateTasks();
		assertEquals(1, provider.getTasks().size());
		Task task = provider.getTasks().get(0);
		assertEquals("test title", task.GetWorkTitle());
		// The task's icon is the video's own path, not its thumbnail's path.
		assertEquals(video.getPath(), task.GetIconPath());

		db = Realm.getInstance(context);
		// Three upload files are expected, one for each path given above: the video, its thumbnail
		// and the photo. The photo has no thumbnail path.
		assertEquals(3, db.where(UploadFile.class).findAll().size());
		Link.delete(db, db.where(Link.class).equalTo("linkID", "link1").findAll().first());
		assertEquals(0, db.where(Asset.class).findAll().size());
		assertEquals(0, db.where(UploadFile.class).findAll().size());
		db.close();
		// The task list is rebuilt after the deletion, so it reflects the emptied store.
		provider.updateTasks();
		assertTrue(provider.getTasks().isEmpty());
	}

	@Test
	public void storedAssetListIsReplaced() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File p1 = new File(context.getFilesDir(), "p1.jpg");
		File p2 = new File(context.getFilesDir(), "p2.jpg");
		p1.createNewFile();
		p2.createNewFile();
		Realm.deleteRealmFile(context);

		Link link = new Link("link2", "user", "token", "test title", "", "test description", null);
		RealmList<Asset> assetList = new RealmList<Asset>();
		assetList.add(new Asset("a1", "m1", "user", 1, "d", "t", p1.getPath(), null, 0, 0));
		assetList.add(new Asset("a2", "m2", "user", 1, "d", "t", p2.getPath(), null, 0, 0));
		link.setAssetList(assetList);
		Realm db = Realm.getInstance(context);
		db.beginTransaction();
		// copyToRealm returns the managed copy. Later edits go through `stored`, not through the
		// plain `link`.
		Link stored = db.copyToRealm(link);
		RealmList<Asset> kept = new RealmList<Asset>();
		// Index 1 is asset "a2". The new list holds only that managed asset, so "a1" drops out of
		// the link.
		kept.add(stored.getAssetList().get(1));
		stored.setAssetList(kept);
		db.commitTransaction();

		// This is read after the commit through the same managed object, so it sees the replaced
		// list.
		assertEquals(1, stored.getAssetList().size());
		assertEquals("a2", stored.getAssetList().get(0).getAssetID());
		db.close();
	}
}
