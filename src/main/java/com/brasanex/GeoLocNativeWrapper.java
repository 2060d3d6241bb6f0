/*
 * Declares the JNI boundary for the geolocation mode. It covers app and camera setup, stepping
 * between locations, tap and swipe handling, and view switches. It also feeds rotation data, the
 * device position, route segments and points of interest into native code, and reads back
 * direction, URLs and names. The activity reference is the only Java state.
 */
package com.brasanex;

public class GeoLocNativeWrapper
{
    public GeoLocBaseActivity myActivity;

    public GeoLocNativeWrapper(GeoLocBaseActivity act)
    {
        myActivity = act;
    }

    public native void initApplicationNative(int width, int height);
    public native void deinitApplicationNative();

    public native void startCamera();
    public native void stopCamera();

    public native void setActivityPortraitMode(boolean isPortrait);

    public native void setProjectionMatrix();


    public native int getOpenGlEsVersionNative();

    /**
     * The location steps and both tap tests return int arrays, whose layout is decided by the
     * native side.
     */
    public native int[] goToNextLocation();
    public native int[] goToPrevLocation();
    public native int[] isDoubleTapOnScreenInsideTarget(float x, float z);
    public native int[] isTapOnScreenInsideTarget(float x, float z);
    public native void swipeLeft();
    public native void swipeRight();


    public native boolean activateFlash(boolean flash);
    public native boolean autofocus();
    public native boolean setFocusMode(int mode);

    public native void setAssetFileName(String fileName);

    public native void goTo3DView();
    public native void goToGeoLoc();



    /**
     * Synchronized native methods lock on the wrapper instance, so calls to them from different
     * threads run one at a time per wrapper.
     */
    public synchronized native String getDirection();
    public synchronized native String getUrl(int n);
    public synchronized native String getName(int n);

    /**
     * The four floats and the replace flag pass to native code unchanged. Their meaning is set
     * there.
     */
    public synchronized native void setRotationVector(float x, float y, float z, float w, boolean replace);

    /**
     * Sixteen floats arrive in four named groups, a to d, of four values each, followed by the
     * same replace flag as setRotationVector.
     */
    public synchronized native void setRotationMatrix(float a1, float a2, float a3, float a4,
            float b1, float b2, float b3, float b4,
            float c1, float c2, float c3, float c4,
            float d1, float d2, float d3, float d4, boolean replace);

    /**
     * A segment links two ids, each with its own latitude and longitude pair, plus a name and an
     * action string.
     */
    public synchronized native void addRouteSegment(int id1, int id2,
            double latitude1, double longitude1,
            double latitude2, double longitude2,
            String name, String action);

    public synchronized native void setLocation(double lat, double lng, double alt);

    /**
     * One call carries a whole point of interest: its position, texts, two image URLs, roll and
     * pitch, a distance coefficient, and the visibility and pointing distance ranges.
     */
    public synchronized native void addLocation(double latitude, double longitude, double alt,
            String name, String description, String action,
            String imageUrl, String actionImageUrl,
            float roll, float pitch, float distanceCoef,
            float minimumVisibilityDistance, float maximumVisibilityDistance,
            float minimumPointedDistance, float maximumPointedDistance);
}
