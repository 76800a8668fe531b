/*
 * Keeps a caller-supplied list of Theme objects current by fetching it from the platform, loading
 * it from a JSON file or saving it to one. updateThemeList reads themes from a listPGTTheme
 * response, then resolves their icon asset IDs to cloud URIs with one getAssetsAttributes call and
 * drops themes without a URI. openThemeList reads the format SaveThemeList writes. Methods are
 * synchronized, return null on success or a message string on failure, and refill the shared list
 * in place instead of replacing it.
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

public class ThemeManager {
	/**
	 * Set once from the constructor, which rejects null, and never reassigned; updates clear and
	 * refill it.
	 */
	private List<Theme>	mThemeList;
	
	public ThemeManager(List<Theme> _list) throws NullPointerException
	{
		if(null == _list)
		{
			throw new NullPointerException();
		}
		mThemeList = _list;
	}
	
	public synchronized List<Theme> getThemeList()
	{
		return mThemeList;
	}
	
	public synchronized String updateThemeList()
	{
		// Built separately so a failed request or parse leaves mThemeList unchanged.
		List<Theme> themeList = new ArrayList<Theme>();
		ResponseMsg response = PlatformAPI.listPGTTheme("YOUR_ACCESS_TOKEN");
		if(response.getHttpStatus() == HttpStatus.SC_OK)
		{
			JSONArray arrayObjs;
			String[] iconIDs = null;
			try {
				arrayObjs = response.getJson().getJSONArray("list");
				// An empty response returns a message without touching the stored list.
				if(arrayObjs.length() == 0)
				{
					return "无内容！";
				}
				iconIDs = new String[arrayObjs.length()];
				for(int i=0; i<arrayObjs.length(); i++)
				{
					Theme theme = new Theme(
							arrayObjs.getJSONObject(i).getString("assetid"),
							arrayObjs.getJSONObject(i).getString("theme"),
							arrayObjs.getJSONObject(i).getString("iconassetid"),
							arrayObjs.getJSONObject(i).getString("createtime")
							);
					
					// iconIDs[i] is the same iconassetid given to the i-th Theme, keeping the
					// array aligned with themeList.
					iconIDs[i] = arrayObjs.getJSONObject(i).getString("iconassetid");		
					themeList.add(theme);
				}
			} catch (JSONException e) {
				return "主题列表解析错误！";
			}
			
			//get iconUrl
			response = PlatformAPI.getAssetsAttributes("YOUR_ACCESS_TOKEN", "YOUR_APP_ID", iconIDs);
			if(response.getHttpStatus() == HttpStatus.SC_OK)
			{
				Map<String, String> mapIcon;
				try {
					arrayObjs = response.getJson().getJSONObject("response").getJSONArray("assets");
					mapIcon = new HashMap<String, String>();
					for(int i=0; i<arrayObjs.length(); i++)
					{
						mapIcon.put(arrayObjs.getJSONObject(i).getString("assetid"), arrayObjs.getJSONObject(i).getString("clouduri"));
					}

					// Drops any theme whose icon ID was not returned or has an empty clouduri. The
					// i-- rechecks the same index: with three themes and the second one missing,
					// index 1 is checked again and now holds the third.
					for (int i = 0; i < themeList.size(); i++) {
						if (mapIcon.containsKey(themeList.get(i).getIconID())
								&& !mapIcon.get(themeList.get(i).getIconID()).equals(""))
						{
							themeList.get(i)
									.setIconUrl(mapIcon.get(themeList.get(i).getIconID()));
						}
						else
						{
							themeList.remove(i);
							i--;
						}
					}
					
					
					if(themeList != null)//write to memory
					{
						// If every theme was dropped, the stored list is kept and null is still
						// returned.
						if(themeList.size() > 0)
						{
							mThemeList.clear();
							mThemeList.addAll(themeList);
						}
					}
				} catch (JSONException e) {
					return "主题列表解析错误！";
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
	
	public synchronized String SaveThemeList(String _strPath)
	{
		List<Theme> list;
		list = mThemeList;
		// An empty stored list is not saved, leaving any existing file as it is.
		if(list.size() == 0)
		{
			return "主题列表为空！";
		}
		
		JSONObject jsnObjLine = new JSONObject();
		JSONArray jsonObjArray = new JSONArray();
		try {
			for(int i=0; i< list.size(); i++)	
			{
				JSONObject object = new JSONObject();
				// These keys must match the ones openThemeList reads back.
				object.put("ID", list.get(i).getID());
				object.put("Name", list.get(i).getName());
				object.put("IconID", list.get(i).getIconID());
				object.put("IconUrl", list.get(i).getIconUrl());
				object.put("CreateTime", list.get(i).getCreateTime());
				jsonObjArray.put(object);
			}
			jsnObjLine.put("list", jsonObjArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return "主题列表解析错误！";
		}
		String strJsn=jsnObjLine.toString();
		FileOutputStream fout=null;
		try { 
			File config=new File(_strPath); 
			// Creates missing parent directories, then overwrites the file with the UTF-8 bytes of
			// the JSON.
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
			return "主题列表保存错误！";
		} 		
		
		return null;
	}
	
	public synchronized String openThemeList(String _strPath)
	{
		List<Theme> themeList = new ArrayList<Theme>();
		String res=""; 
		try{ 
			FileInputStream fin = new FileInputStream(_strPath); 
			// Sizes the buffer from available(), fills it with one read and decodes it as UTF-8.
			int length = fin.available(); 
			byte [] buffer = new byte[length]; 
			fin.read(buffer);
				
			res = EncodingUtils.getString(buffer, "UTF-8"); 
			fin.close(); 	 
		} 
		catch(IOException e)
		{ 
			e.printStackTrace(); 
			return "主题列表打开错误！";
		} 
		try {
			// A missing key or malformed JSON returns a parse message and leaves the stored list
			// unchanged.
			JSONObject jsonObjs = new JSONObject(res);
			JSONArray arrayObjs;
			arrayObjs = jsonObjs.getJSONArray("list");

			themeList.clear();
			for(int i=0;i<arrayObjs.length();i++) //遍历JSONArray 
			{ 
				// The five-argument constructor restores the saved icon URL directly.
				Theme temp = new Theme(
						arrayObjs.getJSONObject(i).getString("ID"),
						arrayObjs.getJSONObject(i).getString("Name"),
						arrayObjs.getJSONObject(i).getString("IconID"),
						arrayObjs.getJSONObject(i).getString("IconUrl"),
						arrayObjs.getJSONObject(i).getString("CreateTime")						
						);
				
				themeList.add(temp);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			return "主题列表解析错误！";
		} 
		
		
		if(themeList != null)//write to memory
		{
			// A file with an empty list leaves the stored list as it was.
			if(themeList.size() > 0)
			{
				mThemeList.clear();
				mThemeList.addAll(themeList);				
			}
		}
		
		return null;
	}
}
