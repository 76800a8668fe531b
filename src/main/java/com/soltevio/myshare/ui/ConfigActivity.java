/*
 * Binds a settings screen to the stored Wi-Fi-only flag: a top bar whose back icon closes the
 * screen, and a switch that starts from the value Conf reads and writes each toggle straight back,
 * so there is no separate save step.
 */
package com.soltevio.myshare.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CompoundButton;

import com.soltevio.myshare.R;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.view.ActionBarEx;

/**
 * The Wi-Fi-only switch. It goes through Conf, which caches the value.
 */
public class ConfigActivity extends ActionBarActivity implements View.OnClickListener {

	private ActionBarEx mActionBarEx;
	private CompoundButton mOnlyWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, ConfigActivity.this);
		// The top bar reports its clicks here, and onClick only reacts to the left icon.
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_config));

		mOnlyWifi = (CompoundButton) findViewById(R.id.config_onlywifi);
		// The state is set before the listener is attached, so showing the stored value does not
		// trigger a write back to Conf.
		mOnlyWifi.setChecked(Conf.getInstance(this).getIsOnlyWorkInWifi());
		mOnlyWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Conf.getInstance(ConfigActivity.this).setIsOnlyWorkInWifi(isChecked);
			}
		});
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
