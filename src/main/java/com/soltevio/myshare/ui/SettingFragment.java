/*
 * Builds the settings screen, which shows the user name, avatar and installed version, and wires
 * each row to open another activity, log out, or check for an APK update. When the view is
 * created, a background task asks the update manager whether a newer version exists without
 * prompting, then swaps the update icon on the UI thread. A manual tap on the update row runs the
 * prompting check on a plain thread. Each time the fragment resumes, onResume reloads the name and
 * avatar from the shared User, so changes made in the user or login screens appear. onCreateView
 * sets every field, so it must run before onResume or any click.
 */
package com.soltevio.myshare.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.apkupdate.UpdateManager;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.register.UserLogin;
import com.soltevio.myshare.uploadservice.Utilities;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.SettingBarButton;

import io.realm.Realm;

import java.io.File;

public class SettingFragment extends Fragment{
	
	//data==============================
	private User 		mUser;
	private Context 	mContext;
	private Handler 	mHandler;
	
	private UpdateManager mAPKUpdateManager;
	
	// view==============================
	private View rootView;
	
	private TextView mUserName;
	private ImageView mUserIcon;
	
	private ImageView mIconSetUserInfo;				// 设置头像
	
	private SettingBarButton mConfig;
	private SettingBarButton mLogoutButton;
	private SettingBarButton mUserManage;
	private SettingBarButton mAboutButton;
	private SettingBarButton mManualButton;
	private SettingBarButton mBtnAPKUpdateManager;
	private ImageView		 mIconAPKUpdateManager;
	private TextView		 mCurrentVersionName;
	
	public SettingFragment(){
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mContext = getActivity();
		
		// The same User object is read later by the click handlers and onResume, so login state is
		// checked when each event happens, not only here.
		mUser = User.getInstance(mContext);
		
		mHandler = new Handler(new SettingFragmentHandlerCallback());
		
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		
		mUserName = (TextView)rootView.findViewById(R.id.setting_userName);
		mUserIcon = (ImageView)rootView.findViewById(R.id.setting_userIcon);
		
		mConfig = (SettingBarButton)rootView.findViewById(R.id.setting_config);
		mLogoutButton = (SettingBarButton)rootView.findViewById(R.id.setting_logout);
		mUserManage = (SettingBarButton)rootView.findViewById(R.id.setting_usermanage);
		mAboutButton = (SettingBarButton)rootView.findViewById(R.id.setting_about);
		mManualButton = (SettingBarButton)rootView.findViewById(R.id.setting_guide);
		
		mIconSetUserInfo = (ImageView)rootView.findViewById(R.id.setting_usermanage_img);
		
		mIconAPKUpdateManager = (ImageView)rootView.findViewById(R.id.setting_updateapk_icon);
		mBtnAPKUpdateManager  = (SettingBarButton) rootView.findViewById(R.id.setting_updateapk);
		
		mCurrentVersionName = (TextView) rootView.findViewById(R.id.setting_updateapk_current_versionname);
		// findViewById returns null when the layout lacks this id, and then the version label is
		// skipped.
		if (mCurrentVersionName != null) {
			try {
				String packageName = "com.soltevio.myshare";
				// Looks the package up by a fixed name, not the context's own package; if no
				// package has that name, the exception is printed and the label keeps its layout
				// text.
				PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
				mCurrentVersionName.setText("当前版本 " + packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		mAPKUpdateManager = UpdateManager.getInstance(getActivity(), mUser);
		// Runs on every view creation; because it calls isUpdate(false), its result only picks the
		// icon and shows no dialog.
		new CHasNewAPKVersiontask().execute();
		
		mConfig.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SettingFragment.this.getActivity(), ConfigActivity.class);
				startActivity(intent);
			}
		});
		
		mBtnAPKUpdateManager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In debug builds, dumps all links through a Realm opened on the UI thread and
				// closes it right away, before the update check starts.
				if (PlatformAPI.mIsDebug) {
					Realm uiRealm = Realm.getInstance(mContext);
					Utilities.dumpAllLinks("DUMP", uiRealm);
					uiRealm.close();
				}
				
				startUpDateAPK();
			}
		});
		
		mLogoutButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(SettingFragment.this.getActivity());
				dialog.setMessage("确认退出本账户吗？");
				dialog.setTitle("提示");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// Logs out first, then resets the visible name and icon, starts the splash
						// screen and finishes the host activity so it leaves the back stack.
						mUser.logout();
						mUserName.setText("登录/注册");
						mUserIcon.setImageResource(R.drawable.ic_cdv_user);
						
						Intent intent = new Intent(SettingFragment.this.getActivity(),SplashActivity.class);
						startActivity(intent);
						getActivity().finish();
						
					}
				});
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
				
					}
				});
				dialog.create().show();	
			}
		});
		
		// The avatar and the user-manage row behave the same way: UserActivity when logged in,
		// otherwise the login screen.
		mIconSetUserInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(mUser.isLogin()){
					Intent intent = new Intent(SettingFragment.this.getActivity(),UserActivity.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(SettingFragment.this.getActivity(),UserLogin.class);
					startActivity(intent);
				}
			}
		});
		
		mManualButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SettingFragment.this.getActivity(),ManualActivity.class);
				startActivity(intent);
				
			}
		});
		
		mAboutButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SettingFragment.this.getActivity(),AboutActivity.class);
				startActivity(intent);
			}
		});
		
		mUserManage.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				if(mUser.isLogin()){
					Intent intent = new Intent(SettingFragment.this.getActivity(),UserActivity.class);
					startActivity(intent);
				}else {
					Intent intent = new Intent(SettingFragment.this.getActivity(),UserLogin.class);
					startActivity(intent);
				}
				
			}
		});
		
		return rootView;
	}
	
	/**
	 * Reopens a saved draft: Utils.OpenDraft turns draf.json into an UploadTask, which is passed
	 * to EditActivity as the "shareassets" parcelable; without the file, only a toast is shown.
	 */
	public void startEditActivity(){
		
		// The name is appended with no separator, so EDIT_DIRECTORY must already end with one.
		File file = new File(Utils.EDIT_DIRECTORY+"draf.json");
		
		if(file.exists()){
			
			UploadTask task = Utils.OpenDraft(file,getActivity().getApplication());
			
			Intent mIntent = new Intent(getActivity(),EditActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("shareassets", task);
			mIntent.putExtras(mBundle);
			startActivity(mIntent);
		}
		else{
			
			Toast.makeText(getActivity(), "你没有要编辑的草稿", Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Each tap starts a new thread that calls checkUpdate(true) off the UI thread, so two quick
	 * taps run two checks.
	 */
	public void startUpDateAPK(){
		
		new Thread() {
			public void run() {
				mAPKUpdateManager.checkUpdate(true);
			};
		}.start();
	}
	
	@Override
	public void onResume(){
		
		super.onResume();
		
		// The avatar is loaded only when the user has one; when logged out, only the name is reset
		// here, and the default icon is set by the logout dialog.
		if(mUser.isLogin()){
			
			this.mUserName.setText(mUser.getNickName());
			if(mUser.getUserIcon() != null){
				SmallImageLoader.getInstance(mContext).displayImage(mUser.getUserIcon(), mUserIcon);
			}
		}
		else{
			this.mUserName.setText("登录/注册");
		}
	}
	
	/**
	 * doInBackground runs the update query on a worker thread; onPostExecute then runs on the UI
	 * thread, where the icon can be changed.
	 */
	private class CHasNewAPKVersiontask extends AsyncTask<Void, Void, Boolean>{
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return mAPKUpdateManager.isUpdate(false);
		}
		
		protected void onPostExecute(Boolean in_bHasUpdate) {
			super.onPostExecute(in_bHasUpdate);
			if (in_bHasUpdate) {
				mIconAPKUpdateManager.setImageResource(R.drawable.ic_cdv_verupdate_1);
			} else {
				mIconAPKUpdateManager.setImageResource(R.drawable.ic_cdv_verupdate);
			}
		}
	}
	
	/**
	 * Returning false lets every message to mHandler fall through to Handler's own handleMessage.
	 */
	private class SettingFragmentHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	
	}
}
