/*
 * Plain holder of a user's profile, contact and login fields, plus a platform name and language.
 */
package com.soltevio.myshare.database;

public class UserInfo {
	public String userName;
	public String userId;
	public String sex;
	public String province;
	public String city;
	public String country;
	public String headimgurl;
	public String mobile;
	public String email;
	public String password;
	
	public String platName;
	public String language;
}
