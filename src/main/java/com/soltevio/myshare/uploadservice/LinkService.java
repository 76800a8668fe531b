/*
 * Background worker that moves stored links through their server-side steps, chosen by the
 * intent's "command" extra. The default command runs three passes on one Realm. register sends
 * pending links to the server and moves them to joining or uploading, and join adds links to their
 * activity and then moves them to uploading. finish, for uploading links whose assets are all
 * finished, modifies the link on the server, requests rendering and deletes it locally. Each
 * server call is tried up to five times; a link that still fails gets its failure flag, which
 * hides it from all passes until "fix" or "fixall" clears it. Each handler opens its own Realm
 * with auto refresh off, closes it when done and reports through broadcasts.
 */
package com.soltevio.myshare.uploadservice;

import android.content.Intent;
import android.text.TextUtils;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpStatus;

public class LinkService extends TaskService {


	private static final String tag = "LinkService";
	/**
	 * Used by finish for linkMod and renderlink in place of the link's own stored token.
	 */
	private static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";

	private static void d(String msg) {
		CDVLog.d(tag, msg);
	}
	
	private static void e(String msg) {
		CDVLog.e(tag, msg);
	}

	public LinkService(String name) {
		super(name);
	}

	public LinkService() {
		super("LinkService");
	}

	/**
	 * A missing command runs the same pipeline as "start"; any unrecognised command does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String command = intent.getStringExtra("command");
		if (command == null || command.equals("start")) {
			commonCommand();
		}
		else if (command.equals("fix")) {
			String linkID = intent.getStringExtra("linkid"); 
			fix(linkID);
		}
		else if (command.equals("fixall")) {
			fixAll();
		}
		else if (command.equals("delete")) {
			String linkID = intent.getStringExtra("linkid"); 
			delete(linkID);
		}
	}

	/**
	 * Acts only when exactly one link has the id. The local data is removed even when the server
	 * call throws, and a "myshare.fail" broadcast follows.
	 */
	private void delete(String linkID)
	{
		d("LinkService delete waking");
		d("link id is " + linkID);
		Realm db = Realm.getInstance(this);
		db.setAutoRefresh(false);
		RealmResults<Link> linkResults = db.where(Link.class).equalTo("linkID", linkID).findAll();
		if (linkResults.size() != 1) {
			e("linkResults.size() != 1");
			db.close();
			return;
		}
		Link link = linkResults.get(0);
		try {
            PlatformAPI.DeleteLink(link.getAccessToken(), linkID);
		}
		catch (Exception e) {

        }
        Link.delete(db, link);
		db.close();
		sendBroadcast(new Intent("myshare.fail"));
	}

	/**
	 * Copies the managed links into a standalone list before the transaction so the loop walks a
	 * fixed set, and clears them all under a single commit.
	 */
	private void fixAll() {
		d("LinkService fixAll waking");
		Realm db = Realm.getInstance(this);
		db.setAutoRefresh(false);
		RealmResults<Link> linkResults = db.where(Link.class).findAll();
		RealmList<Link> links = new RealmList<>();
		for (int i = 0; i < linkResults.size(); i ++) {
			links.add(linkResults.get(i));
		}
		db.beginTransaction();
		for(Link link : links) {
			// Skips links that are no longer valid in Realm.
			if (!link.isValid()) continue;
			fix(link);
		}
		db.commitTransaction();
		db.close();
		sendBroadcast(new Intent("myshare.startall"));
	}
	
	/**
	 * Same single-match rule as delete; the repair runs in its own transaction, followed by a
	 * "myshare.startall" broadcast.
	 */
	private void fix(String linkID) {
		d("LinkService fix waking");
		d("link id is " + linkID);
		Realm db = Realm.getInstance(this);
		db.setAutoRefresh(false);
		RealmResults<Link> linkResults = db.where(Link.class).equalTo("linkID", linkID).findAll();
		if (linkResults.size() != 1) {
			e("linkResults.size() != 1");
			db.close();
			return;
		}
		Link link = linkResults.get(0);

		db.beginTransaction();
		fix(link);
		db.commitTransaction();

		db.close();
		sendBroadcast(new Intent("myshare.startall"));
	}

	/**
	 * Must be called inside an open transaction. The null thumbnail or music case is handled by
	 * fix(Asset).
	 */
	private void fix(Link link) {
		link.setFailure(false);
		for (Asset asset : link.getAssetList()) {
			fix(asset);
		}
		fix(link.getThumbAsset());
		fix(link.getBgm());
	}
	
	/**
	 * Only failed or HOLDON assets change. A HOLDON asset is reset to NOTEXISTING for a retry,
	 * then set to BAD if any id or type is empty or its file is missing; for example, an empty
	 * mobID gives BAD. The failure flag is cleared either way.
	 */
	private void fix(Asset asset) {
		if (asset == null) return;

		boolean isAssetFailure = asset.isFailure();
		int state = asset.getState();
		if(isAssetFailure || state == Utilities.AssetState.HOLDON) {
			String assetID = asset.getAssetID();
			String mobID = asset.getMobID();
			String userID = asset.getUserID();
			String assetType = asset.getAssetType();
			String filePath = asset.getFullName();
			if (!asset.isValid()) return;
			if (state == Utilities.AssetState.HOLDON) {
				// 重试
				asset.setState(Utilities.AssetState.NOTEXISTING);
				
				// 判断参数是否有效
				if(TextUtils.isEmpty(assetID) || 
						TextUtils.isEmpty(mobID) ||
						TextUtils.isEmpty(userID) ||
						TextUtils.isEmpty(assetType)){
					asset.setState(Utilities.AssetState.BAD);
				}
				File file = new File(filePath);
				if(!file.exists()){
					asset.setState(Utilities.AssetState.BAD);
				}
			}
			
			// 如果是失败的，将其恢复为未失败的任务
			asset.setFailure(false);
		}
	}

	/**
	 * The results stay live: each commit that changes a link's state or failure flag drops it from
	 * them, which is what empties the list and ends the while loop.
	 */
	private boolean register(Realm db)
	{
		boolean hasFailure = false;
		// linkResults 随事务提交而更新，处理过的link会从中移除
		RealmResults<Link> linkResults = db.where(Link.class).
				equalTo("state", Utilities.LinkState.REGESTING).
				equalTo("failure", false).
				findAllSorted("timeStamp");
		while (linkResults.size() != 0) {
			final Link readyLink = linkResults.first();
			String accessToken = readyLink.getAccessToken();
			String activityID = readyLink.getActivityID();
			d("a link is registering , link id is " + readyLink.getLinkID());
			int count = 0;
			// 将link注册至服务器端
			int status = HttpStatus.SC_NOT_FOUND;
			// status starts as SC_NOT_FOUND, so at least one request is always made and at most
			// five.
			while (status != HttpStatus.SC_OK && count < 5) {
				d("PlatformAPI.registerlink count:" + count);
				status = PlatformAPI.registerlink(accessToken, readyLink).getHttpStatus();
				++count;
			}
			if (status == HttpStatus.SC_OK) {
				db.beginTransaction();
				// With no activity the join step is skipped and the link goes straight to
				// uploading.
				if(TextUtils.isEmpty(activityID)) {
					readyLink.setState(Utilities.LinkState.UPLOADING);
				}
				else{
					readyLink.setState(Utilities.LinkState.JOINACTIVITY);
				}
				db.commitTransaction();
				d("registering success, link title is " + readyLink.getTitle() + " viewtype =  " + readyLink.getViewType());
			}
			else {
				// A failed registration sets the flag, which also removes the link from the live
				// results.
				db.beginTransaction();
				readyLink.setFailure(true);
				db.commitTransaction();
				hasFailure = true;
				e("fail to register a link , link id is " + readyLink.getLinkID());
			}
		}
		return hasFailure;
	}

	/**
	 * Same loop shape as register, but it joins the link's activity and then moves it to
	 * uploading.
	 */
	private boolean join(Realm db)
	{
		boolean hasFailure = false;
		// linkResults 随事务提交而更新，处理过的link会从中移除
		RealmResults<Link> linkResults = db.where(Link.class).
				equalTo("state", Utilities.LinkState.JOINACTIVITY).
				equalTo("failure", false).
				findAllSorted("timeStamp");
		while (linkResults.size() != 0) {
			final Link readyLink = linkResults.first();
			String accessToken = readyLink.getAccessToken();
			String activityID = readyLink.getActivityID();
			d("a link is registering , link id is " + readyLink.getLinkID());
			int count = 0;
			// 将link加入活动
			int status = HttpStatus.SC_NOT_FOUND;
			while (status != HttpStatus.SC_OK && count < 5) {
				d("PlatformAPI.joinActivity count:" + count);
				status = PlatformAPI.joinActivity(accessToken, activityID, readyLink.getLinkID(), readyLink.getUserID()).getHttpStatus();
				++count;
			}
			if (status == HttpStatus.SC_OK) {
				db.beginTransaction();
				readyLink.setState(Utilities.LinkState.UPLOADING);
				db.commitTransaction();
				d("joinActivity success, link title is " + readyLink.getTitle() + " viewtype =  " + readyLink.getViewType());
			}
			else {
				db.beginTransaction();
				readyLink.setFailure(true);
				db.commitTransaction();
				hasFailure = true;
				e("fail to joinActivity a link , link id is " + readyLink.getLinkID());
			}
		}
		return hasFailure;
	}
	
	/**
	 * Eligible links are gathered first because the failure updates and deletions below would
	 * change the live results during iteration.
	 */
	private boolean finish(Realm db) {
		boolean hasFailure = false;
		RealmResults<Link> links = db.where(Link.class).
				equalTo("state", Utilities.LinkState.UPLOADING).
				equalTo("failure", false).
				findAll();
		ArrayList<Link> needFinishLinks = new ArrayList<Link>();
		for (int i = 0; i < links.size(); ++i) {
			boolean needFinish = true;
			Link link = links.get(i);
			RealmList<Asset> assets = link.getAssetList();
			for (Asset asset : assets) {
				if (asset.getState() != Utilities.AssetState.FINISHED) {
					needFinish = false;
					break;
				}
			}

			// The thumbnail must be finished too; it is read without a null check.
			if (link.getThumbAsset().getState() != Utilities.AssetState.FINISHED) {
				needFinish = false;
			}

			if (link.getBgm() != null && link.getBgm().getState() != Utilities.AssetState.FINISHED) {
				needFinish = false;
			}
			
			if (needFinish) needFinishLinks.add(link);
		}
		
		for(Link link : needFinishLinks) {
			String linkID = link.getLinkID();
			String linkTitle = link.getTitle();
			d("a link is moding , link Id is " + linkID + "title id is " + linkTitle);
			int count = 0;
			int status = HttpStatus.SC_NOT_FOUND;
			// 修改服务器端的link
			while (status != HttpStatus.SC_OK && count < 5) {
				d("PlatformAPI.linkMod count:" + count);
				status = PlatformAPI.linkMod(ACCESS_TOKEN, link).getHttpStatus();
				++count;
			}
			// If the modification still fails, the flag is set and the render request is skipped.
			if (status != HttpStatus.SC_OK) {
				db.beginTransaction();
				link.setFailure(true);
				db.commitTransaction();
				hasFailure = true;
				e("link  moding failed, title is " + linkTitle);
				continue;
			}
			
			// 请求渲染link
			d("require renger a link command , link title is " + link.getTitle());
			count = 0;
			status = HttpStatus.SC_NOT_FOUND;
			while (status != HttpStatus.SC_OK && count < 5) {
				d("PlatformAPI.renderlink count:" + count);
				status = PlatformAPI.renderlink(ACCESS_TOKEN, link.getUserID(), linkID).getHttpStatus();
				++count;
			}

			// Only a successful render deletes the link; a failed render keeps it, flagged as
			// failed.
			if (status == HttpStatus.SC_OK) {
				if(link.getViewType().equals("useronly"))
				{
					Utils.ShowNotification("sample.pushtest.action.BringToFront", getApplicationContext(),
									Utils.EMessageType.EWorkStateInValidate, false);
				}
				// Called outside any transaction here because Link.delete opens its own.
				Link.delete(db, link);
				
				d("link  moding and deleting success, link title is " + linkTitle);
				d("requiring render a link  success, link title is " + linkTitle);
			}
			else {
				db.beginTransaction();
				link.setFailure(true);
				db.commitTransaction();

				e("requiring render a link failed, title is " + linkTitle);
				
				hasFailure = true;
			}
		}
		// Sent whenever any link was eligible, even if every one then failed.
		if (needFinishLinks.size() > 0) {
			sendBroadcast(new Intent("myshare.linksucceed"));
		}
		
		return hasFailure;
	}
	
	/**
	 * The order matters: a link registered here can be joined and then finished in the same run.
	 * Non-short-circuit |= runs all three passes, and any failure yields one "myshare.fail"
	 * broadcast.
	 */
	private void commonCommand() {
		d("LinkService commonCommand waking");
		Realm db = Realm.getInstance(this);
		db.setAutoRefresh(false);
		boolean laterHasFailure = false;
		laterHasFailure |= register(db);
		laterHasFailure |= join(db);
		laterHasFailure |= finish(db);
		if (laterHasFailure) {
			sendBroadcast(new Intent("myshare.fail"));
		}
		db.close();
	}
}
