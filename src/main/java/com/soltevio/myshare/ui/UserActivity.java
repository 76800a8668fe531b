/*
 * Edits the logged-in user's profile held by User's singleton. The fields start from User's cached
 * nickname and icon. Tapping the icon picks a gallery image (request 1), Save sends the trimmed
 * nickname, and the phone button opens BindPhone (request 0). Nickname and icon changes both run
 * through UserModTask off the main thread, which uploads an icon first when one is given and then
 * calls usermod. On success the fields are reloaded from User.
 */
package com.soltevio.myshare.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.UserInfo;
import com.soltevio.myshare.register.BindPhone;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.view.ActionBarEx;

/**
 * Profile of the logged-in user: nickname, avatar (picked from the gallery and uploaded) and the
 * way to bind a phone number.
 */
public class UserActivity extends ActionBarActivity implements View.OnClickListener {

	private ActionBarEx mActionBarEx;
	private User mUser;

	private ImageView mUserIcon;
	private EditText mNickName;
	private Button mBtnSave;
	private Button mBtnBindPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, UserActivity.this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_user));

		mUser = User.getInstance(this);

		mUserIcon = (ImageView) findViewById(R.id.user_icon);
		mNickName = (EditText) findViewById(R.id.user_nickname);
		mBtnSave = (Button) findViewById(R.id.user_save);
		mBtnBindPhone = (Button) findViewById(R.id.user_bindphone);

		mUserIcon.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
		mBtnBindPhone.setOnClickListener(this);

		mNickName.setText(mUser.getNickName());
		SmallImageLoader.getInstance(this).displayImage(mUser.getUserIcon(), mUserIcon);
		showPhone();
	}

	private void showPhone() {
		// The button doubles as the display of the bound number: once bound, its text is the
		// mobile number.
		mBtnBindPhone.setText(mUser.getIsBindPhone() ? mUser.getMobile() : "绑定手机");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_icon:
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 1 marks a gallery pick in onActivityResult; 0 is the phone binding.
			startActivityForResult(intent, 1);
			break;
		case R.id.user_save:
			String nickName = mNickName.getText().toString().trim();
			// An empty or all-space nickname is ignored without any message.
			if (nickName.length() > 0) {
				new UserModTask().execute(nickName, null);
			}
			break;
		case R.id.user_bindphone:
			startActivityForResult(new Intent(this, BindPhone.class), 0);
			break;
		case R.id.topLeftIcon:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or binding returns here with nothing changed.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 0) {
			// After binding, the button text is refreshed from User.
			showPhone();
		} else if (requestCode == 1 && data != null && data.getData() != null) {
			// A gallery pick gives a content uri whose file path is in the DATA column.
			String path = data.getData().getPath();
			// If the provider gives no cursor or no row, the uri's own path read above is uploaded
			// instead.
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
			new UserModTask().execute(null, path);
		}
	}

	/**
	 * Parameters are the new nickname and the new icon file; either may be null.
	 */
	private class UserModTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			UserInfo userInfo = new UserInfo();
			userInfo.userId = mUser.getUserID();
			// The nickname slot is null when only the icon changed.
			userInfo.userName = params[0];
			if (params[1] != null) {
				// putUserIcon returns the uploaded file's url, or what went wrong
				String url = mUser.putUserIcon(params[1]);
				if (!url.startsWith("http://")) {
					return url;
				}
				userInfo.headimgurl = url;
			}
			// onPostExecute reads this result as null for success and otherwise as a message to
			// show.
			return mUser.usermod(true, userInfo);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the fields are refilled from User rather than from the typed text, so
			// they show what User now holds.
			if (result == null) {
				mNickName.setText(mUser.getNickName());
				SmallImageLoader.getInstance(UserActivity.this).displayImage(mUser.getUserIcon(), mUserIcon);
				// The application context lets the toast show even if this screen has closed
				// meanwhile.
				Toast.makeText(getApplicationContext(), "修改成功...", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
