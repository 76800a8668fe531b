/*
 * Maps a millisecond timestamp to an integer bucket for a time unit, so that assets in one bucket
 * share a value. Month buckets count months since a base year, and the other units divide epoch
 * time by a fixed span.
 */
package com.soltevio.myshare.ui;

import com.soltevio.myshare.utils.Utils;

import java.util.Calendar;

class SmartClusterStemp {
	private int m_iBaseTimeInYear;

	public SmartClusterStemp(int in_dateBaseYear) {
		m_iBaseTimeInYear = in_dateBaseYear;
	}
	public SmartClusterStemp() {
		m_iBaseTimeInYear = 0;
	}

	public long GetTime(long in_lTimeInMillons, Utils.ETimeUnitType in_eTimeUnitType) {
		Calendar calendar = Calendar.getInstance();
		Calendar Time = (Calendar) calendar.clone();
		Time.setTimeInMillis(in_lTimeInMillons);

		int iYear = Time.get(Calendar.YEAR);
		int iMonth = Time.get(Calendar.MONTH);
		if(iYear<m_iBaseTimeInYear)m_iBaseTimeInYear = 1972;
		long lRetTime = 0;

		switch (in_eTimeUnitType) {
		case eTimeUnitTyoeMonth:
			// Months since the base year, with MONTH zero-based: base 2000 and March 2003 give
			// 3*12+2 = 38.
			lRetTime = (iYear - m_iBaseTimeInYear) * 12 + iMonth;
			break;
		case eTimeUnitTyoeDay:
			lRetTime = in_lTimeInMillons / (24 * 60 * 60 * 1000);
			break;
		case eTimeUnitTyoeHour:
			lRetTime = in_lTimeInMillons / (60 * 60 * 1000);
			break;
		case eTimeUnitTyoeMinus:
			// Buckets of 150 seconds.
			lRetTime = in_lTimeInMillons / (150 * 1000);
			break;
		default:
			break;
		}

		return lRetTime;
	}
}
