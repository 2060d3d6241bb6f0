package com.brasanex.openGL;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.brasanex.ARBaseActivity;
import com.brasanex.util.ARLog;
import com.brasanex.util.deviceParam;
import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer for Augmented Reality
 *
 */

public class ARRenderer implements GLSurfaceView.Renderer {

	// reference to Activity
	public ARBaseActivity mActivity 	   = null;
	// stop rendering when not active
	public boolean mIsActive 		   = false;
	// texture transformation matrix for video rendering
	private float[] mTexCoordTransformationMatrix = null;

	/**
	 * 16 floats hold the 4x4 texture transform filled in for each video frame.
	 */
	public ARRenderer() {
		// create texture matrix
		mTexCoordTransformationMatrix = new float[16];
	}

	/**
	 * pass the assets of a scene to the activity on the UI thread
	 * @param scene_id
	 * @param video_id
	 * @param web_id
	 * @param num_pages
	 */
	public void setAsset(final int scene_id, final int video_id, final int web_id, final int num_pages) {
		ARLog.LOGD("SetAsset:"+scene_id + " " + video_id + " " + web_id + " " + ";");
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The activity receives (scene, web, video, pages), which is not this method's
				// parameter order, so keep both in step when changing either. The call is posted
				// to the UI thread because renderer callbacks run on the GL thread.
				mActivity.setAsset(scene_id, web_id, video_id, num_pages);
			}
		});
	}

	/**
	 * Called when the OpenGL renderer is created
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new GL context loses earlier textures, so native setup and QCAR come first, and then
		// textures and video surfaces are rebuilt.
		initRendering();
		QCAR.onSurfaceCreated();
		// reload all GL textures
		reloadAllGLTexture();
		// refresh video components preview textures
		for(int i=0; i<mActivity.vScenes.size(); i++) {
			// Only scenes with a video component (videoIDX >= 0) get a texture id and surface.
			if(mActivity.vScenes.get(i).videoIDX>=0 ) {
				mActivity.vScenes.get(i).video.setGLTexture(getVideoTextureID(mActivity.vScenes.get(i).sceneIdx));
				mActivity.vScenes.get(i).video.createVideoSurface();
			}
		}
	}

	/**
	 * Called when the OpenGL view is changed
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int rot = deviceParam.getDeviceOrientation();
		// update rendering
		updateRendering(width, height, rot);
		QCAR.onSurfaceChanged(width, height);
		// let the video components check whether they need a reload
		for(int i=0; i<mActivity.vScenes.size(); i++) {
			if(mActivity.vScenes.get(i).videoIDX>=0 ) {
				mActivity.vScenes.get(i).video.checkReload();
			}
		}
	}

	/**
	 * called before every frame is rendered
	 */
	public void onDrawFrame(GL10 gl) {
		// While inactive, nothing is drawn and neither video nor tracking state is updated.
		if (!mIsActive)
			return;

		for(int i=0; i<mActivity.vScenes.size(); i++) {
			// update video frames
			if(mActivity.vScenes.get(i).videoIDX>=0 ) {
				mActivity.vScenes.get(i).video.update();
				// extract the video texture and its dimension
				mActivity.vScenes.get(i).video.getVideo().getSurfaceTextureTransformMatrix(mTexCoordTransformationMatrix);
				setVideoDimensions(mActivity.vScenes.get(i).sceneIdx, mActivity.vScenes.get(i).video.getVideo().getVideoWidth(),
						mActivity.vScenes.get(i).video.getVideo().getVideoHeight(), mTexCoordTransformationMatrix);
				setStatus(mActivity.vScenes.get(i).sceneIdx,mActivity.vScenes.get(i).video.getVideo().getStatus().getNumericType());
			}
		}

		// update render view
		mActivity.updateRenderView();

		// The value passed is uptime in milliseconds.
		renderFrame(SystemClock.uptimeMillis());

		for(int i=0; i<mActivity.vScenes.size(); i++) {
			// if tracking, reset the lost tracking time
			if( isTracking(mActivity.vScenes.get(i).sceneIdx) ) {
				// -1 marks a scene as currently tracked.
				mActivity.vScenes.get(i)._lostTrackingSince=-1;
			}
			// if tracking is lost
			else {
				// pause video playback
				if(mActivity.vScenes.get(i).videoIDX>=0 ) {
					mActivity.vScenes.get(i).video.pause_video();
				}
	
				// set time when tracking was lost
				if(mActivity.vScenes.get(i)._lostTrackingSince < 0) {
					// The first frame without tracking records when it was lost.
					mActivity.vScenes.get(i)._lostTrackingSince = SystemClock.uptimeMillis();
				}
				// wait 2 s
				else if( (SystemClock.uptimeMillis() - mActivity.vScenes.get(i)._lostTrackingSince) > 2000 ) {
					// pause all components
					if(mActivity.vScenes.get(i).videoIDX>=0 ) {
						// This is reached only after more than 2000 ms without tracking, and it
						// repeats every frame until tracking returns.
						mActivity.vScenes.get(i).video.pause();
					}
	
					if(mActivity.vScenes.get(i).webMapIDX>=0 ) {
						mActivity.vScenes.get(i).webMap.pause();
					}
	
					if(mActivity.vScenes.get(i).webViewIDX>=0 ) {
						mActivity.vScenes.get(i).webView.pause();
					}
				}
			}
		}
	}


	/** 
	 * initialize rendering 
	 */
	public native void initRendering();

	/**
	 * update rendering
	 */
	public native void updateRendering(int width, int height, int rot);

	/**
	 * render frame
	 */
	public native void renderFrame(long frameTimeMillis);

	/**
	 * extract ID of video texture
	 */
	public native int  getVideoTextureID(int sceneIdx);

	/**
	 * whether the target of a scene is tracked
	 */
	public native boolean  isTracking(int sceneIdx);

	/**
	 * reload GL textures
	 */
	public native void reloadAllGLTexture();

	/**
	 * set status of video component
	 */
	private native void setStatus(int sceneIdx, int status);

	/**
	 * set video dimensions
	 */
	public native void setVideoDimensions(int sceneId, float mVideoWidth, float mVideoHeight, float[] mTexCoordTransformationMatrix);
}
