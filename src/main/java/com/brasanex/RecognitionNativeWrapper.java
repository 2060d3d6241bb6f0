/*
 * Declares the native calls for the cloud-recognition mode. They set up and tear down the
 * application, cloud recognition, the tracker and its data, and the camera. They also set the
 * projection, orientation and database keys.
 */
package com.brasanex;

public class RecognitionNativeWrapper 
{

	/**
	 * Public and set once by the constructor. Nothing in this class reads it.
	 */
	public RecognitionBaseActivity myActivity;

	/** Keeps a reference to the owning Activity. */
    public RecognitionNativeWrapper(RecognitionBaseActivity act)
    {
        myActivity = act;
    }

    /** ar-cloudreco public native functions */
    public native void initApplicationNative(int width, int height);
    public native void deinitApplicationNative();

    /**
     * Passes a user string and an image key to native code with the same signature as the AR
     * wrapper's addMetadata.
     */
    public native void addMetadata(String user, String image_key);
    public native int  initCloudReco();
    public native int  deinitCloudReco();

    /**
     * The tracker and cloud-recognition init and deinit calls return int status codes, except
     * deinitTracker, which returns nothing.
     */
    public native int  initTracker();
    public native void deinitTracker();

    public native int loadTrackerData(String dataFile);
    public native int destroyTrackerData();

    public native void onQCARInitializedNative();

    public native void startCamera();
    public native void stopCamera();
    public native boolean activateFlash(boolean flash);
    public native boolean autofocus();
    public native boolean setFocusMode(int mode);

    public native void setProjectionMatrix();

    public native int getOpenGlEsVersionNative();

    public native void setActivityPortraitMode(boolean passPortrait);

    public native void setDatabaseKeys(String keys, String privatekeys);
    
	
}
