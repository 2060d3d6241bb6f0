/*
 * Shows a web page in a WebView added to the activity's webmap_frame_layout. The view starts
 * invisible, with JavaScript off and zoom support on. create loads the first URL, and setUrl
 * applies later ones on the UI thread. The string "NONE" stands for no page. When a page finishes,
 * the next and previous buttons follow the WebView history, and the view becomes visible while
 * _ARMenu_On is set; otherwise AR_onMenu is called.
 */
package com.brasanex.asset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brasanex.ARBaseActivity;
import com.brasanex.ARNativeWrapper;
import com.brasanex.util.ARLog;

public class ARWebMapAsset extends ARAsset
{
    /**
     * myUrl holds the URL last applied on the UI thread. myTempUrl holds the one most recently
     * requested, which show and setUrl's runnable read.
     */
    ARNativeWrapper myWrapper;
    ARBaseActivity myActivity;
    WebView myWebView;
    public String myUrl;
    String myTempUrl;

    /**
     * Only hides or shows the on-screen zoom buttons. Pinch zoom, enabled in create, stays on.
     * Both toggles need create to have built myWebView first.
     */
    public void disableControls()
    {
        myWebView.getSettings().setDisplayZoomControls( false );
    }

    public void enableControls()
    {
        myWebView.getSettings().setDisplayZoomControls( true );
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void create(Activity m, int layoutid, final String url, ARNativeWrapper wrapper)
    {
        mClass = "Webmappage";

        // Throws ClassCastException unless m is an ARBaseActivity, whose params and menu state the
        // callbacks below read.
        myActivity = (ARBaseActivity)m;
        myWrapper = wrapper;

        myWebView = new WebView(myActivity);
        myWebView.clearCache(true);
        myWebView.destroyDrawingCache();
        // Replaced by the client set further down before loadUrl runs, so this one never handles a
        // page.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(false);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setDisplayZoomControls( false );

        myWebView.setVisibility(View.INVISIBLE);

        // The drawing cache is turned on with a green background and high quality. Its state is
        // only logged.
        myWebView.setDrawingCacheEnabled(true);
        if (!myWebView.isDrawingCacheEnabled()) {
            ARLog.LOGE("CACHE IS DISABLED");
        } else {
            ARLog.LOGD("CACHE ENABLED");
        }
        myWebView.setDrawingCacheBackgroundColor(Color.GREEN);
        myWebView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The layout id is looked up by name in the package from _Act_Params. If no view has that
        // id, findViewById returns null and addView throws.
        FrameLayout myLayout = (FrameLayout) myActivity.findViewById( ARBaseActivity.getResourceIdByName(myActivity._Act_Params.packageName,"id","webmap_frame_layout") );

        FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        myLayout.addView(myWebView, lay);

        myWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String urlNewString) {

                // The default result lets this WebView load the link itself rather than hand it to
                // another app.
                return super.shouldOverrideUrlLoading(view, urlNewString);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Both buttons are looked up again after each finished page, so their enabled
                // state matches the history after every navigation.
                Button b = (Button) myActivity.findViewById( ARBaseActivity.getResourceIdByName(myActivity._Act_Params.packageName,"id","arnextwebpagebutton") );
                b.setEnabled(myWebView.canGoForward());
                Button b1 = (Button) myActivity.findViewById( ARBaseActivity.getResourceIdByName(myActivity._Act_Params.packageName,"id","arprevwebpagebutton") );
                b1.setEnabled(myWebView.canGoBack());

                if( url.compareTo("NONE") == 0 )
                {
                    myWebView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // A finished page is shown only while the menu is on. Otherwise
                    // AR_onMenu(null) is called and the visibility is left as it is.
                    if( myActivity._ARMenu_On ) myWebView.setVisibility(View.VISIBLE);
                    else
                    {
                        myActivity.AR_onMenu(null);
                    }
                }
            }
        });

        myWebView.loadUrl(url);
        // Both fields start equal, so show follows the created URL until setUrl changes myTempUrl.
        myUrl = url;
        myTempUrl = url;
    }

    public void setUrl(String url)
    {
        // Set on the calling thread while the change waits for the UI thread. show can see the new
        // value before the load runs, and if two calls queue first, both runnables apply the later
        // URL.
        myTempUrl = url;
        myActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if( myTempUrl.compareTo("NONE") == 0 )
                {
                    // For "NONE" the current page stays loaded and the view is not hidden here.
                    // Only myUrl changes, and the menu handler runs when _ARMenu_On is set.
                    myUrl = myTempUrl;
                    if( myActivity._ARMenu_On )
                    {
                        myActivity.AR_onMenu(null);
                    }
                }
                else
                {
                    myWebView.loadUrl(myTempUrl);
                    myUrl = myTempUrl;
                }
            }
        });
    }

    public boolean show()
    {
        boolean bLoaded = false;
        // Judges by myTempUrl, so a URL that setUrl has queued but not yet loaded already counts
        // as loaded.
        if( myTempUrl.compareTo("NONE") != 0 )
        {
            myWebView.setVisibility(View.VISIBLE);
            bLoaded = true;
        }
        else myWebView.setVisibility(View.INVISIBLE);
        return bLoaded;
    }

    public void hide()
    {
        myWebView.setVisibility(View.INVISIBLE);
    }

    public boolean isVisible()
    {
        // VISIBLE is 0 while INVISIBLE and GONE are positive, so this is true only for VISIBLE.
        return( myWebView.getVisibility() <= 0 );
    }

    /**
     * The history buttons update in onPageFinished once the page reached here finishes loading.
     */
    public void goForward()
    {
        myWebView.goForward();
    }

    public void goBackward()
    {
        myWebView.goBack();
    }

}
