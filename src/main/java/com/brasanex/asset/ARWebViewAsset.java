/*
 * Shows a web page in a hidden WebView placed in the activity's RelativeLayout and sends the
 * view's drawing cache to the native wrapper as the texture of one scene. create must run first:
 * it builds and sizes the view, installs a client that tracks redirects, and starts loading the
 * URL. When a page finishes with no redirect pending, a capture is posted 100 ms later, and each
 * update or dispatchTouchEvent call captures again. getBitmapData drops every capture while the
 * wrapper reports the scene inactive.
 */
package com.brasanex.asset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.brasanex.ARBaseActivity;
import com.brasanex.ARNativeWrapper;
import com.brasanex.util.ARLog;

public class ARWebViewAsset extends ARAsset {

	/**
	 * Scene id passed with every texture and checked through isActive before each capture.
	 */
	public int _sceneId;
	
	/**
	 * Fixed view size: the layout params are set to 512x512 and the minimum size to 511x511.
	 */
	int imageW = 512, imageH = 512;
	/**
	 * Shared by the client callbacks: a page counts as finished only when onPageFinished runs with
	 * no redirect pending.
	 */
	boolean loadingFinished = false;
	boolean redirect = false;
	public String mUrl;
	/**
	 * Overwritten by every capture with the size of the last bitmap sent.
	 */
	public int mHeight = 0;
	public int mWidth = 0;
	public int numPages = 0;
	public int selectedPage = 1;
	
	
	ARNativeWrapper myWrapper;
	
	
	ARBaseActivity myActivity;
	WebView myWebView;
	
	
	/**
	 * Copies the bitmap into an int array, row by row with a stride equal to its width, and sends
	 * it with its size; for example a 512x512 bitmap gives 262144 ints. Nothing is sent when the
	 * scene is inactive or when either dimension is zero.
	 */
	public void getBitmapData(Bitmap image)
	{
		if(this.myActivity.mNativeWrapper.isActive(_sceneId) == false) return;
		this.mHeight = image.getHeight();
		this.mWidth = image.getWidth();
		if (this.mHeight != 0 && this.mWidth != 0) {
			int pixels[] = new int[this.mHeight * this.mWidth];
			image.getPixels(pixels, 0, this.mWidth, 0, 0, this.mWidth, this.mHeight);
		    myWrapper.sendAssetTexture(_sceneId, this.mWidth, this.mHeight, pixels);
		}
	}
	
	/**
	 * Only hides the on-screen zoom buttons; built-in zoom stays enabled.
	 */
	public void disableControls() {
		this.myWebView.getSettings().setDisplayZoomControls(false);
	}
	
	public void enableControls() {
		this.myWebView.getSettings().setDisplayZoomControls(true);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void create(final Activity activity, int sceneid, int layoutid, String url,  ARNativeWrapper wrapper) {
		this._sceneId = sceneid;
		this.mClass = "Webpage";
		
		this.myActivity = (ARBaseActivity)activity;
		this.myWrapper = wrapper;
		this.myWebView = new WebView(this.myActivity);
		
		myWebView.getSettings().setJavaScriptEnabled(false);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setDisplayZoomControls(false);
		
		// Hidden from the user while still being attached and laid out, so it has a size and a
		// drawing cache.
		myWebView.setVisibility(View.INVISIBLE);
		myWebView.setDrawingCacheEnabled(true);
		if(!myWebView.isDrawingCacheEnabled()){
    		ARLog.LOGE("CACHE IS DISABLED");
        }else{
        	ARLog.LOGD("CACHE ENABLED");
        }
		myWebView.setDrawingCacheBackgroundColor(0xff00ff00);
		myWebView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		
		RelativeLayout myLayout;
		myLayout = (RelativeLayout) this.myActivity.findViewById(layoutid);
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// addView sets the view's layout params, so getLayoutParams below returns them rather than
		// null.
		myLayout.addView(myWebView, lay);
		
		this.myWebView.setMinimumHeight(imageH-1);
		this.myWebView.setMinimumWidth(imageW-1);
		
		this.myWebView.getLayoutParams().height = imageH;
		this.myWebView.getLayoutParams().width = imageW;
		// Measures and lays out at once with the activity's screen size, instead of waiting for
		// the next layout pass.
		myWebView.measure(this.myActivity.mScreenWidth, this.myActivity.mScreenHeight);
		myWebView.layout(0,0,this.myActivity.mScreenWidth, this.myActivity.mScreenHeight);
		
		this.myWebView.setWebViewClient(new WebViewClient() {  
			  
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) { 
				// A request for mUrl that comes before the previous load has finished is marked as
				// a redirect, and the finished flag is cleared for the new load.
				if(urlNewString.equals(mUrl)) {
					if (!loadingFinished) {
						redirect = true;
					}
					loadingFinished = false;
				}
				// Any other address, such as a redirect's, is loaded too.
				myWebView.loadUrl(urlNewString);
                // Returning true tells the WebView that the load is handled here, so the explicit
                // loadUrl above is the only load that happens.
                return true;
            }
  
            @Override
            public void onPageStarted(
                    WebView view, String url, Bitmap favicon) {
                
                //Important to reset state to false every time a page is reloaded.
                loadingFinished = false;
            }
            
            // Trace: mUrl starts loading, then mUrl is requested again before it finishes, setting
            // redirect; the next onPageFinished sees redirect, captures nothing and clears it; the
            // onPageFinished after that marks the load finished and captures.
            @Override
            public void onPageFinished(WebView view, String url) {
            	 super.onPageFinished(view, url);
            	
                if(!redirect) {
                    loadingFinished = true;
                } 

                if(loadingFinished && !redirect){

                    // Posted to the view's queue so the capture runs on the UI thread 100 ms after
                    // the finish event.
                    myWebView.postDelayed( new Runnable() {
				        public void run() {
                	    	getBitmapData(myWebView.getDrawingCache(false));
				        }
				    }, 100);
                	
                	// Each zoomOut call zooms out by one step, so 50 calls drive the page toward
                	// its smallest zoom.
                	for(int i=0; i < 50; i++) {
                		myWebView.zoomOut();
                	}
                    
                } else{
                    redirect = false;
                }
            }

		});
		// Set before loading so shouldOverrideUrlLoading compares against this address.
		this.mUrl = url;
		myWebView.loadUrl(url);
	}
	
	/**
	 * Forwards the touch to the WebView, captures again, and returns false every time.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		this.myWebView.dispatchTouchEvent(ev);
		getBitmapData(myWebView.getDrawingCache(false));
		return false;
	}
	
	@Override
	public boolean update() {
	    getBitmapData(myWebView.getDrawingCache(false));
		return true;
	}

	/**
	 * Updates mUrl before loading, so redirect detection compares against the new address; the
	 * loading flags are not reset here.
	 */
	public void loadNewUrl(String newUrl){
		this.mUrl = newUrl;
		this.myWebView.loadUrl(newUrl);
	}
	
}
