package com.soltevio.myshare.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.soltevio.myshare.R;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageReceiver;
import com.soltevio.myshare.utils.Utils;

/**
 * Main screen: bottom tabs for the square (hot), create, me and setting fragments; on the square
 * tab a switch between the hot page and the activities. Each fragment is added on its first show
 * and then hidden and shown, so a running workflow keeps its fragment.
 * It starts MainService, which answers the lists' REQUEST_* broadcasts, and the message polling.
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup mTabs;
	private RadioGroup mSquareSwitch;
	private Fragment mCurrentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		startService(new Intent(this, MainService.class));
		// MessageReceiver sets the alarm that polls messages; the manifest starts it only at boot
		sendBroadcast(new Intent(this, MessageReceiver.class));

		mSquareSwitch = (RadioGroup) findViewById(R.id.main_square_switch);
		mSquareSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				((HotFragment) mCurrentFragment).selectWebPage(checkedId == R.id.main_square_activity
						? R.id.activity_layout : R.id.hot_layout);
			}
		});
		mTabs = (RadioGroup) findViewById(R.id.main_tabs);
		mTabs.setOnCheckedChangeListener(this);
		mTabs.check(R.id.main_tab_square);

		showBroadcast(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showBroadcast(intent);
	}

	/**
	 * BringToFrontReceiver starts this screen from a notification: a finished work opens the "me"
	 * tab, a new message the square tab.
	 */
	private void showBroadcast(Intent intent) {
		if (intent.getBooleanExtra("broadcast", false)) {
			Utils.EMessageType eMessageType = (Utils.EMessageType) intent.getSerializableExtra("messagetype");
			if (eMessageType == Utils.EMessageType.EWorkStateInValidate) {
				setCurrentPage(R.id.main_tab_me);
			} else if (eMessageType == Utils.EMessageType.EWorkStateHotMessage) {
				setCurrentPage(R.id.main_tab_square);
			}
		}
	}

	public void setCurrentPage(int tabViewId) {
		mTabs.check(tabViewId);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// RadioGroup.check reports the new tab twice
		if (mCurrentFragment != null && String.valueOf(checkedId).equals(mCurrentFragment.getTag())) {
			return;
		}
		mSquareSwitch.setVisibility(checkedId == R.id.main_tab_square ? View.VISIBLE : View.GONE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (mCurrentFragment != null) {
			transaction.hide(mCurrentFragment);
		}
		Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(checkedId));
		if (fragment == null) {
			switch (checkedId) {
			case R.id.main_tab_create:
				fragment = new CreateFragment();
				break;
			case R.id.main_tab_me:
				fragment = new ShareListFragment();
				break;
			case R.id.main_tab_setting:
				fragment = new SettingFragment();
				break;
			default:
				fragment = new HotFragment();
				break;
			}
			transaction.add(R.id.main_content, fragment, String.valueOf(checkedId));
		} else {
			transaction.show(fragment);
		}
		transaction.commit();
		mCurrentFragment = fragment;
	}
}
