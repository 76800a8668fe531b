/*
 * Holds one cluster of assets spanning a date range, with photo and video counts and a time-unit
 * code given by the caller. It offers either the full asset list or a shortened preview of it. The
 * constructor copies the first few assets into the preview list. Contract mode is on by default,
 * so GetAsset returns the preview until SetContractMode(false) is called.
 */
package com.soltevio.myshare.utils;

import com.soltevio.myshare.database.Asset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClusterItemInfo
{
	Date m_dateBegin;
	Date m_dateEnd;
	/**
	 * The counts are stored as passed and are not computed from the asset list.
	 */
	int m_iPhotosCount;
	int m_iVideosCount;
	int m_eTimeUnitType;
	private boolean mbContractMode = true;
	private boolean mbClusterMerge;

	private List<Asset> m_listAsset;
	private List<Asset> m_listAssetContract;
	
	public ClusterItemInfo(Date dateBegin, Date dateEnd, int iPhotosCount, int iVideosCount, int eTimeUnitType, final List<Asset> listAsset, boolean inbMerge, int iMergethreshold)
	{
		m_dateBegin = dateBegin;
		m_dateEnd = dateEnd;
		m_iPhotosCount = iPhotosCount;
		m_iVideosCount = iVideosCount;
		m_listAsset = listAsset;
		m_eTimeUnitType = eTimeUnitType;
		mbClusterMerge = inbMerge;
		// Thresholds below 2 are raised to 2. With 8 assets, a threshold of 5 keeps the first 5,
		// and a threshold of 0 keeps 2. A single asset is kept alone, since the loop stops at the
		// list size.
		if (iMergethreshold <= 2)
		{
			iMergethreshold = 2;
		}
		m_listAssetContract = new ArrayList<Asset>();
		for (int i = 0; i < (m_listAsset.size() > iMergethreshold ? iMergethreshold : m_listAsset.size()); i++)
		{
			m_listAssetContract.add(m_listAsset.get(i));
		}
	}
	
	public void SetContractMode(boolean in_boolean)
	{
		mbContractMode = in_boolean;
	}
	
	public List<Asset> GetAsset()
	{
		return mbContractMode ? m_listAssetContract : m_listAsset;
	}
	
	public Date GetBeginDate()
	{
		return m_dateBegin;
	}
	
	public Date GetEndDate()
	{
		return m_dateEnd;
	}
	
	public int GetPhotosCount()
	{
		return m_iPhotosCount;
	}
	
	public int GetVideoCount()
	{
		return m_iVideosCount;
	}
	
	public int GetClusterStepInTime()
	{
		return m_eTimeUnitType;
	}
	
	public boolean IsContractMode()
	{
		return mbContractMode;
	}
	
	public int GetSrcMediaCount()
	{
		return m_listAsset.size();
	}
	
	/**
	 * Returns the same list object that was passed to the constructor.
	 */
	public List<Asset> GetSrcAsset()
	{
		return m_listAsset;
	}
}
