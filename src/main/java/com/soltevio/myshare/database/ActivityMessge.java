/*
 * Message subclass whose constructor tags it with the activity message type; it carries a title,
 * URL and id.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.utils.Utils;

public class ActivityMessge extends Message {
    public ActivityMessge(){
        this.mMessageType = Utils.EMessageType.EWorkStateActivityMessage;
    }
    public String title;
    public String url;
    public String id;
}
