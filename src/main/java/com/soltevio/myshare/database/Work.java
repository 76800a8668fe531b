/*
 * Holds one work's state, title, description, thumbnail, owner, link, compile progress and linked
 * project, and defines how works sort. compareTo orders works first by the declaration order of
 * EWorkState and then by creation time, oldest first, within the same state. Any pair that
 * involves an invalid work is compared by state alone. Most members are plain accessors over the
 * protected fields; the icon path accessors go through mThumbInfo, so it must be set first.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.workflow.ProjectBean;

public class Work implements Comparable<Work>
{
	/**
	 * compareTo sorts works by this declaration order, so reordering the constants changes how
	 * works sort, e.g. UnShare (index 4) comes before NormalShare (index 6).
	 */
	public enum EWorkState
	{
		EWorkStateInValidate,			//状态非法
		EWorkStateDraftEditing,			//草稿，配音
		EWorkStateUpLoading,			//短片上传中（上传缩略图、短片文字）
		EWorkStateCompilling,			//上传完，短片在网站生成中
		EWorkStateUnShare,				//未分享(包括短片草稿)
		EWorkStatAccusation,			//被举报	
		EWorkStateNormalShare,     		//分享
	};
	
	public static int ICOMPILEVIDEOPROGRESS = 50; 
	
	protected EWorkState mEWorkState;			//作品状态
	protected String mWorkPresentType;			//视频组件类型
	protected String mID;						//作品ID
	protected String mstrTitle;					//标题
	protected String mWorkDesCription;			//简介
	protected int miProgress;                   //视频合成进度条
	protected LinkInfo msLinkInfo;				//链接信息
	protected long mCreateTime;   	    		//创建时间
	protected ThumbInfo mThumbInfo;         	//缩略图
	protected OwnerInfo mOwnerInfo;				//作品所属者
	protected ProjectBean project;            //关联的工程

	public ProjectBean getProject()
	{
		return project;
	}
	public void setProject( ProjectBean in_project)
	{
		this.project = in_project;
	}
	
	public String GetIconPath()
	{
		// Needs mThumbInfo to be set through SetThumbInfo first, as does SetIconPath.
		return mThumbInfo.mThumbURL;
	}
	
	public long GetCreateTime()
	{
		return mCreateTime;
	}

	/**
	 * Always returns false.
	 */
	public boolean ismFailure(){
		return false;
	}
	
	public void SetIconPath(String instrIconPath)
	{
		mThumbInfo.mThumbURL = instrIconPath;
	}
	
	public EWorkState GetWorkState()
	{
		return mEWorkState;
	}
	
	public void SetWorkState(EWorkState ineWorkState)
	{
		mEWorkState = ineWorkState;
	}
	
	public String GetWorkPresentType()
	{
		return mWorkPresentType;
	}
	
	public String GetWorkID()
	{
		return mID;
	}
	
	public String GetWorkTitle()
	{
		return mstrTitle;
	}
	
	public String GetWorkDesCription()
	{
		return mWorkDesCription;
	}
	
	public int GetProgress()
	{
		return miProgress;
	}
	
	/**
	 * Returns the value it stores, so a caller can assign and use it in one expression.
	 */
	public int SetProgress(int iniProgress)
	{
		miProgress = iniProgress;
		return iniProgress;
	}
	public LinkInfo GetLinkInfo()
	{
		return msLinkInfo;
	}
	
	public void SetThumbInfo(ThumbInfo thumbInfo)
	{
		mThumbInfo = thumbInfo;
	}
	
	public ThumbInfo GetThumbInfo()
	{
		return mThumbInfo;
	}
	
	public void SetOwnerInfo(OwnerInfo ownerinfo)
	{
		mOwnerInfo = ownerinfo;
	}
	
	public OwnerInfo GetOwnerInfo()
	{
		return mOwnerInfo;
	}
	@Override
	public int compareTo(Work another) {
		if ((mEWorkState == EWorkState.EWorkStateInValidate) || (another.GetWorkState() == EWorkState.EWorkStateInValidate))
		{
            CDVLog.e("Work","compareTo EWorkStateInValidate ");
			// the invalid state is declared first: invalid works come first, two of them are equal
			return mEWorkState.compareTo(another.GetWorkState());
		}
			
		// Two drafts are ordered by creation time, the same as in the general same-state branch
		// below, but an error is logged first.
		if ((mEWorkState == EWorkState.EWorkStateDraftEditing)
				&& (another.GetWorkState() == EWorkState.EWorkStateDraftEditing))
		{
            CDVLog.e("Work","has more than one Draft ");
			return Long.compare(mCreateTime, another.GetCreateTime());
		}
		
		if (mEWorkState == another.GetWorkState())
		{
			// Same state: older works sort first, e.g. create times 100 and 200 give -1, and equal
			// times give 0.
			if (mCreateTime > another.GetCreateTime())
			{
				return 1;
			}
			else
			{
				return (mCreateTime < another.GetCreateTime()) ? -1 : 0;
			}
						
		} 
		else
		{
			return mEWorkState.compareTo(another.GetWorkState());
		}
						
	}
}
