package com.soltevio.myshare.service.mainservice;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays one music file for MusicActivity. "state" = "play" with the file path in "url" replaces
 * any track that is playing; stopService ends playback. "position" and "function" are sent by the
 * caller but not needed here.
 */
public class MusicService extends Service {

	private MediaPlayer mMediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "play".equals(intent.getStringExtra("state"))) {
			release();
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.setDataSource(intent.getStringExtra("url"));
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
