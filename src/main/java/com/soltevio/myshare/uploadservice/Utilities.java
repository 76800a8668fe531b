/*
 * Shared constants for the upload service: intent extra keys, size limits, service commands, asset
 * type names, asset and link state codes, and broadcast action names. It also has helpers that log
 * links and assets. dumpAllLinks queries every Link in the given Realm and hands each one to
 * dumpLink. dumpLink logs the link's fields, then each asset in its list, then its thumbnail
 * asset, all through dumpAsset. All output goes through CDVLog.e.
 */
package com.soltevio.myshare.uploadservice;

import com.soltevio.myshare.log.CDVLog;

import io.realm.Realm;
import io.realm.RealmResults;

public class Utilities {


	final static public String SERVICE_COMMAND = "command";
	final static public String LINK_ID = "linkid";


	/**
	 * 640 × 480 = 307200.
	 */
	static final public int MAX_PIC_SIZE = 640*480 ;
	static final public int MAX_BIT_RATE = 8000000;


	/**
	 * These inner classes only hold constants. Fields declared without public here, in AssetState
	 * and in the last two Action entries, are readable only within this package.
	 */
	final public class ServiceCommonCommand
	{
		final static String STOP = "stop";
		final static String START = "start";
		final static String FIX = "fix";
		final static String FIXALL = "fixall";
		final static String DELETE = "delete";
	}

	final public static class AssetType
	{
		public final static String PICTURE = "PICTURE";
		public final static String AUDIO = "AUDIO";
		public final static String MEDIA = "MEDIA";
	}


	/**
	 * Two negative codes (BAD, HOLDON), then 0 through 5 from NOTEXISTING to FINISHED.
	 */
	final public class AssetState
	{
		final static int BAD = -2;
		final static int HOLDON = -1;
		final static int NOTEXISTING = 0;
		final static int TRANSCODING = 1;
		final static int UPLOADING = 2;
		final static int UPLOADINGTHUMB = 3;
		final static int REGISTERING = 4;
		final static int FINISHED = 5;

	}

	/**
	 * Value 3 is not assigned to any link state.
	 */
	final public class LinkState
	{
		public final static int BAD = -1;
		public final static int REGESTING = 0;
		public final static int UPLOADING = 1;
		public final static int FINISHED = 2;
		public final static int JOINACTIVITY = 4;
	}

	/**
	 * Broadcast action strings. TestActivity sends LINK_ADDED after committing a new link.
	 */
	final public class Action
	{
		public static final String RETRY = "myshare.retry";
		public static final String RETRY_ALL = "myshare.retryall";

		public static final String START_ALL = "myshare.startall";
		public static final String STOP_ALL = "myshare.stopall";

		public static final String FAIL = "myshare.fail";
		public static final String DELETE = "myshare.delete";

		public static final String LINK_ADDED = "myshare.linkadded";
		public static final String LINK_SUCCEED = "myshare.linksucceed";

		static final String ASSET_TRNANSCODED = "myshare.assettranscoded";
		static final String ASSET_UPLOADED = "myshare.assetuploaded";
	}



	static public void dumpAsset(String tag,Asset asset )
	{
		// Indents every asset line so the assets read as nested under the link logged before them.
		String tab = "          ";


		CDVLog.e(tag, tab + "---------this is a asset-------");
		CDVLog.e(tag, tab + "asset id is " + asset.getAssetID());
		CDVLog.e(tag, tab + "asset filename is " + asset.getName());
		CDVLog.e(tag, tab + "asset url is " + asset.getCloudUri());
		CDVLog.e(tag, tab + "asset state is " + asset.getState());
		CDVLog.e(tag, tab + "asset failure is " + asset.isFailure());
		CDVLog.e(tag, tab + "asset userid is " + asset.getUserID());
	}


	static public void dumpLink(String tag,Link link )
	{

		CDVLog.e(tag, "---------this is a link-------");
		CDVLog.e(tag, "link id is " + link.getLinkID());
		CDVLog.e(tag, "link title is " + link.getTitle());
		CDVLog.e(tag, "link descrpiton is " + link.getDescription());
		CDVLog.e(tag, "link state is " + link.getState());
		CDVLog.e(tag, "link failure is " + link.isFailure());
		CDVLog.e(tag, "link userID is " + link.getUserID());
	  	CDVLog.e(tag, "all assets in the link is");

		// The assets in the list are logged first, then the separate thumbnail asset.
		for(Asset asset:link.getAssetList())
		{
			dumpAsset(tag,asset );
		}

		CDVLog.e(tag, "thumb asset in the link is");
		dumpAsset(tag,link.getThumbAsset() );
}


	static public void dumpAllLinks(String tag,Realm db )
	{

		CDVLog.e(tag, "==================================");
		CDVLog.e(tag, "=======start dump all links=======");
		CDVLog.e(tag, "==================================");

		// With no filter, findAll returns every stored Link. Each one is passed to dumpLink in
		// result order.
		RealmResults<Link> linkResults = db.where(Link.class).findAll();
		for (int i = 0; i < linkResults.size(); i++) {
			Link link = linkResults.get(i);
			dumpLink(tag,link );
		}
	}


}
