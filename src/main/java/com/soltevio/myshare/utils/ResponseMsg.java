package com.soltevio.myshare.utils;

import org.json.JSONObject;

/**
 * Answer of a PlatformAPI request: the HTTP status, the Date header and the JSON body.
 * On failure only the status is set and the JSON is null.
 */
public class ResponseMsg {
	private int mHttpStatus;
	private String mDate;
	private JSONObject mJson;

	public ResponseMsg(int httpStatus) {
		mHttpStatus = httpStatus;
	}

	public ResponseMsg(int httpStatus, String date, JSONObject json) {
		mHttpStatus = httpStatus;
		mDate = date;
		mJson = json;
	}

	public int getHttpStatus() {
		return mHttpStatus;
	}

	public String getDate() {
		return mDate;
	}

	public JSONObject getJson() {
		return mJson;
	}
}
