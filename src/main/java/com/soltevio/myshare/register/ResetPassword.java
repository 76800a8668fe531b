/*
 * Resets an account password through an SMS code check. When the phone field loses focus,
 * CheckKeyTask asks the server whether the number is registered. The get-code button starts a
 * two-minute lockout on itself and runs RegisterCodeTask. The reset button checks the code on a
 * worker thread and reports back to MyHandler. A confirmed code then chains UserInfoTask, which
 * looks up the user id, into UserModTask, which saves the new password and closes the screen with
 * RESULT_OK. Every step reports problems through the shared mInfo panel and mInfoMsg text.
 */
package com.soltevio.myshare.register;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.UserInfo;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.ActionBarEx;

public class ResetPassword extends ActionBarActivity implements OnClickListener {

	private ActionBarEx mActionBarEx;
	private User mUser;

	private EditText mPhone;
	private EditText mPassWord;
	private EditText mCode;
	private Button mBtnReset;
	private ImageView mImgEyeSwitch;

	private LinearLayout mInfo;
	private TextView mInfoMsg;
	private Button mBtnGetcode;
	/**
	 * Keeps the get-code button unclickable while it counts down after a code request.
	 */
	private TimeCount time;
	private CheckBox mCheckBox;

	final UserInfo userInfo = new UserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, ResetPassword.this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(
				R.string.title_activity_resetpassword));

		mUser = User.getInstance(this);

		mPhone = (EditText) findViewById(R.id.resetpassword_phone);
		mPassWord = (EditText) findViewById(R.id.resetpassword_passwd);
		mCode = (EditText) findViewById(R.id.resetpassword_code);
		mBtnReset = (Button) findViewById(R.id.resetpassword_reset);
		mImgEyeSwitch = (ImageView) findViewById(R.id.resetpassword_eye_switch);

		mInfo = (LinearLayout) findViewById(R.id.info_layout);
		mInfoMsg = (TextView) findViewById(R.id.info_msg);

		mBtnGetcode = (Button) findViewById(R.id.resetpassword_btn_getcode);

		mCheckBox = (CheckBox) findViewById(R.id.checkbox);

		// Runs for 120000 ms and ticks every 1000 ms, so the button counts down from about 120
		// seconds.
		time = new TimeCount(120000, 1000);// 构造CountDownTimer对象

		mBtnReset.setOnClickListener(this);
		mImgEyeSwitch.setOnClickListener(this);
		mBtnGetcode.setOnClickListener(this);

		// The number is checked only when focus leaves the field, not on each keystroke.
		mPhone.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String phone = mPhone.getText().toString().trim();
					// A well-formed number hides the warning and asks the server whether it exists
					// under the key type "mobile".
					if (Utils.isMobileNO(phone)) {
						mInfo.setVisibility(View.GONE);
						CheckKeyTask mTask = new CheckKeyTask();
						mTask.execute(phone, "mobile");
					} else if (phone != null) {
						mCheckBox.setVisibility(View.VISIBLE);
						mCheckBox.setChecked(false);
						mInfoMsg.setText("无效手机号");
						mInfo.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// The handler is built on the main thread, so the code check that runs on a worker thread
		// can update views through it. what 1 means the code was accepted and 2 means it was
		// rejected.
		MyHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					mInfo.setVisibility(View.GONE);
					// The fields are read again here, so the password used is whatever the field
					// holds when the message arrives.
					String phone = mPhone.getText().toString().trim();
					String passwd = mPassWord.getText().toString().trim();

					UserInfoTask mTask = new UserInfoTask();
					mTask.execute(phone, passwd);

				} else if (msg.what == 2) {
					mInfoMsg.setText("验证码输入错误");
					mInfo.setVisibility(View.VISIBLE);
					mBtnReset.setText("重置");
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The soft keyboard is hidden on every click before the click is handled.
		final InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		switch (v.getId()) {
		case R.id.resetpassword_eye_switch:
			// Only the exact masked-text input type counts as hidden; any other type is switched
			// back to masked text with the closed-eye icon.
			if (mPassWord.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT)) {
				mPassWord.setInputType(InputType.TYPE_CLASS_TEXT);
				mImgEyeSwitch.setImageResource(R.drawable.ic_cdv_eye_open);
			} else {
				mPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
				mImgEyeSwitch.setImageResource(R.drawable.ic_cdv_eye_close);
			}
			break;
		case R.id.resetpassword_btn_getcode:
			// A code is requested only after both the phone and the password pass checkEdit.
			if (checkEdit()) {
				// The countdown starts before the request is sent, so the button stays locked for
				// the full two minutes whatever the request returns.
				time.start(); // 开始计时
				String phone = mPhone.getText().toString().trim();
				RegisterCodeTask mTask = new RegisterCodeTask();
				mTask.execute(phone);
			}
			break;
		case R.id.resetpassword_reset:
			if (checkEdit()) {
				final String phone = mPhone.getText().toString().trim();
				final String passwd = mPassWord.getText().toString().trim();
				final String code = mCode.getText().toString().trim();
				mBtnReset.setText("修改密码");

				// The message is created here and its what value is filled in on the worker thread
				// before it is sent.
				final Message msg = new Message();

				final Thread threadUseradd = new Thread() {
					public void run() {
						// A null result from confirmcode counts as an accepted code, and any other
						// value as a wrong one.
						if (mUser.confirmcode(phone, code) == null) {
							msg.what = 1; // 验证码正确发送信息
						} else {
							msg.what = 2; // 验证码输入错误发送信息
						}
						MyHandler.sendMessage(msg);
					}
				};
				threadUseradd.start();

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
	 * Returns true only when the trimmed phone passes isMobileNO and the trimmed password has at
	 * least 6 characters. Otherwise it shows the first rule that failed, so a password of "12345"
	 * shows the length message.
	 */
	private boolean checkEdit() {
		boolean valid = false;

		String phone = mPhone.getText().toString().trim();
		if (!Utils.isMobileNO(phone)) {
			mInfoMsg.setText("无效手机号");
			mInfo.setVisibility(View.VISIBLE);
		} else {
			String passwd = mPassWord.getText().toString().trim();
			if (passwd.length() < 6) {
				mInfoMsg.setText("密码不能小于6个字符");
				mInfo.setVisibility(View.VISIBLE);
			} else {
				mInfo.setVisibility(View.GONE);
				valid = true;
			}
		}
		return valid;
	}

	private class CheckKeyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return mUser.checkKeyExist(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result means the number was not found, so the checkbox is shown unchecked.
			// Any other result shows it checked.
			if (result == null) {
				mInfoMsg.setText("此账号未注册");
				mInfo.setVisibility(View.VISIBLE);
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBox.setChecked(false);
			} else {
				mInfo.setVisibility(View.GONE);
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBox.setChecked(true);
			}

		}
	}

	private class RegisterCodeTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return mUser.getRegistercode(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result from getRegistercode means the SMS was sent. Any other value is
			// treated as error text and shown in the panel.
			if (result == null) {
				Toast.makeText(getApplicationContext(), "验证码已发送，请查看短信..",
						Toast.LENGTH_SHORT).show();
				mInfo.setVisibility(View.GONE);
			} else {
				mInfoMsg.setText(result);
				mInfo.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Stays null until onCreate builds it. The reset thread sends its message through this
	 * handler.
	 */
	private android.os.Handler MyHandler = null;

	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mBtnGetcode.setText("重新验证");
			mBtnGetcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the button disabled. Only onFinish makes it clickable again, with a
			// new label.
			mBtnGetcode.setClickable(false);
			// Integer division drops the fraction, so 45900 ms shows as "45秒".
			mBtnGetcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	private class UserInfoTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return mUser.userInfo(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-null result is used as the user id. It is paired with the current password
			// field to build the update for UserModTask.
			if (result != null) {
				String passwd = mPassWord.getText().toString().trim();
				String phone = mPhone.getText().toString().trim();
				UserInfo userInfo = new UserInfo();

				userInfo.userId = result;
				userInfo.password = passwd;

				UserModTask myTask = new UserModTask();
				myTask.execute(userInfo);
			} else {
				mInfoMsg.setText(result);
				mInfo.setVisibility(View.VISIBLE);
				mBtnReset.setText("重置");
			}

		}
	}

	private class UserModTask extends AsyncTask<UserInfo, Integer, String> {

		@Override
		protected String doInBackground(UserInfo... userinfo) {
			return mUser.usermod(true, userinfo[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-null result is error text. A null result counts as success: a toast is shown,
			// RESULT_OK is set and the activity finishes.
			if (result != null) {
				mInfoMsg.setText(result);
				mInfo.setVisibility(View.VISIBLE);
				mBtnReset.setText("重置");
			} else {
				Toast.makeText(getApplicationContext(), "修改密码成功",
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				mInfo.setVisibility(View.INVISIBLE);
				ResetPassword.this.finish();
			}
		}
	}
}
