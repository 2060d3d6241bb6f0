/*
 * Declares the JNI boundary between the activity that owns this wrapper and the native AR code.
 * Scene and object queries, tap, double-tap and swipe handling, app, tracker and cloud-recognition
 * setup, camera control, mode switches and texture upload are all declared native. The one Java
 * method with a body, playAudio, forwards to the activity.
 */
package com.brasanex;

public class ARNativeWrapper
{
    /**
     * Public and set once by the constructor. Nothing in this class clears it, so the wrapper
     * keeps the activity reachable for as long as the wrapper lives.
     */
    public ARBaseActivity myActivity;

    public ARNativeWrapper(ARBaseActivity act)
    {
        myActivity = act;
    }

    /**
     * Takes an int even though the parameter is called url. It passes the value and the status
     * unchanged to the activity's own playAudio and does no work of its own.
     */
    public void playAudio(int url, String status)
    {
        myActivity.playAudio(url, status);
    }

    /**
     * Each native method is bound at run time through JNI. Calling one before its library is
     * loaded throws UnsatisfiedLinkError.
     */
    public native String checkSceneUrl(int idx);
    public native String checkSceneObjectUrl(int idx);
    public native String checkSceneObjectVideo(int idx);
    public native boolean isActive(int idx);
    public native int[] isDoubleTapOnScreenInsideTarget(float x, float z);
    public native int[] isTapOnScreenInsideTarget(float x, float z);
    public native String getTooltip(int idx, int obj);
    public native String getAudioTooltip(int idx, int obj);
    public native String swipeLeft(int idx);
    public native String swipeRight(int idx);
    public native String getTappedObjectId();

    public native void initApplicationNative(int width, int height);
    public native void deinitApplicationNative();

    public native void addMetadata(String user, String image_key);
    public native int initCloudReco();
    public native int deinitCloudReco();

    public native int initTracker();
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

    public native void setActivityPortraitMode(boolean isPortrait);

    public native void setAssetFileName(String fileName);

    public native void setDatabaseKeys(String keys, String privatekeys);

    public native void goTo3D();
    public native void goToAR();

    /**
     * The width and height travel with the int array, so the native side gets the dimensions it
     * needs to read the array.
     */
    public native void sendAssetTexture(int asset, int w, int h, int[] texture);

}
