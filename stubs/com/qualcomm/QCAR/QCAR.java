package com.qualcomm.QCAR;

import android.app.Activity;

/**
 * Stand-in for the tracking SDK (QCAR), which cannot be had: the static calls that the activities
 * and renderers make. Initialization completes in one step (100 percent); the camera it opens
 * sees no target.
 */
public class QCAR
{
    private static boolean sInitialized = false;

    public static void setInitParameters(Activity activity, int flags)
    {
    }

    /** Returns the progress in percent: 100, initialization is complete. */
    public static int init()
    {
        sInitialized = true;
        return 100;
    }

    public static boolean isInitialized()
    {
        return sInitialized;
    }

    public static void deinit()
    {
        sInitialized = false;
    }

    public static boolean requiresAlpha()
    {
        return false;
    }

    public static void onResume()
    {
    }

    public static void onPause()
    {
    }

    public static void onSurfaceCreated()
    {
    }

    public static void onSurfaceChanged(int width, int height)
    {
    }
}
