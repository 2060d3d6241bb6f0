package com.brasanex.openGL;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.brasanex.RecognitionBaseActivity;
import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer for Recognition AR
 *
 */
public class RecognitionRenderer implements GLSurfaceView.Renderer {

	// reference to activity
	public RecognitionBaseActivity mActivity = null;
	// render only when active
	public boolean 		mIsActive 		= false;

	/**
	 * initialize rendering
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		initRendering();
		QCAR.onSurfaceCreated();
	}

	/**
	 * update rendering
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Unlike the other renderers, no device rotation is passed here.
		updateRendering(width, height);
		QCAR.onSurfaceChanged(width, height);
	}

	/**
	 * draw a new frame
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// While inactive, the render view is not updated and no frame is drawn.
		if (!mIsActive)
			return;

		mActivity.updateRenderView();
		renderFrame(SystemClock.uptimeMillis());
	}

	/**
	 * Recognition events
	 */
	public void onTargetRecognized(final String name, final String metadata) {
		// This is forwarded on the calling thread, and no UI-thread hand-off is made here.
		mActivity.Recognition_Succesful(name, metadata);
	}

	/**
	 * initializes rendering
	 */
	public native void initRendering();

	/**
	 * updates rendering
	 */
	public native void updateRendering(int width, int height);

	/**
	 * renders a frame
	 */
	public native void renderFrame(long frameTimeMillis);
}
