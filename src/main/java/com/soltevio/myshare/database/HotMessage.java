/*
 * Message subclass whose constructor tags it with the hot message type; it carries a title, URL
 * and id, and the id is also exposed through getId.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.utils.Utils;

public class HotMessage extends Message {

    public HotMessage(){
        this.mMessageType = Utils.EMessageType.EWorkStateHotMessage;
    }
    public String title;
    public String url;
    public String id;

    public String getId() {
        return id;
    }

}
