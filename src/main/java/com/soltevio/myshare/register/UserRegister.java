/*
 * Registration screen with two background steps. The code button validates the fields;
 * CheckKeyTask then checks that the number is free and asks for an SMS code, and on success it
 * starts a countdown that locks the button. The submit button validates again, and RegisterTask
 * confirms the code and creates the account. Each task returns null on success, or an error text
 * shown in the info row.
 */
package com.soltevio.myshare.register;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.ActionBarEx;

/**
 * Registers an account by mobile number: the number must be unused, the SMS code confirmed, and
 * the password at least 6 characters. Success returns RESULT_OK.
 */
public class UserRegister extends ActionBarActivity implements View.OnClickListener {

	private ActionBarEx mActionBarEx;
	private User mUser;

	private EditText mPhone;
	private EditText mCode;
	private EditText mPassWord;
	private Button mBtnGetcode;
	private Button mBtnRegister;

	private LinearLayout mInfo;
	private TextView mInfoMsg;
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, UserRegister.this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_register));

		mUser = User.getInstance(this);

		mPhone = (EditText) findViewById(R.id.register_phone);
		mCode = (EditText) findViewById(R.id.register_code);
		mPassWord = (EditText) findViewById(R.id.register_passwd);
		mBtnGetcode = (Button) findViewById(R.id.register_btn_getcode);
		mBtnRegister = (Button) findViewById(R.id.register_submit);
		mInfo = (LinearLayout) findViewById(R.id.info_layout);
		mInfoMsg = (TextView) findViewById(R.id.info_msg);

		// 120000 ms in ticks of 1000 ms, so the code button stays locked for about two minutes;
		// the same timer is started again on each successful request.
		time = new TimeCount(120000, 1000);

		mBtnGetcode.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read once for both branches; checkEdit reads the fields again itself.
		String phone = mPhone.getText().toString().trim();
		switch (v.getId()) {
		case R.id.register_btn_getcode:
			// checkEdit also demands a password of at least 6 characters, so a code can only be
			// requested once the password is filled in.
			if (checkEdit()) {
				new CheckKeyTask().execute(phone, "mobile");
			}
			break;
		case R.id.register_submit:
			if (checkEdit()) {
				mBtnRegister.setText("正在注册");
				// The order phone, code, password matches params[0], params[1] and params[2] in
				// RegisterTask.
				new RegisterTask().execute(phone, mCode.getText().toString().trim(),
						mPassWord.getText().toString().trim());
			}
			break;
		case R.id.topLeftIcon:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when the number passes Utils.isMobileNO and the trimmed password has at
	 * least 6 characters. Otherwise it shows the first failing message and returns false; for
	 * example, a valid number with a 5-character password fails the second check.
	 */
	private boolean checkEdit() {
		boolean valid = false;
		if (!Utils.isMobileNO(mPhone.getText().toString().trim())) {
			mInfoMsg.setText("无效手机号");
			mInfo.setVisibility(View.VISIBLE);
		} else if (mPassWord.getText().toString().trim().length() < 6) {
			mInfoMsg.setText("密码不能小于6个字符");
			mInfo.setVisibility(View.VISIBLE);
		} else {
			mInfo.setVisibility(View.GONE);
			valid = true;
		}
		return valid;
	}

	/**
	 * null from checkKeyExist means the number is not registered yet, so a code is requested.
	 */
	private class CheckKeyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// "mobile" names the kind of key being checked; any non-null text stops the task here
			// and is shown as the error.
			String str = mUser.checkKeyExist(params[0], params[1]);
			if (str == null) {
				str = mUser.getRegistercode(params[0]);
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				// The countdown starts only after the code request succeeded.
				time.start();
				Toast.makeText(getApplicationContext(), "验证码已发送，请查看短信..", Toast.LENGTH_SHORT).show();
			} else {
				mInfoMsg.setText(result);
				mInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Confirms the SMS code, then registers with the mobile number as user name.
	 */
	private class RegisterTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String str = mUser.confirmcode(params[0], params[1]);
			if (str == null) {
				// Runs only when the code was confirmed; the phone goes in as the first and fourth
				// argument, the password as the second.
				str = mUser.register(params[0], params[2], "", params[0], "register");
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				mBtnRegister.setText("注册");
				mInfoMsg.setText(result);
				mInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mBtnGetcode.setText("重新验证");
			mBtnGetcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mBtnGetcode.setClickable(false);
			// The button is made unclickable on every tick; integer division drops the remainder,
			// so 45300 ms left shows as 45.
			mBtnGetcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
