/*
 * A Message tagged in its constructor as a template message, carrying an id and name.
 */
package com.soltevio.myshare.database;

import com.soltevio.myshare.utils.Utils;

public class TemplateMessage extends Message{
	public String id;			//ID
	public String name;		//模板名
	
	public TemplateMessage()
	{
		mMessageType = Utils.EMessageType.EWorkStateTemplateMessage;
	}
}
