/*
 * Caches lists of network templates keyed by theme and keeps them in step with the server and a
 * local JSON file. updateTemplateList fetches a theme's templates through PlatformAPI, turns each
 * template's icon and video asset IDs into cloud URLs with two further calls, and replaces the
 * cached list with the templates that got both URLs. SaveNetTemplateList writes a theme's cached
 * list to a file and openNetTemplateList reads such a file back into the cache, so the two share
 * one key layout. The update, save and open methods return null on success or a message string on
 * failure.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 网络模板按主题用Map存贮
public class NetTemplateManager {
	/**
	 * Maps each theme to its cached list; the map comes from the caller, so anyone else holding it
	 * sees the same lists.
	 */
	private Map<String,List<Template>> mNetTemplateMap;
	
	/**
	 * Rejects a null map up front, so later lookups need no null check on it.
	 */
	public NetTemplateManager(Map<String,List<Template>> netTemplateMap) throws NullPointerException{
		if(netTemplateMap == null)
		{
			throw new NullPointerException();
		}
		mNetTemplateMap = netTemplateMap;
	}
	
	/**
	 * Returns the live cached list for the theme, creating an empty one if absent; update and open
	 * refill this same list object in place, so a caller holding it sees later changes.
	 */
	public synchronized List<Template> getNetTemplateList(String theme)
	{
		return getOrCreateNetTemplateList(theme);
	}
	
	/**
	 * Not synchronized itself; it is only called from synchronized methods, which keeps the
	 * check-then-put atomic.
	 */
	private List<Template> getOrCreateNetTemplateList(String theme)
	{
		if(!mNetTemplateMap.containsKey(theme))
		{
			mNetTemplateMap.put(theme, new ArrayList<Template>());
		}
		return mNetTemplateMap.get(theme);
	}

	/**
	 * A status other than 200 on any of the three calls, or a JSON error, returns a message and
	 * leaves the cache unchanged; null is returned once all lookups succeed, even if every
	 * template was then dropped for lacking a URL, in which case the cache also stays as it was.
	 */
	public synchronized String updateTemplateList(String theme) {
		// Results are built in a local list first, so a failure partway leaves the cache
		// untouched.
		List<Template> templateList = new ArrayList<Template>();
		ResponseMsg mResponseMsg = null;
			mResponseMsg = PlatformAPI.listPGT("<OAUTH_TOKEN>",
					"createtime", "desc", "", "", theme);
			if (mResponseMsg.getHttpStatus() == HttpStatus.SC_OK) {
				JSONArray foldersJson = null;
				String[] iconIDs = null;
				String[] videoIDs = null;
				try {
					foldersJson = mResponseMsg.getJson().getJSONArray("list");
					// An empty list from the server stops here, before the asset lookups, and the
					// cache keeps its old contents.
					if (foldersJson.length() == 0) {
						return "无内容！";	
					}
						
					// iconIDs[i] and videoIDs[i] line up with the i-th template, one entry per
					// server record.
					iconIDs = new String[foldersJson.length()];
					videoIDs = new String[foldersJson.length()];
					for (int i = 0; i < foldersJson.length(); i++) {
						// The video ID comes from the record's demoassetid field; a record missing
						// any of these fields throws JSONException and fails the whole update.
						Template template = new Template(foldersJson
								.getJSONObject(i).getString("assetid"),
								foldersJson.getJSONObject(i).getString(
										"templetname"),
								foldersJson.getJSONObject(i).getInt("width"),
								foldersJson.getJSONObject(i).getInt("height"),
								foldersJson.getJSONObject(i).getString(
										"iconassetid"), foldersJson
										.getJSONObject(i).getString(
												"demoassetid"), foldersJson
										.getJSONObject(i).getString("theme"),
								foldersJson.getJSONObject(i)
										.getString("creator"));
						iconIDs[i] = template.getIconID();
						videoIDs[i] = template.getVideoID();
						templateList.add(template);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return "模板列表解析错误！";	
				}

				// 得到icon url
				mResponseMsg = PlatformAPI.getAssetsAttributes(
						"<OAUTH_TOKEN>", "<APP_ID>",
						iconIDs);
				if (mResponseMsg.getHttpStatus() == HttpStatus.SC_OK) {
					JSONArray svrFoldersJson = null;
					Map<String, String> mapIcon = null;
					try {
						svrFoldersJson = mResponseMsg.getJson()
								.getJSONObject("response")
								.getJSONArray("assets");
						mapIcon = new HashMap<String, String>();
						// Maps asset ID to cloud URI; if an asset ID repeats, the last URI seen
						// wins.
						for (int i = 0; i < svrFoldersJson.length(); i++) {
							mapIcon.put(svrFoldersJson.getJSONObject(i)
									.getString("assetid"), svrFoldersJson
									.getJSONObject(i).getString("clouduri"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return "模板列表解析错误！";	
					}

					// 得到video url
					Map<String, String> mapVideo = null;
					// The video lookup runs only after the icon lookup returned 200 and parsed.
					mResponseMsg = PlatformAPI.getAssetsAttributes(
							"<OAUTH_TOKEN>", "<APP_ID>",
							videoIDs);
					if (mResponseMsg.getHttpStatus() == HttpStatus.SC_OK) {
						try {
							svrFoldersJson = mResponseMsg.getJson()
									.getJSONObject("response")
									.getJSONArray("assets");
							mapVideo = new HashMap<String, String>();
							for (int i = 0; i < svrFoldersJson.length(); i++) {
								mapVideo.put(svrFoldersJson.getJSONObject(i)
										.getString("assetid"),
										svrFoldersJson.getJSONObject(i)
												.getString("clouduri"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							return "模板列表解析错误！";	
						}

						// 添加videoUrl和iconUrl加入template类中
						for (int i = 0; i < templateList.size(); i++) {
							// A template is kept only if both its icon and video IDs came back
							// with a non-empty URI.
							if (mapIcon.containsKey(templateList.get(i)
									.getIconID())
									&& mapVideo.containsKey(templateList.get(i)
											.getVideoID())
									&& !mapIcon.get(
											templateList.get(i).getIconID())
											.equals("")
									&& !mapVideo.get(
											templateList.get(i).getVideoID())
											.equals("")) {
								templateList.get(i).setIconUrl(
										mapIcon.get(templateList.get(i)
												.getIconID()));
								templateList.get(i).setVideoUrl(
										mapVideo.get(templateList.get(i)
												.getVideoID()));
								
							} else {
								// Removing shifts later items down one place, so i steps back to
								// recheck the same index: with three templates where the second
								// lacks a URL, it is removed at i=1, i drops to 0, the loop raises
								// it to 1 and checks the former third.
								templateList.remove(i);
								i--;
							}
						}
						if (templateList != null && templateList.size() > 0) {
							// Clearing and refilling the existing list, instead of putting a new
							// one in the map, keeps lists already handed out by getNetTemplateList
							// current.
							getOrCreateNetTemplateList(theme).clear();
							getOrCreateNetTemplateList(theme).addAll(templateList);	
						}
						return null;
					} else {
						return "连接服务器错误，请检查网络设置！";						
					}
				} else {
					return "连接服务器错误，请检查网络设置！";					
				}
			} else {
				return "连接服务器错误，请检查网络设置！";				
			}
	}
	
	/**
	 * Writes the theme's cached list as an object with a "list" array in UTF-8, creating missing
	 * parent folders and overwriting any existing file; an empty or never-loaded theme returns a
	 * message without touching the file.
	 */
	public synchronized String SaveNetTemplateList(String theme, String templatePath)
	{
		List<Template> templateList = getOrCreateNetTemplateList(theme);
		if(templateList.size() == 0)
		{
			return "模板列表为空！";
		}
		JSONObject json = new JSONObject();
		try {
			JSONArray jsonList = new JSONArray();

			for (int i = 0; i < templateList.size(); i++) {
				JSONObject jsonItem = new JSONObject();
				// These keys, including the lowercase creator, must match the ones
				// openNetTemplateList reads, or a saved file will fail to load.
				jsonItem.put("ID", templateList.get(i).getID());
				jsonItem.put("TemplateName", templateList.get(i)
						.getTempletName());
				jsonItem.put("Width", templateList.get(i).getWidth());
				jsonItem.put("Height", templateList.get(i).getHeight());
				jsonItem.put("IconID", templateList.get(i).getIconID());
				jsonItem.put("VideoID", templateList.get(i).getVideoID());
				jsonItem.put("IconUrl", templateList.get(i).getIconUrl());
				jsonItem.put("VideoUrl", templateList.get(i).getVideoUrl());
				jsonItem.put("Theme", templateList.get(i).getTheme());
				jsonItem.put("creator", templateList.get(i).getCreator());
				jsonList.put(jsonItem);
			}
			json.put("list", jsonList);
		} catch (JSONException ex) {
			ex.printStackTrace();
			return "模板列表解析错误！";
		}
		String strJsn = json.toString();
		FileOutputStream out = null;
		try {
			File mFile = new File(templatePath);
			File parentPath = new File(mFile.getParent());
			if (!parentPath.exists()) {
				parentPath.mkdirs();
			}
			out = new FileOutputStream(mFile);
			out.write(strJsn.getBytes("utf-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try { out.close(); } catch (IOException e2) { }
			}
			return "模板列表保存错误！";
		}
		return null;
	}
	
	/**
	 * Loads a file in the layout SaveNetTemplateList writes into the theme's cache; a file that
	 * cannot be read or parsed returns a message and leaves the cache unchanged, and a file whose
	 * list is empty also leaves it unchanged but returns null.
	 */
	public synchronized String openNetTemplateList(String theme, String templatePath)
	{
		List<Template> templateList = new ArrayList<Template>();
		String strJsn = null;
		int length = 0;
		byte[] buffer;
		FileInputStream in = null;
		try {
			in = new FileInputStream(templatePath);
			// The buffer is sized from available() and filled with one read, then decoded as
			// UTF-8.
			length = in.available();
			buffer = new byte[length];
			in.read(buffer);
			strJsn = EncodingUtils.getString(buffer, "UTF-8");
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			if (in != null) {
				try { in.close(); } catch (IOException e2) { }
			}
			return "模板列表打开错误！";
		}
		
		JSONObject json = null;
		try {
			json = new JSONObject(strJsn);
			JSONArray jsonList = json.getJSONArray("list");

			templateList.clear();
			for (int i = 0; i < jsonList.length(); i++) {
				// Uses the ten-argument constructor so the saved icon and video URLs come back
				// without another server lookup.
				Template template = new Template(
						jsonList.getJSONObject(i).getString("ID"),
						jsonList.getJSONObject(i).getString("TemplateName"),
						jsonList.getJSONObject(i).getInt("Width"),
						jsonList.getJSONObject(i).getInt("Height"),
						jsonList.getJSONObject(i).getString("IconID"),
						jsonList.getJSONObject(i).getString("VideoID"),
						jsonList.getJSONObject(i).getString("IconUrl"),
						jsonList.getJSONObject(i).getString("VideoUrl"),
						jsonList.getJSONObject(i).getString("Theme"),
						jsonList.getJSONObject(i).getString("creator"));		
				templateList.add(template);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "模板列表解析错误！";
		}
		if(templateList!=null && templateList.size() > 0)
		{
			getOrCreateNetTemplateList(theme).clear();
			getOrCreateNetTemplateList(theme).addAll(templateList);
		}
		return null;		
	}
}
