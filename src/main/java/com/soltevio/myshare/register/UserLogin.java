/*
 * Login screen: onClick checks the two fields and starts LoginTask, which calls User.login off the
 * main thread. Back on the main thread, the task either finishes with RESULT_OK or shows the error
 * in the info row. The top bar's left icon and the register and reset links are handled in the
 * same onClick.
 */
package com.soltevio.myshare.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.view.ActionBarEx;

/**
 * Logs in with a user name or mobile number and a password. Success returns RESULT_OK; back
 * returns RESULT_CANCELED. Also leads to registration and to the password reset.
 */
public class UserLogin extends ActionBarActivity implements View.OnClickListener {

	private ActionBarEx mActionBarEx;
	private User mUser;

	private EditText mName;
	private EditText mPassWord;
	private Button mBtnLogin;

	private LinearLayout mInfo;
	private TextView mInfoMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, UserLogin.this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_login));

		// User object the task logs in through; it is taken once in onCreate.
		mUser = User.getInstance(this);

		mName = (EditText) findViewById(R.id.login_name);
		mPassWord = (EditText) findViewById(R.id.login_passwd);
		mBtnLogin = (Button) findViewById(R.id.login_submit);
		mInfo = (LinearLayout) findViewById(R.id.info_layout);
		mInfoMsg = (TextView) findViewById(R.id.info_msg);

		mBtnLogin.setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
		findViewById(R.id.login_forget).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_submit:
			String name = mName.getText().toString().trim();
			String passwd = mPassWord.getText().toString().trim();
			// Both values are trimmed first, so a field of only spaces counts as empty and no task
			// is started.
			if (name.length() == 0 || passwd.length() == 0) {
				mInfoMsg.setText("请输入用户名和密码");
				mInfo.setVisibility(View.VISIBLE);
			} else {
				mInfo.setVisibility(View.GONE);
				// The button text shows that the request is running; onPostExecute puts the login
				// label back only on failure, since success finishes the screen.
				mBtnLogin.setText("正在登录");
				// Name, then password, as doInBackground reads params[0] and params[1].
				new LoginTask().execute(name, passwd);
			}
			break;
		case R.id.login_register:
			startActivity(new Intent(this, UserRegister.class));
			break;
		case R.id.login_forget:
			startActivity(new Intent(this, ResetPassword.class));
			break;
		// The ActionBarEx back icon, routed here by setOnClickListener(this) in onCreate.
		case R.id.topLeftIcon:
			finish();
			break;
		default:
			break;
		}
	}

	private class LoginTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// null on success, else the error text User.getErrorMsg gives
			return mUser.login(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				// The result is set before finish so the calling activity receives RESULT_OK.
				setResult(RESULT_OK);
				finish();
			} else {
				mBtnLogin.setText("登录");
				mInfoMsg.setText(result);
				mInfo.setVisibility(View.VISIBLE);
			}
		}
	}
}
