/*
 * Keeps camera and display state in static fields shared by every caller. The constructor must run
 * first to store the activity that isTablet and getDeviceOrientation read. setCameraParameters
 * reads the camera's supported focus modes, preview formats and preview sizes. It then picks the
 * preview size nearest 640 by 480 and records that size in mCameraWidth and mCameraHeight.
 */
package com.brinerix.qrcodes;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class CameraParameters {
	public static Activity _activity;
	public static List<Integer> _camera_previewFormats;
	public static List<String>  _camera_focusModes;
	public static List<Camera.Size> _camera_previewSizes;
	public static int mRotation=0;
	public static int mCameraWidth=0;
	public static int mCameraHeight=0;
	public CameraParameters(Activity act){
		_activity = act;
	}
	
	/**
	 * Compares the screen size bucket from the resource configuration, so large and extra-large
	 * layouts count as tablets.
	 */
	public static boolean isTablet(){
        // TODO : Verify on more devices
        return (_activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	/**
	 * Maps the display rotation to a camera display angle, taking landscape as the natural
	 * orientation on tablets and portrait on phones; a phone at ROTATION_0 gives 90. If no branch
	 * matches, the previous mRotation is returned unchanged.
	 */
	public static int getDeviceOrientation () {
        Display display = ((WindowManager) _activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (isTablet ()) { // Tablets have natural orientation landscape
            if (display.getRotation() == Surface.ROTATION_0) {
                mRotation = 0;
            } else if (display.getRotation() == Surface.ROTATION_90) {
                mRotation = 90;
            } else if (display.getRotation() == Surface.ROTATION_180) {
                mRotation = 180;
            } else if (display.getRotation() == Surface.ROTATION_270) {
                mRotation = 270;
            }
        } else { // Phones have natural orientation portrait
            if (display.getRotation() == Surface.ROTATION_0) {
                mRotation = 90;
            } else if (display.getRotation() == Surface.ROTATION_90) {
                mRotation = 0;
            } else if (display.getRotation() == Surface.ROTATION_180) {
                mRotation = 270;
            } else if (display.getRotation() == Surface.ROTATION_270) {
                mRotation = 180;
            }
        }
        return mRotation;
    }

	
	
	public static boolean setCameraParameters(Camera cam){
		boolean success = false;

		Camera.Parameters parameters = cam.getParameters();
			
			_camera_previewSizes = parameters.getSupportedPreviewSizes();
			_camera_focusModes   = parameters.getSupportedFocusModes();
			_camera_previewFormats  = parameters.getSupportedPreviewFormats();
			
			// The following code is written to pick the best resolution when reading QR codes
			int width_r = 640;
	        int height_r = 480;
			
	        // Continuous-video focus is set only when supported; otherwise the camera keeps its
	        // current focus mode.
	        if (_camera_focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	        
	        
	        if (_camera_previewFormats.contains(ImageFormat.NV21)) {
	        	parameters.setPreviewFormat(ImageFormat.NV21);
	        }
	        
	        // At least one supported preview size is needed here, since index 0 seeds the search.
	        Camera.Size  tmp       = _camera_previewSizes.get(0); 
	        // The distance is the absolute value of the summed width and height differences, so
	        // opposite errors offset each other: 800x360 gives 160 - 120 = 40.
	        int 	    dist      = tmp.width - width_r + tmp.height - height_r;
	        if ( dist < 0) {dist = -1*dist;}
	        int         mindist   = dist;
	        Camera.Size previewSize = tmp;
	        
	        // I search the best resolution that matches my parameters
			for (int i = 1; i < _camera_previewSizes.size(); i++ ){
				tmp  = _camera_previewSizes.get(i);
				dist = tmp.width - width_r + tmp.height - height_r;
				
				if (dist <0) dist = - 1 *  dist;

				// Strict less-than keeps the earliest listed size when two sizes tie.
				if (dist < mindist) {
					mindist = dist;
					previewSize = tmp;
				}
			}
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			// set the height and width of the best match
			mCameraHeight = previewSize.height;
			// These are set even when setParameters fails below; QRCamera sizes its buffers from
			// the size the camera applied.
			mCameraWidth  = previewSize.width;
			
			// setParameters throws a RuntimeException when the camera rejects the values, which
			// leaves success false.
			try {
				cam.setParameters(parameters);
				success = true;
			} // try to set the resolution
			 catch (RuntimeException e)
			{ // Parameters not supported
				Log.e("DeviceInterface", "Failed to set camera parameters");
				
			}
		
		// True only when setParameters returned without throwing.
		return success;
	}
	
	
	

}
