/*
 * Pairs one ActivityInfo with a list of Work items; the list is stored and returned by reference,
 * so changes made through getActivityLinkInfoList are seen by every holder of this object.
 */
package com.soltevio.myshare.database;

import java.util.List;

public class ActivityObj {
    private List<Work> mActivityLinkInfoList;
    private ActivityInfo mActivityInfo;

    public ActivityInfo getActivityInfo() {
        return mActivityInfo;
    }

    public List<Work> getActivityLinkInfoList() {
        return mActivityLinkInfoList;
    }

    public void setActivityInfo(ActivityInfo m_activityInfo) {
        this.mActivityInfo = m_activityInfo;
    }

    public void setActivityLinkInfoList(List<Work> m_activityLinkInfoList) {
        this.mActivityLinkInfoList = m_activityLinkInfoList;
    }

    /**
     * Either argument may be null; nothing is checked or copied.
     */
    public ActivityObj(ActivityInfo activityInfo, List<Work> activityLinkInfoList)
    {
        this.mActivityInfo=activityInfo;
        this.mActivityLinkInfoList=activityLinkInfoList;
    }
}
