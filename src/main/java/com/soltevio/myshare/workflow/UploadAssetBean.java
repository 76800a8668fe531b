/*
 * Wraps one media Asset chosen for a project with its own assetID, a description and a trim range
 * in milliseconds, and turns it into an upload-service asset. getRealmAsset normalizes the trim
 * range and derives a mob id from the user, date taken, a hash of the file start and the media
 * type. It then adds a video thumbnail from getThumb.
 */
package com.soltevio.myshare.workflow;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.utils.MD5Method;
import com.soltevio.myshare.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class UploadAssetBean implements Serializable
{
	private static final long serialVersionUID = -3112286091034349159L;
	private String assetID;
	private String description="";
	private Asset asset;
	
	private long msecTrimIn=0;
	private long msecCutLength=0;
	
	public UploadAssetBean()
	{
		asset=new Asset();
		assetID=Utils.getUUID();
	}
	
	/**
	 * Copies the trim range from the asset at this moment; later trim changes on the asset reach
	 * this entry only through setAsset or the trim setters.
	 */
	public UploadAssetBean(Asset asset)
	{
		this.assetID=Utils.getUUID();
		this.asset=asset;
		this.msecTrimIn=asset.GetTrimIn();
		this.msecCutLength=asset.GetTrimLength();
	}
	
	public UploadAssetBean(UploadAssetBean uplaodAsset)
	{
		this.assetID=Utils.getUUID();
		this.asset=uplaodAsset.asset;
		this.description=uplaodAsset.description;
		this.msecTrimIn=uplaodAsset.getMsecTrimIn();
		this.msecCutLength=uplaodAsset.getMsecCutLengthMs();
		
	}
	
	/**
	 * Entry for a bare file path on a fresh default Asset; ProjectBean uses it for the generated
	 * cover icon.
	 */
	public UploadAssetBean(String bgmpath)
	{
		assetID=Utils.getUUID();
		asset=new Asset();
		asset.setData(bgmpath);
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getAssetID()
	{
		return assetID;
	}
	
	public void setAssetID(String assetID)
	{
		this.assetID = assetID;
	}
	
	public Asset getAsset()
	{
		return asset;
	}
	
	public void setAsset(Asset asset)
	{
		this.asset = asset;
		this.msecTrimIn=asset.GetTrimIn();
		this.msecCutLength=asset.GetTrimLength();
	}
	
	/**
	 * For any non-audio type, an entry for the same asset matches whatever its trim, so
	 * re-trimming a video still finds its entry.
	 */
	public boolean IsSameAsset(Asset asset)
	{
		if(asset.getMediaType()!=this.asset.getMediaType())
		{
			return false;
		}
		
		if(this.asset.id!=asset.id)
		{
			return false;
		}
		
		// only media type 2 also compares the trim range
		if(asset.getMediaType()!=MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
		{
			return true;
		}
		
		if(asset.GetTrimIn()!=this.msecTrimIn)
		{
			return false;
		}
		
		if(asset.GetTrimLength()!=this.msecCutLength)
		{
			return false;
		}
		
		return true;
	}
	
	
	public long getMsecTrimIn()
	{
		return msecTrimIn;
	}

	public void setMsecTrimIn(long msec)
	{
		this.msecTrimIn=msec;
	}
	
	public long getMsecCutLengthMs()
	{
		return msecCutLength;
	}
	
	public void setMsecCutLength(long length)
	{
		this.msecCutLength=length;
	}

	/**
	 * Fixes the stored trim range in place before building: a negative trim-in becomes 0, and a
	 * cut length of 0 or less resets both to 0, so trim-in 5000 with length 0 is sent as 0 and 0.
	 * Returns null when the mob id fails or the upload asset constructor throws.
	 */
	public com.soltevio.myshare.uploadservice.Asset getRealmAsset(String user,String token)
	{
		if(msecTrimIn<0)
		{
			msecTrimIn=0;
		}
		
		if(msecCutLength<=0)
		{
			msecCutLength=0;
			msecTrimIn=0;
		}
		
		String mobID=null;
		try
		{
			mobID=getMobID(user);
		}
		catch(Exception ex)
		{
		}
		
		if(mobID==null)
		{
			return null;
		}
		
		String assetThumbFile=getThumb();
		com.soltevio.myshare.uploadservice.Asset asset = null;
		try 
		{
			asset = new com.soltevio.myshare.uploadservice.Asset(assetID, mobID,user,this.asset.getMediaType(), description, this.asset.getTitle(), this.asset.getData(), assetThumbFile, msecTrimIn, msecCutLength);
		} 
		catch (Exception e) 
		{
			asset=null;
			e.printStackTrace();
			
		}
		
		return asset;
	}
	
	/**
	 * Files under 1000 bytes are hashed whole; larger ones hash only the first 1000 bytes, and a
	 * read shorter than 1000 throws.
	 */
	private String getMobID(String user) throws Exception
	{
		File dataFile=new File(asset.getData());
		String assetMD5="";
		if(dataFile.length()<1000)
		{
			assetMD5=MD5Method.getFileMD5String(dataFile);
		}
		else
		{
			byte[] buf=new byte[1000];
			BufferedInputStream inputStream=new BufferedInputStream(new FileInputStream(dataFile));
			int readLength=inputStream.read(buf);
			if(readLength!=1000)
			{
				inputStream.close();
				throw new IOException("read failed");
			}
			else
			{
				inputStream.close();
				assetMD5=MD5Method.getMD5String(buf);
			}
		}
		
		// For example, user u, date taken 0, hash h, media type 3, trim-in 1000 and cut length
		// 2000 give u-0-h-3-1000-2000; untrimmed uses of the same file get no suffix and so share
		// one id.
		String mobID=user+"-"+this.asset.getDatetaken()+"-"+assetMD5+"-"+this.asset.getMediaType();
		
		if(msecCutLength>0)
		{
			mobID+="-"+msecTrimIn+"-"+msecCutLength;
		}
		
		return mobID;
	}
	
	/**
	 * Names the image thumb_<assetID>_<trim-in>.jpg from the frame at trim-in and treats the
	 * returned File as the folder holding it; returns null for non-video entries or when the
	 * joined path does not exist.
	 */
	public String getThumb()
	{
		String assetThumbFile=null;

		// thumbnails are only made for video (media type 3)
		if(asset.getMediaType()!=MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
		{
			return null;
		}
		
		String assetThumbFileName="thumb_"+assetID+"_"+msecTrimIn+".jpg";
		Bitmap videobitmap=Utils.getVideoBitmap(asset.getData(),msecTrimIn);
		
		File f=Utils.saveBitmapfortemp(assetThumbFileName,videobitmap);
		if(f!=null&&f.exists())
		{
			assetThumbFile=f.getPath()+"/"+assetThumbFileName;
			File ff=new File(assetThumbFile);
			if(!ff.exists())
			{
				assetThumbFile=null;
			}
		}
		
		return assetThumbFile;
	}
}
