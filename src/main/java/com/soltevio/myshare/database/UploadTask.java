/*
 * Describes one upload job: title, description, icon path, chosen template, output option, and the
 * assets with their descriptions. It can be written to a Parcel and rebuilt from one, and
 * saveUpLoadInfo stores it as a JSON file under Utils.EDIT_DIRECTORY.
 */
package com.soltevio.myshare.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltevio.myshare.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask implements Parcelable {
	public String						mTitle;
	public String						mDescription;
	public String						mIconPath;
	public String						mTemplateName;
	public String						mTemplateID;
	public String						mOutputOption;
	public ArrayList<UploadAsset>		mUploadAssetList;

	public static final Parcelable.Creator<UploadTask> CREATOR = new Parcelable.Creator<UploadTask>() {
		@Override
		public UploadTask createFromParcel(Parcel in) {
			return new UploadTask(in); 
		}

		@Override
		public UploadTask[] newArray(int size) {
			return new UploadTask[size]; 
		}
	};	
	
	public UploadTask()	{}

	/**
	 * Writes the six string fields plus a list of assetid and description pairs as one JSON line.
	 * mUploadAssetList and each element's mAsset must be non-null. A JSONException is printed and
	 * no file is written, while IOExceptions from writing reach the caller.
	 */
	public void saveUpLoadInfo(String fileName) throws IOException{
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("mTitle", mTitle);
			jsonObj.put("mDescription", mDescription);
			jsonObj.put("mIconPath", mIconPath);
			jsonObj.put("mTemplateName", mTemplateName);
			jsonObj.put("mTemplateID", mTemplateID);
			jsonObj.put("mOutputOption", mOutputOption);
			

			JSONArray jsonArray = new JSONArray();
			
			for(int i=0; i<mUploadAssetList.size(); i++) {
				JSONObject jsnObjItem = new JSONObject();
				jsnObjItem.put("assetid", String.valueOf(mUploadAssetList.get(i).mAsset.id));
				jsnObjItem.put("description", String.valueOf(mUploadAssetList.get(i).mDescription));
				jsonArray.put(jsnObjItem);
			}
			jsonObj.put("list", jsonArray);
			
			String strJsn=jsonObj.toString();
			
			// Creates the directory if needed; fileName is appended to Utils.EDIT_DIRECTORY as is,
			// with no separator added.
			File pathODir = new File(Utils.EDIT_DIRECTORY);
			if(!pathODir.exists())
			{
				pathODir.mkdirs(); 
			}
			String file = Utils.EDIT_DIRECTORY + fileName;
			FileWriter fw = new FileWriter(file);
			PrintWriter out = new PrintWriter(fw);
			out.write(strJsn);
			out.println();
			fw.close();
			out.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the private constructor below, which reads them back in the
		// same sequence.
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mIconPath);
		out.writeString(mTemplateName);
		out.writeString(mTemplateID);
		out.writeString(mOutputOption);
		out.writeList(mUploadAssetList);
	}
	
	/* 用以完整接收UploadTask unparcelling */
	private UploadTask(Parcel in) { 
		mTitle = in.readString();
		mDescription = in.readString();
		mIconPath = in.readString();
		mTemplateName = in.readString();
		mTemplateID = in.readString();
		mOutputOption = in.readString();
		// Uses UploadAsset's class loader so the list elements written by writeList can be rebuilt
		// as UploadAsset objects.
		mUploadAssetList = in.readArrayList(UploadAsset.class.getClassLoader());
	}
}
