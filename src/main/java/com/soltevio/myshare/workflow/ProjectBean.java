/*
 * Keeps one user project (its title, template settings, ordered list of UploadAssetBean entries,
 * optional background-music entry and cover icon) and saves non-draft projects by Java
 * serialization as <id>.project under a fixed directory. Static helpers scan that directory, parse
 * file names into ProjectFileInfo records, and load or delete them. A project is edited through
 * the setters and UpDateUploadAsset. startUpload then turns its entries into upload-service assets
 * inside a Link, stores the Link in Realm, broadcasts it and clears the draft flag. save and
 * startUpload both pick the cover through getIconSrcAssetAndSaveIcon, which rebuilds iconPath when
 * it no longer matches that source.
 */
package com.soltevio.myshare.workflow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.MediaStore;

import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.transcode.MediaInfo;
import com.soltevio.myshare.uploadservice.Link;
import com.soltevio.myshare.uploadservice.Utilities;
import com.soltevio.myshare.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectBean implements Serializable
{
	private static final String tag="ProjectBean";
	/**
	 * Fixed so loadProject does not depend on the computed class hash; changing it makes existing
	 * project files unreadable.
	 */
	private static final long serialVersionUID = -7332373260911032206L;
	private static final String EXT="project";
	private static final String PROJECT_PATH=Utils.MYSHARE_DIRECTORY+".draft"+"/";
	
	private static void e(String msg)
	{
		CDVLog.e(tag, msg);
	}
		
	/**
	 * Results of getTemplateType; INVALID means no image or video entry was counted.
	 */
	final public static class TemplateType
	{
		public static final int INVALID=0;
		public static final int HORIZONTAL=1;
		public static final int VERTICAL=2;
	}
	
	/**
	 * Parsed project file name; draft is true only for names of the form draft.<id>.project.
	 */
	public static class ProjectFileInfo
	{
		public boolean draft=false;
		public String id=null;
		public String path=null;
		
		public ProjectFileInfo(boolean draft,String ID,String path)
		{
			this.draft=draft;
			this.id=ID;
			this.path=path;
		}
	}
	
	public static String getProjectFileName(String ID)
	{
		return PROJECT_PATH+ID+"."+EXT;
	}
	
	public static String getDefaultIconPath(String UUID)
	{
		return Utils.MYSHARE_CACHE_DIRECTORY+"icon_"+UUID+".jpg";
	}
	
	private boolean draft=true;
	/**
	 * Each new ProjectBean, including one made by the copy constructor, gets its id here; save
	 * uses it as the file name and startUpload as the Link id.
	 */
	private String id=Utils.getUUID();
	/**
	 * Splits the name on dots: "abc.project" gives a non-draft entry with id abc, and
	 * "draft.abc.project" gives a draft entry with id abc; another part count, another extension,
	 * or a path that is not an existing file gives null.
	 */
	private static ProjectFileInfo getProjectFileInfo(String fileName)
	{
		ProjectFileInfo pfi=null;
		File f=new File(fileName); 
		if(f!=null&&f.exists()&&f.isFile())
		{
			String fName=f.getName();
			String[] words=fName.split("\\.");
			String ext=words[words.length-1];
			if(ext.equalsIgnoreCase(EXT))
			{
				if(words.length==2)
				{
					pfi=new ProjectFileInfo(false,words[0],fileName);
				}
				else if(words.length==3&&words[0].equalsIgnoreCase("draft"))
				{
					pfi=new ProjectFileInfo(true,words[1],fileName);
				}
			}
		}
		
		return pfi;
	}
	
	public static void deleteProject(ProjectFileInfo pfi)
	{
		if(pfi!=null)
		{
			File f=new File(pfi.path); 
			if(f.exists())
			{
				f.delete();
			}
		}
	}
	
	/**
	 * Keys each parsed file by id, so if a draft file and a non-draft file share an id, the one
	 * listed later replaces the other; a missing directory makes listFiles return null and gives
	 * an empty map.
	 */
	public static Map<String, ProjectFileInfo> showSavedProjects()
	{
		Map<String, ProjectFileInfo> projects=new HashMap<String, ProjectFileInfo>();
		File f=new File(PROJECT_PATH);
		File[] fs=f.listFiles();
		if(fs!=null)
		{
			for(File ff:fs)
			{
				if(ff.isFile())
				{
					ProjectFileInfo pfi=getProjectFileInfo(ff.getPath());
					if(pfi!=null)
					{
						projects.put(pfi.id, pfi);
					}
				}
			}
		}
		
		return projects;
	}
	
	public static List<ProjectFileInfo> showDraftProjects()
	{
		List<ProjectFileInfo> projects=new ArrayList<ProjectFileInfo>();
		File f=new File(PROJECT_PATH);
		File[] fs=f.listFiles();
		if(fs!=null)
		{
			for(File ff:fs)
			{
				if(ff.isFile())
				{
					ProjectFileInfo pfi=getProjectFileInfo(ff.getPath());
					if(pfi!=null&&pfi.draft==true)
					{
						deleteProject(pfi);
					}
				}
			}
		}
		
		return projects;
	}
	
	/**
	 * Reads back a bean written by save; any failure, including a null pfi, a missing file or a
	 * stream not holding a ProjectBean, is caught and gives null.
	 */
	public static ProjectBean loadProject(ProjectFileInfo pfi)
	{
		ObjectInputStream ois=null;
		ProjectBean project = null;

		try 
		{
			ois = new ObjectInputStream(new FileInputStream(pfi.path));
			project = (ProjectBean) ois.readObject();
			ois.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			try
			{
				if(ois!=null) ois.close();
			}
			catch (IOException e1)
			{
			}
		}

		return project;
	}
	private String title;
	private String description;
	private String templateName;
	private String templateID;
	private String templateIcon;
	private String outputOption;
	private List<UploadAssetBean> uploadAssets=new ArrayList<UploadAssetBean>();
	private String iconPath;
	
	private UploadAssetBean bgmUploadAsset=null;
	private long msecVideoCutLimit=0;
	private String activityID="";
	
	public ProjectBean()
	{
	}
	
	/**
	 * Starts a new draft from an existing project: the id comes from the field initializer,
	 * activityID stays empty, and the background-music entry is shared. Each entry whose data file
	 * still exists becomes a fresh UploadAssetBean that shares the same Asset but gets its own
	 * assetID.
	 */
	public ProjectBean(ProjectBean project)
	{
		this.draft=true;
		this.title=project.title;
		this.description=project.description;
		this.templateName=project.templateName;
		this.templateID=project.templateID;
		this.templateIcon=project.templateIcon;
		this.outputOption=project.outputOption;
		this.iconPath=project.iconPath;
		this.msecVideoCutLimit=project.msecVideoCutLimit;
		this.bgmUploadAsset=project.bgmUploadAsset;
		this.uploadAssets = new ArrayList<UploadAssetBean>();
		for(UploadAssetBean uploadAssetBean:project.uploadAssets)
		{
			if(new File(uploadAssetBean.getAsset().getData()).exists())
			{
				this.uploadAssets.add(new UploadAssetBean(uploadAssetBean));
			}
		}
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getTemplateName()
	{
		return templateName;
	}
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	public String getTemplateID()
	{
		return templateID;
	}
	public void setTemplateID(String templateID)
	{
		this.templateID = templateID;
	}

	public String getOutputOption()
	{
		return outputOption;
	}
	public void setOutputOption(String outputOption)
	{
		this.outputOption = outputOption;
	}

	public List<UploadAssetBean> getUploadAssets()
	{
		return uploadAssets;
	}
	public void setUploadAssets(List<UploadAssetBean> uploadAssets)
	{
		this.uploadAssets = uploadAssets;
	}
	
	public String getIconPath()
	{
		return iconPath;
	}
	public void setIconPath(String iconPath)
	{
		this.iconPath=iconPath;
	}

	public void addUploadAsset(UploadAssetBean uploadAsset)
	{
		uploadAssets.add(uploadAsset);
	}
	
	public void addUploadAsset(Asset asset)
	{
		uploadAssets.add(new UploadAssetBean(asset));
	}
	
	/**
	 * Rebuilds the list in the order of assets. An existing entry that IsSameAsset matches is kept
	 * and takes the asset's trim; otherwise a new entry is made, and entries with no match are
	 * dropped. For example, a video kept at trim 0 and passed again with trim-in 2000 keeps its
	 * old entry, now at 2000, while an audio asset with a new trim becomes a new entry.
	 */
	public void UpDateUploadAsset(List<Asset> assets)
	{
		List<UploadAssetBean> newUploadAssets=new ArrayList<UploadAssetBean>();
		
		UploadAssetBean uab;
		for(Asset asset:assets)
		{
			uab=null;
			for(UploadAssetBean uploadAssetBean:uploadAssets)
			{
				if(uploadAssetBean.IsSameAsset(asset)==true)
				{
					uab=uploadAssetBean;
					uab.getAsset().setTrimIn(asset.GetTrimIn());
					uab.getAsset().setTrimLength(asset.GetTrimLength());
					uab.setMsecTrimIn(asset.GetTrimIn());
					uab.setMsecCutLength(asset.GetTrimLength());
					break;
				}
			}
			
			if(uab!=null)
			{
				newUploadAssets.add(uab);
			}
			else
			{
				newUploadAssets.add(new UploadAssetBean(asset));
			}
		}
		
		uploadAssets=newUploadAssets;
	}
	
	public int getUploadAssetsCount()
	{
		return uploadAssets.size();
	}
	
	public UploadAssetBean getUploadAsset(int i)
	{
		return uploadAssets.get(i);
	}
	
	public boolean isDraft()
	{
		return draft;
	}
	
	public void setDraft(boolean draft)
	{
		this.draft=draft;
	}
	
	public String getTemplateIcon() 
	{
		return templateIcon;
	}

	public void setTemplateIcon(String templateIcon) 
	{
		this.templateIcon = templateIcon;
	}
	
	/**
	 * Returns true without writing when there are no entries. Otherwise it drops entries whose
	 * data files are gone, deletes any earlier file with this id, refreshes the cover icon and
	 * serializes the whole bean, returning false if writing throws.
	 */
	public boolean save(Context context)
	{
		String fileName=PROJECT_PATH+id+"."+EXT;
		if(uploadAssets.size()==0)
		{
			return true;
		}
		
		// drafts are not written to disk
		if(draft==true)
		{
			fileName=PROJECT_PATH+"draft"+"."+id+"."+EXT;
			return true;
		}
		
		File f=new File(PROJECT_PATH);
		if(!f.exists())
		{
			f.mkdirs();
		}
		
		{
			//如果原assets 已经被删除 则删除这些原素材
			List<UploadAssetBean> deletUploadAssets=new ArrayList<UploadAssetBean>();
			for(UploadAssetBean uploadAssetBean:uploadAssets)
			{
				if(!new File(uploadAssetBean.getAsset().getData()).exists())
				{
					deletUploadAssets.add(uploadAssetBean);
				
				}
			}
			
			for(UploadAssetBean uploadAssetBean:deletUploadAssets)
			{
				uploadAssets.remove(uploadAssetBean);
			}
		}
		f=new File(fileName);
		if(f.exists())
		{
			f.delete();
		}
		
		// Runs after stale entries are removed, so the cover is chosen among entries whose files
		// still exist.
		getIconSrcAssetAndSaveIcon(context);
		
		try 
		{
			ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(fileName));
			oos.writeObject(this);
			oos.close();
		} 
		catch (Exception e) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Only a draft with an id and at least one entry can be uploaded; startUpload clears draft at
	 * its end, so a second call on the same bean does nothing.
	 */
	public boolean isReadyToUplaod()
	{
		return id!=null&&draft&&uploadAssets.size()!=0;
	}
	
	/**
	 * Counts each image or video entry as horizontal or vertical and returns the majority; entries
	 * of other media types are not counted.
	 */
	public int getTemplateType(Context context)
	{
		int countH=0;
		int countV=0;
		
		for(UploadAssetBean fb:uploadAssets)
		{
			Asset dataItem=fb.getAsset();
			// media type 3: video
			if(dataItem.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
			{
				int rotate=0;
				int width=0;
				int height=0;
				MediaInfo mi=null;
				try
				{
					mi=com.soltevio.myshare.transcode.Utils.getMediaInfo(dataItem.getData(), context);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(mi!=null)
				{
					String rotateStr=mi.getVideoStreamInfo("TAG:rotate");
					if(rotateStr!=null)
					{
						try
						{
							rotate=Integer.parseInt(rotateStr);
						}
						catch(NumberFormatException ex)
						{
							
						}
					}
					String widthStr=mi.getVideoStreamInfo("width");
					if(widthStr!=null)
					{
						try
						{
							width=Integer.parseInt(widthStr);
						}
						catch(NumberFormatException ex)
						{
							
						}
					}
					String heightStr=mi.getVideoStreamInfo("height");
					if(heightStr!=null)
					{
						try
						{
							height=Integer.parseInt(heightStr);
						}
						catch(NumberFormatException ex)
						{
							
						}
					}
				}
				
				// A 90 or 270 degree rotation tag turns the frame, so a 1920x1080 clip tagged
				// rotate 90 is treated as 1080x1920 and counted vertical.
				if(rotate==270||rotate==90)
				{
					int temp=width;
					width=height;
					height=temp;
				}
				
				// Equal sides, and a video whose size could not be read so both stay 0, count as
				// vertical.
				if(width>height)
				{
					countH++;
				}
				else
				{
					countV++;
				}
			}
			// media type 1: image
			else if(dataItem.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
			{
				Rect r=Utils.getScaleRect(dataItem.getData(), 800);
				if(r.width()>r.height())
				{
					countH++;
				}
				else
				{
					countV++;
				}
			}
		}

		// Ties go to VERTICAL: two horizontal and two vertical entries return VERTICAL.
		if(countH==0&&countV==0)
		{
			return TemplateType.INVALID;
		}
		else if(countH>countV)
		{
			return TemplateType.HORIZONTAL;
		}
		else
		{
			return TemplateType.VERTICAL;
		}
	}
	
	public boolean isContainImage()
	{
		for(UploadAssetBean ab:uploadAssets)
		{
			Asset dataItem=ab.getAsset();
			if(dataItem.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isExist(Asset asset)
	{
		for(UploadAssetBean ab:uploadAssets)
		{
			if(ab.IsSameAsset(asset))
				return true;
		}
		return false;
	}
	
	public List<Integer> GetAssetIDs()
	{
		List<Integer> assetIDs = new ArrayList<Integer>();
		for(UploadAssetBean ab:uploadAssets)
		{
			assetIDs.add(ab.getAsset().id);
		}
		return assetIDs;
	}
	
	public long getMsecVideoCutLimit()
	{
		return msecVideoCutLimit;
	}

	public void setMsecVideoCutLimit(long msecVideoCutLimit) {
		this.msecVideoCutLimit = msecVideoCutLimit;
	}
	
	
	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}
	
	public UploadAssetBean getBgmUploadAsset() {
		return bgmUploadAsset;
	}

	public void setBgmUploadAsset(UploadAssetBean bgmUploadAsset) {
		this.bgmUploadAsset = bgmUploadAsset;
	}
	
	/**
	 * Does nothing unless isReadyToUplaod holds. Converts each entry whose file exists into an
	 * upload-service asset, skipping entries getRealmAsset cannot build, and adds background music
	 * and cover. It stores the Link in one Realm transaction, then broadcasts; exceptions from
	 * Realm or the broadcast reach the caller.
	 */
	public void startUpload(Context context, String user, String token) throws Exception
	{
		
		if(isReadyToUplaod())
		{
			// A null template id is sent as an empty string.
			if(templateID==null)
				templateID="";
			
			//获取封面素材，如果没有图片素材，则用第一个素材
			Link link;
			UploadAssetBean iconSrcAsset=getIconSrcAssetAndSaveIcon(context);
			
			link = new Link(id, user, token, title, templateID,description, activityID);

			RealmList<com.soltevio.myshare.uploadservice.Asset> assetList = new RealmList<com.soltevio.myshare.uploadservice.Asset>();
			
			com.soltevio.myshare.uploadservice.Asset realmIcon=null;
			com.soltevio.myshare.uploadservice.Asset realmAsset;
			for(UploadAssetBean uploadAssetBean:uploadAssets)
			{
				if(!new File(uploadAssetBean.getAsset().getData()).exists())
				{
					continue;
				}
				realmAsset=uploadAssetBean.getRealmAsset(user, token);
				
				if(realmAsset==null)
				{
					continue;
				}
				
				assetList.add(realmAsset);
				
				// For an image cover source its own upload asset is reused; for a video a separate
				// image asset is built from the icon file at iconPath. If the source entry was
				// skipped above, no cover is set.
				if(iconSrcAsset==uploadAssetBean)
				{
					if(iconSrcAsset.getAsset().getMediaType()==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
					{
						realmIcon=realmAsset;
					}
					else 
					{
						UploadAssetBean uploadIconAssetBean=new UploadAssetBean(iconPath);
						uploadIconAssetBean.getAsset().setMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
						realmIcon=uploadIconAssetBean.getRealmAsset(user, token);
					}
				}
			}

			link.setAssetList(assetList);
			
			// BGM
			com.soltevio.myshare.uploadservice.Asset realmBgmAsset = null;
			if (bgmUploadAsset != null)
			{
				realmBgmAsset = bgmUploadAsset.getRealmAsset(user, token);
			}
			
			link.setBgm(realmBgmAsset);
			link.setThumbAsset(realmIcon);
			
			link.setState(Utilities.LinkState.REGESTING);

			Realm realm = Realm.getInstance(context);
			realm.beginTransaction();
			realm.copyToRealm(link);
			realm.commitTransaction();
			realm.close();

			Intent intent = new Intent("myshare.linkadded");
			context.sendBroadcast(intent);
			
			draft=false;
		}
	}
	
	/**
	 * Uses the first image entry as cover source, or the first entry if none is an image, and
	 * names its icon icon_<asset id>_<trim-in>.jpg. The file at iconPath is kept only if it exists
	 * and already has that name; otherwise an existing old file is deleted and a new icon is made
	 * at the trim-in point. For example, moving a video's trim-in from 0 to 1500 changes the name
	 * and forces a new icon.
	 */
	private UploadAssetBean getIconSrcAssetAndSaveIcon(Context context)
	{
		UploadAssetBean iconSrcAsset=null;
		for(UploadAssetBean uploadAssetBean:uploadAssets)
		{
			if(uploadAssetBean.getAsset().getMediaType()==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
			{
				iconSrcAsset = uploadAssetBean;
				break;
			}
		}
		if(iconSrcAsset==null)
		{
			iconSrcAsset=uploadAssets.get(0);
		}
		String iconFileName="icon_"+iconSrcAsset.getAsset().getId()+"_"+(iconSrcAsset.getMsecTrimIn())+".jpg";
		boolean makeIcon=false;
		if(iconPath!=null)
		{
			File iconFile=new File(iconPath);
			if(iconFile.exists())
			{
				if(!iconFile.getName().equalsIgnoreCase(iconFileName))
				{
					iconFile.delete();
					makeIcon=true;
				}
			}
			else
			{
				makeIcon=true;
			}
		}
		else
		{
			makeIcon=true;
		}
		
		if(makeIcon==true)
		{
			iconPath=Utils.createIconFile(iconFileName, iconSrcAsset.getAsset(), context, iconSrcAsset.getMsecTrimIn());
		}
		
		return iconSrcAsset;
	}
}
