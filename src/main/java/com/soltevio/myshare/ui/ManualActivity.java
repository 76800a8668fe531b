/*
 * Shows the help manual from a bundled raw HTML resource in a WebView, under a custom top bar
 * whose left icon closes the screen.
 */
package com.soltevio.myshare.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.view.ActionBarEx;

/**
* <p>
* 帮助手册界面
* </p>
*/
public class ManualActivity extends ActionBarActivity implements
   View.OnClickListener
{

	private ActionBarEx mActionBarEx;
	private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
        mActionBarEx.setOnClickListener(this);
        mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_manual));
	    mWebView=(WebView)findViewById(R.id.protocol_web);
	    mWebView.loadUrl("file:///android_res/raw/manual.html");
    }
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
		// The back icon just finishes the activity; other clicks do nothing.
		case R.id.topLeftIcon:
			finish();
			break;
			default:
				break;
		}
		
	}

}
