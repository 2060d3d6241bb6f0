/*
 * Plays one audio clip at a time through a single MediaPlayer, using the string "NONE" to mean
 * nothing is loaded. playAudio with a new source resets the player, loads from a URL or from the
 * asset zip on external storage, and starts it. The same source again toggles pause and resume,
 * and "NONE" stops playback. A completion listener clears the name so the next request reloads.
 * After stop releases the player, calling it again throws IllegalStateException.
 */
package com.brasanex.asset;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brasanex.ARBaseActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARAudioPlayer
{
    private MediaPlayer mp = new MediaPlayer();

    /**
     * The last source requested. playAudio compares against it to choose between toggling and
     * reloading, and hasSomethingToPlay tests it against "NONE".
     */
    private String whatIamPlaying = "NONE";
    private ARBaseActivity mParentActivity;

    public ARAudioPlayer(ARBaseActivity parent)
    {
        mParentActivity = parent;
    }

    public boolean hasSomethingToPlay()
    {
        return( whatIamPlaying.compareTo("NONE") != 0 );
    }

    public void playAudio(final String url)
    {
        if( url.compareTo("NONE") == 0 )
        {
            whatIamPlaying = "NONE";
            mp.stop();
        }
        else
        {
            // same audio already loaded: toggle pause/resume
            if( whatIamPlaying.compareTo( url ) == 0 )
            {
                if( mp.isPlaying() ) mp.pause();
                else                 mp.start();
            }
            else
            {
                try
                {
                    // Set before loading. If prepare fails, the catch resets it to "NONE", so the
                    // next call with this url tries a full load again instead of toggling.
                    whatIamPlaying = url;

                    //reset player
                    mp.reset();

                    setDataSource(mp, mParentActivity._Act_Params.APPNAME, mParentActivity._Act_Params.AssetFile_LOCAL_PATH, url);

                    // prepare is synchronous. For a network URL the calling thread waits until
                    // enough data has arrived.
                    mp.prepare();
                    mp.start();
                    // Installed after start and set again on every fresh load. It clears the name
                    // only after playback reaches the end.
                    mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            // Stopped, with nothing selected, so the next playAudio loads the source again.
                            ARAudioPlayer.this.mp.stop();
                            whatIamPlaying = "NONE";
                        }
                    });
                }
                catch (IOException e)
                {
                    // Only IOException is caught here. After logging, the name goes back to "NONE"
                    // so nothing counts as loaded.
                    Log.v("PDIARToolkit","ARAudioPlayer: error loadin and playing audio file " + url + ", error " + e.getMessage() + "!");
                    whatIamPlaying = "NONE";
                }
            }
        }
    }

    /**
     * Hands the player its source: a URL as it is, else the entry of the asset zip
     * <external storage>/appName/assetFile. FullscreenPlayback and TexturePlayback read movies
     * the same way.
     */
    public static void setDataSource(MediaPlayer mp, String appName, String assetFile, String url) throws IOException
    {
        // The host part allows only lowercase letters, digits and hyphens and needs a dot in it. A
        // string like audio/clip.mp3 fails because a slash comes before any dot, so it is read
        // from the zip instead.
        String URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
        Pattern p = Pattern.compile(URL_REGEX);
        Matcher m = p.matcher(url);
        if (m.find())
        {
            mp.setDataSource(url);
        }
        else
        {
            // not a URL: read the entry from the asset zip on external storage
            File SDCardRoot = Environment.getExternalStorageDirectory();
            // The zip path is rebuilt from the storage root on every call, and the zip is opened
            // again each time.
            File Directory = new File( SDCardRoot , appName );
            File file = new File( Directory , assetFile );
            ZipResourceFile expansionFile = new ZipResourceFile(file.getAbsolutePath());
            // url is used as an entry path inside the zip.
            AssetFileDescriptor fd = expansionFile.getAssetFileDescriptor(url);
            FileDescriptor fileDescriptor = fd.getFileDescriptor();

            // The descriptor belongs to the whole zip file. The offset and length limit playback
            // to the entry's own bytes.
            mp.setDataSource(
                    fileDescriptor,
                    fd.getStartOffset(),
                    fd.getLength());
        }
    }

    public void pause()
    {
        mp.pause();
    }

    /**
     * Toggles like playAudio with the current source, but does nothing while the name is "NONE".
     */
    public void play()
    {
        if( whatIamPlaying.compareTo("NONE") != 0 )
        {
            if( mp.isPlaying() ) mp.pause();
            else                 mp.start();
        }
    }

    /**
     * Pauses before seeking, so the clip waits at its start until play or playAudio starts it
     * again.
     */
    public void rewind()
    {
        mp.pause();
        mp.seekTo(0);
    }

    /**
     * Stops without clearing whatIamPlaying and without releasing the player.
     */
    public void stopWithoutRelease()
    {
        mp.stop();
    }

    /**
     * Releases the player, so it cannot be used afterwards. stopWithoutRelease only stops it.
     */
    public void stop()
    {
        whatIamPlaying = "NONE";
        mp.stop();
        mp.release();
    }

    /**
     * Asks the player itself, so it reflects pauses and completion, whatever whatIamPlaying holds.
     */
    public boolean isPlaying()
    {
        return mp.isPlaying();
    }
}
