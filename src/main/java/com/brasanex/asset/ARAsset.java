/*
 * Base for AR assets: it holds the activity, name, file location and target that init sets. Its
 * update, pause, play and close are defaults that subclasses override. A load counts as requested
 * from construction on.
 */
package com.brasanex.asset;

import android.app.Activity;

public class ARAsset
{
    /** CLASS DATA MEMBERS */
    protected Activity mActivity;
    protected String mName;
    protected String mAssetLocation;
    protected int Target;
    protected long mTimeStamp;

    /**
     * Empty unless a subclass sets it, so for a plain asset isClass is true only for the empty
     * string.
     */
    protected String mClass = "";

    protected boolean mLoadRequested = true;

    public void init(String name, String filename, Activity act, int target)
    {
        mActivity = act;
        mName = name;
        mAssetLocation = filename;
        Target = target;
    }

    public boolean update()
    {
        return true;
    }

    public void close()
    {
        // Only drops the activity reference. The name, location and load flag stay as they were.
        mActivity = null;
    }

    public void pause()
    {

    }

    public void play(boolean start)
    {

    }

    public void requestLoad()
    {
        mLoadRequested = true;
    }

    public boolean isLoadRequested()
    {
        return mLoadRequested;
    }

    public boolean isClass(String cl)
    {
        return mClass.equals(cl);
    }

}
