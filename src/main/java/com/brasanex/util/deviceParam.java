package com.brasanex.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * this class manages device parameters (camera, rendering etc)
 *
 */
public class deviceParam {

	/**
	 * This static state is shared by all callers, so a deviceParam must be constructed before
	 * isTablet or getDeviceOrientation is used.
	 */
	public static Activity _activity;
	public static int mRotation = 0;
	public static int mCameraWidth = 0;
	public static int mCameraHeight = 0;

	public static List<String>   _camera_focusModes;
	public static List<Camera.Size> _camera_previewSizes;
	public static List<Integer> _camera_previewFormats;

	public deviceParam(Activity act) {
		_activity = act;
	}

	/**
	 * is device a tablet
	 * @return
	 */
	public static boolean isTablet() {
		// Screen size classes LARGE and above count as tablets.
		return (_activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * get the vendor of the device
	 * @return
	 */
	public static String getVendor() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * get device orientation
	 * @return
	 */
	public static int getDeviceOrientation() {
		// Tablets map to (360 - rot) % 360, so 0, 90, 180 and 270 give 0, 270, 180 and 90. Other
		// devices get the same value plus 90, mod 360, so 0 gives 90.
		Display display = ((WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// tablets
		if( isTablet() ) {
			// if rotation 0
			if (display.getRotation() == Surface.ROTATION_0) {
				mRotation = 0;
			}
			// if rotation 90
			else if (display.getRotation() == Surface.ROTATION_90) {
				mRotation = 270;
			}
			// if rotation 180
			else if (display.getRotation() == Surface.ROTATION_180) {
				mRotation = 180;
			}
			// if rotation 270
			else if (display.getRotation() == Surface.ROTATION_270) {
				mRotation = 90;
			}
		}
		else {
			// if rotation 0
			if (display.getRotation() == Surface.ROTATION_0) {
				mRotation = 90;
			}
			// if rotation 90
			else if (display.getRotation() == Surface.ROTATION_90) {
				mRotation = 0;
			}
			// if rotation 180
			else if (display.getRotation() == Surface.ROTATION_180) {
				mRotation = 270;
			}
			// if rotation 270
			else if (display.getRotation() == Surface.ROTATION_270) {
				mRotation = 180;
			}
		}
		// If no case matched, the previous mRotation is returned unchanged.
		return mRotation;
	}

	/**
	 * set camera parameters
	 * @return boolean
	 */
	public static boolean setCameraParameters(Camera cam) {
		boolean result = false;

		Camera.Parameters parameters = cam.getParameters();
		// get available preview resolutions
		_camera_previewSizes = parameters.getSupportedPreviewSizes();
		// get available focus modes
		_camera_focusModes = parameters.getSupportedFocusModes();
		// get available preview formats
		_camera_previewFormats = parameters.getSupportedPreviewFormats();

		// set focus mode
		if(_camera_focusModes.contains("continuous-video")) {
			// "continuous-video" is the string value of FOCUS_MODE_CONTINUOUS_VIDEO.
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		// set preview format
		if(_camera_previewFormats.contains(ImageFormat.NV21)) {
			parameters.setPreviewFormat(ImageFormat.NV21);
		}

		// choose the preview size by its distance to 320x240
		Camera.Size tmp = _camera_previewSizes.get(0);
		// This is the signed sum of the width and height differences from 320x240. For example,
		// 640x480 gives 560 and 352x288 gives 80.
		int dist = (tmp.width-320) + (tmp.height-240);

		// amplify the distance of sizes below 320x240
		if(dist<0)
			dist = -dist*100;

		int mindist = dist;
		Camera.Size previewSize = tmp;

		for( int i=1; i<_camera_previewSizes.size();i++) {
			tmp = _camera_previewSizes.get(i);
			dist = (tmp.width-320) + (tmp.height-240);

			// amplify the distance of sizes below 320x240
			if(dist<0)
				dist = -dist*100;

			// Only a strictly smaller distance wins, so on a tie the earlier list entry is kept.
			if(dist<mindist) {
				mindist = dist;
				previewSize = tmp;
			}
		}

		parameters.setPreviewSize(previewSize.width, previewSize.height);

		// The chosen size is recorded even if setParameters below fails.
		mCameraHeight = previewSize.height;
		mCameraWidth = previewSize.width;

		// try and catch for setting the camera parameters
		try {
			// setParameters throws a RuntimeException when the parameters are rejected, and the
			// result then stays false.
			cam.setParameters(parameters);
			result = true;
		}
		catch (RuntimeException e) {
			ARLog.LOGE("cannot set camera parameters");
		}

		return result;
	}

}
