package com.brinerix.qrcodes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Camera preview view. Each frame is copied, rotated, into mImage and decoded on a worker thread.
 * Once a code is found, the activity finishes with the result in the RESULT extra.
 */
public class QRCamera extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private String TAG = "MY APP";
	public Camera mCamera;
	private SurfaceHolder mHolder;
	private Activity _activity;
	
	private int previewHeight;
	private int previewWidth;
	public int mRotation;
	boolean qOpened;

	/**
	 * Shared by all instances, and replaced by each constructor that opens the camera.
	 */
	public static volatile byte[] mImage;
	// Thread for decoding
	Thread checkFrame = null;
	private boolean foundQR = false;
	
	public String decodedText;
	boolean requestedPicture = false;

	public QRCamera(Activity activity, Context context) {
		super(context);
		_activity = activity;
		// Create an instance of Camera
		if (checkCameraHardware(context)) {
			mCamera = getCameraInstance();
		}
		// A busy camera gives null, and the view then stays empty as without a camera.
		if (mCamera != null) {
			CameraParameters.setCameraParameters(mCamera);
			// The size the camera applied, which stays the old one when it refused the new one.
			Camera.Size applied = mCamera.getParameters().getPreviewSize();
			previewHeight = applied.height;
			previewWidth  = applied.width;
			
			// NV21 needs width*height luminance bytes plus half as many chroma bytes, e.g. 640x480
			// gives 460800.
			mBuffer = new byte[previewWidth * (previewHeight + previewHeight / 2)];
			
			mImage = mBuffer.clone();
			mCamera.addCallbackBuffer(mBuffer);
			mCamera.setPreviewCallbackWithBuffer(this); // This is before the
														// Holder.create
			
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// deprecated setting, but required on Android versions prior to
			// 3.0
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public QRCamera(Context context) {
		super(context);
		_activity = (Activity) context;
		// Create an instance of Camera
		if (checkCameraHardware(context)) {
			mCamera = getCameraInstance();
		}
		// A busy camera gives null, and the view then stays empty as without a camera.
		if (mCamera != null) {
			CameraParameters.setCameraParameters(mCamera);
			// The size the camera applied, which stays the old one when it refused the new one.
			Camera.Size applied = mCamera.getParameters().getPreviewSize();
			previewHeight = applied.height;
			previewWidth  = applied.width;
			
			mBuffer = new byte[previewWidth * (previewHeight + previewHeight / 2)];
			mImage = mBuffer.clone();
			
			mCamera.addCallbackBuffer(mBuffer);
			
			mCamera.setPreviewCallbackWithBuffer(this); // This is before the
														// Holder.create
			
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// deprecated setting, but required on Android versions prior to
			// 3.0
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Uses the given camera as is: no parameters are set here, and the buffers take its preview
	 * size.
	 */
	public QRCamera(Activity activity, Context context, Camera camera) {
		super(context);
		mCamera  = camera;
		_activity = activity;
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		previewHeight = size.height;
		previewWidth  = size.width;
		mBuffer = new byte[previewWidth * (previewHeight + previewHeight / 2)];
		mImage = mBuffer.clone();
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting, but required on Android versions prior to
		// 3.0
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public QRCamera(Context context, Camera camera) {
		super(context);
		mCamera  = camera;
		_activity = (Activity) context;
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		previewHeight = size.height;
		previewWidth  = size.width;
		mBuffer = new byte[previewWidth * (previewHeight + previewHeight / 2)];
		mImage = mBuffer.clone();
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting, but required on Android versions prior to
		// 3.0
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the
		// preview.
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mCamera.setPreviewCallbackWithBuffer(this);
			
		} catch (IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Wait for the decoding thread, then release the camera
		while(checkFrame != null && checkFrame.isAlive()){}
		checkFrame = null;
		mCamera.stopPreview();
		// The callback is cleared before release so no frame reaches a released camera.
		mCamera.setPreviewCallback(null);
		mCamera.release();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		// Recomputed on every surface change. mRotation selects both the copy routine and the
		// decoder's width and height.
		mRotation = CameraParameters.getDeviceOrientation();
		mCamera.setDisplayOrientation(mRotation);
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// With setPreviewCallbackWithBuffer, frames are delivered only into queued buffers, so
			// the buffer is queued again after the restart.
			mCamera.addCallbackBuffer(mBuffer);
			mCamera.setPreviewCallbackWithBuffer(this);
		} catch (Exception e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * Returns null when the camera is busy or absent.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Copies A.length bytes, chroma included, so B must be at least that long.
	 */
	public synchronized void copyArray(byte[] A, byte[] B) {
		for (int i = 0; i < A.length; i++) {
			A[i] = B[i];
		}
	}

	/**
	 * Rotates only the luminance plane 90° into an image previewHeight wide. Pixel (x,y) goes to
	 * row x, column h-1-y, e.g. (0,0) maps to index 479 at 640x480.
	 */
	public synchronized void copyArray90(byte[] A, byte[] B) {
		for (int y = 0; y < previewHeight; y++) {
			for (int x = 0; x < previewWidth; x++) {
				A[x * previewHeight + (previewHeight - (y + 1))] = B[y
						* previewWidth + x];
			}
		}
	}

	/**
	 * Pixel (x,y) goes to (w-1-x, h-1-y), and the dimensions are unchanged.
	 */
	public synchronized void copyArray180(byte[] A, byte[] B) {
		for (int y = 0; y < previewHeight; y++) {
			for (int x = 0; x < previewWidth; x++) {
				A[(previewHeight - (y + 1)) * previewWidth
						+ (previewWidth - (x + 1))] = B[y * previewWidth + x];
			}
		}
	}

	/**
	 * Pixel (x,y) goes to row w-1-x, column y, giving an image previewHeight wide.
	 */
	public synchronized void copyArray270(byte[] A, byte[] B) {
		for (int y = 0; y < previewHeight; y++) {
			for (int x = 0; x < previewWidth; x++) {
				A[(previewWidth - (x + 1)) * previewHeight + y] = B[y
						* previewWidth + x];
			}
		}
	}

	public byte[] mBuffer;

	public void onPreviewFrame(byte[] frame, Camera camera) {
		synchronized(frame){
			synchronized(mImage){
				synchronized(this){
					// The frame is copied only while no decode is running, so the worker never
					// sees mImage change mid-decode.
					if ( requestedPicture == false) {
						if (mRotation == 0) {
							copyArray(mImage, frame);
						} else if (mRotation == 90) {
							copyArray90(mImage, frame);
						} else if (mRotation == 180) {
							copyArray180(mImage, frame);
						} else if (mRotation == 270) {
							copyArray270(mImage, frame);
						}
					}
					// A thread is built on every frame but started only when idle and no code has
					// been found yet.
					checkFrame = new Thread(new Runnable(){ public synchronized void run(){    
						Log.d("QRCODE","DECODING...");
						requestedPicture = true;
						foundQR = false;
						
					    Reader reader = new MultiFormatReader();
					    Result theResult = null;
					    LuminanceSource source;
					    
			    		// After a 90 or 270 copy the image is previewHeight wide, so the
			    		// dimensions swap.
			    		if (mRotation == 0 || mRotation == 180) {
						    source = new RGBLuminanceSource(mImage, previewWidth, previewHeight);
			    		} else {
						    source = new RGBLuminanceSource(mImage, previewHeight, previewWidth);
			    		}
					    
				        BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
				        String success="false";
				        String text="";
				        String errorMessage = "";
					    try {
					        theResult = reader.decode(bitmap);
					    } catch (NotFoundException e) {
					        errorMessage = "NOTFOUND";
					    } catch (ChecksumException e) {
					        errorMessage = "CHECKSUMERROR";
					    } catch (FormatException e) {
					        errorMessage = "FORMATERROR";
					    }
					    
					    if (theResult != null) {
					    	text=theResult.getText();
					    	success="true";
					    	foundQR=true;
					    } else if (errorMessage.isEmpty()) {
					    	errorMessage = "UNKNOWNERROR";
					    }
					    // Escape the decoded text so it stays inside the quoted literal
					    text = text.replace("\\", "\\\\").replace("'", "\\'");
						// Example result: {success:true, text:'a\'b', errorMessage: ''}.
						decodedText = "{success:" +success+", text:'"+text+"', errorMessage: '" +errorMessage+"'}";
						requestedPicture=false;
					}
				}); 
					if (requestedPicture == false && foundQR == false) {
						// Busy from here, so the next frame neither overwrites mImage nor starts another worker.
						requestedPicture = true;
						checkFrame.start(); //Check the frame for a decodable code
					}
				}
			}
		}    
		
		//IMPORTANT FOR PERFORMANCE
	    if (mCamera != null) {
	        // The buffer is returned on every frame, including while a decode runs. The copy guard
	        // above keeps mImage stable.
	        mCamera.addCallbackBuffer(mBuffer);
	    }

	    // foundQR is set by the worker, so the activity finishes on the first frame after a
	    // successful decode.
	    if (foundQR) {
	    	Intent resultIntent = new Intent();
	    	resultIntent.putExtra("RESULT", decodedText);
	    	_activity.setResult(Activity.RESULT_OK, resultIntent);
	    	_activity.finish();
	    }
	    	
	}

	/**
	 * Writes the raw buffer to Downloads, naming the file after height and width. An existing file
	 * is only logged and then overwritten.
	 */
	public void saveRawImage(byte[] buffer) {
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"myDATA2_" + previewHeight + "_" + previewWidth + ".data");

		try {
			if (!file.createNewFile()) {
				Log.e(TAG, "File not created");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(
					file))) {
			out.write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
