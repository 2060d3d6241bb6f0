/*
 * Wraps a TexturePlayback for one movie, remembering a seek position, whether it was playing, and
 * whether a load is pending. init builds the player. createVideoSurface binds it to the GL
 * texture, choosing fullscreen-only when that fails, then runs any pending load. checkReload runs
 * a pending load without touching the surface. pause unloads the player, keeps its position and
 * flags a reload, so the next createVideoSurface or checkReload restores the movie there. After
 * close the player is null, and the methods that check for null then do nothing.
 */
package com.brasanex.asset;

import android.app.Activity;

import com.brasanex.video.TexturePlayback;
import com.brasanex.video.TexturePlayback.MEDIA_STATE;
import com.brasanex.video.TexturePlayback.MEDIA_TYPE;

public class ARVideoAsset extends ARAsset
{
    private TexturePlayback mVideoPlayerHelper = null;
    /**
     * -1 means no stored position. pause, setData and resume fill it. Texture playback passes it
     * to play once and then sets it back to -1.
     */
    private int mSeekPosition = -1;
    public boolean mWasPlaying = false;
    private String mMovieName = "";
    private int glTexture = -1; // -1 if it was not yet set/created
    /**
     * Chosen again by every createVideoSurface call and passed to each load, including loads run
     * by checkReload.
     */
    public MEDIA_TYPE mCanRequestType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    public boolean mActive = false;
    /**
     * Set only from the result of play. pause tests it, so a movie that was never started through
     * play is not unloaded by pause.
     */
    public boolean isPlaying = false;

    public boolean isPlayableFullscreen()
    {
        return mVideoPlayerHelper.isPlayableFullscreen();
    }

    public boolean isPlayingMovie(String moviename)
    {
        return( mMovieName.compareTo( moviename ) == 0 );
    }

    /**
     * Stores a position and a play flag for the next load without loading anything. resume does
     * the same.
     */
    public void setData(int seek, boolean wasPlaying)
    {
        mSeekPosition = seek;
        mWasPlaying = wasPlaying;
    }

    /**
     * close() here keeps mActivity, Target and glTexture, so they carry over to the new file, which
     * the next createVideoSurface or checkReload loads.
     */
    public void reset(String filename)
    {
        close();
        init(mName,filename,mActivity,Target,glTexture);
        // Needed because neither close nor init sets mLoadRequested, which may already be false
        // after an earlier load. close has reset the position to -1 and the play flag to false, so
        // the new file starts fresh.
        requestLoad();
    }

    public void init(String name, String filename, Activity act, int target, int gltxt)
    {
        // Set before super.init, which leaves mClass alone, so isClass("Video") is true after any
        // init.
        mClass = "Video";
        super.init(name, filename, act, target);
        // reset calls close before this, so a previous player is deinitialised before a new one
        // replaces it.
        mVideoPlayerHelper = new TexturePlayback();
        mVideoPlayerHelper.init();
        mActivity = act;
        mVideoPlayerHelper.setActivity(mActivity);
        glTexture = gltxt;
        mMovieName = filename;
        mActive = true;
    }

    public void setGLTexture(int gltxt)
    {
        glTexture = gltxt;
    }

    public void pause()
    {
        // We pause the video only if it is currently playing
        if( isPlaying == true )
        {
            // Position and playing state are read only for texture playback. Otherwise the values
            // stored earlier are kept for the reload.
            if( mVideoPlayerHelper.isPlayableOnTexture() )
            {
                mSeekPosition   = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying     = mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING;
            }

            if(mVideoPlayerHelper != null)
            {
                // The player object stays but its movie is unloaded. The flag makes the next
                // createVideoSurface or checkReload load the movie again with the saved position
                // and play state.
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }

            isPlaying = false;
        }
    }

    public void createVideoSurface()
    {
        if( mVideoPlayerHelper != null )
        {
            // A false result from binding to glTexture leaves fullscreen as the only load mode.
            if( mVideoPlayerHelper.setupSurfaceTexture( glTexture ) == false )
            {
                mCanRequestType = MEDIA_TYPE.FULLSCREEN;
            }
            else
            {
                mCanRequestType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
            }

            // The load runs once per request, so repeated surface calls after a load do not
            // restart the movie.
            if( mLoadRequested )
            {
                mVideoPlayerHelper.load(mMovieName, mCanRequestType, mWasPlaying, mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    public void checkReload()
    {
        if(mVideoPlayerHelper != null && mLoadRequested)
        {
            mVideoPlayerHelper.load(mMovieName, mCanRequestType, mWasPlaying, mSeekPosition);
            mLoadRequested = false;
        }
    }

    public void pause_video()
    {
        if( mVideoPlayerHelper != null )
        {
            if( mVideoPlayerHelper.isPlayableOnTexture() )
            {
                if( mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING )
                {
                    mVideoPlayerHelper.pause();
                }
            }
        }
    }

    public boolean isVideoPlaying()
    {
        if( mVideoPlayerHelper != null )
        {
            return mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING;
        }
        return false;
    }

    public void play(boolean fullScreen)
    {
        if( mVideoPlayerHelper != null )
        {
            if( fullScreen )
            {
                // The fullscreen path always passes -1 and leaves mSeekPosition as it is.
                // isPlaying changes only when fullscreen is playable.
                if( mVideoPlayerHelper.isPlayableFullscreen() )
                {
                    isPlaying = mVideoPlayerHelper.play(fullScreen, -1);
                }
            }
            else
            {
                if( mVideoPlayerHelper.isPlayableOnTexture() )
                {
                    // On texture the call toggles. From PAUSED, READY, STOPPED or REACHED_END it
                    // plays, and from PLAYING it pauses. Any other status does nothing.
                    if( mVideoPlayerHelper.getStatus() == MEDIA_STATE.PAUSED ||
                            mVideoPlayerHelper.getStatus() == MEDIA_STATE.READY ||
                            mVideoPlayerHelper.getStatus() == MEDIA_STATE.STOPPED ||
                            mVideoPlayerHelper.getStatus() == MEDIA_STATE.REACHED_END )
                    {
                        // restart from the beginning once the end was reached
                        if( mVideoPlayerHelper.getStatus() == MEDIA_STATE.REACHED_END )
                            mSeekPosition = 0;

                        isPlaying = mVideoPlayerHelper.play(fullScreen, mSeekPosition);

                        // Cleared so the position is used only once. For example, after
                        // REACHED_END play gets 0, and then the field goes back to -1.
                        mSeekPosition = -1;
                    }
                    else if( mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING )
                    {
                        // isPlaying stays true, so a later pause() still unloads the player and
                        // saves its position.
                        mVideoPlayerHelper.pause();
                    }
                }
                else if( mVideoPlayerHelper.isPlayableFullscreen() )
                {
                    // Texture playback is unavailable, so this falls back to fullscreen. The
                    // result is not stored in isPlaying.
                    mVideoPlayerHelper.play(true, -1);
                }
            }
        }
    }

    public boolean update()
    {
        // True while a player exists and can play on texture, false otherwise. updateVideoData
        // runs only while the status is PLAYING.
        boolean bUpdate = true;
        if(mVideoPlayerHelper != null)
        {
            if(mVideoPlayerHelper.isPlayableOnTexture())
            {
                if(mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING)
                {
                    mVideoPlayerHelper.updateVideoData();
                }
            }
            else
            {
                bUpdate = false;
            }
        }
        else
        {
            bUpdate = false;
        }
        return bUpdate;
    }

    public TexturePlayback getVideo()
    {
        return mVideoPlayerHelper;
    }

    public void close()
    {
        // Does not call super.close, so mActivity stays set. mLoadRequested, Target and glTexture
        // are untouched as well.
        if( mVideoPlayerHelper != null ) mVideoPlayerHelper.deinit();
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
        mMovieName = "";
    }

    /**
     * Same effect as setData.
     */
    public void resume(int seek, boolean play)
    {
        mSeekPosition = seek;
        mWasPlaying = play;
    }
}
