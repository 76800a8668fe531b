/*
 * Plain record for one activity entry; all seven fields, counts and times included, are public
 * strings set once by the constructor.
 */
package com.soltevio.myshare.database;

public class ActivityInfo {

    public  String mID;
    public  String  mTitle;
    public  String  mDescription;
    public  String  mCount;
    public  String  mURL;
    public  String mThumbURL;
    public  String  mCreateTime;

    /**
     * Arguments map one-to-one onto fields in declaration order, with no parsing or null checks.
     */
    public ActivityInfo(String instrID,String instrTitle,String instrDescription,String instrCount,String instrURL,String instrThumbURL,String instrCreateTime)
    {
        mID=instrID;
        mTitle=instrTitle;
        mDescription=instrDescription;
        mCount=instrCount;
        mURL=instrURL;
        mThumbURL=instrThumbURL;
        mCreateTime=instrCreateTime;

    }
}
