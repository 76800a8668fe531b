/*
 * Work subclass in the draft-editing state, either blank or built from a saved project.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.workflow.ProjectBean;

public class Draft extends Work{
    public Draft(){
        this.mEWorkState = EWorkState.EWorkStateDraftEditing;
        mID = null;
        mCreateTime =0;
        mWorkPresentType= "";
        mThumbInfo= new ThumbInfo("",0,0);
    }


    /**
     * Takes the id, title and icon path from the project; the thumbnail starts empty and then gets
     * the icon path as its URL. The creation time stays 0.
     */
    public Draft(ProjectBean bean){
        this.mEWorkState = EWorkState.EWorkStateDraftEditing;
        mThumbInfo = new ThumbInfo("", 0, 0);
        mID = bean.getId();
        mCreateTime = 0;
        mThumbInfo.mThumbURL = bean.getIconPath();
        mstrTitle = bean.getTitle();
    }
}
