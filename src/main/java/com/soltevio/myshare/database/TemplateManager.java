/*
 * Keeps a caller-supplied list of Template objects current by fetching it from the platform,
 * loading it from a JSON file or saving it to one. updateTemplateList builds Templates from a
 * listPRT response, then makes two getAssetsAttributes calls to turn icon and video asset IDs into
 * cloud URIs, dropping entries that lack either. openTemplateList reads the format
 * SaveTemplateList writes. Methods are synchronized, return null on success or a message string on
 * failure, and refill the shared list in place, so holders of getTemplateList's reference see each
 * change.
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

public class TemplateManager {
	/**
	 * Set once from the constructor, which rejects null; later calls only clear and refill it.
	 */
	private List<Template>	mTemplateList;
	
	public TemplateManager(List<Template> _list) throws NullPointerException
	{
		if(null == _list)
		{
			throw new NullPointerException();
		}
		mTemplateList = _list;
	}
	
	public synchronized List<Template> getTemplateList()
	{
		// Returns the shared list itself, so later updates or opens change what the caller holds.
		return mTemplateList;
	}
	
	public synchronized String updateTemplateList()
	{
		// Results are gathered in a local list so a failure midway leaves the stored list
		// untouched.
		List<Template> templateList = new ArrayList<Template>();
		// Templates are requested newest first by createtime, and filtering below keeps that
		// order.
		ResponseMsg response = PlatformAPI.listPRT("YOUR_ACCESS_TOKEN", "createtime", "desc", "", "", "");
		if(response.getHttpStatus() == HttpStatus.SC_OK)
		{
			JSONArray arrayObjs;
			String[] iconIDs = null;
			String[] videoIDs = null;
			try {
				arrayObjs = response.getJson().getJSONArray("list");
				// An empty response returns a message without clearing the stored list.
				if(arrayObjs.length() == 0)
				{
					return "无内容！";
				}
				// iconIDs[i] and videoIDs[i] line up with the i-th template, one slot per list
				// entry.
				iconIDs = new String[arrayObjs.length()];
				videoIDs = new String[arrayObjs.length()];	
				
				for(int i=0; i<arrayObjs.length(); i++)
				{
					Template temp = new Template(
							arrayObjs.getJSONObject(i).getString("assetid"),
							arrayObjs.getJSONObject(i).getString("templetname"),
							arrayObjs.getJSONObject(i).getInt("width"),
							arrayObjs.getJSONObject(i).getInt("height"),
							arrayObjs.getJSONObject(i).getString("iconassetid"),
							arrayObjs.getJSONObject(i).getString("demoassetid"),
							arrayObjs.getJSONObject(i).getString("theme"),
							arrayObjs.getJSONObject(i).getString("creator")
							);
					
					iconIDs[i] = temp.getIconID();		
					videoIDs[i] = temp.getVideoID();	
					templateList.add(temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "模板列表解析错误！";
			}
			
			//get iconUrl and videoUrl
			response = PlatformAPI.getAssetsAttributes("YOUR_ACCESS_TOKEN", "YOUR_APP_ID", iconIDs);
			if(response.getHttpStatus() == HttpStatus.SC_OK)
			{
				Map<String, String> mapIcon;
				try {
					arrayObjs = response.getJson().getJSONObject("response").getJSONArray("assets");
					// Maps each returned assetid to its clouduri; if an ID appears twice, the
					// later entry wins.
					mapIcon = new HashMap<String, String>();
					for(int i=0; i<arrayObjs.length(); i++)
					{
						mapIcon.put(arrayObjs.getJSONObject(i).getString("assetid"), arrayObjs.getJSONObject(i).getString("clouduri"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return "模板列表解析错误！";
				}
				
				response = PlatformAPI.getAssetsAttributes("YOUR_ACCESS_TOKEN", "YOUR_APP_ID", videoIDs);
				if(response.getHttpStatus() == HttpStatus.SC_OK)
				{
					Map<String, String> mapVideo;
					try {
						arrayObjs = response.getJson().getJSONObject("response").getJSONArray("assets");
						mapVideo = new HashMap<String, String>();
						for(int i=0; i<arrayObjs.length(); i++)
						{
							mapVideo.put(arrayObjs.getJSONObject(i).getString("assetid"), arrayObjs.getJSONObject(i).getString("clouduri"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return "模板列表解析错误！";
					}
					
					// Keeps a template only if both its icon and video IDs came back with a
					// non-empty clouduri. After remove(i), i-- makes the loop recheck the same
					// index: for [A, B, C] with B missing a URI, B is removed at i=1, i drops to
					// 0, and the increment brings it back to 1, where C now sits.
					for (int i = 0; i < templateList.size(); i++) {
						if (mapIcon.containsKey(templateList.get(i)
								.getIconID())
								&& mapVideo.containsKey(templateList.get(i)
										.getVideoID())
								&& !mapIcon.get(templateList.get(i).getIconID())
										.equals("")
								&& !mapVideo.get(templateList.get(i).getVideoID())
										.equals("")) {							
							templateList.get(i).setIconUrl(
									mapIcon.get(templateList.get(i).getIconID()));
							templateList.get(i).setVideoUrl(
									mapVideo.get(templateList.get(i).getVideoID()));

						} else {
							templateList.remove(i);
							i--;
						}
					}
					
					
					if(templateList != null)//write to memory
					{
						// If every template was filtered out, the stored list is kept as is and
						// null is still returned.
						if(templateList.size() > 0)
						{
							mTemplateList.clear();
							mTemplateList.addAll(templateList);
						}
					}
				}
				else
				{
					return "连接服务器错误，请检查网络设置！";
				}
			}
			else
			{
				return "连接服务器错误，请检查网络设置！";
			}
			
		}
		else
		{
			return "连接服务器错误，请检查网络设置！";
		}	
	
		return null;	
	}
	
	public synchronized String SaveTemplateList(String _strPath)
	{
		List<Template> list;
		list = mTemplateList;
		// An empty list is not written, so an existing file at the path keeps its content.
		if(list.size() == 0)
		{
			return "模板列表为空！";
		}
		
		JSONObject jsnObjLine = new JSONObject();
		JSONArray jsonObjArray = new JSONArray();
		try {
			// These keys are the ones openTemplateList reads back, so renaming one needs the same
			// change there.
			for(int i=0; i< list.size(); i++)	
			{
				JSONObject object = new JSONObject();
				object.put("ID", list.get(i).getID());
				object.put("TemplateName", list.get(i).getTempletName());
				object.put("Width", list.get(i).getWidth());
				object.put("Height", list.get(i).getHeight());
				object.put("IconID", list.get(i).getIconID());
				object.put("VideoID", list.get(i).getVideoID());
				object.put("IconUrl", list.get(i).getIconUrl());				
				object.put("VideoUrl", list.get(i).getVideoUrl());
				object.put("Theme", list.get(i).getTheme());
				object.put("creator", list.get(i).getCreator());
				jsonObjArray.put(object);
			}
			jsnObjLine.put("list", jsonObjArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return "模板列表解析错误！";
		}
		String strJsn=jsnObjLine.toString();
		FileOutputStream fout=null;
		try { 
			File config=new File(_strPath); 
			// Creates missing parent directories first; the file itself is then overwritten with
			// the UTF-8 bytes of the JSON.
			File pathtemp=new File(config.getParent());
			if(!pathtemp.exists())
			{
				pathtemp.mkdirs();
			}	
			fout=new FileOutputStream(config); 
			fout.write(strJsn.getBytes("utf-8")); 
			fout.close(); 
		} 
		catch(IOException e)
		{ 		
			e.printStackTrace(); 
			if(fout!=null)
			{
				try { fout.close(); } catch(IOException e2) { }
			}
			return "模板列表保存错误！";
		} 		
		
		return null;
	}
	
	public synchronized String openTemplateList(String _strPath)
	{
		List<Template> templateList = new ArrayList<Template>();
		String res=""; 
		FileInputStream fin=null;
		try{ 
			fin = new FileInputStream(_strPath); 
			// The buffer is sized from available() and filled by one read call, then decoded as
			// UTF-8.
			int length = fin.available(); 
			byte [] buffer = new byte[length]; 
			fin.read(buffer);
				
			res = EncodingUtils.getString(buffer, "UTF-8"); 
			fin.close(); 	 
		} 
		catch(IOException e)
		{ 
			e.printStackTrace(); 
			if(fin!=null)
			{
				try { fin.close(); } catch(IOException e2) { }
			}
			return "模板列表打开错误！";
		} 
		try {
			// The file must hold an object with a list array; a missing key or wrong type returns
			// a parse message and leaves the stored list unchanged.
			JSONObject jsonObjs = new JSONObject(res);
			JSONArray arrayObjs;
			arrayObjs = jsonObjs.getJSONArray("list");

			templateList.clear();
			for(int i=0;i<arrayObjs.length();i++) //遍历JSONArray 
			{ 
				// This constructor also takes the saved icon and video URLs, so no lookup is
				// needed after loading.
				Template temp = new Template(
						arrayObjs.getJSONObject(i).getString("ID"),
						arrayObjs.getJSONObject(i).getString("TemplateName"),
						arrayObjs.getJSONObject(i).getInt("Width"),
						arrayObjs.getJSONObject(i).getInt("Height"),
						arrayObjs.getJSONObject(i).getString("IconID"),
						arrayObjs.getJSONObject(i).getString("VideoID"),						
						arrayObjs.getJSONObject(i).getString("IconUrl"),
						arrayObjs.getJSONObject(i).getString("VideoUrl"),
						arrayObjs.getJSONObject(i).getString("Theme"),
						arrayObjs.getJSONObject(i).getString("creator")
						);
				
				templateList.add(temp);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			return "模板列表解析错误！";
		} 
		
		
		if(templateList != null)//write to memory
		{
			// A file with an empty list leaves the stored list as it was.
			if(templateList.size() > 0)
			{
				mTemplateList.clear();
				mTemplateList.addAll(templateList);				
			}
		}
		
		return null;
	}
}
