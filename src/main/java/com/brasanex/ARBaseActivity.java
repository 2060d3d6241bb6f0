/*
 * Runs an augmented-reality camera screen. It loads three native libraries, then steps a
 * string-named state machine through startup: app setup, QCAR initialization on a background task,
 * tracker creation, overlay and GL view creation, file downloads, tracker data loading and camera
 * start. Native code announces scenes through setAsset into vScenes. Each scene holds a web map
 * and an audio player, and may hold a web view and a video. Tap, swipe and button handlers ask the
 * native wrapper which scene is active and drive those assets and the overlay menu. Lifecycle
 * callbacks pause and resume the GL view, camera and videos, and onDestroy tears down native state
 * under mShutdownLock, which both init tasks hold while they run.
 */
package com.brasanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brasanex.asset.ARAudioPlayer;
import com.brasanex.asset.ARScene;
import com.brasanex.asset.ARVideoAsset;
import com.brasanex.asset.ARWebMapAsset;
import com.brasanex.asset.ARWebViewAsset;
import com.brasanex.openGL.ARGLView;
import com.brasanex.openGL.ARRenderer;
import com.brasanex.util.ARInfo;
import com.brasanex.util.ARLog;
import com.brasanex.util.deviceParam;
import com.brasanex.util.myGestureDetector;
import com.brasanex.video.FullscreenPlayback;
import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Expects an ARInfo parcelable under the "PARAMS" intent extra. onCreate reads it first, and
 * almost every later step dereferences it for the package name used in resource lookups. If the
 * activity is launched without that extra, the field is null and onCreate throws when it loads the
 * animations.
 */
public class ARBaseActivity extends Activity {
	
	/**
	 * Last local file name passed to loadAsset or loadFile. Each call overwrites it, so with local
	 * markers it ends up holding the marker .xml name once the download task finishes.
	 */
	public String mAssetFilename;
	/**
	 * Launch parameters set once in onCreate: package name for resource lookup, download URLs and
	 * local names, app folder name, cloud keys, the remote-marker and select-mode flags, and
	 * custom metadata.
	 */
	public ARInfo _Act_Params;

	private Animation animUp;
	private Animation animDown;

	/**
	 * Fed from onTouchEvent. onCreate installs the double-tap and single-tap callbacks on it, and
	 * its other gestures go to the listener stored in mSimpleListener.
	 */
	public GestureDetector mGestureDetector;
	
	/**
	 * Bridge to native tracking code. It is created in onCreate before setUpStateMachine, because
	 * the state callbacks and nearly every touch and button handler call it.
	 */
	public ARNativeWrapper mNativeWrapper;

	/**
	 * mGlView and mRenderer stay null until APPSTATUS_INIT_APP_AR runs initApplicationAR. onResume
	 * and onPause check mGlView for null, but setAsset with a video id and the tap handlers use
	 * mRenderer directly, so those must come later.
	 */
	public ARGLView mGlView;
	public ARRenderer mRenderer;
	deviceParam _myDeviceParams;

	//ARUILayout instance
	public RelativeLayout mUILayout;

	//Loading dialog
	public RelativeLayout mLoadingDialogContainer;

	//Holds screen dimensions
	public int mScreenWidth = 0;
	/**
	 * Both values are refreshed by storeScreenDimensions in initApplication,
	 * onConfigurationChanged and updateRenderView, then passed to native init and to the renderer.
	 */
	public int mScreenHeight = 0;

	//Stores screen orientation to handle orientation changes
	public int mLastScreenRotation = -1;

	// Marks the screen rotation as unknown so that the render view gets updated
	public static final int INVALID_SCREEN_ROTATION = -1;

	// Constants for Hiding/Showing Loading dialog
	 static final int HIDE_LOADING_DIALOG = 0;
	 /**
	  * Used as Message.what for loadingDialogHandler; its handleMessage ignores any other value.
	  */
	 static final int SHOW_LOADING_DIALOG = 1;

	//Lock used to synchronize the pausing or destroying the ARBaseActivity
	//with the QCAR initialization and the tracker loading tasks.
	public Object mShutdownLock = new Object();

	//QCAR initialization flags
	public int mQCARFlags = 0;

	// The async tasks to initialize the QCAR SDK
	public InitQCARTask mInitQCARTask;
	/**
	 * Both task fields are kept so onDestroy can cancel a task that has not finished yet and then
	 * drop the reference.
	 */
	public LoadTrackerTask mLoadTrackerTask;

	/**
	 * State names are plain strings, so a mistyped name in updateApplicationStatus or isInState is
	 * not caught at compile time. Each name must match one added in setUpStateMachine.
	 */
	public ARStateMachine mAppStateMachine;
	
	/**
	 * Set in onCreate to a myGestureDetector built with this activity and handed to the
	 * GestureDetector as its listener.
	 */
	public GestureDetector.SimpleOnGestureListener mSimpleListener = null;

	/**
	 * Mirrors the flash state last accepted by activateFlash. onPause switches the flash off in
	 * native code and resets this flag.
	 */
	public boolean mFlash = false;

	/**
	 * True when setFocusMode accepted continuous autofocus, either at camera start or from the
	 * options dialog. The dialog reads it to label and toggle the focus item.
	 */
	public boolean mContAutofocus = false;
	
	/**
	 * Set by onActivityResult for a successful full-screen player result, then cleared at the end
	 * of onResume and onPause. The platform delivers onActivityResult just before onResume, so it
	 * is true only in between.
	 */
	public boolean mReturningFromFullScreen = false;

	/**
	 * Codes passed to setFocusMode. Camera start tries 1 first and falls back to 0 when native
	 * code refuses it.
	 */
	public static final int FOCUS_MODE_NORMAL = 0;
	public static final int FOCUS_MODE_CONTINUOUS_AUTO = 1;
	
	/**
	 * Set true by showMenu whenever it makes a group of controls visible. hidemenu does not change
	 * it.
	 */
	public boolean _ARMenu_On = false;
		

	/**
	 * Shared audio-guide player, created on first use in AR_onToAudioGuide. Taps on a target stop
	 * it by asking it to play "NONE".
	 */
	ARAudioPlayer audiolog_player = null;
	ARWebMapAsset webpage_view = null;
	/**
	 * Scene and object index of the last tapped target, or -1 after a miss or a general-marker
	 * single tap. When _selectedObj is not -1, _selectedScene is also set, because every tap path
	 * assigns both together.
	 */
	int _selectedScene = -1;
	int _selectedObj = -1;
	
	//Multiple scene variables
	public ArrayList<ARScene> vScenes = new ArrayList<ARScene>();

	
	/**
	 * Lets the normal view tree handle the event, then hands the same event to each scene whose
	 * webViewIDX is non-negative, so a page drawn behind the overlay still receives touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		
		// super runs first, so overlay controls see the event before any scene web view does.
		super.dispatchTouchEvent(ev);
		for (int i = 0; i < vScenes.size(); i++) {
			if ( vScenes.get(i).webViewIDX >= 0) {
				vScenes.get(i).webView.dispatchTouchEvent(ev);
			}
		}
		// Reports the event as unconsumed whatever any receiver did.
		return false;
	}


	//Load the dynamic libraries
	static
	{
		// loadLibrary catches load errors and only logs them, so a missing library shows up later
		// as an UnsatisfiedLinkError on the first native call.
		loadLibrary("gnustl_shared");
		loadLibrary("QCAR");
		loadLibrary("BrasaNex");
	}


	/**
	 * Finds a resource id at runtime instead of through a compiled R reference. It loads
	 * packageName + ".R", scans its public nested classes for one named className, and reads the
	 * static int field called name. Example: ("com.x", "id", "loadtext") reads
	 * com.x.R$id.loadtext. On a missing class or field it prints the stack trace and returns 0.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		int id = 0;
		try {
			Class<?>[] classes = Class.forName(packageName + ".R").getClasses(); 
			Class<?> desireClass = null;
			for (int i = 0; i < classes.length; i++) {

				// A nested class name looks like com.x.R$id, so element 1 after splitting on "$"
				// is the inner class name.
				if (classes[i].getName().split("\\$")[1].equals(className)) {

					desireClass = classes[i];

					break;
				}
			}
			// The field is static, so getInt ignores the object passed to it. If no class matched,
			// id stays 0.
			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} 
		
		// Callers pass this straight to findViewById or getString without checking for 0.
		return id;
	}

	/**
	 * Registers a scene that native code announces and ignores a sceneid already present. It
	 * builds the web map and audio player, adds a web view when webid is not -1 and a video when
	 * videoid is not -1, and fetches their URL or video name from the wrapper by scene id. An id
	 * of -1 leaves that asset's index field at its ARScene default.
	 */
	public void setAsset(int sceneid, int webid, int videoid, int num_pages) {
		// The log prints videoid before webid, the reverse of the parameter order.
		ARLog.LOGD( "SetAsset2:"+sceneid+" "+videoid+" "+webid+" ;");

		for (int i = 0; i < vScenes.size(); i++) {
			if (vScenes.get(i).sceneIdx == sceneid) {
				ARLog.LOGD( "SetAsset2: scene previously created");
				return;
			}
		}

		// hidemenu also hides the web map of every scene already registered. It looks up overlay
		// views, so the overlay from initApplicationAR must already be in the content view.
		hidemenu();
		ARScene scn = new ARScene();
		scn.sceneIdx = sceneid;
		// Every scene gets web map index 1.
		scn.webMapIDX = 1;
		scn.webMap = new ARWebMapAsset();
		scn.webMap.init("WebMapPage"+sceneid, "NONE", this, sceneid);
		// The web map attaches to the camera_overlay_layout view, which is found by name in the
		// launch package.
		scn.webMap.create(this, getResourceIdByName(_Act_Params.packageName, "id", "camera_overlay_layout"), "NONE", mNativeWrapper);
		scn.audio = new ARAudioPlayer(this);
	
		//create the web view of the scene
		if (webid != -1) {
			scn.webViewIDX = webid;
			scn.webView = new ARWebViewAsset();
			// The same URL seeds both init and create, so the web view starts on the scene's first
			// page.
			String url = mNativeWrapper.checkSceneObjectUrl(sceneid);
			scn.webView.init("WebViewPage"+sceneid, url, this, sceneid);
			scn.webView.create(this, sceneid, getResourceIdByName(_Act_Params.packageName, "id", "camera_overlay_layout"), url, mNativeWrapper);
			scn.webView.numPages = num_pages;
		}
	
		//create the video of the scene
		if (videoid != -1) {
			
			scn.videoIDX = videoid;
			scn.video = new ARVideoAsset();
			
			String video = mNativeWrapper.checkSceneObjectVideo(sceneid);
			// txt is the renderer's video texture id for this scene. It is set on the video again
			// right after init, before the surface is created.
			int txt = mRenderer.getVideoTextureID(sceneid);
			scn.video.init("VideoPage"+sceneid, video, this, sceneid, txt);
			
			scn.video.setGLTexture(mRenderer.getVideoTextureID(sceneid));
			
			// Created last, once the texture id is in place.
			scn.video.createVideoSurface();
			

		}
	
		// The scene is added only after all its assets are built.
		vScenes.add(scn);
		ARLog.LOGD("End SetAsset2:"+sceneid+" "+videoid+" "+webid+" ;");

	}
	

	//! Native library (.so) loader
	public static boolean loadLibrary(String nLibName)
	{
		try
		{
			System.loadLibrary(nLibName);
			ARLog.LOGI("Native library lib" + nLibName + ".so loaded");
			return true;
		}
		catch (UnsatisfiedLinkError ulE)
		{
			ARLog.LOGE("The library lib" + nLibName + ".so could not be loaded");
		}
		catch (SecurityException sE)
		{
			ARLog.LOGE("The library lib" + nLibName + ".so was not allowed to be loaded");
		}

		// Reached on either error. The static block ignores the return value.
		return false;
	}

	/**
	 * Reads the pixel size of the default display in its current rotation, so width and height
	 * swap when the device turns. Callers read the two fields right after calling it.
	 */
	private void storeScreenDimensions()
	{
		//Query display dimensions:
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	/** Static Handler class used to safely show and hide the loading indicator */
	static class LoadingDialogHandler extends Handler
	{
		/** Weak reference to safely access related ARBaseActivity */
		private final WeakReference<ARBaseActivity> mArBaseActivity;

		/**
		 * Holds the activity weakly, so a queued message does not keep a finished activity alive.
		 * The default Handler constructor binds to the Looper of the thread building the activity
		 * (the main thread), so messages sent from any thread are handled on the UI thread.
		 */
		LoadingDialogHandler(ARBaseActivity baseactivity)
		{
			mArBaseActivity = new WeakReference<ARBaseActivity>(baseactivity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Null once the activity has been collected; the message is then dropped.
			ARBaseActivity baseactivity = mArBaseActivity.get();
			if (baseactivity != null)
			{
				if (msg.what == SHOW_LOADING_DIALOG)
				{
					// mLoadingDialogContainer is null until initApplicationAR inflates the
					// overlay, and the first message is sent only after that.
					baseactivity.mLoadingDialogContainer.setVisibility(View.VISIBLE);
				}
				else if (msg.what == HIDE_LOADING_DIALOG)
				{
					baseactivity.mLoadingDialogContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	/** An handler to safely Hide or Show the loading indicator */
	private Handler loadingDialogHandler = new LoadingDialogHandler(this);

	/** Called when the activity first starts or needs to be recreated after
	 * resuming the application or a configuration change. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// _Act_Params must be read before anything that looks up resources by name.
		_Act_Params = (ARInfo) this.getIntent().getParcelableExtra("PARAMS"); 
		_myDeviceParams = new deviceParam(this);
		// The wrapper must exist before setUpStateMachine, because its states call it and the
		// gesture callbacks query it.
		mAppStateMachine = new ARStateMachine();
		mNativeWrapper = new ARNativeWrapper(this);
		setUpStateMachine();
		
		ARLog.LOGD( "ImageTargets::onCreate");
		super.onCreate(savedInstanceState);

		// Query the QCAR initialization flags:
		mQCARFlags = getInitializationFlags();

		//Init Gesture Detectors
		mSimpleListener = new myGestureDetector(this);
		// The detector gets the application context, while the listener built above keeps this
		// activity.
		mGestureDetector = new GestureDetector(getApplicationContext(), mSimpleListener);
		
		// Double tap: a hit on a scene's video starts it with play(true), and a hit on its web
		// view opens the web view's URL in an external viewer. Any other hit only records the
		// selection, and a miss clears the selection and hides the menu.
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			public boolean onDoubleTapEvent(MotionEvent event) {
				// Returning false leaves the follow-up events of the double tap unhandled.
				return false;
			}
			
			public boolean onDoubleTap(MotionEvent event) {
				// res[0] is a scene number and res[1] an object number within it, each -1 for
				// none. res[0] is used directly as a position in vScenes, so scene numbers from
				// native code must match list positions.
				int[] res = mNativeWrapper.isDoubleTapOnScreenInsideTarget(event.getX(), event.getY());
				if (res[0] != -1) {
					//We touched a VALID TARGET..


						//1) STOP THE AUDIO
					if (audiolog_player != null) {
						// "NONE" stops the audio guide, the same as any target touch.
						audiolog_player.playAudio("NONE");//simulate a touch on screen 
					}
					_selectedScene = res[0];
					_selectedObj = res[1];
					// res[1] is -1 on the general marker, which is neither the video nor the web view
					if (res[1] != -1 && res[1] == vScenes.get(res[0]).videoIDX) {
						vScenes.get(res[0]).video.play(true);
					} else if (res[1] != -1 && res[1] == vScenes.get(res[0]).webViewIDX) {
						//open a standard android webview 
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(vScenes.get(res[0]).webView.mUrl));
						// Request code 2 is matched in onActivityResult, which only logs the
						// lastUrl extra.
						startActivityForResult(i, 2);	
					}
							
				} else {
					_selectedScene = -1;
					_selectedObj = -1;
					hidemenu();
				}
				return true;
			}
			
			// The detector fires this only after ruling out a double tap. A miss resets every web
			// map and the selection. A hit on an object selects it and shows the menu, and a hit
			// on the general marker resets that scene's audio and web map.
			public boolean onSingleTapConfirmed(MotionEvent event) {
				int[] res = mNativeWrapper.isTapOnScreenInsideTarget(event.getX(), event.getY());
				if (res[0] == -1) {
					for (int i=0;i<vScenes.size();i++) {
						// "NONE" is the reset value used for web maps and audio players
						// throughout.
						vScenes.get(i).webMap.setUrl("NONE");
					}
					_selectedScene = -1;
					_selectedObj = -1;
					hidemenu();
					//invisible map
				} else  {
					//We touched a VALID TARGET..
										
					//1) STOP THE AUDIO
					if (audiolog_player != null) {
						 audiolog_player.playAudio("NONE");//simulate a touch on screen 
					}
					if (res[1] != -1 ) {
						//We Touched a Marker Object builts in AR or Daughter marker
						_selectedScene = res[0];
						_selectedObj = res[1];
						// Video object: rebind the texture, start playback with play(false), sync
						// the pause toggle with the real playing state, then show the menu.
						if (res[1] == vScenes.get(res[0]).videoIDX) {
							//remove texture from video just in case
							vScenes.get(res[0]).video.setGLTexture(mRenderer.getVideoTextureID(vScenes.get(res[0]).sceneIdx));
							//Popup button menu for Video Controller
							vScenes.get(res[0]).video.play(false);
							// The toggle is checked while the video plays, and AR_onPause reads
							// checked as play.
							ToggleButton b = (ToggleButton)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arpausebutton"));
							b.setChecked(vScenes.get(res[0]).video.isVideoPlaying());	
							showMenu(false);
						} else {
							if ( res[1] == vScenes.get(res[0]).webViewIDX ) {						
								showMenu(false);
							} else {
								showMenu(true);
							}
						}
					} else {
						//We Touched a General Marker: Show WebMap if available... if not nothing
						vScenes.get(res[0]).audio.playAudio("NONE");
						// A general-marker tap clears the selection and hides the menu, so menu
						// buttons that need a selected object do nothing afterwards.
						vScenes.get(res[0]).webMap.setUrl("NONE");
						_selectedScene = -1;
						_selectedObj = -1;
						hidemenu();
						

					}
				}
				 return true;
			}
			
			
			
		});
		
	
		
		animUp = AnimationUtils.loadAnimation(this,getResourceIdByName(_Act_Params.packageName, "anim", "anim_left_on"));
        animDown = AnimationUtils.loadAnimation(this,getResourceIdByName(_Act_Params.packageName, "anim", "anim_left_off"));
       
        // Names the first startup state. Its execute runs initApplication and then requests
        // APPSTATUS_INIT_QCAR; the later steps continue from async task callbacks.
        mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_APP");


	
	}

	/**
	 * Maps the GL ES version that native code reports to a QCAR flag value: 1 when native says 1,
	 * and 2 for any other answer. The result goes both to QCAR.setInitParameters and to the GL
	 * view's init.
	 */
	private int getInitializationFlags()
	{
		int flags;
		if (mNativeWrapper.getOpenGlEsVersionNative() == 1)
		{
			flags = 1;
		}
		else
		{
			flags = 2;
		}

		return flags;
	}

	/** Called when the activity will start interacting with the user.*/
	@Override
	protected void onResume()
	{
		// QCAR resumes before any camera state change. The camera restarts only when a previous
		// onPause stopped it, so a resume during startup leaves the state machine alone.
		ARLog.LOGD( "ImageTargets::onResume");
		super.onResume();

		// QCAR-specific resume operation
		QCAR.onResume();

		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_STOPPED"))
		{
			mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_RUNNING");
		}

		// Reactivate the OpenGL ES view
		if (mGlView != null)
		{
			// The GL view is null until startup reaches APPSTATUS_INIT_APP_AR.
			mGlView.setVisibility(View.VISIBLE);
			mGlView.onResume();
		}
		
		for (int i=0;i<vScenes.size();i++) {
			if ( vScenes.get(i).videoIDX >= 0) {
				// Each scene that owns a video gets requestLoad after coming back.
				vScenes.get(i).video.requestLoad();
			}
		}
		
		
		// Cleared here, after onActivityResult has already run for the same return.
		mReturningFromFullScreen = false;
	}
	
	/**
	 * Request 1 is the full-screen player started from AR_onToVideo. Its result carries movieName,
	 * currentSeekPosition and playing, and each scene video that reports it plays that movie is
	 * restored to that position and state. Request 2 is the external URL viewer from the double
	 * tap, whose lastUrl is only logged. Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		   		 
		/*************************************************************************
		*
		*  RIPRISTINA STATO MAIN ACTIVITY AL RITORNO DALLA FULLSCREEN
		*
		*************************************************************************/
		if (requestCode == 1) {
	        if (resultCode == RESULT_OK) {
	            String movieBeingPlayed = data.getStringExtra("movieName");
	            mReturningFromFullScreen = true;
	     
	            for( int i=0;i<vScenes.size();i++) {
		            if ( vScenes.get(i).videoIDX >= 0) {  
		            	
			            if ( vScenes.get(i).video.isPlayingMovie(movieBeingPlayed) )
			            {
			                // Defaults to position 0 and not playing when the extras are missing.
			                int SeekPosition = data.getIntExtra("currentSeekPosition", 0);
			                boolean WasPlaying = data.getBooleanExtra("playing", false);
			                vScenes.get(i).video.setData(SeekPosition, WasPlaying);
			            }
		            }
	            }
	        }
		}
		 if (requestCode == 2) {
		        if (resultCode == RESULT_OK) {
		            String lastURL = data.getStringExtra("lastUrl");
		            ARLog.LOGD(lastURL);
		        }
	    	}
	}	
	/** Tells native code whether the activity is in portrait or landscape mode. */
	private void updateActivityOrientation()
	{
		// An undefined orientation leaves isPortrait false, so native code is told landscape.
		Configuration config = getResources().getConfiguration();

		boolean isPortrait = false;

		switch (config.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			isPortrait = true;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			isPortrait = false;
			break;
		case Configuration.ORIENTATION_UNDEFINED:
		default:
			break;
		}

		// Logged before being passed on, so the log shows what native code was told.
		ARLog.LOGD("Activity is in " + (isPortrait ? "PORTRAIT" : "LANDSCAPE"));

		// Store the orientation information for the native QCAR
		mNativeWrapper.setActivityPortraitMode(isPortrait);
	}


	/**
	 * Pushes the screen size and device angle to the renderer and a new projection matrix to
	 * native code. It does this only when the display rotation differs from the last applied one
	 * and the camera is running. Otherwise mLastScreenRotation stays unchanged and a later call
	 * tries again. Example: after onConfigurationChanged sets it to -1, any rotation from 0 to 3
	 * differs, so the next call refreshes.
	 */
	public void updateRenderView()
	{
		int currentScreenRotation = getWindowManager().getDefaultDisplay().getRotation();
		if (currentScreenRotation != mLastScreenRotation)
		{
			// Set the viewport size and projection matrix to the QCAR SDK
			if (QCAR.isInitialized() && mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
			{
				ARLog.LOGD("ImageTargets::updateRenderView");
				
				storeScreenDimensions();
				

				// The angle comes from deviceParam, not from the display rotation read above.
				int angle = deviceParam.getDeviceOrientation();

				mRenderer.updateRendering(mScreenWidth, mScreenHeight, angle);
				mNativeWrapper.setProjectionMatrix();

				// Recorded only after a successful refresh, so a call made before the camera runs
				// does not suppress later ones.
				mLastScreenRotation = currentScreenRotation;
			}
		}
	}



	/** Called when configuration changes have occurred. */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// The platform calls this instead of recreating the activity only for changes the manifest
		// declares. It refreshes the native orientation flag and the stored size, then forces the
		// next updateRenderView to redo its work.
		ARLog.LOGD("ImageTargets::onConfigurationChanged");
		super.onConfigurationChanged(config);

		updateActivityOrientation();

		storeScreenDimensions();
		
		// -1 never equals a real display rotation, so the comparison in updateRenderView is sure
		// to pass.
		mLastScreenRotation = INVALID_SCREEN_ROTATION;
	}


	//Called when the system is about to start resuming a previous activity.
	@Override
	protected void onPause()
	{
		// Order: hide and pause the GL view, move the camera state to CAMERA_STOPPED (whose
		// execute stops the camera), switch the flash off in both the flag and native code, pause
		// videos of active scenes, and pause QCAR last.
		ARLog.LOGD("ImageTargets::onPause");
		super.onPause();

		if (mGlView != null)
		{
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		}

		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
		{
			mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_STOPPED");
		}

		//Turn off the flash
		if (mFlash)
		{
			mFlash = false;
			mNativeWrapper.activateFlash(mFlash);
			
		}
		for (int i=0;i<vScenes.size();i++) {
			
			// Only scenes that native code reports as active have their video paused; the others
			// are left as they are.
			if ( vScenes.get(i).videoIDX >= 0 && mNativeWrapper.isActive(vScenes.get(i).sceneIdx)
	            	&&vScenes.get(i).videoIDX >= 0){
				vScenes.get(i).video.pause();
			}

			
		}

		mReturningFromFullScreen = false;
		QCAR.onPause();
	}


	//The final call you receive before your activity is destroyed.
	@Override
	protected void onDestroy()
	{
		// Releases scene assets, cancels unfinished init tasks, and then, under mShutdownLock,
		// deinitializes native app state, then the local marker data or cloud recognition
		// (matching how LoadTrackerTask loaded it), then the tracker and QCAR. The lock makes this
		// teardown wait for a task still inside its own synchronized block.
		ARLog.LOGD( "ImageTargets::onDestroy");
		super.onDestroy();

		//Removing views
		for (int i=0;i<vScenes.size();i++) {
			if ( vScenes.get(i).videoIDX >= 0) {
	
				vScenes.get(i).video.close();
				}
			if ( vScenes.get(i).webViewIDX >= 0) {
				vScenes.get(i).webView.close();
			}
			vScenes.get(i).webMap.close();
			vScenes.get(i).audio.stop();
		}
	

		//Cancel potentially running tasks
		if (mInitQCARTask != null && mInitQCARTask.getStatus() != InitQCARTask.Status.FINISHED)
		{
			// cancel(true) interrupts the worker, but a task blocked inside QCAR.init keeps the
			// lock until that call returns. InitQCARTask checks isCancelled only between steps.
			mInitQCARTask.cancel(true);
			mInitQCARTask = null;
		}

		if (mLoadTrackerTask != null && mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED)
		{
			mLoadTrackerTask.cancel(true);
			mLoadTrackerTask = null;
		}

		//Ensure that all asynchronous operations to initialize QCAR and loading the tracker datasets
		//do not overlap:
		synchronized (mShutdownLock)
		{
			// Runs after the task cancels above and is guarded by the same lock the tasks hold, so
			// it does not interleave with init or loading.
			mNativeWrapper.deinitApplicationNative();

			//Destroy tracker data properly
			if (!_Act_Params.remote_markers) {
				mNativeWrapper.destroyTrackerData();
			} else {
				mNativeWrapper.deinitCloudReco();
			}

			mNativeWrapper.deinitTracker();

			//Deinitialize QCAR SDK
			QCAR.deinit();
		}

		System.gc();
	}

	//! Sets up the ARStateMachine with all possible AppStatus values
	//- Important we add in correct order: Order of added AppStatusItems
	//defines order of iteration when traversing state machine
	private void setUpStateMachine()
	{
		// Each state is a local class that sets Name and ID in its constructor and may override
		// execute. IDs run from -1 to 7 in the order added. The startup path is INIT_APP,
		// INIT_QCAR (task), INIT_TRACKER, INIT_APP_AR (download task), LOAD_TRACKER (task),
		// INITED, then CAMERA_RUNNING.
		class ARStateUNINITED extends ARState
		{
			ARStateUNINITED()
			{
				Name = "APPSTATUS_UNINITED";
				ID = -1;
			}
		}

		// UNINITED defines no execute of its own and is the state set at the end of this method.
		mAppStateMachine.add(new ARStateUNINITED());

		class ARStateINITAPP extends ARState
		{
			ARStateINITAPP()
			{
				Name = "APPSTATUS_INIT_APP";
				ID = 0;
			}

			public void execute()
			{
				//Initialize device parameters
				initApplication();
				// Moves straight on. The QCAR state starts InitQCARTask, whose onPostExecute
				// requests INIT_TRACKER on success.
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_QCAR");
			}
		}

		mAppStateMachine.add(new ARStateINITAPP());

		class ARStateINITQCAR extends ARState
		{
			ARStateINITQCAR()
			{
				Name = "APPSTATUS_INIT_QCAR";
				ID = 1;
			}

			public void execute()
			{
				//Initialize the QCAR and start the initialization of the camera
				try {
					mInitQCARTask = new InitQCARTask();
					// Any exception from building or starting the task is only logged, and startup
					// then stays in this state.
					mInitQCARTask.execute();
				}
				catch(Exception e) {
					ARLog.LOGE("Initializing QCAR SDK failed");
				}
			}
		}

		mAppStateMachine.add(new ARStateINITQCAR());

		class ARStateINITTRACKER extends ARState
		{
			ARStateINITTRACKER()
			{
				Name = "APPSTATUS_INIT_TRACKER";
				ID = 2;
			}

			public void execute()
			{
				// A result of 0 or less leaves startup in INIT_TRACKER with no message to the
				// user.
				if (mNativeWrapper.initTracker() > 0)
				{
					mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_APP_AR");
				}
			}
		}

		mAppStateMachine.add(new ARStateINITTRACKER());

		class ARStateINITAPPAR extends ARState
		{
			ARStateINITAPPAR()
			{
				Name = "APPSTATUS_INIT_APP_AR";
				ID = 3;
			}

			public void execute()
			{
				// initApplicationAR does not change state itself. Its download task requests
				// LOAD_TRACKER when done.
				initApplicationAR();
			}
		}

		mAppStateMachine.add(new ARStateINITAPPAR());

		class ARStateLOADTRACKER extends ARState
		{
			ARStateLOADTRACKER()
			{
				Name = "APPSTATUS_LOAD_TRACKER";
				ID = 4;
			}

			public void execute()
			{
				//Loading tracker configuration:
				try {
					// On success LoadTrackerTask requests INITED from its onPostExecute; on
					// failure it shows a dialog that exits.
					mLoadTrackerTask = new LoadTrackerTask();
					mLoadTrackerTask.execute();
				}
				catch(Exception e) {
					ARLog.LOGE("Loading tracking data set failed");
				}
			}
		}

		mAppStateMachine.add(new ARStateLOADTRACKER());

		class ARStateAPPINITED extends ARState
		{
			ARStateAPPINITED()
			{
				Name = "APPSTATUS_INITED";
				ID = 5;
			}

			public void execute()
			{
				//Free memory before starting the AR view
				System.gc();
				
				// Native code is told that init has finished, then the renderer is marked active
				// before its view joins the hierarchy.
				mNativeWrapper.onQCARInitializedNative();

				mRenderer.mIsActive = true;
				
				//Add the OpenGL ES view to the hierarchy
				addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				//Sets the UILayout to be drawn in front of the camera
				mUILayout.bringToFront();

				// Camera start is itself a state, and onResume reuses it after a pause.
				mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_RUNNING");
			}
		}

		mAppStateMachine.add(new ARStateAPPINITED());

		class ARStateCAMERASTOPPED extends ARState
		{
			ARStateCAMERASTOPPED()
			{
				Name = "APPSTATUS_CAMERA_STOPPED";
				ID = 6;
			}

			public void execute()
			{
				// Entered from onPause when the camera was running.
				mNativeWrapper.stopCamera();
			}
		}

		mAppStateMachine.add(new ARStateCAMERASTOPPED());

		class ARStateCAMERARUNNING extends ARState
		{
			ARStateCAMERARUNNING()
			{
				Name = "APPSTATUS_CAMERA_RUNNING";
				ID = 7;
			}

			public void execute()
			{
				// Starts the camera and hides the loading panel through the handler. It then makes
				// the overlay see-through and tries continuous autofocus, falling back to normal
				// focus and recording which one took.
				mNativeWrapper.startCamera();
				
				loadingDialogHandler.sendEmptyMessage(HIDE_LOADING_DIALOG);
				
				// The overlay was black during loading (set in initApplicationAR); transparent
				// lets the camera image show through.
				mUILayout.setBackgroundColor(Color.TRANSPARENT);
				
				if (!mNativeWrapper.setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO))
				{
					mContAutofocus = false;
					mNativeWrapper.setFocusMode(FOCUS_MODE_NORMAL);
				}
				else
				{
					mContAutofocus = true;
				}
			}
		}

		mAppStateMachine.add(new ARStateCAMERARUNNING());
		
		// Sets the start state. Nothing moves until onCreate requests APPSTATUS_INIT_APP.
		mAppStateMachine.updateApplicationStatus("APPSTATUS_UNINITED");
	}

	/** Sets the screen orientation, stores the screen dimensions and keeps the screen on */
	private void initApplication()
	{
		// screenOrientation starts as SENSOR, so the branch below runs. It looks up FULL_SENSOR by
		// reflection because that constant exists only on newer API levels, and keeps SENSOR when
		// the field is absent.
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		
		// Choose Screen Orientation
		if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			try{
				Field sensorOrientation = ActivityInfo.class.getField("SCREEN_ORIENTATION_FULL_SENSOR");
				screenOrientation = sensorOrientation.getInt(null);
			} 
			catch (NoSuchFieldException e) {
				// Ignore: keep the sensor orientation
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		setRequestedOrientation(screenOrientation);

		updateActivityOrientation();

		storeScreenDimensions();
		// Keeps the display on while this window is shown.
		getWindow().setFlags(
			      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		
	}

	// Initialize application GUI elements that are multi-view related:
	// - Start and stop camera are called from onResume and onPause
	private void initApplicationAR()
	{
			
		//Pass display dimensions to native code:
		mNativeWrapper.initApplicationNative(mScreenWidth, mScreenHeight);

		//Create OpenGL ES view:
		int depthSize = 16;
		int stencilSize = 0;
		// QCAR reports whether the GL surface needs an alpha channel. Depth 16 and stencil 0 go
		// into the GL config.
		boolean translucent = QCAR.requiresAlpha();

		mGlView = new ARGLView(this);
		// mQCARFlags was set in onCreate from the native GL ES version.
		mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);

		mRenderer = new ARRenderer();
		// The renderer gets its activity reference before it is attached to the view.
		mRenderer.mActivity = this;
		
		mGlView.setRenderer(mRenderer);
	
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with no parent, then added as extra content below. APPSTATUS_INITED later adds
		// the GL view and brings this layout back in front of it.
		mUILayout = (RelativeLayout) inflater.inflate(getResourceIdByName(_Act_Params.packageName, "layout", "camera_overlay"), null, false); 

		mUILayout.setVisibility(View.VISIBLE);
		// Black until camera start makes it transparent, so nothing behind shows during loading.
		mUILayout.setBackgroundColor(Color.BLACK);

		//Gets a reference to the loading dialog container
		mLoadingDialogContainer = (RelativeLayout) mUILayout.findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "camera_overlay_layout2"));
		
		//Shows the loading indicator at startup
		loadingDialogHandler.sendEmptyMessage(SHOW_LOADING_DIALOG);
		
		// Adds the inflated layout to the view
		addContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Cloud keys are passed only for remote markers. The same flag chooses between local data
		// files and cloud recognition in the download task, LoadTrackerTask and onDestroy.
		if (_Act_Params.remote_markers) {
			mNativeWrapper.setDatabaseKeys(_Act_Params.access_key, _Act_Params.secret_key);
		}
		// Select mode only relabels the exit button. AR_onExitButton returns the tapped object id
		// in both modes.
		if (_Act_Params.selectMode) {
			Button b = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "exitbutton"));
			b.setText(getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "select")));
			
		}
		//Set the custom metadata
		Set<String> meta_keys = _Act_Params.customMetadata.keySet();
		// Each custom metadata key and value pair is handed to native code one at a time.
		Iterator<String> iterator = meta_keys.iterator();
		while (iterator.hasNext()){
		     String setElement = iterator.next();
		     String metaElement = _Act_Params.customMetadata.get(setElement);
		     mNativeWrapper.addMetadata(setElement, metaElement);
		   
		}
		
		// The label shows the download text while the task below runs, then onPostExecute switches
		// it to the loading text.
		TextView tv = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "loadtext"));
   		String txt  = getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "downloadtext"));
   		tv.setText(txt);
		
   		// Downloads the asset and marker files, then loads the tracker
   		class RetreiveFileTask extends AsyncTask<Void, Void, Integer> {
   			
   			/**
   			 * Runs on the UI thread after the downloads, updates the label, and requests
   			 * LOAD_TRACKER.
   			 */
   			@Override
   			protected void onPostExecute(Integer param)
   			{
   				TextView tv = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "loadtext"));
   				String txt  = getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "loadingtext"));
   				tv.setText(txt);
   				mAppStateMachine.updateApplicationStatus("APPSTATUS_LOAD_TRACKER");
   			}
   			@Override
			protected Integer doInBackground(Void... params) {
   		
   				// Runs off the UI thread. It fetches the asset file first, then, for local
   				// markers, the .dat and .xml files that share one base name. Each loader keeps an
   				// existing local file whose size matches the server's and falls back to a local
   				// copy when the network fails.
   				loadAsset(_Act_Params.AssetFile_REMOTE_URL,_Act_Params.AssetFile_LOCAL_PATH);
   				if (!_Act_Params.remote_markers) {
   					loadFile(_Act_Params.fileMarkerDatabase_REMOTE_URL+".dat",_Act_Params.fileMarkerDatabase_LOCAL_PATH+".dat");
   					loadFile(_Act_Params.fileMarkerDatabase_REMOTE_URL+".xml",_Act_Params.fileMarkerDatabase_LOCAL_PATH+".xml");
   				}
   				return 1;
   			}
  
   			}
   		RetreiveFileTask sensedownload = new RetreiveFileTask();
   		sensedownload.execute();
   		
   				
	}

	/** Handle events when user clicks menu:
	 * Present options dialog when settings option is selected. */

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// MENU opens the camera options, BACK is consumed, and other keys get the default
		// handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			showCameraOptionsDialog();
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true without calling super skips the default back handling on key-up, so
			// BACK does not close the activity here.
			result = true;
		} else result = super.onKeyUp(keyCode, event);
		
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		// Touches that no child view consumed reach the gesture detector here.
		return mGestureDetector.onTouchEvent(event); 
	}
	
	/** Creates and shows a dialog used to present a set of configurable settings to the
	 * user. */
	private void showCameraOptionsDialog()
	{
		// Only once the camera runs: the options act on it
		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
		{
			// Shows the options using a dialog
			CharSequence[] items = {
					getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_flash_on")),
					getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_contAutofocus_off"))
			};

			// Each item label names the action it would take: "flash off" while the flash is on,
			// and the reverse.
			if (mFlash)
			{
				items[0] = getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_flash_off"));
			}
			else
			{
				items[0] = getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_flash_on"));
			}

			if (mContAutofocus)
			{
				items[1] = getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_contAutofocus_off"));
			}
			else
			{
				items[1] = getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_contAutofocus_on"));
			}

			AlertDialog.Builder cameraOptionsDialogBuilder = new AlertDialog.Builder(ARBaseActivity.this);
			cameraOptionsDialogBuilder.setTitle(getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "menu_camera_title")));
			cameraOptionsDialogBuilder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Item 0 toggles the flash and item 1 toggles the focus mode. A flag changes
					// only when native code reports success; otherwise a toast reports the
					// failure.
					if (item == 0)
					{
						if (mNativeWrapper.activateFlash(!mFlash))
						{
							mFlash = !mFlash;
						}
						else
						{
							Toast.makeText(ARBaseActivity.this, "Unable to turn " + (mFlash ? "off" : "on") + " flash",
							Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
					else if (item == 1)
					{
						if (mContAutofocus)
						{
							if (mNativeWrapper.setFocusMode(FOCUS_MODE_NORMAL))
							{
								mContAutofocus = false;
							}
							else
							{
								Toast.makeText(ARBaseActivity.this, "Unable to deactivate Continuous Auto-Focus",
								Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							if (mNativeWrapper.setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO))
							{
								mContAutofocus = true;
							}
							else
							{
								Toast.makeText(ARBaseActivity.this, "Unable to activate Continuous Auto-Focus",
								Toast.LENGTH_SHORT).show();
							}
						}
						dialog.dismiss();
					}
				}
			});
			cameraOptionsDialogBuilder.create().show();
		}
	}


	//An async task to initialize QCAR asynchronously.
	private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
	{
		//Initialize with invalid value:
		private int mProgressValue = -1;

		// Initialize QCAR SDK in background thread:
		@Override
		protected Boolean doInBackground(Void... params) 
		{ 
			// Prevent the onDestroy() method to overlap with initialization:
			synchronized (mShutdownLock)
			{
				// Holds mShutdownLock for the whole init, so onDestroy's native teardown waits
				// until it ends.
				QCAR.setInitParameters(ARBaseActivity.this, mQCARFlags);

				// Each QCAR.init call finishes one step and returns progress from 0 to 100, or a
				// negative error. Example: returns of 30, 60 and 100 end the loop at 100; a return
				// of -2 ends it at once with -2.
				do
				{
					// QCAR.init() blocks until an initialization step is
					//complete, then it proceeds to the next step and reports progress in percents (0 - 100)
					mProgressValue = QCAR.init();

					// Publishing progress value triggers onProgressUpdate method call
					publishProgress(mProgressValue);

					// Stop when cancelled, failed or complete
				}
				while (!isCancelled() && mProgressValue >= 0 && mProgressValue < 100);

				// True for any positive last value. onPostExecute reads mProgressValue again to
				// choose the error text.
				return (mProgressValue > 0);
			}
		}

	
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			
			if (result)
			{
				ARLog.LOGD("InitQCARTask::onPostExecute: QCAR initialization successful");

				mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_TRACKER");
			}
			else
			{
				//Create dialog box for display error:
				AlertDialog dialogError = new AlertDialog.Builder(ARBaseActivity.this).create();
				// Any init failure offers only a Close button, which ends the process with exit
				// code 1.
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//Exiting application
							System.exit(1);
						}
					});

				String logMessage;

				// -2 means that the device is not supported
				if (mProgressValue == -2)
				{
					logMessage = "Failed to initialize QCAR because this device is not supported.";
				}
				else
				{
					logMessage = "Failed to initialize QCAR.";
				}

				ARLog.LOGE("InitQCARTask::onPostExecute: " + logMessage + " Exiting.");

				//Show dialog box with error message:
				dialogError.setMessage(logMessage);
				dialogError.show();
			}
		}
	}

	//An async task to load the tracker data asynchronously.
	private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
	{ 
		//Load the tracker data set in background thread:
		@Override
		protected Boolean doInBackground(Void... params)
		{
			//Prevent the onDestroy() method to overlap:
			synchronized (mShutdownLock)
			{
				// Local markers load the .xml from the app folder on external storage, the same
				// path loadFile wrote. Remote markers start cloud recognition instead. Native
				// results above 0 count as success.
				Boolean result;
				if (!_Act_Params.remote_markers) {
					File SDCardRoot = Environment.getExternalStorageDirectory();
					File Directory = new File(SDCardRoot, _Act_Params.APPNAME);
					File file = new File(Directory, _Act_Params.fileMarkerDatabase_LOCAL_PATH+".xml");
					result = (mNativeWrapper.loadTrackerData(file.getAbsolutePath()) > 0);
				} else {
					result = (mNativeWrapper.initCloudReco() > 0);
				}
				
				return result;
			}
		}

		
		//Called after the background initialization has been performed:
		@Override
		protected void onPostExecute(Boolean result)
		{
			ARLog.LOGD("LoadTrackerTask::onPostExecute: execution " + (result.booleanValue() ? "successful" : "failed"));

			if (result.booleanValue())
			{
				// Success requests INITED, which adds the GL view and starts the camera. Failure
				// shows a Close dialog that exits the process.
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INITED");
			}
			else
			{
				//Create dialog box for display error:
				AlertDialog dialogError = new AlertDialog.Builder(ARBaseActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						//Exiting application
						System.exit(1);
					}
				});

				dialogError.setMessage("Failed to load tracker data.");
				dialogError.show();
			}
		}
	}

	
	/**
	 * Called from the download loops on the worker thread, so the label change is posted to the UI
	 * thread. The values are final so the Runnable can capture them.
	 */
	public void updateProgress(final int downloadedSize, final int totalSize, final String name) {

		final String fname = name;
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        // In this method you can interact with GUI components behind the activity;
		    	
		    	TextView tv = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "progresstext"));
		    	// Float division, then truncation: 512 of 2048 bytes shows 25. When the server
		    	// reports no length, totalSize is -1 and the percentage comes out negative.
		    	int p = ((int)((float)downloadedSize / totalSize * 100.0));
		    	String txt  = "File: "+fname+" : "+p+"%";
		    	tv.setText(txt);
				
		    }
		});

	}
	
	/**
	 * Downloads asseturl into APPNAME/assetname on external storage and hands the local path to
	 * native code. If that file already exists with exactly the length the server reports, it
	 * skips the copy. A malformed URL or an I/O error falls back to an existing local file, and
	 * the method returns false only when none exists.
	 */
	public boolean loadAsset(String asseturl,String assetname) {
		boolean asset_loaded = false;
		this.mAssetFilename = assetname;
	
		try {
			URL url = new URL(asseturl);
	
			// Creating an http connection to communcate with url
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
	
			//Connecting to url to send and receive data.
			urlConnection.setRequestMethod("GET");
			urlConnection.setAllowUserInteraction(false);
			urlConnection.connect();
			
	
			// Read data from url in bytes
			InputStream inputStream = urlConnection.getInputStream();
	
			// Getting vexternal memory directory
			File SDCardRoot = Environment.getExternalStorageDirectory();
	
			// Creating the application folder at external memory directory
			File Directory = new File(SDCardRoot, this._Act_Params.APPNAME);
			// mkdir creates only the app folder itself; the external storage root must already
			// exist.
			if (!Directory.isDirectory()) {
				Directory.mkdir();
			}
	
			// Creating an file for writing downloding data to local memory
			File file = new File(Directory, assetname);
			
			// The connection is already open here, so even a reused file costs one request.
			if ( file.exists()) {
				int downtotalSize = urlConnection.getContentLength();	
				int currentfilesize = (int)file.length();
				// Example: 20480 bytes on the server and 20480 locally means reuse. Any mismatch,
				// including an unknown length of -1, downloads again over the old file.
				if (downtotalSize == currentfilesize) {
					asset_loaded = true;
					this.mNativeWrapper.setAssetFileName(file.getAbsolutePath());
					return asset_loaded;
				}
			}
			
			
			// Create an file stream for writing data to file from inputstream
			FileOutputStream fileOutput = new FileOutputStream(file);
			int totalSize = urlConnection.getContentLength();
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read returns -1, and updates the progress label after
			// every chunk.
			int bufferLength = 0;
			// Writing data from inputstream to fileoutputstream
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				updateProgress(downloadedSize, totalSize,assetname);
	
				// The toast shows when the running count equals the server length. With an unknown
				// length of -1 it does not show.
				if (downloadedSize == totalSize) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									getApplicationContext(),getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "finishdownload")),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			fileOutput.close();
			//Set the asset name for Qualcomm native tracker
			this.mNativeWrapper.setAssetFileName(file.getAbsolutePath());
			return true;
		} catch (final MalformedURLException e) {
			
			// Both catch blocks fall back the same way: an existing local file is registered and
			// counts as loaded.
			e.printStackTrace();
			File SDCardRoot = Environment.getExternalStorageDirectory();

			// Falls back to a previously downloaded file
			File Directory = new File(SDCardRoot, this._Act_Params.APPNAME);
			File file = new File(Directory, assetname);
	
			if ( file.exists()) {
				//Set the asset name for Qualcomm native tracker
				this.mNativeWrapper.setAssetFileName(file.getAbsolutePath());	
				asset_loaded = true;
			} else
				asset_loaded = false;
			
			return asset_loaded;
		}

		catch (final IOException e) {
			asset_loaded = false;
			e.printStackTrace();
			
			File SDCardRoot = Environment.getExternalStorageDirectory();

			// Falls back to a previously downloaded file
			File Directory = new File(SDCardRoot, this._Act_Params.APPNAME);
			File file = new File(Directory, assetname);
	
			if ( file.exists()) {
				//Set the asset name for Qualcomm native tracker
				this.mNativeWrapper.setAssetFileName(file.getAbsolutePath());	
				asset_loaded = true;
			} else
				asset_loaded = false;
			return asset_loaded;
		}
	}
	/**
	 * Same download, reuse and fallback as loadAsset, but it does not register the file with
	 * native code. It is used for the marker .dat and .xml, which LoadTrackerTask later opens by
	 * path.
	 */
	public boolean loadFile(String asseturl,String assetname) {
		boolean asset_loaded = false;
		// Overwrites the name that loadAsset stored just before.
		this.mAssetFilename = assetname;
	
		try {
			URL url = new URL(asseturl);
	
			// Creating an http connection to communcate with url
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
	
			//Connecting to url to send and receive data.
			urlConnection.setRequestMethod("GET");
			urlConnection.setAllowUserInteraction(false);
			urlConnection.connect();
			
	
			// Read data from url in bytes
			InputStream inputStream = urlConnection.getInputStream();
	
			// Getting vexternal memory directory
			File SDCardRoot = Environment.getExternalStorageDirectory();
	
			// Creating the application folder at external memory directory
			File Directory = new File(SDCardRoot, this._Act_Params.APPNAME);
			if (!Directory.isDirectory()) {
				Directory.mkdir();
			}
	
			// Creating an file for writing downloding data to local memory
			File file = new File(Directory, assetname);
			
			// As in loadAsset, the server length decides reuse; the file is otherwise written
			// again.
			if ( file.exists()) {
				int downtotalSize = urlConnection.getContentLength();	
				int currentfilesize = (int)file.length();
				if (downtotalSize == currentfilesize) {
					asset_loaded = true;
					return asset_loaded;
				}
			}
			
			
			// Create an file stream for writing data to file from inputstream
			FileOutputStream fileOutput = new FileOutputStream(file);
			int totalSize = urlConnection.getContentLength();
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// Writing data from inputstream to fileoutputstream
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				updateProgress(downloadedSize, totalSize,assetname);
	
				if (downloadedSize == totalSize) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									getApplicationContext(),getString(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "string", "finishdownload")),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			fileOutput.close();
			
			return true;
		} catch (final MalformedURLException e) {
			
			e.printStackTrace();
			File SDCardRoot = Environment.getExternalStorageDirectory();

			// Falls back to a previously downloaded file
			File Directory = new File(SDCardRoot, this._Act_Params.APPNAME);
			File file = new File(Directory, assetname);
	
			if ( file.exists()) {
				asset_loaded = true;
			} else
				asset_loaded = false;
			
			return asset_loaded;
		}

		catch (final IOException e) {
			asset_loaded = false;
			e.printStackTrace();
			
			File SDCardRoot = Environment.getExternalStorageDirectory();

			// Falls back to a previously downloaded file
			File Directory = new File(SDCardRoot, this._Act_Params.APPNAME);
			File file = new File(Directory, assetname);
	
			if ( file.exists()) {
				asset_loaded = true;
			} else
				asset_loaded = false;
			return asset_loaded;
			
		} 

	}

	/**
	 * For each active scene with a web view, asks native code for the previous page URL; a reply
	 * of "NULL" means no change. The shown page number counts down and wraps to the last page, and
	 * the " current/total" label is refreshed.
	 */
	public void leftSwipe() {
		for (int i = 0;i<vScenes.size();i++) {
			if ( vScenes.get(i).webViewIDX >= 0 && mNativeWrapper.isActive(vScenes.get(i).sceneIdx)) {
				//swipe on screen
				ARLog.LOGD("SWIPE LEFT");
				String newurl = mNativeWrapper.swipeLeft(vScenes.get(i).sceneIdx);
				if (newurl.compareTo("NULL") != 0) {
					vScenes.get(i).webView.loadNewUrl(newurl);
					vScenes.get(i).webView.selectedPage--;
					// Wrap rule: with 4 pages, going left from page 1 gives 0, which becomes 4, so
					// the label shows " 4/4".
					if (vScenes.get(i).webView.selectedPage <= 0 ) {
						vScenes.get(i).webView.selectedPage = vScenes.get(i).webView.numPages; 
					}

					TextView txt = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "pagenumbertext"));
					int np = vScenes.get(i).webView.numPages;
					int sp = vScenes.get(i).webView.selectedPage;
					String text  = " "+sp+"/"+np;
					txt.setText(text);

				}
			}
		}
	}
	
	/**
	 * Mirror of leftSwipe: asks native code for the next page URL, counts up and wraps past the
	 * last page.
	 */
	public void rightSwipe() {
		for (int i = 0;i<vScenes.size();i++) {
			if ( vScenes.get(i).webViewIDX >= 0 && mNativeWrapper.isActive(vScenes.get(i).sceneIdx)) {
				//swipe on screen
				ARLog.LOGD("SWIPE RIGHT");
				String newurl = mNativeWrapper.swipeRight(vScenes.get(i).sceneIdx);
				if (newurl.compareTo("NULL") != 0) {
					vScenes.get(i).webView.loadNewUrl(newurl);
						vScenes.get(i).webView.selectedPage++;
						// With 4 pages, going right from page 4 gives 5, which becomes 1, so the
						// label shows " 1/4".
						if (vScenes.get(i).webView.selectedPage > vScenes.get(i).webView.numPages ) {
							vScenes.get(i).webView.selectedPage = 1; 
						}
	
						TextView txt = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "pagenumbertext"));
						int np = vScenes.get(i).webView.numPages;
						int sp = vScenes.get(i).webView.selectedPage;
						String text  = " "+sp+"/"+np;
						txt.setText(text);
				}
			}
		}
	}
	/**
	 * Toggles the info menu. A VISIBLE or GONE menu becomes INVISIBLE, and only an INVISIBLE one
	 * becomes VISIBLE.
	 */
	public void AR_onMenu(View v) {
		ARLog.LOGD("AR ON MENU!!!");
		LinearLayout b = (LinearLayout)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "infomenuar"));
		if (b.getVisibility() == View.INVISIBLE) {
			b.setVisibility(View.VISIBLE);
		} else {
			b.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Same page step and wrap rule as leftSwipe, with the active check tested first.
	 */
	public void AR_onPrevPage(View v) {
		ARLog.LOGD("AR ON PREV PAGE!!!");
		for (int i = 0;i<vScenes.size();i++) {
			if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx) &&  vScenes.get(i).webViewIDX >= 0) {
				String newurl = mNativeWrapper.swipeLeft(vScenes.get(i).sceneIdx);
				if (newurl.compareTo("NULL") != 0) {
					vScenes.get(i).webView.loadNewUrl(newurl);
					vScenes.get(i).webView.selectedPage--;
					if (vScenes.get(i).webView.selectedPage <= 0 ) {
						vScenes.get(i).webView.selectedPage = vScenes.get(i).webView.numPages; 
					}

					TextView txt = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "pagenumbertext"));
					int np = vScenes.get(i).webView.numPages;
					int sp = vScenes.get(i).webView.selectedPage;
					String text  = " "+sp+"/"+np;
					txt.setText(text);

				}
			}
		}
	}

	/**
	 * Same page step and wrap rule as rightSwipe, with the active check tested first.
	 */
	public void AR_onNextPage(View v) {
		ARLog.LOGD("AR ON NEXT PAGE!!!");
		for (int i = 0;i<vScenes.size();i++) {
			if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx) && vScenes.get(i).webViewIDX >= 0) {
				String newurl = mNativeWrapper.swipeRight(vScenes.get(i).sceneIdx);
				if (newurl.compareTo("NULL") != 0) {
					vScenes.get(i).webView.loadNewUrl(newurl);
						vScenes.get(i).webView.selectedPage++;
						if (vScenes.get(i).webView.selectedPage > vScenes.get(i).webView.numPages ) {
							vScenes.get(i).webView.selectedPage = 1; 
						}
	
						TextView txt = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "pagenumbertext"));
						int np = vScenes.get(i).webView.numPages;
						int sp = vScenes.get(i).webView.selectedPage;
						String text  = " "+sp+"/"+np;
						txt.setText(text);
				}
			}
		}
	}
	
	int currentVolume;
	/**
	 * Mutes the music stream while the toggle is checked and unmutes it when unchecked. The
	 * platform counts setStreamMute requests per app, so mute and unmute calls must stay paired.
	 */
	public void AR_onAudio(View v) {
		ARLog.LOGD("AR ON AUDIO!!!");
        ToggleButton b = (ToggleButton)v;
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamMute(AudioManager.STREAM_MUSIC, b.isChecked());
	}
	
	/**
	 * For each active scene, a video is paused, reset to position 0 and not playing, then played
	 * with play(false). Otherwise a playing audio is paused, rewound, and the pause toggle is
	 * unchecked.
	 */
	public void AR_onStop(View v) {
		ARLog.LOGD("AR ON STOP!!!");
		for (int i = 0;i<vScenes.size();i++) {
			if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx)) {
				if (vScenes.get(i).videoIDX >= 0 ) {
					
					vScenes.get(i).video.pause();
					vScenes.get(i).video.setData(0, false);
					vScenes.get(i).video.play(false);
					
				} else if ( vScenes.get(i).audio.isPlaying()) {
					vScenes.get(i).audio.pause();
					vScenes.get(i).audio.rewind();
					ToggleButton tmp  = (ToggleButton)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arpausebutton"));
					tmp.setChecked(false);
					
				}
			}
		}
	}

	/**
	 * The toggle's new state decides the action. Checked resumes the video and any loaded audio of
	 * active scenes; unchecked pauses them. This matches onSingleTapConfirmed, which checks the
	 * toggle while the video plays.
	 */
	public void AR_onPause(View v) {
		ToggleButton b = (ToggleButton)v;
		if ( b.isChecked() ) {
			ARLog.LOGD("AR ON PLAY!!!");
			
			for (int i = 0;i<vScenes.size();i++) {
				if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx) ) {
					if ( vScenes.get(i).videoIDX >= 0 ) {
			
						vScenes.get(i).video.play(false);
						
					}
					if (vScenes.get(i).audio.hasSomethingToPlay() ) {
						vScenes.get(i).audio.play();
		
					}	
				}
			}
		
		} else {
			ARLog.LOGD("AR ON PAUSE!!!");
			for (int i = 0;i<vScenes.size();i++) {
				if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx)) {
					if ( vScenes.get(i).videoIDX >= 0 ) {
			
						vScenes.get(i).video.pause_video();
					}
					if ( vScenes.get(i).audio.hasSomethingToPlay()) {
						vScenes.get(i).audio.pause();
		
					}
				}
			}
		}
	}
	
	/**
	 * Starts only the videos of active scenes and leaves audio untouched.
	 */
	public void AR_onPlay(View v) {
		ARLog.LOGD("AR ON PLAY!!!");
		
		for (int i = 0;i<vScenes.size();i++) {
			if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx) && vScenes.get(i).videoIDX >= 0 ) {
				vScenes.get(i).video.play(false);
			}
		}
	
	}
	
	/**
	 * Steps back in web map history, only for active scenes whose map is visible.
	 */
	public void AR_onPrevWebPage(View v) {
		for (int i = 0;i<vScenes.size();i++) 
			if (mNativeWrapper.isActive(vScenes.get(i).sceneIdx) && vScenes.get(i).webMap.isVisible()) {
				vScenes.get(i).webMap.goBackward();
			}
	}
	
	public void AR_onNextWebPage(View v) {
		for (int i = 0;i<vScenes.size();i++)
			if (mNativeWrapper.isActive(vScenes.get(i).sceneIdx) && vScenes.get(i).webMap.isVisible()) {
				vScenes.get(i).webMap.goForward();
			}
	}
	
	/**
	 * Stops the audio guide, returns the native id of the tapped object under the "SELECTED" extra
	 * with RESULT_OK, and finishes. onDestroy then does the native teardown.
	 */
	public void AR_onExitButton(View v) {
		ARLog.LOGD("AR_onExitButton");
		if ( audiolog_player != null && audiolog_player.isPlaying()) {
			audiolog_player.stop();
		}
		String data = mNativeWrapper.getTappedObjectId();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("SELECTED", data);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * sceneid is a position in vScenes, and out-of-range ids are ignored. Example: with 2 scenes,
	 * sceneid 2 does nothing.
	 */
	public void playAudio(int sceneid, String file) {
		if ( sceneid >= 0 && sceneid<vScenes.size() ) {
			// NONE stops the playing audio and keeps the player, which stop() would release
			if ( vScenes.get(sceneid).audio.isPlaying())
				vScenes.get(sceneid).audio.playAudio("NONE");
			vScenes.get(sceneid).audio.playAudio(file);
		}
	}
	
	/**
	 * Needs a selected scene whose selected object is not its video. The native tooltip text for
	 * that object becomes the map search query, which is opened with a view intent.
	 */
	public void AR_onGetDirections(View v) {
		ARLog.LOGD("AR_onGetDirections");
		if ( _selectedScene != -1 ) { 
			if ( _selectedObj != vScenes.get(_selectedScene).videoIDX) {
				Uri routeUri = Uri.parse("http://maps.google.com/maps?q="+mNativeWrapper.getTooltip(_selectedScene,_selectedObj));
				Intent i = new Intent(Intent.ACTION_VIEW, routeUri);
				startActivity(i);
			}
		}
	}

	/**
	 * Opens the scene-level URL from native data in an external viewer. The same guard as
	 * AR_onGetDirections applies.
	 */
	public void AR_onGetWWW(View v) {
		ARLog.LOGD("AR_onGetWWW");
		if ( _selectedScene != -1 ) {
			if ( _selectedObj != vScenes.get(_selectedScene).videoIDX) {
				String url = mNativeWrapper.checkSceneUrl(vScenes.get(_selectedScene).sceneIdx);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		}
	}
	public void AR_onMenuButton(View v) {
	}

	public void AR_onToGeoLocView(View v) {
		
		ARLog.LOGD("AR_onToGeoLocView");
		// Asks native code to switch view; nothing in this activity changes.
		mNativeWrapper.goToAR();
		
	}

	/**
	 * Requires a selected object that is neither the scene's video nor its web view. _selectedObj
	 * is tested first, so _selectedScene is valid by the time vScenes is indexed.
	 */
	public void AR_onTo3DLoc(View v) {
		if(_selectedObj != -1 && _selectedObj != vScenes.get(_selectedScene).videoIDX && _selectedObj != vScenes.get(_selectedScene).webViewIDX ) {
			ARLog.LOGD("AR_onTo3DLoc");
			mNativeWrapper.goTo3D();
		}
	}

	/**
	 * Same guard as AR_onTo3DLoc without the web view check. The shared player is created on first
	 * use and plays the object's audio tooltip file.
	 */
	public void AR_onToAudioGuide(View v) {
		
		if(_selectedObj != -1 && _selectedObj != vScenes.get(_selectedScene).videoIDX) {
		
			ARLog.LOGD("AR_onToAudioGuide");
			// Plays the audio guide of the selected object
			if (audiolog_player == null) {
				audiolog_player = new ARAudioPlayer(this);
			}
			String file = mNativeWrapper.getAudioTooltip(_selectedScene, _selectedObj);
			audiolog_player.playAudio(file);
		}
	}

	/**
	 * A selected video object plays in place with play(true). Any other selected object opens
	 * FullscreenPlayback with request code 1, and onActivityResult uses its result to restore a
	 * scene video playing the returned movieName.
	 */
	public void AR_onToVideo(View v) {
		
		if (_selectedObj != -1) {
			if ( _selectedObj == vScenes.get(_selectedScene).videoIDX ) {
				vScenes.get(_selectedScene).video.play(true);
				
			} else {
				ARLog.LOGD("AR_onToVideo");
				Intent mPlayerHelperActivityIntent = new Intent(ARBaseActivity.this,FullscreenPlayback.class);
	            mPlayerHelperActivityIntent.setAction(android.content.Intent.ACTION_VIEW);
	            mPlayerHelperActivityIntent.putExtra("shouldPlayImmediately", true);
	            mPlayerHelperActivityIntent.putExtra("requestedOrientation", getRequestedOrientation());
	            // The movie name sent is a fixed file name, so onActivityResult can match only a
	            // scene video that reports playing that name.
	            mPlayerHelperActivityIntent.putExtra("movieName", "video_millenario.mp4");
	            mPlayerHelperActivityIntent.putExtra("assetfile",_Act_Params.AssetFile_LOCAL_PATH);
	            mPlayerHelperActivityIntent.putExtra("appname",_Act_Params.APPNAME);
	            mPlayerHelperActivityIntent.putExtra("packagename",_Act_Params.packageName);
	            startActivityForResult(mPlayerHelperActivityIntent,1);	
			}       
        }
	}


	/**
	 * For each active scene, shows the page buttons and page label when it has a web view. It
	 * shows the audio, pause and stop buttons when it has a video or the audio-guide player has
	 * something loaded. Controls already visible stay visible, so several active scenes add up.
	 */
	public void showMenu(boolean extend) {
		for ( int i=0;i<vScenes.size();i++) {
			
			if ( mNativeWrapper.isActive(vScenes.get(i).sceneIdx)) {
				if ( vScenes.get(i).webViewIDX >= 0) {
					Button tmp = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arnextpagebutton"));
					tmp.setVisibility(View.VISIBLE);
					Button tmp1 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arprevpagebutton"));
					tmp1.setVisibility(View.VISIBLE);
					TextView txt = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "page_textview"));
					txt.setVisibility(View.VISIBLE);
					TextView txt1 = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "pagenumbertext"));
					txt1.setVisibility(View.VISIBLE);
					// Label format is " current/total", for example " 2/5".
					int np = vScenes.get(i).webView.numPages;
					int sp = vScenes.get(i).webView.selectedPage;
					String text  = " "+sp+"/"+np;
					txt1.setText(text);
					
					_ARMenu_On = true;
				}
	
				if ( vScenes.get(i).videoIDX >= 0 || ( audiolog_player != null && audiolog_player.hasSomethingToPlay() )){
					Button tmp = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "araudiotogglebutton"));
					tmp.setVisibility(View.VISIBLE);
					Button tmp1 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arpausebutton"));
					tmp1.setVisibility(View.VISIBLE);
					Button tmp2 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arstopbutton"));
					tmp2.setVisibility(View.VISIBLE);
					_ARMenu_On = true;
				}
			}
		}
	}
	/**
	 * Hides every control that showMenu can show, plus the web-page history buttons, then hides
	 * each scene's web map. Each lookup is used without a null check, so the overlay must already
	 * be in the content view.
	 */
	public void hidemenu() {
		Button tmp = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arnextpagebutton"));
		tmp.setVisibility(View.INVISIBLE);
		Button tmp1 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arprevpagebutton"));
		tmp1.setVisibility(View.INVISIBLE);
		Button tmp2 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "araudiotogglebutton"));
		tmp2.setVisibility(View.INVISIBLE);
		Button tmp3 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arpausebutton"));
		tmp3.setVisibility(View.INVISIBLE);
		Button tmp4 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arstopbutton"));
		tmp4.setVisibility(View.INVISIBLE);
		Button tmp5 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arnextwebpagebutton"));
		tmp5.setVisibility(View.INVISIBLE);
		Button tmp6 = (Button)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "arprevwebpagebutton"));
		tmp6.setVisibility(View.INVISIBLE);
		TextView txt = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "page_textview"));
		txt.setVisibility(View.INVISIBLE);
		TextView txt1 = (TextView)findViewById(ARBaseActivity.getResourceIdByName(_Act_Params.packageName, "id", "pagenumbertext"));
		txt1.setVisibility(View.INVISIBLE);
		for ( int i=0;i<vScenes.size();i++) {
			vScenes.get(i).webMap.hide();
		}
	}

}
