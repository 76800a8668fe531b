/*
 * Wraps a REST platform's user, asset, link, template, activity and message calls as static
 * methods. Each public method packs its arguments into a map of form fields, which holds a
 * "method" name, an "access_token" and either flat values or a JSON string. It then hands the map
 * to get or post, which both funnel into request. request builds a commons-httpclient GET with a
 * query string, or a multipart POST, and sends it. It wraps the status, the Date header and the
 * JSON body in a ResponseMsg, and any failure it catches comes back as status 417 rather than an
 * exception. Endpoint URLs derive from SERVER when the class loads.
 */
package com.soltevio.myshare.utils;

import android.os.Looper;

import com.soltevio.myshare.database.NewLinkContent;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.database.UserInfo;
import com.soltevio.myshare.uploadservice.Asset;
import com.soltevio.myshare.uploadservice.Link;

import io.realm.RealmList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformAPI {

	@Deprecated
	public final static String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";

	public static final String TEMPLATE_USER_ID = "147e336d-53da-4fe4-99c2-da69d3872b9e";
	public static final String TEMPLATE_USER_NAME = "sampletemplate";

	public static boolean mIsDebug = false;
	/**
	 * Read only by the static initializers of SERVER, HOT_SERVER and ACTIVITY_SERVER. Those run in
	 * textual order when the class loads, while this field still holds false, so assigning it
	 * later does not switch those URLs to the test hosts.
	 */
	public static boolean mIsTest = false;

	// -Dmyshare.server=http://host:port/ points the app at another server (set before this class loads)
	private static String SERVER = System.getProperty("myshare.server", mIsTest ? "http://platformtest.example/"
			: "http://platform.example/");

	public static String HOT_SERVER = System.getProperty("myshare.server", mIsTest ? "http://linktest.example/"
			: "http://link.example/") + "Platform/rest/s/hot";

	/**
	 * Unlike SERVER and HOT_SERVER, this URL does not read the myshare.server property, so that
	 * property cannot redirect it.
	 */
	public static String ACTIVITY_SERVER = mIsTest ? "http://linktest.example/Platform/rest/activity/list"
			: "http://link.example/Platform/rest/activity/list";

	/**
	 * @deprecated
	 * @use API_URL
	 */
	@Deprecated
	public final static String SERVER_URL = SERVER;

	/**
	 * Placed between SERVER, which ends in a slash, and each endpoint name in API_URL.
	 */
	private final static String API_PATH = "Platform/rest/1.0/api/";
	private final static String MESSAGE_PATH = "messageServ/rest/MessageServer/";

	/** 默认的token */
	@Deprecated
	private final static String DEFAULT_TOKEN =  "YOUR_ACCESS_TOKEN";

	/**
	 * These fields are not compile-time constants, so they are computed when API_URL is first
	 * touched, from SERVER's value at that moment. For example, ASSETS becomes SERVER +
	 * "Platform/rest/1.0/api/assets". Each public method picks one of them as the URL that request
	 * sends to.
	 */
	private static class API_URL {
		private static final String ASSETS = SERVER + API_PATH + "assets";
		private static final String USERS = SERVER + API_PATH + "users";
		private static final String LINK = SERVER + API_PATH + "link";
		private static final String PROGRAM = SERVER + API_PATH + "program";
		private static final String PROGRAMTEMPLATE = SERVER + API_PATH
				+ "programtemplate";
		private static final String APPMANAGER = SERVER + API_PATH
				+ "appmanager";
		private static final String CONFIG = SERVER + API_PATH
				+ "config";
		private static final String ACTIVITY = SERVER + API_PATH
				+ "activity";
		/**
		 * Built from API_PATH like the others, so getMessage and initUserInfo both go to the
		 * ".../api/message" endpoint.
		 */
		private static final String MESSAGE = SERVER + API_PATH + "message";
		private static final String DEVICE = SERVER + API_PATH
				+ "devicetoken";
	}

	/**
	 * Each value travels as the "method" form field. The URL selects the endpoint, and this string
	 * selects the operation inside it. Several operations share one URL; for example, the users
	 * endpoint serves login, user add, code requests and binding calls. The strings are
	 * compile-time constants, which is what lets an inner class declare them static.
	 */
	private class API_METHOD {
		private static final String GETFILESBASEBYMOBIDS = "getfilesbasebymobids";
		private static final String SEARCH = "search";

		private static final String MKDIR = "mkdir";
		private static final String LIST = "list";
		private static final String META = "meta";

		private static final String PREUPLOADPHOTO = "preuploadphoto";
		private static final String PREUPLOADMEDIA = "preuploadmedia";
		private static final String PREPGTUPLOAD = "prepgtupload";
		private static final String PREPGTUPLOADPHOTO = "prepgtuploadphoto";
		private static final String PREPGTUPLOADMEDIA = "prepgtuploadmedia";

		private static final String PREDOWNLOAD = "predownload";
		private static final String PREPGTDOWNLOAD = "prepgtdownload";

		private static final String SHARE = "share";

		private static final String GETPLATFORMDATE = "getplatformdate";

		private static final String LISTLINKS = "listlinks";

		private static final String REGISTERLINK = "registerlink";
		private static final String RENDERLINK = "renderlink";
		private static final String LINKDEL = "linkdel";
		private static final String LINKMOD = "linkmod";

		private static final String SHAREPROGRESS = "shareprogress";
		private static final String FEEDBACK = "feedback";

		private static final String GETOSSUPLOADURL = "getossuploadurl";

		private static final String PROGRAMMETA = "programmeta";
		private static final String PROGRAMRENDER = "programrender";
		private static final String LISTPROGRAM = "listprogram";

		private static final String REGISTERASSETS = "registerassets";

		private static final String GETASSETSATTRIBUTES = "getassetsattributes";

		private static final String LISTPGT = "listpgt";
		private static final String LISTPRT = "listprt";
		private static final String LISTLINKTEMPLATE = "listlinktemplate";
		private static final String LISTPGTTHEME = "listpgttheme";

		private static final String OTHERUSERINFOBINDINGADD = "otheruserinfobindingadd";
		private static final String OTHERUSERINFOBINDINGSEARCH = "otheruserinfobindingsearch";
		private static final String OTHERUSERINFOBINDINGREMOVE = "otheruserinfobindingremove";
		private static final String KEYISEXIST = "keyisexist";

		private static final String USERLOGIN = "userlogin";
		private static final String USERADD = "useradd";
		private static final String GETCODE = "getcode";
		private static final String CONFIRMCODE = "confirmcode";
		private static final String USERMOD = "usermod";
		private static final String USERINFO = "userinfo";

		private static final String LINKINFO = "linkinfo";
		private static final String LINKRENDERPROGRESS = "linkpackageprogressinfo";

		private static final String USERCANDO = "usercando";
		private static final String USEROPERATIONS = "useroperations";

		private static final String USERANONYMOUSESWITCH = "useranonymouseswitch";

		private static final String GETLATESTVERSION = "getlatestversion";

		private static final String GETLINKBASEURI = "getlinkbaseuri";

		private static final String GETBYKEY = "getbykey";

		private static final String JOINACTIVITY = "joinactivity";
		private static final String EXITACTIVITY = "exitactivity";

		private static final String GETACTIVITY = "requestac";
		private static final String GETACTIVITYINFO = "requestjoinedacinfo";
		private static final String GETACTIVITYINFOINCLUDINLINK = "requestaccontainlink";

		private static final String GETMESSAGE = "getmessage";
		private static final String INITUSRINFO = "inituserinfo";
	}

	@Deprecated
	public static ResponseMsg getfilesbasebymobids(final String userID,
			ArrayList<String> mobiList) {
		return getfilesbasebymobids(DEFAULT_TOKEN,
				userID, mobiList);
	}
	/**
	 * Sends {"userid": ..., "mobids": [...]} as the "request" field, with the IDs kept in list
	 * order. An empty list yields an empty array, and a null list throws before any request is
	 * made. The 100000 ms timeout equals request's default.
	 */
	public static ResponseMsg getfilesbasebymobids(String access_token,
			String userID, ArrayList<String> mobiList) {

		JSONObject jsonObj = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		int count = mobiList.size();
		try {
			for (int i = 0; i < count; ++i) {
				jsonArray.put(mobiList.get(i));
			}

			jsonObj.put("userid", userID);
			jsonObj.put("mobids", jsonArray);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETFILESBASEBYMOBIDS);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return post(API_URL.ASSETS, content, 100000);
	}

	/**
	 * Sends flat fields with "count" fixed at "1" to the message endpoint, as a GET.
	 */
	public static ResponseMsg getMessage(final String userId,
			String access_token) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETMESSAGE);
		content.put("userid", userId);
		content.put("access_token", access_token);
		content.put("count", "1");

		return get(API_URL.MESSAGE, content, 100000);
	}

	@Deprecated
	public static ResponseMsg otherUserLogin(final String userID) {
		return otherUserLogin(DEFAULT_TOKEN,
				userID);
	}
	/**
	 * Only otheruserid goes into the JSON, after being URL-encoded here. request then trims and
	 * encodes the whole JSON string again as a form value. The broad catch turns an encoding or
	 * JSON failure into a 417 response before anything is sent.
	 */
	public static ResponseMsg otherUserLogin(String access_token,
			final String userId) {
		JSONObject jsonObj = new JSONObject();
		String method = "";
		String access_token_pra = "";
		try {
			method = URLEncoder.encode("otheruserlogin",
					"utf-8");
			// always sent with the default token, whatever token is passed in
			access_token_pra = URLEncoder.encode(DEFAULT_TOKEN, "utf-8");

			String otheruserid = URLEncoder.encode(userId, "utf-8");
			String type = URLEncoder.encode("", "utf-8");
			jsonObj.put("otheruserid", otheruserid);
			jsonObj.toString();
		} catch (Exception e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", method);
		content.put("access_token", access_token_pra);
		content.put("request", jsonObj.toString());

		return post(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg otherUserInfoBinding(String nickName,
			final String userId,UserInfo userInfo) {
		return otherUserInfoBinding(DEFAULT_TOKEN,
				nickName, userId, userInfo);
	}
	public static ResponseMsg otherUserInfoBinding(String access_token,
			String nickName, final String userId, UserInfo userInfo) {
		JSONObject jsonObj = new JSONObject();
		try {
			// The condition short-circuits, so nickName is read only when userId is non-null; it
			// must be non-null in that case. In the guest branch, userid is sent empty and the
			// nickname and head image are taken from userInfo.
			if (userId == null || nickName.equals("游客")) {
				jsonObj.put("userid", "");
				jsonObj.put("nickname", userInfo.userName);
				jsonObj.put("headimgurl", userInfo.headimgurl);
			} else {
				jsonObj.put("userid", userId);
			}

			jsonObj.put("otheruserid", userInfo.userId);
			jsonObj.put("type", userInfo.platName);

			JSONObject jsonItemObj = new JSONObject();
			jsonItemObj.put("platname", userInfo.platName);
			jsonItemObj.put("username", userInfo.userName);
			jsonItemObj.put("city", userInfo.city);
			jsonItemObj.put("country", userInfo.country);
			jsonItemObj.put("headimgurl", userInfo.headimgurl);
			jsonItemObj.put("language", userInfo.language);
			jsonItemObj.put("sex", userInfo.sex);
			// bregister depends on userId alone. For example, nickName "游客" with userId "u1" sends
			// an empty userid but bregister "false".
			if (userId == null) {
				jsonItemObj.put("bregister", "true");
			} else {
				jsonItemObj.put("bregister", "false");
			}

			jsonObj.put("detail", jsonItemObj);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.OTHERUSERINFOBINDINGADD);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return post(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg otheruserinfobindingsearch(
			final String userId) {
		return otheruserinfobindingsearch(DEFAULT_TOKEN,
				userId);
	}
	/**
	 * The user ID is wrapped in a JSON "request" field and sent as a GET, not a POST.
	 */
	public static ResponseMsg otheruserinfobindingsearch(String access_token,
			final String userId) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", userId);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.OTHERUSERINFOBINDINGSEARCH);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return get(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg otheruserinfobindingremove(
			final String otherUserId) {
		return otheruserinfobindingremove(DEFAULT_TOKEN,
				otherUserId);
	}
	/**
	 * The single ID is sent under "otheruserid". The deprecated overload's parameter name matches
	 * that key.
	 */
	public static ResponseMsg otheruserinfobindingremove(String access_token,
			final String userId) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("otheruserid", userId);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.OTHERUSERINFOBINDINGREMOVE);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return get(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg getRegistercode(String mobile) {
		return getRegistercode(DEFAULT_TOKEN, mobile);
	}
	/**
	 * Sends the mobile number as a flat field, without JSON.
	 */
	public static ResponseMsg getRegistercode(String access_token, String mobile) {
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETCODE);
		content.put("access_token", access_token);
		content.put("mobile", mobile);
		return get(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg checkKeyExist(String key, String plattype) {
		return checkKeyExist(DEFAULT_TOKEN, key, plattype);
	}
	/**
	 * key is sent as "otheruserid" and plattype as "type", the same JSON keys that
	 * otherUserInfoBinding sends for a third-party account.
	 */
	public static ResponseMsg checkKeyExist(String access_token, String key, String plattype) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("otheruserid", key);
			jsonObj.put("type", plattype);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.KEYISEXIST);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return get(API_URL.USERS, content);
	}

	@Deprecated
	public static ResponseMsg confirmcode(final String mobile,
			String mobilecode) {
		return confirmcode(DEFAULT_TOKEN, mobile, mobilecode);
	}
	/**
	 * Both values are flat query fields; the code goes under "mobile_code".
	 */
	public static ResponseMsg confirmcode(String access_token,
			final String mobile, String mobilecode) {
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.CONFIRMCODE);
		content.put("access_token", access_token);
		content.put("mobile", mobile);
		content.put("mobile_code", mobilecode);

		return get(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg usermod(Boolean bRegisterUser,
			UserInfo userInfo) {
		return usermod(DEFAULT_TOKEN, bRegisterUser, userInfo);
	}
	/**
	 * username and roleid are always sent as empty strings. The JSON goes under the "user" form
	 * field.
	 */
	public static ResponseMsg usermod(String access_token,
			Boolean bRegisterUser, UserInfo userInfo) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", userInfo.userId);
			jsonObj.put("username", "");
			jsonObj.put("password", userInfo.password);
			jsonObj.put("mobile", userInfo.mobile);
			jsonObj.put("email", userInfo.email);
			jsonObj.put("roleid", "");
			jsonObj.put("headphoto", userInfo.headimgurl);
			jsonObj.put("anonymousename", userInfo.userName);
			// put replaces the anonymousename written just above. With bRegisterUser false,
			// userName "Ann" and mobile "m1", the server receives anonymousename "m1". A null
			// Boolean throws here when it is unboxed.
			if (!bRegisterUser) {
				jsonObj.put("anonymousename", userInfo.mobile);
			}
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.USERMOD);
		content.put("access_token", access_token);
		content.put("user", jsonObj.toString());

		return post(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg userInfo(final String mobile) {
		return userInfo(DEFAULT_TOKEN, mobile);
	}
	/**
	 * Wraps the mobile number in JSON under "usersearchinfo". getUserInfo uses the same operation
	 * but sends a flat "userid" instead.
	 */
	public static ResponseMsg userInfo(String access_token, final String mobile) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("mobile", mobile);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.USERINFO);
		content.put("access_token", access_token);
		content.put("usersearchinfo", jsonObj.toString());

		return get(API_URL.USERS, content);
	}

	/**
	 * 用户登陆接口<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userName
	 *            用户名
	 * @param upassword
	 *            用户密码
	 */
	public static ResponseMsg userLogin(String access_token, String userName,
			String upassword) {

		// Sent as a POST, so the password travels in the multipart body rather than the URL query
		// string.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.USERLOGIN);
		content.put("access_token", access_token);
		content.put("loginname", userName);
		content.put("password", upassword);

		return post(API_URL.USERS, content);
	}
	@Deprecated
	public static ResponseMsg registerlink(NewLinkContent newLinkContent) {
		return registerlink(DEFAULT_TOKEN, newLinkContent);
	}
	/**
	 * The "paremeter" field carries the per-asset list built below, while the link's own fields go
	 * flat. The thumbnail asset is left out of the list but named in "thumbassetid".
	 */
	public static ResponseMsg registerlink(String access_token,
			NewLinkContent newLinkContent) {

		JSONObject jsonObjRecord = new JSONObject();
		try {
			// JSONArray {assetid, description, fillid, title}, the link icon asset is skipped
			JSONArray jsonArray = new JSONArray();
			// The loop counts mUploadAssetList but reads IDs from mAssetIDList at the same index,
			// so the two lists must line up, with mAssetIDList at least as long. For example, with
			// IDs [a, b, c] and icon b, the list holds entries for a and c only.
			int count = newLinkContent.mUploadTask.mUploadAssetList.size();
			for (int i = 0; i < count; ++i) {
				// equals is called on the icon ID, so mNewLinkIdIconAssertId must be non-null.
				if (newLinkContent.mNewLinkIdIconAssertId.equals(newLinkContent.mAssetIDList.get(i))) {
					continue;
				}

				JSONObject jsnObjItem = new JSONObject();
				jsnObjItem.put("assetid", newLinkContent.mAssetIDList.get(i));
				// The asset's description fills both "description" and "title".
				jsnObjItem.put("description",
						newLinkContent.mUploadTask.mUploadAssetList.get(i).mDescription);
				jsnObjItem.put("fillid", "");
				jsnObjItem.put("title",
						newLinkContent.mUploadTask.mUploadAssetList.get(i).mDescription);

				jsonArray.put(jsnObjItem);
			}

			jsonObjRecord.put("list", jsonArray);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.REGISTERLINK);
		content.put("access_token", access_token);
		content.put("linkid", newLinkContent.mstrNewLinkId);
		content.put("userid", newLinkContent.mUserId);
		content.put("templateid", newLinkContent.mUploadTask.mTemplateID);
		content.put("title", newLinkContent.mUploadTask.mTitle);
		content.put("description", newLinkContent.mUploadTask.mDescription);
		content.put("viewtype", newLinkContent.mUploadTask.mOutputOption);
		content.put("thumbassetid", newLinkContent.mNewLinkIdIconAssertId);
		// The key is spelled "paremeter" exactly as sent.
		content.put("paremeter", jsonObjRecord.toString());

		return post(API_URL.LINK, content);
	}
	/**
	 * 用户注册接口<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userName
	 *            用户名
	 * @param password
	 *            用户密码
	 * @param email
	 *            邮箱
	 * @param mobile
	 *            手机
	 * @param type
	 *            注册类型
	 */
	public static ResponseMsg useradd(String access_token, String userName,
			String password, String email, String mobile, String type) {

		// roleid is always "1". anonymousename is added only when type is "register", and type
		// must be non-null.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("username", userName);
			jsonObj.put("password", password);
			jsonObj.put("email", email);
			jsonObj.put("roleid", "1");
			jsonObj.put("mobile", mobile);
			jsonObj.put("type", type);
			if (type.equals("register")) {
				jsonObj.put("anonymousename", mobile);
			}

		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.USERADD);
		content.put("access_token", access_token);
		content.put("user", jsonObj.toString());

		return post(API_URL.USERS, content);
	}

	/**
	 * 查询视频分享列表<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userName
	 *            用户名
	 */
	public static ResponseMsg ShareVideoList(String access_token,
			String userName, String sinceLinkID, String maxLinkID) {

		// Sorting is fixed to createtime descending, with limit "0-20". sincelinkid and maxlinkid
		// pass straight through, and request needs them non-null.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LISTLINKS);
		content.put("access_token", access_token);
		content.put("by", "createtime");
		content.put("order", "desc");
		content.put("limit", "0-20");
		content.put("username", userName);
		content.put("sincelinkid", sinceLinkID);
		content.put("maxlinkid", maxLinkID);

		return get(API_URL.LINK, content, 30000);
	}

	/**
	 * Empty strings go out as empty field values; they are not omitted.
	 */
	public static ResponseMsg ShareVideoList(String access_token, String userName) {
		return ShareVideoList(access_token, userName, "", "");
	}

	/**
	 * 显示实体云文件夹列表<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userName
	 *            用户名
	 */
	public static ResponseMsg ShowCloudList(String access_token,
			String userName) {

		// parentid, by and limit are sent empty with order "asc"; only the user name varies.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LIST);
		content.put("access_token", access_token);
		content.put("parentid", "");
		content.put("by", "");
		content.put("order", "asc");
		content.put("limit", "");
		content.put("username", userName);

		return get(API_URL.ASSETS, content);
	}

	/**
	 * 删除link接口<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param linkID
	 *            分享视频ID
	 * @return 返回执行状态.<br>
	 */
	public static ResponseMsg DeleteLink(String access_token, String linkID) {

		// Uses a short 8000 ms timeout for both connecting and reading.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LINKDEL);
		content.put("access_token", access_token);
		content.put("linkid", linkID);

		return post(API_URL.LINK, content, 8000);
	}

	/**
	 * 查询用户信息接口<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userID
	 *            用户id
	 */
	public static ResponseMsg getUserInfo(String access_token, String userID) {

		// Flat userid field with an 8000 ms timeout. It is the same operation as userInfo, but
		// with a different key.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.USERINFO);
		content.put("access_token", access_token);
		content.put("userid", userID);
		return get(API_URL.USERS, content, 8000);
	}

	/**
	 * 匿名用户切换<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userId
	 *            匿名用户id
	 * @param userName
	 *            昵称
	 * @param password
	 *            密码
	 * @param email
	 *            邮箱
	 * @param mobile
	 *            注册手机
	 * @return 返回执行状态.<br>
	 */
	public static ResponseMsg userAnonymouseSwitch(String access_token,
			String userId, String userName, String password, String email,
			String mobile) {
		// Same user JSON shape as useradd with roleid "1", but it adds userid and carries no type
		// or anonymousename.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", userId);
			jsonObj.put("username", userName);
			jsonObj.put("password", password);
			jsonObj.put("email", email);
			jsonObj.put("roleid", "1");
			jsonObj.put("mobile", mobile);

		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.USERANONYMOUSESWITCH);
		content.put("access_token", access_token);
		content.put("user", jsonObj.toString());
		return post(API_URL.USERS, content);
	}

	/**
	 * 更新link<br>
	 * 
	 * @param userName
	 *            用户名
	 * @param linkID
	 *            分享视频ID
	 * @param assetidList
	 *            资源id列表
	 * @param regThumbassetid
	 *            缩略图id
	 **/
	@Deprecated
	public static ResponseMsg linkMod(String userName, String linkID,
			ArrayList<String> assetidList, String regThumbassetid,
			UploadTask uploadtask) {
		return linkMod(DEFAULT_TOKEN, userName, linkID, assetidList,
				regThumbassetid, uploadtask);
	}
	/**
	 * Builds a full link JSON, including a nested "parameter" object with the asset list, and
	 * sends it under the "link" form field with a 300000 ms timeout.
	 */
	public static ResponseMsg linkMod(String access_token, String userName, String linkID,
			ArrayList<String> assetidList, String regThumbassetid,
			UploadTask uploadtask) {

		String title = uploadtask.mTitle;
		// mTitle must be non-null. When it is empty, the fixed default title below is sent
		// instead.
		if (title.equals("")) {
			title = "我的分享";
		}

		String templateid = uploadtask.mTemplateID;
		// An empty template ID falls back to "1".
		if (templateid.equals("")) {
			templateid = "1";
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("linkid", linkID);
			jsonObj.put("title", title);
			jsonObj.put("templateid", templateid);
			jsonObj.put("description", uploadtask.mDescription);
			jsonObj.put("thumbassetid", regThumbassetid);
			// The counters are reset to "0", progress to "0" and isfinish to "false" on every call
			// from this overload.
			jsonObj.put("readcount", "0");
			jsonObj.put("upcount", "0");
			jsonObj.put("progress", "0");
			jsonObj.put("isfinish", "false");
			jsonObj.put("linkurl", "");

			int count = uploadtask.mUploadAssetList.size();

			// JSONArray {assetid, description, fillid, title}
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < count; ++i) {
				// Same alignment rule as registerlink: the count comes from mUploadAssetList, IDs
				// from assetidList, and the thumbnail ID is skipped. regThumbassetid must be
				// non-null.
				if (regThumbassetid.equals(assetidList.get(i))) {
					continue;
				}

				JSONObject jsnObjItem = new JSONObject();
				jsnObjItem.put("assetid", assetidList.get(i));
				jsnObjItem.put("description",
						uploadtask.mUploadAssetList.get(i).mDescription);
				jsnObjItem.put("fillid", "");
				// Item titles are sent empty here, whereas registerlink copies the description
				// into them.
				jsnObjItem.put("title", "");

				jsonArray.put(jsnObjItem);
			}

			JSONObject jsonObjRecord = new JSONObject();
			jsonObjRecord.put("list", jsonArray);

			// Unlike registerlink, the list is nested inside the link JSON as an object rather
			// than sent as its own form field.
			jsonObj.put("parameter", jsonObjRecord);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LINKMOD);
		content.put("access_token", access_token);
		content.put("username", userName);
		content.put("link", jsonObj.toString());

		return post(API_URL.LINK, content, 300000);
	}

	/**
	 * 获取客户最新版本接口<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userID
	 *            用户id
	 * @param appName
	 *            客户端名称
	 * @param terminalType
	 *            客户端类型
	 **/

	public static ResponseMsg getLatestVersion(String access_token,
			String userID, String appName, String terminalType) {

		// The three values are wrapped in JSON under "request" and sent as a GET to the
		// app-manager endpoint.
		JSONObject jsnObjInPara = new JSONObject();
		try {
			jsnObjInPara.put("userid", userID);
			jsnObjInPara.put("appname", appName);
			jsnObjInPara.put("terminaltype", terminalType);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETLATESTVERSION);
		content.put("access_token", access_token);
		content.put("request", jsnObjInPara.toString());

		return get(API_URL.APPMANAGER, content);
	}

	/**
	 * 获取linkbaseuri<br>
	 * 
	 * @param access_token
	 *            平台认证
	 **/

	public static ResponseMsg getLinkBaseUri(String access_token) {

		// Sends only the method and token.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETLINKBASEURI);
		content.put("access_token", access_token);

		return get(API_URL.LINK, content);
	}

	/**
	 * 获取平台时间<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userID
	 *            用户id
	 **/

	public static ResponseMsg getPlatformDate(String access_token, String userID) {

		// Sends the user ID flat to the assets endpoint.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETPLATFORMDATE);
		content.put("access_token", access_token);
		content.put("userid", userID);

		return get(API_URL.ASSETS, content);
	}

	/**
	 * Posts {"userid", "assetids": [...]} with the array in input order. An empty array sends an
	 * empty list, and a null array throws.
	 */
	public static ResponseMsg getAssetsAttributes(String access_token,
			String userID, String[] Assetids) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", userID);

			JSONArray jsonArray = new JSONArray();

			for (int i = 0; i < Assetids.length; ++i) {
				jsonArray.put(Assetids[i]);
			}
			jsonObj.put("assetids", jsonArray);

		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETASSETSATTRIBUTES);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return post(API_URL.ASSETS, content, 30000);
	}

	/**
	 * Puts the four values into JSON under the "asset" form field and GETs the assets endpoint
	 * with a 30000 ms timeout. getOssUploadUrl below builds the identical request.
	 */
	public static ResponseMsg getOssUpoadUrl(String access_token,
			String userID, String location, String version, String userIP) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", userID);
			jsonObj.put("location", location);
			jsonObj.put("version", version);
			jsonObj.put("userip", userIP);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETOSSUPLOADURL);
		content.put("access_token", access_token);
		content.put("asset", jsonObj.toString());

		return get(API_URL.ASSETS, content, 30000);
	}

	/**
	 * All paging and filter values pass through unchanged; request requires each to be non-null.
	 */
	public static ResponseMsg listPGT(String access_token, String by,
			String order, String limit, String userName, String theme) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LISTPGT);
		content.put("access_token", access_token);
		content.put("by", by);
		content.put("order", order);
		content.put("limit", limit);
		content.put("username", userName);
		content.put("theme", theme);

		return get(API_URL.PROGRAMTEMPLATE, content, 30000);
	}

	/**
	 * 增加云文件资源<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userID
	 *            用户id
	 * @param assets
	 *            asset列表 assetid, assettype, mobid, name, clouduri, size, thumbname,
	 *            thumburi, thumbsize, width, height, bitrate
	 **/

	public static ResponseMsg registerAssets(String access_token,
			String userID, Asset[] assets) {

		// Each Asset becomes one JSON object of twelve fields, in array order. An empty array
		// posts an empty "assets" list.
		JSONObject jsonObj = new JSONObject();
		try {
			// userid
			jsonObj.put("userid", userID);

			JSONArray jsnAssets = new JSONArray();
			for (Asset asset : assets) {
				JSONObject jsnAsset = new JSONObject();
				jsnAsset.put("assetid", asset.getAssetID());
				jsnAsset.put("assettype", asset.getAssetType());
				jsnAsset.put("mobid", asset.getMobID());
				jsnAsset.put("name", asset.getName());
				jsnAsset.put("clouduri", asset.getCloudUri());
				jsnAsset.put("size", asset.getSize());
				jsnAsset.put("thumbname", asset.getThumbName());
				jsnAsset.put("thumburi", asset.getThumbUri());
				jsnAsset.put("thumbsize", asset.getThumbSize());

				jsnAsset.put("width", asset.getWidth());
				jsnAsset.put("height", asset.getHeight());
				jsnAsset.put("bitrate", asset.getBitRate());
				jsnAssets.put(jsnAsset);
			}

			jsonObj.put("assets", jsnAssets);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.REGISTERASSETS);
		content.put("access_token", access_token);
		content.put("request", jsonObj.toString());

		return post(API_URL.ASSETS, content, 30000);
	}

	/**
	 * 增加云文件资源<br>
	 * 
	 * @param userID
	 *            用户id
	 * @param assets
	 *            asset列表 assetid, assettype, mobid, name, clouduri, size, thumbname,
	 *            thumburi, thumbsize, width, height, bitrate
	 **/
	@Deprecated
	public static ResponseMsg registerAssets(String userID, Asset[] assets) {
		return registerAssets(DEFAULT_TOKEN, userID, assets);
	}

	/**
	 * 创建基本Link接口<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param link
	 *            link
	 *            linkid，userid，templateid，title，description，viewtype，thumbassetid
	 **/

	public static ResponseMsg registerlink(String access_token, Link link) {

		// Sends only flat link fields, with no asset list. getThumbAsset must return non-null,
		// since its ID is read.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.REGISTERLINK);
		content.put("access_token", access_token);
		content.put("linkid", link.getLinkID());
		content.put("userid", link.getUserID());
		content.put("templateid", link.getTemplateID());
		content.put("title", link.getTitle());
		content.put("description", link.getDescription());
		content.put("viewtype", link.getViewType());
		content.put("thumbassetid", link.getThumbAsset().getAssetID());

		return post(API_URL.LINK, content);
	}

	/**
	 * 上报link上传进度<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param link
	 *            link
	 * 
	 * @param bfinished
	 *            上传完成
	 **/

	public static ResponseMsg ReportlinkUpLoadProgress(String access_token,
			Link link, boolean bfinished) {

		// The user ID is sent under the "username" key.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.SHAREPROGRESS);
		content.put("access_token", access_token);
		content.put("username", link.getUserID());
		content.put("linkid", link.getLinkID());
		// A finished upload sends the fixed "10000", which is 100 scaled by 100. Otherwise
		// Link.getProgress is multiplied by 100 and formatted with String.valueOf, so a progress
		// of 25 is sent as 2500.
		content.put("progress",
				bfinished ? "10000" : String.valueOf(Link.getProgress(link)*100) );
		content.put("isfinish", bfinished ? "true" : "false");

		return post(API_URL.LINK, content, 300000);
	}

	/**
	 * 渲染link<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userID
	 *            用户id
	 * @param linkID
	 *            link id
	 **/
	public static ResponseMsg renderlink(String access_token, String userID,
			String linkID) {

		// Posted with a 300000 ms timeout, the same long timeout as the link update calls.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.RENDERLINK);
		content.put("access_token", access_token);
		content.put("userid", userID);
		content.put("linkid", linkID);

		return post(API_URL.LINK, content, 300000);
	}

	/**
	 * 更新link<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param link
	 *            link
	 **/

	public static ResponseMsg linkMod(String access_token, Link link) {
		// Same JSON layout as the UploadTask overload, with the same title and template defaults.
		// It differs in its progress value, in isfinish "true", in the optional music field, and
		// in listing every asset.
		String title = link.getTitle();
		if (title.equals("")) {
			title = "我的分享";
		}

		String templateid = link.getTemplateID();
		if (templateid.equals("")) {
			templateid = "1";
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("linkid", link.getLinkID());
			jsonObj.put("title", title);
			jsonObj.put("templateid", templateid);
			jsonObj.put("description", link.getDescription());
			jsonObj.put("thumbassetid", link.getThumbAsset().getAssetID());
			jsonObj.put("readcount", "0");
			jsonObj.put("upcount", "0");
			// Progress is sent as returned by Link.getProgress, not scaled by 100 as in
			// ReportlinkUpLoadProgress.
			jsonObj.put("progress", Link.getProgress(link));
			jsonObj.put("isfinish", "true");
			jsonObj.put("linkurl", "");

			// backgroundmusicid is added only when a music asset is set; otherwise the key is
			// absent, not empty.
			Asset bgm = link.getBgm();
			if (bgm != null) {
				jsonObj.put("backgroundmusicid", bgm.getAssetID());
			}

			RealmList<Asset> assetList = link.getAssetList();

			// JSONArray {assetid, description, fillid, title}
			JSONArray jsonArray = new JSONArray();
			// Every asset in the list is included, with no thumbnail skip. Its description fills
			// both description and title.
			for (Asset aAsset : assetList) {

				JSONObject jsnObjItem = new JSONObject();
				jsnObjItem.put("assetid", aAsset.getAssetID());
				jsnObjItem.put("description", aAsset.getDescription());
				jsnObjItem.put("fillid", "");
				jsnObjItem.put("title", aAsset.getDescription());

				jsonArray.put(jsnObjItem);
			}

			JSONObject jsonObjRecord = new JSONObject();
			jsonObjRecord.put("list", jsonArray);

			jsonObj.put("parameter", jsonObjRecord);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LINKMOD);
		content.put("access_token", access_token);
		content.put("username", link.getUserID());
		content.put("link", jsonObj.toString());

		return post(API_URL.LINK, content, 300000);
	}

	/**
	 * 获取上传OSS链接<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param userID
	 *            用户id
	 **/

	public static ResponseMsg getOssUploadUrl(String access_token,
			String userID, String location, String version, String userIP) {

		// Builds the same request as getOssUpoadUrl, with the four values in JSON under "asset".
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userid", userID);
			jsonObj.put("location", location);
			jsonObj.put("version", version);
			jsonObj.put("userip", userIP);
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETOSSUPLOADURL);
		content.put("access_token", access_token);
		content.put("asset", jsonObj.toString());

		return get(API_URL.ASSETS, content, 30000);
	}

	/**
	 * Sends only the method and token to the program-template endpoint.
	 */
	public static ResponseMsg listPGTTheme(String access_token) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LISTPGTTHEME);
		content.put("access_token", access_token);

		return get(API_URL.PROGRAMTEMPLATE, content, 30000);
	}

	/**
	 * Same fields and endpoint as listPGT, but a different operation name.
	 */
	public static ResponseMsg listPRT(String access_token, String by,
			String order, String limit, String userName, String theme) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LISTPRT);
		content.put("access_token", access_token);
		content.put("by", by);
		content.put("order", order);
		content.put("limit", limit);
		content.put("username", userName);
		content.put("theme", theme);

		return get(API_URL.PROGRAMTEMPLATE, content, 30000);

	}

	/**
	 * The user ID is sent under the "username" key.
	 */
	public static ResponseMsg linkInfo(String access_token, String linkID,
			String userID) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LINKINFO);
		content.put("access_token", access_token);
		content.put("linkid", linkID);
		content.put("username", userID);

		return get(API_URL.LINK, content, 30000);
	}

	/**
	 * 查询渲染进度<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param linkID
	 *            link id
	 * @param userID
	 *            user id
	 **/
	public static ResponseMsg linkRenderProgress(String access_token,
			String linkID, String userID) {

		// Same field layout as linkInfo; only the operation name differs.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.LINKRENDERPROGRESS);
		content.put("access_token", access_token);
		content.put("linkid", linkID);
		content.put("username", userID);

		return get(API_URL.LINK, content, 30000);
	}

	/**
	 * Fetches one configuration entry by its key from the config endpoint.
	 */
	public static ResponseMsg getByKey(String access_token, String configkey) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETBYKEY);
		content.put("access_token", access_token);
		content.put("configkey", configkey);

		return get(API_URL.CONFIG, content, 30000);
	}

	/**
	 * 加入活动<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param activityID
	 *            活动id
	 * @param linkID
	 *            分享视频id
	 **/
	public static ResponseMsg joinActivity(String access_token,
			String activityID, String linkID, String userID) {

		// The resource type is fixed to "link", and the four values go as JSON in the "ainfo"
		// field.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", activityID);
			jsonObj.put("type", "link");
			jsonObj.put("resourceid", linkID);
			jsonObj.put("userid", userID);

		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.JOINACTIVITY);
		content.put("access_token", access_token);
		content.put("ainfo", jsonObj.toString());

		return post(API_URL.ACTIVITY, content, 30000);
	}

	/**
	 * 退出活动<br>
	 * 
	 * @param access_token
	 *            平台认证
	 * @param activityID
	 *            活动id
	 * @param linkID
	 *            分享视频id
	 **/
	public static ResponseMsg exitActivity(String access_token,
			String activityID, String linkID, String userID) {

		// Sends the activity and link IDs as flat fields, not as JSON.
		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.EXITACTIVITY);
		content.put("access_token", access_token);
		content.put("id", activityID);
		content.put("resourceid", linkID);

		return post(API_URL.ACTIVITY, content, 30000);
	}

	/**
	 * Sorting is fixed to createtime descending with limit "0-10". symbol and time pass straight
	 * through.
	 */
	public static ResponseMsg getActivity(String access_token, String userID,
			String symbol, String time) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETACTIVITY);
		content.put("access_token", access_token);
		content.put("by", "createtime");
		content.put("order", "desc");
		content.put("limit", "0-10");
		content.put("symbol", symbol);
		content.put("time", time);

		return get(API_URL.ACTIVITY, content, 30000);
	}

	/**
	 * Same fixed sort as getActivityInfo, but the caller chooses the limit.
	 */
	public static ResponseMsg getActivityInfoIncludingLink(String access_token,
			String activityID, String userID, String limit, String symbol,
			String time) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETACTIVITYINFOINCLUDINLINK);
		content.put("access_token", access_token);
		content.put("id", activityID);
		content.put("by", "createtime");
		content.put("order", "desc");
		content.put("limit", limit);
		content.put("symbol", symbol);
		content.put("time", time);

		return get(API_URL.ACTIVITY, content, 30000);
	}

	/**
	 * Uses the fixed "0-10" limit, with symbol and time passed through.
	 */
	public static ResponseMsg getActivityInfo(String access_token,
			String activityID, String userID, String symbol, String time) {

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.GETACTIVITYINFO);
		content.put("access_token", access_token);
		content.put("id", activityID);
		content.put("by", "createtime");
		content.put("order", "desc");
		content.put("limit", "0-10");
		content.put("symbol", symbol);
		content.put("time", time);

		return get(API_URL.ACTIVITY, content, 30000);
	}

	public static ResponseMsg initUserInfo(String access_token, String userID) {

		// The JSON always carries devicetoken "android". It is posted to the message endpoint with
		// a 300000 ms timeout.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("devicetoken", "android");
		} catch (JSONException e) {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		Map<String, String> content = new HashMap<String, String>();
		content.put("method", API_METHOD.INITUSRINFO);
		content.put("access_token", access_token);
		content.put("userid", userID);
		content.put("info", jsonObj.toString());

		return post(API_URL.MESSAGE, content, 300000);
	}

	/**
	 * A timeout of 0 makes request fall back to its 100000 ms default.
	 */
	private static ResponseMsg get(String methodUrl, Map<String, String> contet) {
		return get(methodUrl, contet, 0);
	}

	private static ResponseMsg post(String methodUrl, Map<String, String> contet) {
		return post(methodUrl, contet, 0);
	}

	/**
	 * Selector values passed to request to choose GET or POST.
	 */
	private final static int GET = 0;
	private final static int POST = 1;

	private static ResponseMsg get(String methodUrl,
			Map<String, String> contet, int readTimeOut) {
		return request(GET, methodUrl, contet, readTimeOut);
	}

	private static ResponseMsg post(String methodUrl,
			Map<String, String> contet, int readTimeOut) {
		return request(POST, methodUrl, contet, readTimeOut);
	}

	/**
	 * Every value in contet must be non-null, since each is trimmed before encoding. The
	 * connection is released on each path that leaves after the method is built.
	 */
	private static ResponseMsg request(int isGetOrPost, String methodUrl,
			Map<String, String> contet, int readTimeOut) {
		HttpClient client = null;
		HttpMethodBase method = null;
		// An unknown selector returns 417 without opening any connection.
		if (isGetOrPost == GET) {
			method = new GetMethod(methodUrl);
		} else if (isGetOrPost == POST) {
			method = new PostMethod(methodUrl);
		} else {
			return new ResponseMsg(
					HttpStatus.SC_EXPECTATION_FAILED);
		}

		method.getParams().setContentCharset("utf-8");

		if (method instanceof PostMethod) {
			// Each map entry becomes one multipart StringPart, in the map's iteration order, after
			// trimming and URL-encoding its value. For example, " a b " becomes "a+b".
			Part[] parts = new Part[contet.size()];
			int count = 0;
			try {
				for (String key : contet.keySet()) {
					parts[count] = new StringPart(key, URLEncoder.encode(
							contet.get(key).trim(), "utf-8"));
					count++;
				}
			} catch (UnsupportedEncodingException e) {
				// The connection is released before the early return so it is not left allocated.
				method.releaseConnection();
				return new ResponseMsg(
						HttpStatus.SC_EXPECTATION_FAILED);
			}
			((PostMethod) method).setRequestEntity(new MultipartRequestEntity(
					parts, method.getParams()));
		} else {
			// For GET, the same trimmed and encoded values become query-string pairs instead of
			// body parts.
			NameValuePair[] parameters = new NameValuePair[contet.size()];
			int count = 0;
			try {
				for (String key : contet.keySet()) {
					parameters[count] = new NameValuePair(key, URLEncoder.encode(
							contet.get(key).trim(), "utf-8"));
					count++;
				}
			} catch (UnsupportedEncodingException e) {
				method.releaseConnection();
				return new ResponseMsg(
						HttpStatus.SC_EXPECTATION_FAILED);
			}

			method.setQueryString(parameters);
		}

		// A fresh client is created for each call, so no connection state is shared between
		// requests.
		client = new HttpClient();
		client.getParams().setContentCharset("utf-8");

		// Covers the two-argument get and post, which pass 0.
		if (readTimeOut <= 0) {
			readTimeOut = 100000;
		}

		// The same value is used for both the connect timeout and the socket read timeout. For
		// example, DeleteLink's 8000 means 8 seconds for each.
		client.getHttpConnectionManager().getParams()
				.setConnectionTimeout(readTimeOut);

		client.getHttpConnectionManager().getParams()
				.setSoTimeout(readTimeOut);

		ResponseMsg mRespMsg = null;

		// on the main thread the request runs on a worker thread and is waited for
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The worker uses the same client and method and builds the ResponseMsg the same way
			// as the inline path below.
			SyncCaller caller = new SyncCaller(client, method);
			mRespMsg = caller.startIt();
		} else {
			int status;

			try {
				// Any exception while sending, including a timeout, becomes a 417 response.
				status = client.executeMethod(method);
			} catch (Exception e) {
				method.releaseConnection();
				return new ResponseMsg(
						HttpStatus.SC_EXPECTATION_FAILED);
			}

			String msg = "";
			try {
				msg = method.getResponseBodyAsString();
			} catch (IOException e) {
				method.releaseConnection();

				return new ResponseMsg(
						HttpStatus.SC_EXPECTATION_FAILED);
			}

			JSONObject jsonObj = null;
			try {
				// The body must parse as a JSON object. A non-JSON body, such as an HTML error
				// page, yields 417 whatever the HTTP status was.
				jsonObj = new JSONObject(msg);
			} catch (JSONException e1) {
				method.releaseConnection();
				return new ResponseMsg(
						HttpStatus.SC_EXPECTATION_FAILED);
			}

			// The Date header's value is stored in the ResponseMsg with the status and body. The
			// connection is released only after the body has been read into msg.
			String date = method.getResponseHeader("date").getValue();
			method.releaseConnection();

			mRespMsg = new ResponseMsg(status, date, jsonObj);

		}

		return mRespMsg;
	}

	/**
	 * Runs one HTTP call on its own thread and lets the calling thread block until it ends.
	 * finished and event coordinate the two threads.
	 */
	static class SyncCaller extends Thread { // 发送HTTP请求的线程

		/**
		 * Guarded by event. It is set by run when the call ends and cleared by startIt after it
		 * wakes.
		 */
		boolean finished;

		private HttpClient client;
		private HttpMethodBase method;
		ResponseMsg respMsg = null;
		private Object event;

		public SyncCaller(HttpClient client, HttpMethodBase method) {
			finished = false;
			event = new Object();
			this.client = client;
			this.method = method;
		}

		// 发送请求并保存返回值
		@Override
		public void run() {
			int status;
			// The whole request, read and parse runs in one try. Any failure, including a missing
			// Date header or a non-JSON body, falls to the 417 response.
			respMsg = null;
			try {
				status = client.executeMethod(method);
				String msg = method.getResponseBodyAsString();
				JSONObject jsonObj = new JSONObject(msg);
				String date = method.getResponseHeader("date").getValue();
				respMsg = new ResponseMsg(status, date, jsonObj);

			} catch (Exception e) {
				respMsg = new ResponseMsg(
						HttpStatus.SC_EXPECTATION_FAILED);
			} finally {
				// The finally block releases the connection and signals on success and failure
				// alike, so the waiting caller is always woken.
				method.releaseConnection();
				synchronized (event) {
					finished = true;
					event.notifyAll();
				}
			}
		}

		/**
		 * Starts the thread and blocks on event until run sets finished. Then it returns respMsg,
		 * whose write is made visible by the shared lock.
		 */
		public ResponseMsg startIt() {
			start();
			synchronized (event) {
				// The flag is tested under the lock, so if run finished before this lock was
				// taken, the caller skips waiting instead of missing the notify. If the wait is
				// interrupted, the trace is printed and respMsg is returned as it stands at that
				// moment.
				if (!finished) {
					try {
						event.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The flag is cleared after waking, returning the object to its initial state.
				finished = false;
			}
			return respMsg;
		}
	}

	/**
	 * String values for a link view type. USERONLY and IMAGE hold the same value, so comparing
	 * against either one matches both.
	 */
	public static class ViewType {

		public static final String USERONLY = "useronly";
		public static final String IMAGE = "useronly";
		public static final String VIDEO = "packageonly";
		public static final String ALL = "all";

	}
}
