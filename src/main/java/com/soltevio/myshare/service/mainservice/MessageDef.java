/*
 * Defines the message kinds. Each kind is a broadcast action (PREFIX plus the constant name) and a
 * handler what value (its ordinal). getMessage turns an action string back into its constant.
 */
package com.soltevio.myshare.service.mainservice;

/**
 * 消息定义
 * 广播名 --- com.soltevio.myshare.message.XXX_YYY
 *
 */
public enum MessageDef {
	INVALID_MESSAGE,
	
	//本地发送的消息
	BROADCAST_UPDATE_DRAFT,
	BROADCAST_UPDATE_TASK,
	BROADCAST_UPDATE_SHAREASSET,
	
	//请求消息
	REQUEST_UPDATE_SHARELIST,
	RESPONSE_UPDATE_SHARELIST,			//request-response pair is made of REQUEST_/RESPONSE_
	REQUEST_DELETE_SHARELIST,
	RESPONSE_DELETE_SHARELIST,
	REQUEST_UPDATE_TEMPLATELIST,
	RESPONSE_UPDATE_TEMPLATELIST,
	REQUEST_ADD_TEMPLATELIST,
	RESPONSE_ADD_TEMPLATELIST,
	REQUEST_UPDATE_THEMELIST,
	RESPONSE_UPDATE_THEMELIST,
	REQUEST_UPDATE_NETTEMPLATELIST,
	RESPONSE_UPDATE_NETTEMPLATELIST,
	REQUEST_UPDATE_HOTSERVER,
	RESPONSE_UPDATE_HOTSERVER,
	
	//合成消息
	COMPILLING_UPDATE_SHARELIST,
	
	//广播消息
	BROADCAST_LOGIN_LOGOUT,
	BROADCAST_CHANGE_NETSTATE,
	BROADCAST_CHANGE_ONLYWORKINWIFI;
	
	private final static String PREFIX = "com.soltevio.myshare.message.";
	public static MessageDef getMessage(String name){
		MessageDef messageDef = INVALID_MESSAGE;
		
		if(name.startsWith(PREFIX)){
			try{
				// Splitting "com.soltevio.myshare.message.BROADCAST_UPDATE_TASK" on dots gives
				// five parts, and part 4 is "BROADCAST_UPDATE_TASK". An unknown name makes valueOf
				// throw, and it falls back to INVALID_MESSAGE. The name must not be null.
				messageDef = valueOf(name.split("\\.")[4]);
			}
			catch (Exception e) {
				messageDef = INVALID_MESSAGE;
			}
		}
		
		return messageDef;
	}
	
	public String getName(){
		return PREFIX + name();
	}
	
	/**
	 * Indices are ordinals, so reordering or inserting constants changes every message's what
	 * value.
	 */
	public int getIndex(){
		return ordinal();
	}
}
