package com.brasanex.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import com.brasanex.ARBaseActivity;
import com.brasanex.asset.ARAudioPlayer;
import com.brasanex.util.ARLog;

import java.io.IOException;

/**
 * Plays a scene's movie with a MediaPlayer into a SurfaceTexture of the scene's GL texture, or
 * fullscreen through FullscreenPlayback. The movie is read as ARAudioPlayer reads audio: a URL as
 * it is, else the entry of the scene's asset zip.
 */
public class TexturePlayback {

	public enum MEDIA_STATE {
		REACHED_END, PAUSED, STOPPED, PLAYING, READY, NOT_READY, ERROR;

		/** The order above, from 0, as the native renderer takes it. */
		public int getNumericType() {
			return ordinal();
		}
	}

	public enum MEDIA_TYPE {
		ON_TEXTURE, FULLSCREEN, ON_TEXTURE_FULLSCREEN
	}

	private ARBaseActivity mActivity;
	private MediaPlayer mMediaPlayer = null;
	private SurfaceTexture mSurfaceTexture = null;
	private MEDIA_STATE mState = MEDIA_STATE.NOT_READY;
	private MEDIA_TYPE mType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
	private String mMovieName;

	public void init() {
		mMediaPlayer = null;
		mState = MEDIA_STATE.NOT_READY;
	}

	public void setActivity(Activity act) {
		mActivity = (ARBaseActivity) act;
	}

	/** False when no surface texture can be made on the texture, which leaves fullscreen alone. */
	public boolean setupSurfaceTexture(int textureID) {
		try {
			mSurfaceTexture = new SurfaceTexture(textureID);
			return true;
		} catch (RuntimeException e) {
			mSurfaceTexture = null;
			return false;
		}
	}

	/**
	 * Prepares the movie at seekPosition (when not negative); on the texture it starts at once when
	 * playOnTextureImmediately. False, and the state ERROR, when it cannot be read.
	 */
	public boolean load(String filename, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition) {
		unload();
		mMovieName = filename;
		mType = requestedType;
		try {
			mMediaPlayer = new MediaPlayer();
			ARAudioPlayer.setDataSource(mMediaPlayer, mActivity._Act_Params.APPNAME, mActivity._Act_Params.AssetFile_LOCAL_PATH, filename);
			if (mSurfaceTexture != null && requestedType != MEDIA_TYPE.FULLSCREEN) {
				mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
			}
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mState = MEDIA_STATE.REACHED_END;
				}
			});
			mMediaPlayer.prepare();
			mState = MEDIA_STATE.READY;
			if (seekPosition >= 0) {
				mMediaPlayer.seekTo(seekPosition);
			}
			if (playOnTextureImmediately && isPlayableOnTexture()) {
				play(false, -1);
			}
			return true;
		} catch (IOException | RuntimeException e) {
			ARLog.LOGE("TexturePlayback: cannot load " + filename);
			mState = MEDIA_STATE.ERROR;
			return false;
		}
	}

	public void unload() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mState = MEDIA_STATE.NOT_READY;
	}

	public void deinit() {
		unload();
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}

	private boolean isLoaded() {
		return mState != MEDIA_STATE.NOT_READY && mState != MEDIA_STATE.ERROR;
	}

	public boolean isPlayableOnTexture() {
		return isLoaded() && mSurfaceTexture != null && mType != MEDIA_TYPE.FULLSCREEN;
	}

	public boolean isPlayableFullscreen() {
		return isLoaded() && mType != MEDIA_TYPE.ON_TEXTURE;
	}

	public MEDIA_STATE getStatus() {
		return mState;
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getVideoWidth() {
		return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
	}

	public void pause() {
		if (mState == MEDIA_STATE.PLAYING) {
			mMediaPlayer.pause();
			mState = MEDIA_STATE.PAUSED;
		}
	}

	/**
	 * On the texture it plays from seekPosition (when not negative). Fullscreen pauses the texture
	 * and opens FullscreenPlayback from seekPosition, or from where the texture stood; its result
	 * (request code 1) comes back to the activity's onActivityResult.
	 */
	public boolean play(boolean fullScreen, int seekPosition) {
		if (fullScreen) {
			int position = seekPosition >= 0 ? seekPosition : getCurrentPosition();
			pause();
			Intent intent = new Intent(mActivity, FullscreenPlayback.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("shouldPlayImmediately", true);
			intent.putExtra("requestedOrientation", mActivity.getRequestedOrientation());
			intent.putExtra("movieName", mMovieName);
			intent.putExtra("currentSeekPosition", position);
			intent.putExtra("assetfile", mActivity._Act_Params.AssetFile_LOCAL_PATH);
			intent.putExtra("appname", mActivity._Act_Params.APPNAME);
			intent.putExtra("packagename", mActivity._Act_Params.packageName);
			mActivity.startActivityForResult(intent, 1);
			return true;
		}
		if (seekPosition >= 0) {
			mMediaPlayer.seekTo(seekPosition);
		}
		mMediaPlayer.start();
		mState = MEDIA_STATE.PLAYING;
		return true;
	}

	/** Latches the newest frame into the GL texture; runs on the GL thread. */
	public void updateVideoData() {
		mSurfaceTexture.updateTexImage();
	}

	public void getSurfaceTextureTransformMatrix(float[] matrix) {
		if (mSurfaceTexture != null) {
			mSurfaceTexture.getTransformMatrix(matrix);
		}
	}
}
