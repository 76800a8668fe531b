/*
 * Shows the app's version and a button leading to the service protocol screen, under a custom
 * ActionBarEx top bar with a back icon and title. The activity is the click listener for both the
 * top bar and the protocol button, and onClick dispatches on the clicked view's ID.
 */
package com.soltevio.myshare.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.view.ActionBarEx;

public class AboutActivity extends ActionBarActivity implements View.OnClickListener{
	private TextView mCurrentVersionInfo;
	private Button mProtocolButton;
	private ActionBarEx mActionBarEx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Clicks from this bar reach onClick; its left icon is handled there by the topLeftIcon
		// ID, which closes the screen.
		mActionBarEx = new ActionBarEx(R.layout.top_bar,AboutActivity.this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(this.getResources().getString(R.string.title_activity_about));
        
		mCurrentVersionInfo = (TextView) findViewById(R.id.setting_versionName);
		mProtocolButton = (Button)findViewById(R.id.setting_protocol);
		/**
		 *获取当前版本信息 
		 */
		try {
			// The package name is fixed here rather than read from the context; if no package has
			// that name, the exception is logged and the text keeps its layout default.
			PackageInfo info = this.getPackageManager().getPackageInfo("com.soltevio.myshare", 0);
			// Shows a fixed label, a space, then versionName.
			mCurrentVersionInfo.setText("小桥" + " " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//点击 服务协议 
		mProtocolButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
        // Clicks from any other view ID are ignored.
        switch(v.getId()){
        case R.id.topLeftIcon:
        	this.finish();
        	break;
        case R.id.setting_protocol:
        	// Opens ProtocolActivity on top of this screen, so back returns here.
        	Intent intent = new Intent(AboutActivity.this, ProtocolActivity.class);
        	startActivity(intent);
        	break;
        }
		
	}

	
}
