/*
 * Stand-in for the social-share SDK's Platform class (ShareSDK, not on the Maven registry).
 * Only the types that onekeyshare/ShareContentCustomizeCallback and ThemeShareCallback name;
 * nothing in the app calls into them.
 */
package cn.sharesdk.framework;

public abstract class Platform {

	/** The fields of one share, filled per platform before sharing. */
	public static class ShareParams {
	}
}
