/*
 * Sorts assets newest first: a larger datetaken comes before a smaller one, and equal values
 * compare as 0.
 */
package com.soltevio.myshare.ui;

import com.soltevio.myshare.database.Asset;

import java.util.Comparator;

class SortComparator implements Comparator {  // 按拍摄时间降序排序

	public int compare(Object o1, Object o2) {		
		Asset mItem1 = (Asset) o1;
		Asset mItem2 = (Asset) o2;
		return mItem2.datetaken - mItem1.datetaken < 0 ? -1: (mItem2.datetaken - mItem1.datetaken > 0 ? 1 : 0 ); 
	}

}
