/*
 * Screen that binds a mobile number to the current User's account; guest users also set a
 * password. Tapping get-code validates the input, CheckKeyTask checks that the number is free,
 * RegisterCodeTask requests an SMS code, and TimeCount locks the button for 120 seconds.
 * Submitting confirms the code on a worker thread, which posts the result to MyHandler on the UI
 * thread. On success, UserModTask sends the change and the activity finishes with RESULT_OK. In
 * these User calls, a null return means success and any other string is an error shown in the info
 * bar.
 */
package com.soltevio.myshare.register;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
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

public class BindPhone extends ActionBarActivity implements View.OnClickListener
{
	private Button mBtnRegister = null;
	private Button mBtnGetcode = null;

	/**
	 * Built in onCreate on the UI thread, so messages sent from the confirm thread are handled
	 * there: what 1 means the code was accepted, 2 means it was rejected.
	 */
	private Handler MyHandler = null;
	private LinearLayout mInfo = null;
	private TextView mInfoMsg = null;
	private User mUser = null;
	
	private CheckBox mCheckBox = null;
	private EditText mCode = null;
	private EditText mPhone = null;
	private EditText mPassword = null;
	private ImageView mImgEyeSwitch = null;
	private boolean bConfimPhone = false;

	private LinearLayout mAnonyBindPhone = null;
	/**
	 * False for guests registered via "youke"; the password row is then shown, its length is
	 * checked, and the password is sent with the update.
	 */
	private boolean bRegisterUser = true;
	
	private ActionBarEx   mActionBarEx =null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonebind);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
        mActionBarEx.setOnClickListener(this);
        mActionBarEx.setLeftIcon(R.drawable.back);
        mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_bind));
        
		mUser = User.getInstance(this);
		mPhone = (EditText) findViewById(R.id.register_phone);
		mCode = (EditText) findViewById(R.id.register_code);
		mBtnRegister = (Button) findViewById(R.id.bind_submit);
		mBtnGetcode = (Button) findViewById(R.id.bind_btn_getcode);
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);

		mBtnRegister.setOnClickListener(this);
		mBtnGetcode.setOnClickListener(this);

		mImgEyeSwitch = (ImageView) findViewById(R.id.register_eye_switch);
		mImgEyeSwitch.setOnClickListener(this);

		mInfo = (LinearLayout) findViewById(R.id.info_layout);
		mInfoMsg = (TextView) findViewById(R.id.info_msg);

		mAnonyBindPhone = (LinearLayout) findViewById(R.id.anonybindphone);
		mPassword = (EditText) findViewById(R.id.register_passwd);

		// 默认为注册用户
		bRegisterUser = true;
		// 游客用户需要同时设置密码
		if ((mUser.getRegisterPlat() != null) && (mUser.getRegisterPlat().equals("youke")))
		{
			bRegisterUser = false;
		}

		/**
		 * 如果是未绑定用户，都需要绑定拥有密码
		 */
		if (!bRegisterUser)
		{
			mAnonyBindPhone.setVisibility(View.VISIBLE);
		}

		// Created here, before any click can reach the time.start() call in CheckKeyTask.
		time = new TimeCount(120000, 1000);// 构造CountDownTimer对象
		bConfimPhone = false;

		MyHandler = new Handler(new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{
				// Reads the fields again at this point and adds the password only for guests,
				// matching the flag passed to usermod.
				if (msg.what == 1)
				{
					mInfo.setVisibility(View.GONE);
					String phone = mPhone.getText().toString().trim();
					String password = mPassword.getText().toString().trim();

					UserInfo userInfo = new UserInfo();
					userInfo.userId = mUser.getUserID();
					userInfo.mobile = phone;
					if (!bRegisterUser)
					{
						userInfo.password = password;
					}

					UserModTask userModTask = new UserModTask();
					userModTask.execute(userInfo);
				} else if (msg.what == 2)
				{
					// Restores the submit label that was changed to "正在注册" while the code was
					// being checked.
					mBtnRegister.setText("完成");
					mInfo.setVisibility(View.VISIBLE);
					mInfoMsg.setText("验证码输入错误");
				}
				return true;
			}

		});

	}

	/**
	 * 
	 * 函数名称 : checkEdit 功能描述 :
	 * 检查注册环节用户数据有效性，读取手机号，获取验证码，密码，账号此时不检测用户名有效性，由注册动作检测
	 * 参数及返回值说明:
	 * 
	 * @return
	 */
	private boolean checkEdit()
	{
		boolean bOk = false;

		String phone = mPhone.getText().toString().trim();

		if (!Utils.isMobileNO(phone))
		{
			mInfo.setVisibility(View.VISIBLE);
			mInfoMsg.setText("无效手机号");
		} 
		else if ((!bRegisterUser) && (mPassword.getText().toString().trim().length() < 6))
		{
			mInfoMsg.setText("密码不能小于6个字符");
			mInfo.setVisibility(View.VISIBLE);
		} else
		{
			mInfo.setVisibility(View.GONE);
			bOk = true;
		}

		return bOk;
	}

	@Override
	public void onClick(View v)
	{

		// 收起键盘
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Read once and captured as final by the confirm thread below.
		final String phone = mPhone.getText().toString().trim();

		switch (v.getId())
		{
		case R.id.register_eye_switch:
			// A password input type masks the text; plain text shows the password.
			if (mPassword.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT))
			{
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				mImgEyeSwitch.setImageResource(R.drawable.ic_cdv_eye_open);
			} else
			{
				mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				mImgEyeSwitch.setImageResource(R.drawable.ic_cdv_eye_close);
			}
			break;
		case R.id.bind_btn_getcode:
			if (checkEdit())
			{
				CheckKeyTask mTask = new CheckKeyTask();
				// The second argument tells checkKeyExist to look the key up as a mobile number.
				mTask.execute(phone, "mobile");
			}
			break;
		case R.id.bind_submit:
			final String code = mCode.getText().toString().trim();
			mBtnRegister.setText("正在注册");

			// A fresh Message for each submit, captured by the thread and filled with 1 or 2
			// before sending.
			final Message msg = new Message();
			Thread threadUseradd = new Thread()
			{
				@Override
				public void run()
				{
					// A null reply means the server accepted this phone and code pair.
					if (mUser.confirmcode(phone, code) == null)
					{

						msg.what = 1;
					} else
					{
						msg.what = 2;
					}

					// Views may only be changed on the UI thread, so the result goes through the
					// handler rather than being applied here.
					MyHandler.sendMessage(msg);
				}
			};
			threadUseradd.start();
			break;
		
		 // The top bar's left icon, whose clicks reach this listener through the ActionBarEx
		 // registration in onCreate.
		 case R.id.topLeftIcon:   //退出返回
         finish();
         break;
		}

	}

	/**
	 * 
	 * 类名称 : CheckKeyTask 功能描述 :
	 * 检查用户名/手机号是否存在,若不存在则获取验证码
	 * 参数及返回值说明:
	 */
	private class CheckKeyTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... para)
		{
			return mUser.checkKeyExist(para[0], para[1]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// Null means the number is not taken yet, so the code is requested and the countdown
			// starts; otherwise the returned message is shown.
			if (result == null)
			{
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBox.setChecked(true);
				mInfo.setVisibility(View.GONE);

				String phone = mPhone.getText().toString().trim();

				RegisterCodeTask mTask = new RegisterCodeTask();
				mTask.execute(phone);

				time.start();
			} else
			{
				mInfo.setVisibility(View.VISIBLE);
				mInfoMsg.setText(result);
				mCheckBox.setVisibility(View.VISIBLE);
				mCheckBox.setChecked(false);
			}
		}
	}

	/**
	 * 
	 * 类名称 : RegisterCodeTask 功能描述 : 获取注册验证码
	 * 参数及返回值说明:
	 */
	private class RegisterCodeTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			// Null means the SMS code was sent.
			return mUser.getRegistercode(params[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result == null)
			{
				Toast.makeText(getApplicationContext(), "验证码已发送，请查看短信..", Toast.LENGTH_SHORT).show();
				bConfimPhone = false;
				mInfo.setVisibility(View.GONE);

			} else
			{
				mInfo.setVisibility(View.VISIBLE);
				mInfoMsg.setText(result);
			}
		}
	}

	class TimeCount extends CountDownTimer
	{
		public TimeCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish()
		{// 计时完毕时触发
			mBtnGetcode.setText("重新验证");
			// Re-enables the button that onTick kept disabled.
			mBtnGetcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{// 计时过程显示
			mBtnGetcode.setClickable(false);
			// Integer division, e.g. 45300 ms left shows "45秒".
			mBtnGetcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	private TimeCount time;

	/**
	 * 
	 * 类名称 : UserModTask 功能描述 :
	 * 账户绑定手机
	 * 参数及返回值说明:
	 */
	private class UserModTask extends AsyncTask<UserInfo, Integer, String>
	{

		@Override
		protected String doInBackground(UserInfo... userinfo)
		{
			// The flag tells usermod whether this is a guest update that also carries a password.
			return mUser.usermod(bRegisterUser, userinfo[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result == null)
			{
				mInfo.setVisibility(View.GONE);
				// Result set before finish so the caller receives RESULT_OK.
				setResult(RESULT_OK);
				finish();
				Toast.makeText(getApplicationContext(), "修改成功...", Toast.LENGTH_SHORT).show();
			} else
			{
				mBtnRegister.setText("完成");
				mInfo.setVisibility(View.VISIBLE);
				mInfoMsg.setText(result);
			}
		}
	}
}
