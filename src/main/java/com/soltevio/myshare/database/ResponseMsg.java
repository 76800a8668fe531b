/*
 * Pairs an outcome status with a JSON text body. Both are set once by the constructor and only
 * read back through getters, and the class is marked deprecated.
 */
package com.soltevio.myshare.database;

/**
 * Response encapsulation class 
 *
 */
@Deprecated
public class ResponseMsg {
    private Status mStatus ;
    private String mJsonMsg ;

    public enum Status{
        OK,
        SERVER_ERROR,
        LOCAL_ERROR,
        WIFI_ERROR,
        WIFI_UNSTABLE
    }

    public Status getStatus(){
        return mStatus ;
    }

    public String getJsonMsg(){
        return mJsonMsg ;
    }

    /**
     * Stores both arguments as given, without null checks.
     */
    public ResponseMsg(Status status, String jsonMsg){
        mStatus = status ;
        mJsonMsg = jsonMsg ;
    }

}
