/*
 * Groups one scene's state: its index, an optional web view, web map, video and audio player, and
 * a lost-tracking time. Every field defaults to -1 or null.
 */
package com.brasanex.asset;

// Scene behaviour
public class ARScene
{
    public int sceneIdx = -1;

    public int webViewIDX = -1;
    public ARWebViewAsset webView = null;

    public int webMapIDX = -1;
    public ARWebMapAsset webMap = null;

    public int videoIDX = -1;
    public ARVideoAsset video = null;

    public long _lostTrackingSince = -1;

    public ARAudioPlayer audio = null;
}
