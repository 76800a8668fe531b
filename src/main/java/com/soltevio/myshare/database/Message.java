/*
 * Base message that records only its type. The field is package-private, so subclasses set it in
 * their constructors, and a plain Message has a null type until setMessageType is called.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.utils.Utils;

public class Message {
    Utils.EMessageType mMessageType;
    public void setMessageType(Utils.EMessageType eMessageType){
        this.mMessageType = eMessageType;
    }

    public Utils.EMessageType getMessageType(){
        return mMessageType;
    }


}
