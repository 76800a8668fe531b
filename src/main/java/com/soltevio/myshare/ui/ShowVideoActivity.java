/*
 * Plays the video at the "URL" extra full screen and closes itself when playback completes. The
 * progress bar shows until the player is prepared, and again on resume while buffering is under
 * 100 percent. onPause saves the playback position and onResume seeks back to it. The net-state
 * receiver is registered only between those two calls: it pauses playback when online preview is
 * not possible and restarts it when it is.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.workflow.ProjectBean;

public class ShowVideoActivity extends Activity {

	private VideoView mVideoView;
	private String mURL;
	private ProgressBar mProgressBar;
	private MediaController mMediaController;
	/**
	 * Starts at 0, so the first onResume seeks to the start of the video.
	 */
	private int mPosition;
	private MsgReceiver mMsgReceiver;
	private IntentFilter mIntentFilter;
	private Conf mConf;
	
	/**
	 * Reacts to every broadcast that passes mIntentFilter, which holds only the net-state action.
	 */
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("onReceive", "onReceive");
			if (!mConf.IsPhySicalStateSupportJob(ShowVideoActivity.this, Conf.JOB_TYPE_PREVIEW_ONLINE)) {
				mVideoView.pause();
			} else {
				mVideoView.start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_showvideo);
		// A horizontal TemplateType selects landscape. Any other value, including a missing extra (default
		// vertical), selects portrait.
		if (getIntent().getIntExtra("TemplateType", ProjectBean.TemplateType.VERTICAL) == ProjectBean.TemplateType.HORIZONTAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		mConf = Conf.getInstance(this);
		mMsgReceiver = new MsgReceiver();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(MessageDef.BROADCAST_CHANGE_NETSTATE.getName());


		mVideoView = (VideoView) findViewById(R.id.showvideo_video);
		mProgressBar = (ProgressBar) findViewById(R.id.showvideo_progress);
		mMediaController = new MediaController(this);

		mURL = getIntent().getStringExtra("URL");

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The end of playback closes the activity instead of leaving the last frame on
				// screen.
				finish();
			}
		});
		mVideoView.setVideoURI(Uri.parse(mURL));
		// 允许通过mMediaController来控制
		mVideoView.setMediaController(mMediaController);
		mVideoView.requestFocus();
		mVideoView.start();
	}
	
	@Override
	protected void onDestroy() {
		mVideoView.pause();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 恢复上次的播放位置
		mVideoView.seekTo(mPosition);
		// Shows the spinner again when the stream is not fully buffered after resuming.
		if (mVideoView.getBufferPercentage() < 100) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		if (mMsgReceiver != null) {
			this.registerReceiver(mMsgReceiver, mIntentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved before the view stops, so onResume can seek back to this point.
		mPosition = mVideoView.getCurrentPosition();

		if (mMsgReceiver != null) {
			// Pairs with the registration in onResume, so the receiver only acts while the
			// activity is in the foreground.
			this.unregisterReceiver(mMsgReceiver);
		}
	}
}
