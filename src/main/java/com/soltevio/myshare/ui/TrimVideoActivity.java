/*
 * Plays one video and lets the user mark a start and end point on a TrimView, then returns that
 * range to the caller. The URL, position and limit come from intent extras. Touching the video
 * toggles play and pause. While the video plays, StateObserver polls every 50 ms to move
 * TrimView's current marker. Once playback passes the out point, it pauses and jumps back to the
 * in point. Dragging the ruler or either bar seeks the video. The right text button returns
 * Position, TrimIn and TrimOut with RESULT_OK.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.utils.BaseVideoIconSequenceGenerator;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.view.TrimView;

public class TrimVideoActivity extends Activity implements View.OnClickListener, TrimView.OnTrimViewChangeListener{
	private ActionBarEx mActionBarEx;
	/**
	 * Passed back unchanged as "Position" so the caller can tell which item the trim applies to.
	 */
	private int mPosition;
	private ImageView mPlay;
	private VideoView mVideoView;
	private TrimView mTrimView;
	/**
	 * A positive limit selects MV_EDIT_MOVE. A missing extra reads as 0 and selects
	 * SHARE_EDIT_MOVE.
	 */
	private long mLimit;
	private String mUrl;
	private StateObserver mVideoStateObserver = new StateObserver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trim_video);
		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setRightText(getResources().getString(R.string.ok));
		mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_trim_video));
		
		mVideoView = (VideoView) findViewById(R.id.trim_videoView);
		mPlay = (ImageView)findViewById(R.id.trim_play);
		mTrimView = (TrimView) findViewById(R.id.trim_trimView);
		
		mPosition = getIntent().getExtras().getInt("Position");
		mUrl = getIntent().getStringExtra("URL");
		mLimit= getIntent().getExtras().getLong("Limit");
		
		mVideoView.setVideoPath(mUrl);
		mTrimView.setOnTrimViewChangeListener(this);
		mTrimView.setEditMode(mLimit > 0 ? TrimView.EDIT_MODE.MV_EDIT_MOVE : TrimView.EDIT_MODE.SHARE_EDIT_MOVE);
		
		// Touching the video toggles play/pause
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					if (mVideoView.isPlaying()) {
						mVideoView.pause();
					} else{
						mVideoView.start();
						// Starting playback also starts polling. Pausing does not stop the polling
						// directly: the next tick sees that the video is not playing and ends the
						// chain.
						mVideoStateObserver.startVideoProgressObserving();
					}
				}
				return true;
			}
		});
		
		mVideoView.seekTo(1);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				long duration = mp.getCurrentPosition();
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				long duration = mp.getCurrentPosition();
			}
		});
		mTrimView.setVideoIconSequenceGenerator(new BaseVideoIconSequenceGenerator());
		
		try{
			mTrimView.setVideoPath(mUrl);
		} catch (IllegalArgumentException e) {
			Toast.makeText(this, "无效的文件！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the polling loop on the UI thread. startVideoProgressObserving sets alreadyStarted and
	 * sends message 0. handleMessage clears the flag and, while the video is still playing, posts
	 * observerWork 50 ms later. observerWork sets the flag again and sends the next message. The
	 * flag keeps repeated touches from starting a second chain of messages.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;

		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			alreadyStarted = false;
			mTrimView.setCurrScale(mVideoView.getCurrentPosition());

			if (mVideoView.isPlaying()
					&& mVideoView.getCurrentPosition() < mTrimView
							.getOutScale()) {
				// For example, with the out point at 5000 ms and the position at 4980 ms, polling
				// continues. At 5010 ms the else branch runs instead.
				postDelayed(observerWork, 50);
				mPlay.setVisibility(View.GONE);
			} else {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					// Pauses and rewinds to the in point, for example to 2000 ms, so the next play
					// starts at the beginning of the selection.
					mVideoView.seekTo((int) mTrimView.getInScale());
					mTrimView.setCurrScale(mTrimView.getInScale());
				}
				mPlay.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScaleRuleMove(float msec) {
		// The float is cut to whole milliseconds, for example 1234.7 becomes 1234. The two bar
		// callbacks below do the same.
		mVideoView.seekTo((int) msec);
	}

	@Override
	public void onInBarMove(float msec) {
		mVideoView.seekTo((int)msec);
	}

	@Override
	public void onOutBarMove(float msec) {
		mVideoView.seekTo((int)msec);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.topLeftIcon:
			finish();
			break;
			
		case R.id.topRightText:
			Log.e("In/Out", mTrimView.getInScale() + "/"
					+ mTrimView.getOutScale());
			
			Intent intent = new Intent();
			intent.putExtra("Position", mPosition);
			// The caller reads the range under the keys "TrimIn" and "TrimOut", in the units
			// TrimView's scale uses.
			intent.putExtra("TrimIn", mTrimView.getInScale());
			intent.putExtra("TrimOut", mTrimView.getOutScale());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
