/*
 * Shows one SurfaceView whose holder callbacks attach the MediaPlayer to the surface when it is
 * created and detach it when it is destroyed. onCreate prepares, seeks and may start the player
 * before that happens, so sound can begin before the picture. finish packs the player's state into
 * the result; this works because finish runs before onDestroy releases the player.
 */
package com.brasanex.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brasanex.asset.ARAudioPlayer;
import com.brasanex.util.ARLog;

/**
 * Plays movieName from the asset zip (extras appname and assetfile) full screen, from
 * currentSeekPosition. Leaving returns RESULT_OK with movieName, currentSeekPosition and playing,
 * so the scene's video goes on from there.
 */
public class FullscreenPlayback extends Activity implements SurfaceHolder.Callback {

	private MediaPlayer mMediaPlayer;
	private String mMovieName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mMovieName = intent.getStringExtra("movieName");
		// Keeps the caller's orientation; the orientation is unspecified when the extra is
		// missing.
		setRequestedOrientation(intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		SurfaceView view = new SurfaceView(this);
		view.getHolder().addCallback(this);
		setContentView(view);

		mMediaPlayer = new MediaPlayer();
		try {
			ARAudioPlayer.setDataSource(mMediaPlayer, intent.getStringExtra("appname"), intent.getStringExtra("assetfile"), mMovieName);
			mMediaPlayer.prepare();
			// Seeking before start makes playback begin at the caller's position, or at 0 without
			// the extra.
			mMediaPlayer.seekTo(intent.getIntExtra("currentSeekPosition", 0));
			if (intent.getBooleanExtra("shouldPlayImmediately", false)) {
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			ARLog.LOGE("FullscreenPlayback: cannot play " + mMovieName);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Keeps the player from drawing into a surface that is gone.
		mMediaPlayer.setDisplay(null);
	}

	@Override
	public void finish() {
		Intent result = new Intent();
		result.putExtra("movieName", mMovieName);
		result.putExtra("currentSeekPosition", mMediaPlayer.getCurrentPosition());
		result.putExtra("playing", mMediaPlayer.isPlaying());
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaPlayer.release();
	}
}
