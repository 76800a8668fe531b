/*
 * Turns a millisecond timestamp into a group key for one time unit. Minute, hour and day keys
 * divide the epoch time, and month keys count months from a base year.
 */
package com.soltevio.myshare.ui;

import com.soltevio.myshare.utils.Utils;

import java.util.Calendar;

class SmartClusterStep {
	/**
	 * 一般建议设置为最早参与排序的数据的发布时间所在的年份。
	 * 如果数据的发布时间早于此年份，此成员会被重置为1972年。
	 */
	private int m_iBaseTimeInYear;

	public SmartClusterStep(int in_dateBaseYear) {
		this.m_iBaseTimeInYear = in_dateBaseYear;
	}

	public SmartClusterStep() {
		this.m_iBaseTimeInYear = 0;
	}

	/**
	 * 
	 * @param in_lTimeInMillons
	 *            是数据的原始时间(毫秒)
	 * @param in_eTimeUnitType
	 *            是排序的结果分组的单位
	 * @return 返回分组后的时间
	 */
	public long GetTime(long in_lTimeInMillons, int in_eTimeUnitType) {
		Calendar calendar = Calendar.getInstance();
		Calendar Time = (Calendar) calendar.clone();
		Time.setTimeInMillis(in_lTimeInMillons);
		
		int month;
		int year;

		month = Time.get(Calendar.MONTH);
		year = Time.get(Calendar.YEAR);

		/* 发布时间如果早于基准时间，则基准时间更新为1972年 */
		if (year < this.m_iBaseTimeInYear) {
			// The reset persists for later calls on this instance. With the default base of 0 no
			// year is lower, so month keys become year*12+month.
			this.m_iBaseTimeInYear = 1972;
		}

		long lRetTime = 0;
		switch (in_eTimeUnitType) {
		case Utils.TIME_UNIT_TYPE.MINUTE:
			lRetTime = in_lTimeInMillons / (60 * 1000);
			break;
		case Utils.TIME_UNIT_TYPE.HOUR:

			lRetTime = in_lTimeInMillons / (60 * 60 * 1000);
			break;
		case Utils.TIME_UNIT_TYPE.DAY:

			lRetTime = in_lTimeInMillons / (24 * 60 * 60 * 1000);
			break;
		/* 按月分组 */
		case Utils.TIME_UNIT_TYPE.MONTH:
			// Calendar months start at 0, so March 2016 with base 2015 gives (2016-2015)*12+2 =
			// 14.
			lRetTime = (year - this.m_iBaseTimeInYear) * 12 + month;
			break;
		// Unknown units give key 0.
		default:
			break;
		}
		return lRetTime;
	}
}
