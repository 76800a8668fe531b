/*
 * Shows the service agreement: the raw text resource is read into one string and handed to a
 * WebView as plain text, and the back icon closes the screen.
 */
package com.soltevio.myshare.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.view.ActionBarEx;

import java.util.Scanner;

/**
 * 服务协议界面: the agreement is plain text in res/raw, shown in the protocol layout.
 */
public class ProtocolActivity extends ActionBarActivity implements View.OnClickListener {

	private ActionBarEx mActionBarEx;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_protocol));
		mWebView = (WebView) findViewById(R.id.protocol_web);
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token. An empty resource would make next() throw NoSuchElementException.
		String protocol = new Scanner(getResources().openRawResource(R.raw.protocol), "UTF-8")
				.useDelimiter("\\A").next();
		// As text/plain, any markup in the agreement is shown as written rather than rendered.
		mWebView.loadDataWithBaseURL(null, protocol, "text/plain", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topLeftIcon:
			finish();
			break;
		default:
			break;
		}
	}
}
