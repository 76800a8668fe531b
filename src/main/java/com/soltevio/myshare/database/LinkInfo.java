/*
 * Plain holder for a link's read and up counts (kept as strings), URL, thumbnail asset id and
 * related ActivityInfo list. All are set once by the constructor, and the list is stored by
 * reference.
 */
package com.soltevio.myshare.database;

import java.util.List;

public class LinkInfo {
    public String mReadCount;
    public  String mUpCount;
    public  String  mURL;
    public  String  mThumbassetId;
    public List<ActivityInfo> mActivityInfoList;

    public LinkInfo(String instrReadCount,String instrUpCount,String instrURL,String instrThumbassetId,List<ActivityInfo>instrActivityInfoList)
    {
        mReadCount=instrReadCount;
        mUpCount=instrUpCount;
        mURL=instrURL;
        mThumbassetId=instrThumbassetId;
        mActivityInfoList=instrActivityInfoList;

    }
}
