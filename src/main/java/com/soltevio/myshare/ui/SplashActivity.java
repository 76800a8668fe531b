/*
 * Routes the user from the launch screen to login, registration, the first-run guide or the main
 * screen. Every step is a numbered message on one Handler: 0 opens login, 1 opens the main screen
 * and finishes, 2 opens registration, 3 waits 1.5 s and picks main or login, 4 opens the guide,
 * and 5 asks whether to quit. onCreate queues the first message. The buttons and the back key drop
 * anything pending and send their own message. onActivityResult turns each child screen's outcome
 * into the next message.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.register.UserLogin;
import com.soltevio.myshare.register.UserRegister;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.Utils;

import io.realm.Realm;

import java.io.File;

public class SplashActivity extends Activity implements View.OnClickListener {

	private LinearLayout mLltContent;
	
	private ImageView mImgLogo;
	
	private TextView mVersion;

	private Button mBtnLogin;

	private Button mBtnTrial;

	private Button mBtnRegister;

	private User mUser;

	private Conf mConf;

	/**
	 * Created in onCreate without a Looper argument, so it is bound to the main looper; the trial
	 * button's worker thread can therefore post UI work through it.
	 */
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		mUser=User.getInstance(this);
		mConf=Conf.getInstance(this);
		mHandler=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					Intent loginIntent=new Intent(SplashActivity.this,UserLogin.class);
					startActivityForResult(loginIntent, 0);
					break;
				case 1:
					Intent mainIntent=new Intent(SplashActivity.this,MainActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
					break;
				case 2:
					Intent regIntent=new Intent(SplashActivity.this,UserRegister.class);
					startActivityForResult(regIntent, 2);
					break;
				case 3:
					// Login state is read when message 3 is handled, not when the delay fires. The
					// not-logged-in branch comes back into this handler as message 0.
					if(mUser.isLogin()){
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Intent mainIntent=new Intent(SplashActivity.this,MainActivity.class);
								SplashActivity.this.startActivity(mainIntent);
								SplashActivity.this.finish();
							}
						}, 1500);
					}else {
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mHandler.sendEmptyMessage(0);
							}
						}, 1500);
					}
					break;
				case 4:
					Intent guideIntent=new Intent(SplashActivity.this,GuideActivity.class);
					startActivityForResult(guideIntent, 4);
					break;
					case 5:
						// Confirming closes the splash; declining sends message 0, so the user
						// lands on login instead of the splash buttons.
						new AlertDialog.Builder(SplashActivity.this).setTitle("退出").setMessage("确定退出程序？").setPositiveButton("是", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
								finish();
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface, int which) {
								mHandler.sendEmptyMessage(0);
							}
						}).show();
						break;
				}
				return false;
			}
		});
		
		mLltContent=(LinearLayout)findViewById(R.id.splash_content);
		mImgLogo=(ImageView)findViewById(R.id.splash_logo);
		mVersion=(TextView)findViewById(R.id.splash_version);

		mBtnLogin=(Button)findViewById(R.id.splash_login);
		mBtnTrial=(Button)findViewById(R.id.splash_trial);
		mBtnRegister=(Button)findViewById(R.id.splash_register);
		mBtnLogin.setOnClickListener(this);
		mBtnTrial.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		
		// The flag is cleared first, so later launches skip this cleanup. The Realm database and
		// the template directory are removed before routing starts.
		if(mConf.getIsFirstLaunch()){
			mConf.setIsFirstLaunch(false);
			Realm.deleteRealmFile(this);
			File templateDir=new File(Utils.MYSHARE_TEMPLATE_DIRECTORY);
			if(templateDir.exists()){
				Utils.deleteDir(templateDir);
			}

			// With PlatformAPI.mIsDebug set, the guide is skipped and routing goes as on later
			// launches.
			if(PlatformAPI.mIsDebug){
				mHandler.sendEmptyMessage(3);
			}else{
				mHandler.sendEmptyMessage(4);
			}
		}else{
			mHandler.sendEmptyMessage(3);
		}

		mImgLogo.setVisibility(View.GONE);
		try {
			// If the fixed package name is not found, the version label is left blank.
			PackageInfo info=getPackageManager().getPackageInfo("com.soltevio.myshare", 0);
			mVersion.setText(String.format("version %1$s", info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			mVersion.setText("");
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// A tap replaces the pending 1.5 s routing.
		mHandler.removeCallbacksAndMessages(null);
		switch(view.getId()){
		case R.id.splash_login:
			mHandler.sendEmptyMessage(0);
			break;
		case R.id.splash_trial:
			// The anonymous registration runs off the main thread, and message 1 then opens the
			// main screen on the main thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mUser.register("", "", "", "","anonymous");
					mHandler.sendEmptyMessage(1);
				}
			}).start();
			break;
		case R.id.splash_register:
			mHandler.sendEmptyMessage(2);
			break;
		}

	}


	@Override
	public void onBackPressed() {
		// Back never closes the splash directly; it drops pending routing and shows the quit
		// dialog instead.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.sendEmptyMessage(5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelling any child screen leads to the quit dialog. On RESULT_OK, request 0 (login)
		// goes to main through message 1, request 2 (registration) goes to login through message
		// 0, and request 4 (guide) resumes routing through message 3.
		if(resultCode==RESULT_CANCELED){
			mHandler.sendEmptyMessage(5);
		}else if(resultCode==RESULT_OK && requestCode==0){
			mHandler.sendEmptyMessage(1);
		}else if(resultCode==RESULT_OK && requestCode==2){
			mHandler.sendEmptyMessage(0);
		}else if(resultCode==RESULT_OK && requestCode==4){
			mHandler.sendEmptyMessage(3);
		}
	}

}
