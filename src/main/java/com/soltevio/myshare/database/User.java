/*
 * Holds the app's signed-in account as a single process-wide instance and keeps it in step with a
 * remote account service and a private SharedPreferences file. Most account methods call a
 * PlatformAPI helper, check the HTTP status and JSON body of the returned ResponseMsg, update the
 * in-memory fields on success and return null, or return a message string on failure. Successful
 * logins, registrations and profile changes are written out by saveUserInfo. The constructor and
 * logout read them back through initUserInfo. Sign-in and sign-out are announced by broadcast, and
 * putUserIcon uploads an image with a server-issued signature and returns its URL.
 */
package com.soltevio.myshare.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private String	mUserID = null;
	private String	mUserName = null;
	private String	mPassWord = null;
	private String	mEmail = null;
	private String	mMobile = null;
	/**
	 * Default icon URL, used wherever the server or a binding supplies an empty icon; initUserInfo
	 * also falls back to it when no icon is stored.
	 */
	private String mUserIcon="http://media.example/communityService/img/tx.png";
	private String mNickName=null;
	private String	mQQId = null;
	private String	mWeixinId = null;
	private String	mWeiboId = null;
	private boolean	mIsLogin = false;
	private boolean	mIsBindingPhone = false;
	private boolean	mIsBindingqq = false;
	private boolean	mIsBindingweixin = false;
	private boolean	mIsBindingweibo = false;
	
	private String	mQQName = null;
	private String	mWeixinName = null;
	private String	mWeiboName = null;

	/**
	 * The constructor's initUserInfo replaces this value with the stored one, or null when none is
	 * stored. That is why the "youke" (guest) checks below also test for null. A binding or a
	 * usermod call can later change it to a platform name or "phone".
	 */
	private String mRegisterPlat="phone";
	
	private Context mContext=null;
	private static User mUser=null;
	
	/**
	 * Token passed to most PlatformAPI calls and sent to the signature service when an icon is
	 * uploaded.
	 */
	private String	mAccessToken="YOUR_ACCESS_TOKEN";
	
	
	private User(Context context) 
	{
		// Holding the application context keeps the singleton from retaining whatever Activity or
		// Service the first caller passed in.
		mContext = context.getApplicationContext();

		// Loads the persisted state, which overrides the field initializers above.
		initUserInfo();
		
	}
	/**
	 * Creates the instance lazily; synchronized so two concurrent first calls cannot build two
	 * instances. Only the first caller's context is ever used.
	 */
	public synchronized static User getInstance(Context context) {
		if (mUser == null) {
			mUser = new User(context);
		}

		return mUser;
	}
	
	public String getUserIcon() {
		return mUserIcon;
	}
	
	public String getNickName() {
		return mNickName;
	}
	
	public String getUserID() {
		return mUserID;
	}
	public String getUserName() {
		return mUserName;
	}
	public String getPassWord() {
		return mPassWord;
	}
	public String getEmail() {
		return mEmail;
	}
	public String getMobile() {
		return mMobile;
	}
	public boolean isLogin() {
		return mIsLogin;
	}
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public String getQQAcount() {
		return mQQId;
	}
	public String getWeixinAcount() {
		return mWeixinId;
	}
	public String getWeiboAcount() {
		return mWeiboId;
	}
	
	public boolean getIsBindQQ() {
		return mIsBindingqq;
	}
	public boolean getIsBindWeixin() {
		return mIsBindingweixin;
	}
	public boolean getIsBindWeibo() {
		return mIsBindingweibo;
	}
	public boolean getIsBindPhone() {
		return mIsBindingPhone;
	}
	public String getRegisterPlat() {
		return mRegisterPlat;
	}
	
	public String getQQName() {
		return mQQName;
	}
	public String getWeixinName() {
		return mWeixinName;
	}
	public String getWeiboName() {
		return mWeiboName;
	}
	
	/**
	 * Broadcasts an intent whose action is the name of MessageDef.BROADCAST_LOGIN_LOGOUT, with the
	 * boolean extra "login" carrying the given state.
	 */
	protected void AfterLoginLogout(boolean inLogin) {
		Intent i = new Intent(MessageDef.BROADCAST_LOGIN_LOGOUT.getName());
		i.putExtra("login", inLogin);		
		mContext.sendBroadcast(new Intent(i));
	}

	/**
	 * Counts the set binding flags out of the four: for example, phone and QQ bound gives 2.
	 */
	public int getBindingCount(){
		int nCount=0;
		if (mIsBindingPhone) {
			nCount++;
		}
		if (mIsBindingqq) {
			nCount++;
		}
		if (mIsBindingweibo) {
			nCount++;
		}
		if (mIsBindingweixin) {
			nCount++;
		}
		return nCount;
	}
	
	/**
	 * Signs in with a name and password and returns null on success, or a message on failure.
	 */
	public String login(String userName, String passWord){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.userLogin(this.mAccessToken, userName, passWord);
		JSONObject jsnObj=respMsg.getJson();	
		// A missing body presets a parse-error message; the 417 branch replaces it with the
		// network message, while the other branches keep it.
		if(jsnObj==null){
			strError="内容解析错误！";
		}
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				try {
					// A reply without a "user" object throws here and is reported as a parse
					// error.
					JSONObject jsnUserObj=jsnObj.getJSONObject("user");
					mUserID=Utils.getJsnString(jsnUserObj, "userid");
					// The stored password is the one the caller typed; the reply does not supply
					// one.
					mPassWord=passWord;
					mUserName = Utils.getJsnString(jsnUserObj,"username");
					mEmail=Utils.getJsnString(jsnUserObj,"email");
					mMobile = Utils.getJsnString(jsnUserObj,"mobile");
					mUserIcon = Utils.getJsnString(jsnUserObj, "headphoto");
					mNickName= Utils.getJsnString(jsnUserObj, "anonymousename");
					if(mUserIcon.length()==0){
						mUserIcon="http://media.example/communityService/img/tx.png";
					}
					// Nickname fallback order is anonymousename, then username unless it equals
					// the user id, then mobile. For example, an empty anonymousename with username
					// "alice" and userid "u1" gives "alice"; with username "u1" and mobile "m1" it
					// gives "m1".
					if (mNickName.equals("") && !mUserName.equals(mUserID)) {
						mNickName = mUserName;
					}
					// A mobile equal to the user id does not count as a bound phone.
					if (mMobile!=null && !mMobile.equals(mUserID)) {
						mIsBindingPhone = true;
					}
					
					if (mNickName.equals("") && (mMobile!=null)) {
						mNickName = mMobile;
					}
				} catch (JSONException e) {
					strError="内容解析错误！";
				}		
			}		
		}else if(respMsg.getHttpStatus()==HttpStatus.SC_EXPECTATION_FAILED){
			if(jsnObj!=null){
				try {
					String errorcode=jsnObj.getString("error_code");
					strError=getErrorMsg(errorcode);
				} catch (JSONException e) {
					strError="内容解析错误！";
					e.printStackTrace();
				}				
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}else{
			// For any other status, a body with an error_code gives the mapped text. If the body
			// has no error_code, the parse-error message stays.
			if(jsnObj!=null){
				strError="内容解析错误！";
				try {
					String errorcode=jsnObj.getString("error_code");
					strError=getErrorMsg(errorcode);
				} catch (JSONException e) {

				}			
			}
		}
		// Only a successful call marks the user signed in and persists the fields; on failure
		// mIsLogin keeps its earlier value.
		if(strError==null){
			mIsLogin=true;
			
			saveUserInfo();
		}
		// The broadcast is sent on failure too, carrying whatever mIsLogin now holds.
		AfterLoginLogout(mIsLogin);
		
		return strError;
	}
	/**
	 * Maps a fixed set of server codes to messages. Any other code yields "", which callers pass
	 * back as a non-null failure string, so nothing is saved. erroCode must be non-null.
	 */
	public String getErrorMsg(String erroCode){
		String errorMsg="";
		if(erroCode.equals("31047"))
		{
			errorMsg="密码输入错误";
		}
		else if(erroCode.equals("31045")){
			errorMsg="用户名不存在";
		}
		else if(erroCode.equals("31054")){
			errorMsg="用户已经注册";
		}
		else if(erroCode.equals("31023")){
			errorMsg="验证码输入错误";
		}
		else if(erroCode.equals("31046")){
			errorMsg="用户已经存在";
		}
		else if(erroCode.equals("31055")){
			errorMsg="此用户已被绑定,请更换其他账号..";
		}
		else if(erroCode.equals("31058")){
			errorMsg="此账号没有注册";
		}
		else if(erroCode.equals("31209")){
			errorMsg="修改出错";
		}
		else if(erroCode.equals("31059")){
			errorMsg="不能解除绑定";
		}
		
		
		
		return errorMsg;
	}
	/**
	 * Signs in by a third-party id. Unlike login, it leaves mPassWord alone, needs
	 * Utils.isMobileNO to accept the mobile before marking a bound phone, handles 403, and has no
	 * mobile nickname fallback.
	 */
	public String otherUserLogin(String strOtherUserId){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.otherUserLogin(strOtherUserId);
		JSONObject jsnObj=respMsg.getJson();	
		if(jsnObj==null){
			strError="内容解析错误！";
		}
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				try {
					JSONObject jsnUserObj=jsnObj.getJSONObject("user");
					mUserName = Utils.getJsnString(jsnUserObj,"username");
					mEmail=Utils.getJsnString(jsnUserObj,"email");
					mMobile = Utils.getJsnString(jsnUserObj,"mobile");
					mUserID=Utils.getJsnString(jsnUserObj, "userid");
				
				    mUserIcon = Utils.getJsnString(jsnUserObj, "headphoto");
				    mNickName= Utils.getJsnString(jsnUserObj, "anonymousename");
					if(mUserIcon.length()==0){
						mUserIcon="http://media.example/communityService/img/tx.png";
					}
					
					
					if (mNickName.equals("") && !mUserName.equals(mUserID)) {
						mNickName = mUserName;
					}
					
					
					if (Utils.isMobileNO(mMobile) && !mMobile.equals(mUserID)) {
						mIsBindingPhone = true;
					}
					
					
				
				} catch (JSONException e) {
					strError="内容解析错误！";
				}		
			}		
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_FORBIDDEN){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}				
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_EXPECTATION_FAILED){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
		}
		if(strError==null){
			mIsLogin=true;
			
			saveUserInfo();
		}
		AfterLoginLogout(mIsLogin);
		
		return strError;
	}
	
	/**
	 * Creates an account, or, when a user id is already held (for example a guest's), switches
	 * that account to the given credentials through userAnonymouseSwitch.
	 */
	public String register(String userName, String passWord, String email,String mobile, String anamouse){
		String strError=null;
		
		ResponseMsg respMsg =null;
		if(this.mUserID!=null && this.mUserID.length()>0){
			respMsg=PlatformAPI.userAnonymouseSwitch(this.mAccessToken, this.mUserID, userName, passWord, email, mobile);
		}else{
			respMsg=PlatformAPI.useradd(this.mAccessToken, userName, passWord, email, mobile, anamouse);
		}
		
		JSONObject jsnObj=respMsg.getJson();	
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				// Fields are read from the top level of the reply, not from a "user" object. Only
				// the id and name are taken, so mEmail, mMobile and mPassWord keep their earlier
				// values.
				mUserID =Utils.getJsnString(jsnObj, "userid");
				mUserName = Utils.getJsnString(jsnObj, "username");
				String passWord1=Utils.getJsnString(jsnObj, "password");
				
				// a guest account has user id, user name and password all equal
				if(mUserName.equals(this.mUserID) && mUserName.equals(passWord1)){
					mNickName="游客";
					mRegisterPlat="youke";
				}
				
			}else{
				strError="内容解析错误！";				
			}		
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_EXPECTATION_FAILED){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
		}
		if(strError==null){
			mIsLogin=true;
			
			saveUserInfo();
		}
		// The broadcast is sent only for a successful anonymous registration. anamouse must be
		// non-null whenever the call succeeds, because it is dereferenced only then.
		if( strError==null && anamouse.equals("anonymous")){
			AfterLoginLogout(mIsLogin);
		}
		
		return strError;
	}
	
	/**
	 * Links a third-party account to the current user and records it locally on success.
	 */
	public String otherUserInfoBinding(UserInfo userInfo){
		String strError=null;
	
		ResponseMsg respMsg=PlatformAPI.otherUserInfoBinding(this.mNickName, this.mUserID, userInfo);
		JSONObject jsnObj=respMsg.getJson();	
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				// The local binding fields change only when a user id is known.
				if(mUserID!=null){
					if(userInfo.platName.equals(Utils.SERVER_NAME_QQ)){
						mIsBindingqq=true;
						mQQId=userInfo.userId;
						mQQName=userInfo.userName;
						
					}else if(userInfo.platName.equals(Utils.SERVER_NAME_WEIXIN)){
						mIsBindingweixin=true;
						mWeixinId=userInfo.userId;
						mWeixinName=userInfo.userName;
					}else if(userInfo.platName.equals(Utils.SERVER_NAME_SINAWEIBO)){
						mIsBindingweibo=true;
						mWeiboId=userInfo.userId;
						mWeiboName=userInfo.userName;
						
					}
				}
				// For a guest, the third-party name, platform and icon replace the guest
				// placeholders; userInfo.headimgurl must be non-null here.
				if(mRegisterPlat!=null && mRegisterPlat.equals("youke")){
					
					mNickName=userInfo.userName;
					mRegisterPlat=userInfo.platName;
					mUserIcon=userInfo.headimgurl;
					if(mUserIcon.length()==0){
						mUserIcon="http://media.example/communityService/img/tx.png";
					}
					
				}
			}
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_FORBIDDEN){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_EXPECTATION_FAILED){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
		}
		// The result is persisted only while signed in, so a binding made before sign-in lives in
		// memory alone.
		if(strError==null && this.mIsLogin){			
			saveUserInfo();
		}
		
		return strError;
	}
	/**
	 * Unbinds a third-party account. platName is matched by suffix through endsWith, and when
	 * bChangePlat is true the local binding fields are left unchanged.
	 */
	public String otheruserinfobindingremove(Boolean bChangePlat, String platName, String strOtherUserId){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.otheruserinfobindingremove(strOtherUserId);
		JSONObject jsnObj=respMsg.getJson();	
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				if( !bChangePlat){
					if(platName.endsWith(Utils.SERVER_NAME_QQ)){
						mIsBindingqq=false;
						mQQId=null;
						mQQName=null;
					}else if(platName.endsWith(Utils.SERVER_NAME_WEIXIN)){
						mIsBindingweixin=false;					
						mWeixinId=null;
						mWeixinName=null;
					}else if(platName.endsWith(Utils.SERVER_NAME_SINAWEIBO)){
						mIsBindingweibo=false;				
						mWeiboId=null;
						mWeiboName=null;
					}
				}
			}			
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_EXPECTATION_FAILED){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
		}
		
		if(strError==null && this.mIsLogin){
			saveUserInfo();			
		}
		
		return strError;
	}
	
	/**
	 * Asks the server to send a verification code to the mobile number.
	 */
	public String getRegistercode(String mobile){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.getRegistercode(mobile);
		JSONObject jsnObj=respMsg.getJson();
		
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				String errormsg=Utils.getJsnString(jsnObj, "error_message");
				// An error on a 200 reply returns the server's error_message text as is, not a
				// getErrorMsg mapping.
				if(!errorcode.equals("0")){
					strError=errormsg;
				}
			}
		}else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}
		
		return strError;
	}
	
	/**
	 * Asks whether a key of the given type exists. A 200 reply returns null whatever the body
	 * says; a 403 reply with no body also returns null.
	 */
	public String checkKeyExist(String key, String type){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.checkKeyExist(key, type);
		JSONObject jsnObj=respMsg.getJson();
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				Utils.getJsnString(jsnObj, "error_msg");	
			}
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_FORBIDDEN){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			
		}else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}
		return strError;
	}
	
	public String confirmcode(String mobile, String mobilecode){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.confirmcode(mobile, mobilecode);
		JSONObject jsnObj=respMsg.getJson();
		
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				Utils.getJsnString(jsnObj, "error_msg");
				// On a 200 reply, any error_code other than "0" is mapped through getErrorMsg.
				if(!errorcode.equals("0")){
					if(jsnObj!=null){
						String errorcode2=Utils.getJsnString(jsnObj, "error_code");
						strError=getErrorMsg(errorcode2);
					}
				}
			}
		}
		else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}
		}
		
		return strError;
	}
	
	/**
	 * Sends profile changes. A mobile of "0" clears the phone flag but keeps mMobile; any other
	 * non-null mobile binds and stores it; a null mobile changes nothing. A null name or icon
	 * likewise leaves that field unchanged.
	 */
	public String usermod(Boolean bRegisterUser, UserInfo info){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.usermod(bRegisterUser, info);
		
		JSONObject jsnObj=respMsg.getJson();
		
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){
			if("0".equals(info.mobile)){
				mIsBindingPhone=false;
			}else{
				if(info.mobile!=null){
					mIsBindingPhone=true;
					mMobile=info.mobile;
				}
				
			}
			if(info.userName!=null)
				mNickName=info.userName;
			if(info.headimgurl!=null){
				mUserIcon=info.headimgurl;
				if(mUserIcon.length()==0){
					mUserIcon="http://media.example/communityService/img/tx.png";
				}
			}
		
			// A guest that supplies a mobile becomes a phone account, and its nickname becomes the
			// mobile, overriding the name set just above.
			if(mRegisterPlat!=null && mRegisterPlat.equals("youke")){
				if(info.mobile!=null){
					mNickName=info.mobile ;
					mRegisterPlat="phone";
				}
				
			}
		}
		else if(respMsg.getHttpStatus()==HttpStatus.SC_FORBIDDEN){
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}			
		}
		else{
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}	
	
		}
		if(strError==null){
			if(this.isLogin()){
				saveUserInfo();
			}
		}
		return strError;
	}
	
	/**
	 * Loads the server's binding list into the fields and returns null. Flags are only ever set to
	 * true here, so bindings missing from the list are not cleared, and nothing is persisted.
	 */
	public String otherUserInfoSearch(){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.otheruserinfobindingsearch(mUserID);
			
		JSONObject jsnObj=respMsg.getJson();
		int httpStat=respMsg.getHttpStatus();
		try {
			if(httpStat==HttpStatus.SC_OK){
					JSONArray jsonArray=jsnObj.getJSONArray("otheruserlist");
					
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObjectItem=jsonArray.getJSONObject(i);
						String otherUserid=Utils.getJsnString(jsonObjectItem, "otherid");
						String platType=Utils.getJsnString(jsonObjectItem, "type");
						
						if (platType.equals(Utils.SERVER_NAME_QQ)){
							mIsBindingqq=true;
							mQQId=otherUserid;
						}
						else if(platType.equals(Utils.SERVER_NAME_WEIXIN)){
							mIsBindingweixin=true;
							mWeixinId=otherUserid;
						}
						else if(platType.equals(Utils.SERVER_NAME_SINAWEIBO)){
							mIsBindingweibo=true;
							mWeiboId=otherUserid;
						}
						
						String detail;
						try {

							// "detail" holds URL-encoded JSON with the platform and display name.
							// An item without "detail" throws JSONException, and the outer catch
							// ends the loop for the remaining items.
							detail = URLDecoder.decode(jsonObjectItem.getString("detail"),"UTF-8");
							if(detail.length()!=0){
								JSONObject detailjsn = new JSONObject(detail);
								String platname = Utils.getJsnString(detailjsn,"platname");
								String username = Utils.getJsnString(detailjsn,"username");

								if(platname.equals(Utils.SERVER_NAME_QQ)){
									mQQName=username;
								}
								else if(platname.equals(Utils.SERVER_NAME_WEIXIN)){
									mWeixinName=username;
								}
								else if(platname.equals(Utils.SERVER_NAME_SINAWEIBO)){
									mWeiboName=username;
								}

							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}			
		} catch (JSONException e) {
			e.printStackTrace();
		}					
		return strError;
	}
	
	/**
	 * Looks up a user by mobile. A 200 reply returns the user id in the error slot; if that reply
	 * has no "user" object, the result is null.
	 */
	public String userInfo(String mobile){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.userInfo(mobile);
		JSONObject jsnObj=respMsg.getJson();
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){			
			try {
				JSONObject itemJsnObj=jsnObj.getJSONObject("user");
				String userid = Utils.getJsnString(itemJsnObj,"userid");
				Utils.getJsnString(itemJsnObj, "headphoto");
				Utils.getJsnString(itemJsnObj, "anonymousename");
				Utils.getJsnString(itemJsnObj, "mobile");
				strError = userid;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}								
		}else{			
			if(jsnObj!=null){
				String errorcode=Utils.getJsnString(jsnObj, "error_code");
				strError=getErrorMsg(errorcode);
			}
			else{
				strError="网络不可用，请检查网络设置！";
			}	
		}
		return strError;
	}
	
	
    /**
     * Broadcasts sign-out first, then clears the stored file and reloads it, which resets the
     * reloaded fields to null, false or the default icon. mUserName is not among them and keeps
     * its value. Always returns null.
     */
    public String logout(){
		
		AfterLoginLogout(false);
		
		removeUserInfo();
		initUserInfo();
		return null;
	}
	
    /**
     * Keys match saveUserInfo. The nickname is stored under "UserName", and mUserName itself is
     * not persisted.
     */
    private void initUserInfo(){
    	SharedPreferences sharedPreferences = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		
		mUserID 		= sharedPreferences.getString("UserID", null);	
		mNickName     = sharedPreferences.getString("UserName", null);
		mPassWord 	= sharedPreferences.getString("PassWord", null);
		mEmail 		= sharedPreferences.getString("Email", null);
		mMobile 		= sharedPreferences.getString("Mobile", null);
		mIsLogin  	= sharedPreferences.getBoolean("IsLogin", false);
		mQQId		= sharedPreferences.getString("qqacount", null);
		mWeixinId	= sharedPreferences.getString("weixinaccount", null);
		mWeiboId 	= sharedPreferences.getString("weiboaccount", null);
		mRegisterPlat= sharedPreferences.getString("registerplat", null);
		mIsBindingPhone= sharedPreferences.getBoolean("IsBindingPhone", false);
		mIsBindingqq=sharedPreferences.getBoolean("IsBindingqq",false);
		mIsBindingweixin=sharedPreferences.getBoolean("IsBindingweixin", false);
		mIsBindingweibo=sharedPreferences.getBoolean("IsBindingweibo", false);
		mUserIcon=sharedPreferences.getString("userIcon", "http://media.example/communityService/img/tx.png");
		
		mQQName=sharedPreferences.getString("QQName",null);
		mWeixinName = sharedPreferences.getString("WeixinName",null);
		mWeiboName = sharedPreferences.getString("SinaName",null);
    }

    /**
     * commit writes synchronously before returning; the caller's fields are saved whether or not
     * they are null.
     */
    private void saveUserInfo(){
    	SharedPreferences sharedPreferences = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		
		editor.putString("UserID", mUserID);
		editor.putString("UserName", mNickName);
		editor.putString("PassWord", mPassWord);
		editor.putString("Email", mEmail);
		editor.putString("Mobile", mMobile);		
		editor.putBoolean("IsLogin", mIsLogin);			
		editor.putString("qqacount", mQQId);
		editor.putString("weixinaccount", mWeixinId);
		editor.putString("weiboaccount", mWeiboId);
		editor.putString("registerplat", mRegisterPlat);
		editor.putBoolean("IsBindingPhone", mIsBindingPhone);
		editor.putBoolean("IsBindingqq",mIsBindingqq);
		editor.putBoolean("IsBindingweixin", mIsBindingweixin);
		editor.putBoolean("IsBindingweibo", mIsBindingweibo);
		editor.putString("userIcon", mUserIcon);
		
		editor.putString("QQName", mQQName);
		editor.putString("WeixinName", mWeixinName);
		editor.putString("SinaName", mWeiboName);
		
		editor.commit();
    }

    /**
     * Empties the whole "UserInfo" preference file, not just the keys saveUserInfo writes.
     */
    private void removeUserInfo() {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
    
    /**
     * Appends the share base URI to the caller's buffer and returns null; on any failure the
     * buffer is left as it was and a message is returned.
     */
    private String getLinkBaseUri(StringBuffer out_LinkBasePath){
		String strError=null;		
		ResponseMsg respMsg=PlatformAPI.getLinkBaseUri(this.mAccessToken);
		JSONObject jsnObj=respMsg.getJson();
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){	
			try {
				out_LinkBasePath.append(jsnObj.get("sharebaseuri"));
			} catch (JSONException e) {
				strError = "内容解析错误！";
			}
		}
		else{
			strError = "服务器错误！";
		}
		
		return strError;
	}
    
    
    /**
     * Same pattern as getLinkBaseUri, appending the upload URL obtained with fixed request
     * arguments.
     */
    private String getCloudUri(StringBuffer out_CloudUri){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.getOssUploadUrl(this.mAccessToken,"h","beijing","","1.1.1.1");
		JSONObject jsnObj=respMsg.getJson();
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){	
			try {
				out_CloudUri.append(jsnObj.get("uploadurl"));
			} catch (JSONException e) {
				strError = "内容解析错误！";
			}
		}
		else{
			strError = "服务器错误！";
		}
		
		return strError;
	}
    
    /**
     * Same pattern, appending the server's date for the current user id.
     */
    private String getPlatformDate(StringBuffer out_PlatformDate){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.getPlatformDate(this.mAccessToken , this.mUserID);
		JSONObject jsnObj=respMsg.getJson();
		if(respMsg.getHttpStatus()==HttpStatus.SC_OK){	
			try {
				out_PlatformDate.append(jsnObj.get("date"));
			} catch (JSONException e) {
				strError = "内容解析错误！";
			}
		}
		else{
			strError = "服务器错误！";
		}
		
		return strError;
	}
    
    /**
     * Gets an upload host, builds a unique key, has the server sign the request, then PUTs the
     * file bytes. Returns the file URL on success; otherwise it returns a fixed failure text, the
     * signature service's reply, the upload response or exception text.
     */
    public String putUserIcon(String fileContent){
		String returnAuth = "getOssUploadUrl failed"; 
		ResponseMsg responMessage=PlatformAPI.getOssUploadUrl(this.mAccessToken, "", "", "android new","");
		int httpStatus=responMessage.getHttpStatus();		
		JSONObject jsnObj=responMessage.getJson();		
		if(httpStatus==HttpStatus.SC_OK){	
			String ossLocation;
			try {
				ossLocation = jsnObj.getString("uploadurl");
			}catch (Exception e){
				return returnAuth; 
			}
			String dateString =  responMessage.getDate();
			
			// The bucket is the first dot-separated label of the host: "icons.store.example" gives
			// "icons".
			String bucketName = ossLocation.split("\\.")[0];
			
			// The key joins a random UUID with the file's extension: "/sdcard/a.png" gives
			// "<uuid>usericon.png". A path with no dot makes substring(-1) throw here, outside any
			// try.
			String fileKey= UUID.randomUUID() + "usericon" + fileContent.substring(fileContent.lastIndexOf("."));
			returnAuth = "Encoder failed";
			String encodefileKey;
			try {
				encodefileKey = URLEncoder.encode(fileKey,"utf-8");
				encodefileKey = encodefileKey.trim();
			} catch (Exception e) {
				 return returnAuth;
			}

			String method = "PUT";
			String resource = "/"+bucketName +"/"+fileKey;
			// The signed text is the method, two empty lines, the date and the resource. The same
			// dateString is sent as the Date header below, so the request matches what was signed.
			String srcContent = method+"\n"+"\n"+"\n"+dateString+"\n"+resource;
		
			returnAuth = getHmacSha1Signature(srcContent,this.mAccessToken);
			// getHmacSha1Signature returns "failed" only when its request throws; a non-200 reply
			// body comes back instead and is then sent as the Authorization header.
			if(!returnAuth.equals("failed")){
				String puturl = "http://"+ ossLocation+"/"+encodefileKey;
				
				boolean bUploadFile=false;
				InputStream inStream = null;
				InputStreamRequestEntity requestEntity = null;
				HttpMethodBase _httpMethod = null;
				boolean bHttpMethodDone = false;
				try{
					File iconFile = new File(fileContent);
					// The whole file is read into memory in a single read call, with its length
					// cast to int; a short read returns "read file failed".
					int FileSize = (int)iconFile.length();
					byte[] byteRead = new byte[FileSize];
					String responseStr="";
					FileInputStream fis =new FileInputStream(iconFile);
					if (fis.read(byteRead, 0, FileSize) < FileSize)
					{
						fis.close();
						return "read file failed";
					}
					fis.close();

					try
					{
						_httpMethod = new PutMethod(puturl);
						inStream = new ByteArrayInputStream(byteRead);
						requestEntity = new InputStreamRequestEntity(inStream);

						((PutMethod)_httpMethod).setRequestEntity(requestEntity);
						_httpMethod.setRequestHeader("Content-Length", String.valueOf(FileSize));
						_httpMethod.getParams().setContentCharset("utf-8");
						_httpMethod.addRequestHeader("Date", dateString);
						_httpMethod.addRequestHeader("Authorization", returnAuth);

						HttpClient client = new HttpClient();
						client.getParams().setContentCharset("utf-8");
						// Connect and read timeouts are 30 seconds each.
						client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
						client.getHttpConnectionManager().getParams().setSoTimeout(30000);
						long stime = System.nanoTime();
						int statusCode = client.executeMethod(_httpMethod);
						long elapsedTimeNanos = System.nanoTime() - stime;
						responseStr = _httpMethod.getResponseBodyAsString();
						if (statusCode == HttpStatus.SC_OK) 
						{
							bUploadFile = true;
						}
					}
					catch (Exception ee)
					{
						responseStr += ":exception:" + ee.toString();
					}
					finally
					{
						// Tells the outer finally that cleanup has already run, so the stream and
						// connection are released only once.
						bHttpMethodDone = true;
						if (inStream != null)
						{
							try
							{
								inStream.close();
							}
							catch (IOException ex)
							{

							}
						}
						if (_httpMethod != null)
						{
							_httpMethod.releaseConnection();
						}
					}

					// the uploaded file's URL on success, the server's response otherwise
					if (bUploadFile)
					{
						returnAuth = puturl;
					}
					else
					{
						returnAuth = responseStr;
					};

				}catch(Exception ee){
					// the icon file could not be read
					returnAuth = ":exception:" + ee.toString();
				}finally{
					// Cleanup here is needed only when reading the file threw before the inner try
					// began.
					if(!bHttpMethodDone)
					{
						if (inStream != null)
						{
							try
							{
								inStream.close();
							}
							catch (IOException ex)
							{

							}
						}
						if (_httpMethod != null)
						{
							_httpMethod.releaseConnection();
						}

					}

				}
			}
	
		}
		
		return returnAuth;
	}
    
	/**
	 * Asks the file server to sign srcString for the given token. It returns the trimmed signature
	 * on 200, the raw body on other statuses, and "failed" if anything throws. srcString is
	 * URL-encoded because it contains newlines and travels in a header.
	 */
	private  String getHmacSha1Signature(String srcString,String sAccessToken ) {
		String returnInfo = "failed";
	    try {
	    	String authUrl=PlatformAPI.SERVER_URL+"uploadfile/rest/FileServer/IDAuthToken";
	    	GetMethod stringGet = new GetMethod(authUrl);
	    	stringGet.setRequestHeader("ContentToken", URLEncoder.encode(srcString, "UTF-8"));
	    	stringGet.setRequestHeader("Access_Token", sAccessToken);
			HttpClient sclient = new HttpClient();
			sclient.getParams().setContentCharset("utf-8");
			int state = sclient.executeMethod(stringGet);	    	
			if(state==HttpStatus.SC_OK){
				String strSignature = stringGet.getResponseBodyAsString();
				returnInfo = strSignature.trim();
			}else{
				returnInfo = stringGet.getResponseBodyAsString();
			}
	    } catch (Exception e) {
	    }
	    return returnInfo;
	}
    
    /**
     * Sends the recommending user to the server; returns null on 200, otherwise a fixed
     * server-error message. Despite sharing its name, it does not touch the private no-argument
     * loader or any field.
     */
    public String initUserInfo(String recommenduser){
		String strError=null;
		ResponseMsg respMsg=PlatformAPI.initUserInfo(this.mAccessToken,recommenduser);
		
		if(respMsg.getHttpStatus()!=HttpStatus.SC_OK){	
			
			strError = "服务器错误！";			
		}
		
		return strError;
	}

}
