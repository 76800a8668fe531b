/*
 * A Message tagged in its constructor as a version message, carrying an id, name and description.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.utils.Utils;

public class VersionMessage extends Message{
	public String id;		//ID
	public String name;		//版本名字
	public String description;
	
	public VersionMessage()
	{
		mMessageType = Utils.EMessageType.EWorkStateVersionMessage;
	}
}
