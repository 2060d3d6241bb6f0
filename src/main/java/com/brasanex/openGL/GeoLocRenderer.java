package com.brasanex.openGL;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.brasanex.GeoLocBaseActivity;
import com.brasanex.util.deviceParam;
import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *OpenGL renderer for GeoLocAR
 */
public class GeoLocRenderer implements GLSurfaceView.Renderer {

	// activity reference
	public GeoLocBaseActivity mActivity 	   	  = null;
	// is running
	public boolean 	mIsActive 			= false;
	private float[] mTexCoordTransformationMatrix = null;

	/**
	* initializes texture matrix
	*/
	public GeoLocRenderer() {
		mTexCoordTransformationMatrix = new float[16];
	}

	/**
	 * initializes the rendering
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new GL context loses earlier textures, so they are reloaded after native and QCAR
		// setup.
		initRendering();
		QCAR.onSurfaceCreated();
		reloadAllGLTexture();
	}

	/**
	 * updates the rendering on change
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Rotation is in degrees as mapped by deviceParam.
		int rot = deviceParam.getDeviceOrientation();
		updateRendering(width, height, rot);
		QCAR.onSurfaceChanged(width, height);
	}

	/**
	 * renders a frame to the screen
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// While inactive, the render view is not updated and no frame is drawn.
		if (!mIsActive)
			return;
		
		// update render view
		mActivity.updateRenderView();
		
		// The value passed is uptime in milliseconds.
		renderFrame(SystemClock.uptimeMillis());
	}

	/**
	 *initialize the rendering
	 */
	public native void initRendering();

	/**
	 *update the renderer
	 */
	public native void updateRendering(int width, int height, int rot);

	/**
	 *render frame to the screen
	 */
	public native void renderFrame(long frameTimeMillis);

	/**
	 *redraw the texture
	 */
	public native void reloadAllGLTexture();
}
