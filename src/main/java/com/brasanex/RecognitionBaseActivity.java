package com.brasanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanex.openGL.RecognitionGLView;
import com.brasanex.openGL.RecognitionRenderer;
import com.brasanex.util.ARInfo;
import com.brasanex.util.ARLog;
import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

public class RecognitionBaseActivity extends Activity {

	// Focus mode constants:
	public static final int FOCUS_MODE_NORMAL = 0;
	public static final int FOCUS_MODE_CONTINUOUS_AUTO = 1;

    ARInfo _Act_Params;
	// Application status IDs:
	private static final int APPSTATUS_UNINITED = -1;
	private static final int APPSTATUS_INIT_APP = 0;
	private static final int APPSTATUS_INIT_QCAR = 1;
	private static final int APPSTATUS_INIT_TRACKER = 2;
	private static final int APPSTATUS_INIT_APP_AR = 3;
	private static final int APPSTATUS_LOAD_TRACKER = 4;
	private static final int APPSTATUS_INITED = 5;
	private static final int APPSTATUS_CAMERA_STOPPED = 6;
	private static final int APPSTATUS_CAMERA_RUNNING = 7;
	
	static {
        loadLibrary("gnustl_shared");
        loadLibrary("QCAR");
        loadLibrary("BrasaNex");
    }
	
	public static boolean loadLibrary(String nLibName) 
    {
        try 
        {
            System.loadLibrary(nLibName);
            ARLog.LOGI("Native library lib" + nLibName + ".so loaded");
            return true;
        } 
        catch (UnsatisfiedLinkError ulex) 
        {
        	ARLog.LOGE("The library lib" + nLibName + ".so could not be loaded");
        } 
        catch (SecurityException sex) 
        {
        	ARLog.LOGE("The library lib" + nLibName + ".so was not allowed to be loaded");
        } 
        
        return false;
    }
	
	public static int getResourseIdByName(String packageName, String className, String name) {
	    packageName = packageName+".R";    
	    Class r = null;
	    int id = 0;
	    try {
	        r = Class.forName(packageName);

	        // Search for the class R_defType
	        Class[] classes = r.getClasses();

	        // the resource that we want
	        Class desireClass = null;    

	        // Search the desire class 
	        for (int i = 0; i < classes.length; ++i) {
	            if (classes[i].getName().split("\\$")[1].equals(className)) {
	                desireClass = classes[i];
	                break;
	            }
	        }    

	        // get the field of the resource.
	        if (desireClass != null) id = desireClass.getField(name).getInt(desireClass);
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (NoSuchFieldException e) {
	        e.printStackTrace();
	    }

	    return id;    
	}

	// Display size of the device:
	public int mScreenWidth = 0;
	public int mScreenHeight = 0;
	public static final int INVALID_SCREEN_ROTATION = -1;
	public int mLastScreenRotation = INVALID_SCREEN_ROTATION;

	// The async tasks to initialize the QCAR SDK:
	public InitQCARTask mInitQCARTask;
	public LoadTrackerTask mLoadTrackerTask;

	// An object used for synchronizing QCAR initialization, dataset loading
	// and the Android onDestroy() life cycle event. If the application is
	// destroyed while a data set is still being loaded, then we wait for the
	// loading operation to finish before shutting down QCAR:
	public Object mShutdownLock = new Object();

	// QCAR initialization flags:
	public int mQCARFlags = 0;

	// The menu item for flash
	public boolean mFlash = false;

	// The menu item for auto focus
	public boolean mContAutofocus = false;

	// The AR_APP_State Machine:
	public ARStateMachine mAppStateMachine;
	public RecognitionGLView mGlView;
	public RecognitionRenderer mRenderer;
	public RecognitionNativeWrapper mNativeWrapper;

	// The View for the Camera overlay
	public RelativeLayout mUILayout;

	// The View for the Progress bar
	public RelativeLayout mLoadingDialogContainer;

	public boolean mReturningFromFullScreen = false;


	
	// Called when the activity first starts or needs to be recreated after 
	// resuming the application or a configuration change.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    mAppStateMachine = new ARStateMachine();
		mNativeWrapper = new RecognitionNativeWrapper(this);
		// Read here too, as onDestroy needs it even when initialization never got that far
		_Act_Params = (ARInfo)getIntent().getParcelableExtra("PARAMS");
		
		// Setup the state machine together with its states:
		setUpStateMachine();
		
		ARLog.LOGD("ImageTargets::onCreate");
		
		super.onCreate(savedInstanceState);

		// Query the QCAR initialization flags.
		mQCARFlags = getInitializationFlags();

		mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_APP");

	}


	// Gets the initiatilization flags to pass to QCAR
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


	// Called when the activity will start interacting with the user.
	@Override
	protected void onResume()
	{
		ARLog.LOGD("ImageTargets::onResume");

		super.onResume();
				
		QCAR.onResume();

		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_STOPPED"))
			mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_RUNNING");
		
		if (mGlView != null)
		{
			mGlView.setVisibility(View.VISIBLE);
			mGlView.onResume();
		}

		mReturningFromFullScreen = false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	private void updateActivityOrientation()
	{
		Configuration configuration = getResources().getConfiguration();

		boolean isPortrait = false;

		switch (configuration.orientation)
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

		ARLog.LOGD("Activity is in " + (isPortrait ? "PORTRAIT" : "LANDSCAPE"));
		mNativeWrapper.setActivityPortraitMode(isPortrait);
	}


	// Updates projection matrix and viewport after a screen rotation
	// change was detected:
	public void updateRenderView()
	{
		int currentScreenRotation = getWindowManager().getDefaultDisplay().getRotation();
		if (currentScreenRotation != mLastScreenRotation)
		{
			// Handle screen rotation
			if (QCAR.isInitialized() && (mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING")))
			{
				ARLog.LOGD("ImageTargets::updateRenderView");
				storeScreenDimensions();


				mRenderer.updateRendering(mScreenWidth, mScreenHeight);

				mNativeWrapper.setProjectionMatrix();

				mLastScreenRotation = currentScreenRotation;
			}
		}
	}


	// Reinitializes QCAR if the screen orientation has changed.
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		ARLog.LOGD("ImageTargets::onConfigurationChanged");
		super.onConfigurationChanged(config);

		updateActivityOrientation();

		storeScreenDimensions();

		// Invalidate screen rotation to trigger query upon next render call
		mLastScreenRotation = INVALID_SCREEN_ROTATION;
	}


	// Called when the system is about to start resuming a previous activity.
	@Override
	protected void onPause()
	{
		ARLog.LOGD("ImageTargets::onPause");
		super.onPause();

		if (mGlView != null)
		{
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		}

		// Stop the camera
		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
			mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_STOPPED");

		// Turn off the flash
		if (mFlash)
		{
			mFlash = !mFlash;
			mNativeWrapper.activateFlash(mFlash);
		}

		mReturningFromFullScreen = false;

		// Pauses the QCAR SDK
		QCAR.onPause();
	}


	// The final call you receive before your activity is destroyed.
	@Override
	protected void onDestroy()
	{
		ARLog.LOGD("ImageTargets::onDestroy");
		
		super.onDestroy();

		// Cancel potentially running tasks
		if (mInitQCARTask != null
			&& mInitQCARTask.getStatus() != InitQCARTask.Status.FINISHED)
		{
			mInitQCARTask.cancel(true);
			mInitQCARTask = null;
		}

		if (mLoadTrackerTask != null
			&& mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED)
		{
			mLoadTrackerTask.cancel(true);
			mLoadTrackerTask = null;
		}

		// Ensure that all asynchronous operations to initialize QCAR and
		// loading tracker datasets do not overlap:
		synchronized (mShutdownLock)
		{
			mNativeWrapper.deinitApplicationNative();
			
			if (!_Act_Params.remote_markers)
				mNativeWrapper.destroyTrackerData();
			else
				mNativeWrapper.deinitCloudReco();

			mNativeWrapper.deinitTracker();
			QCAR.deinit();
		}

		System.gc();
		
	}

	// Initializes Qualcomm Native SDK.
	private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
	{

		// Current progress value of QCAR initialization:
		private int mProgressValue = -1;


		protected Boolean doInBackground(Void... params)
		{
			boolean result = true;

			// Prevent the onDestroy() method to overlap with initialization:
			synchronized (mShutdownLock)
			{
				QCAR.setInitParameters(RecognitionBaseActivity.this, mQCARFlags);

				do
				{
					// QCAR.init() blocks until an initialization step is
					// complete, then it proceeds to the next step and reports
					// progress in percents (0 ... 100%)
					mProgressValue = QCAR.init();

					// Publishes the progress value:
					publishProgress(mProgressValue);
				} while (!isCancelled() && mProgressValue >= 0
					&& mProgressValue < 100);

				result = (mProgressValue > 0);
			}

			return result;
		}


		protected void onProgressUpdate(Integer... values)
		{
		}


		protected void onPostExecute(Boolean result)
		{
			// Done initializing QCAR, proceed to next application
			// initialization status:
			if (result)
			{
				ARLog.LOGD("InitQCARTask::onPostExecute: QCAR initialization successful");

				mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_TRACKER");
			} else
			{
				AlertDialog dialogError = new AlertDialog.Builder(RecognitionBaseActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						System.exit(1);
					}
				});

				String logMessage;

				if (mProgressValue == -2)
				{
					logMessage = "Failed to initialize QCAR because this device is not supported.";
				} else
				{
					logMessage = "Failed to initialize QCAR.";
				}

				ARLog.LOGE("InitQCARTask::onPostExecute: " + logMessage + " Exiting.");

				dialogError.setMessage(logMessage);
				dialogError.show();
			}
		}
	}

	private void setUpStateMachine()
	{
		// Undefined state:
		class ARStateUNINITED extends ARState 
		{
			ARStateUNINITED() {
				Name = "APPSTATUS_UNINITED";
				ID = APPSTATUS_UNINITED ;
			}
		}
		
		mAppStateMachine.add(new ARStateUNINITED());
	
		// Initialize application - step 0:
		// Runs in UI thread before initializing QCAR
		class ARStateINITAPP extends ARState
		{
			ARStateINITAPP() {
				Name = "APPSTATUS_INIT_APP";
				ID = APPSTATUS_INIT_APP;
			}
			
			@Override
			public void execute()
			{
				initApplication();
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_QCAR");
			}			
		}
		
		mAppStateMachine.add(new ARStateINITAPP());
		
		// Initialize QCAR - step 1:
		// Runs in an AsyncTask
		class ARStateINITQCAR extends ARState
		{
			ARStateINITQCAR() {
				Name = "APPSTATUS_INIT_QCAR";
				ID = APPSTATUS_INIT_QCAR;
			}
			
			@Override
			public void execute()
			{
				try 
				{            							        	
					mInitQCARTask = new InitQCARTask();
					mInitQCARTask.execute();
				} 
				catch (Exception e) 
				{
					ARLog.LOGE("Initializing QCAR SDK failed");
				}
			}			
		}
		
		mAppStateMachine.add(new ARStateINITQCAR());
	    		
		// Initialize tracker - step 2:
		// Runs in UI thread
		class ARStateINITTRACKER extends ARState
		{
			ARStateINITTRACKER() {
				Name = "APPSTATUS_INIT_TRACKER";
				ID = APPSTATUS_INIT_TRACKER;
			}

			@Override
			public void execute()
			{
				if(mNativeWrapper.initTracker() > 0)
					mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_APP_AR");
			}
		}

		mAppStateMachine.add(new ARStateINITTRACKER());
		// Initialize AR application views - step 3:
		// Runs in UI thread after tracker initialization
		class ARStateINITAPPAR extends ARState
		{
			ARStateINITAPPAR() {
				Name = "APPSTATUS_INIT_APP_AR";
				ID = APPSTATUS_INIT_APP_AR;
			}

			@Override
			public void execute()
			{
				initApplicationAR();
			}
		}

		mAppStateMachine.add(new ARStateINITAPPAR());

		// Load Tracker Data - step 4:
		// Runs in an AsyncTask
		class ARStateLOADTRACKER extends ARState 
		{
			ARStateLOADTRACKER() {
				Name = "APPSTATUS_LOAD_TRACKER";
				ID = APPSTATUS_LOAD_TRACKER;
			}

			@Override
			public void execute()
			{
				try 
				{            							        	
					mLoadTrackerTask = new LoadTrackerTask();
					mLoadTrackerTask.execute();
				} 
				catch (Exception e) 
				{
					ARLog.LOGE("Loading tracking data set failed");
				}
			}
		}
		
		mAppStateMachine.add(new ARStateLOADTRACKER());
		
		// Application is fully initialized:
		class ARStateAPPINITED extends ARState 
		{
			ARStateAPPINITED() {
				Name = "APPSTATUS_INITED";
				ID = APPSTATUS_INITED;
			}
			
			@Override
			public void execute()
			{
				System.gc();
		        mNativeWrapper.onQCARInitializedNative();

				mRenderer.mIsActive = true;
				// Add the GL surface view before the camera is started:
								
				addContentView(mGlView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mUILayout.bringToFront();

				mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_RUNNING");	
				
			}			
		}
		
		mAppStateMachine.add(new ARStateAPPINITED());
		
		// Application camera stopped
		class ARStateCAMERASTOPPED extends ARState 
		{
			ARStateCAMERASTOPPED() {
				Name = "APPSTATUS_CAMERA_STOPPED";
				ID = APPSTATUS_CAMERA_STOPPED;
			}
			
			@Override
			public void execute()
			{
				// Call the native function to stop the camera:
		    	 mNativeWrapper.stopCamera();				
			}			
		}
		
		mAppStateMachine.add(new ARStateCAMERASTOPPED());
		
		// Application camera running
		class ARStateCAMERARUNNING extends ARState 
		{
			ARStateCAMERARUNNING() {
				Name = "APPSTATUS_CAMERA_RUNNING";
				ID = APPSTATUS_CAMERA_RUNNING;
			}
			
			@Override
			public void execute()
			{
				// Call the native function to start the camera:
			    mNativeWrapper.startCamera();
				 
			    // Ensure that the camera is fullscreen:
			    mUILayout.setBackgroundColor(Color.TRANSPARENT);
				  
			    // Try to enable continuous auto-focus mode (falling back to
				 // normal focus mode):
			    if (!mNativeWrapper.setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO))
				 {
					mContAutofocus = false;
					mNativeWrapper.setFocusMode(FOCUS_MODE_NORMAL);
				} else
				{
					mContAutofocus = true;
				}
				 
				 loadingDialogHandler.sendEmptyMessage(ARBaseActivity.HIDE_LOADING_DIALOG);
				
			}			
		}
		
		mAppStateMachine.add(new ARStateCAMERARUNNING());
		
		mAppStateMachine.updateApplicationStatus("APPSTATUS_UNINITED");
	}

	// Initialize application GUI elements that are specific to the Native API
	// SDK:
	private void initApplication()
	{
		// Set the screen orientation, preferring full sensor where available:
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
		{
			try
			{
				screenOrientation = ActivityInfo.class.getField("SCREEN_ORIENTATION_FULL_SENSOR").getInt(null);
			}
			catch (NoSuchFieldException e)
			{
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Apply screen orientation
		setRequestedOrientation(screenOrientation);
		
		updateActivityOrientation();

		// Query display dimensions:
		storeScreenDimensions();

		// As long as this window is visible to the user, keep the device's
		// screen turned on and bright:
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	private void initApplicationAR()
	{
		_Act_Params = (ARInfo)getIntent().getParcelableExtra("PARAMS");
		
		mNativeWrapper.initApplicationNative(mScreenWidth, mScreenHeight);

		int depthSize = 16;
		int stencilSize = 0;
		boolean translucent = QCAR.requiresAlpha();
		
		// Initialize the GLView with proper flags
		mGlView = new RecognitionGLView(this);
		mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);

		// Sets the RecognitionRenderer onto the GLView
		mRenderer = new RecognitionRenderer();
		mRenderer.mActivity = this;
		mGlView.setRenderer(mRenderer);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		mUILayout = (RelativeLayout) inflater.inflate(getResourseIdByName(_Act_Params.packageName,"layout","recognition_camera_overlay"),
		null, false);

		mUILayout.setVisibility(View.VISIBLE);
		mUILayout.setBackgroundColor(Color.BLACK);

		// Adds the inflated layout to the view
		addContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (_Act_Params.remote_markers)
			mNativeWrapper.setDatabaseKeys(_Act_Params.access_key, _Act_Params.secret_key);
			
		// Pass the custom metadata to the native side
		Set<String> meta_keys = _Act_Params.customMetadata.keySet();
		Iterator<String> iterator = meta_keys.iterator();
		while (iterator.hasNext())
		{
			String setElement = iterator.next();
			String metaElement = _Act_Params.customMetadata.get(setElement);
			
			mNativeWrapper.addMetadata(setElement, metaElement);
		}
		
		// Initialize progress bar container 
		mLoadingDialogContainer = 
		(RelativeLayout)mUILayout.findViewById(getResourseIdByName(_Act_Params.packageName,"id","camera_overlay2_layout2"));
		
		loadingDialogHandler.sendEmptyMessage(ARBaseActivity.SHOW_LOADING_DIALOG);
		
		// Downloads the local marker database files, then loads the tracker
		class RetreiveFileTask extends AsyncTask<Void, Void, Integer>{
			
			protected void onPostExecute(Integer param)
			{
				mAppStateMachine.updateApplicationStatus("APPSTATUS_LOAD_TRACKER");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (!_Act_Params.remote_markers){
					loadFile(_Act_Params.fileMarkerDatabase_REMOTE_URL+".dat", _Act_Params.fileMarkerDatabase_LOCAL_PATH+".dat");
					loadFile(_Act_Params.fileMarkerDatabase_REMOTE_URL+".xml", _Act_Params.fileMarkerDatabase_LOCAL_PATH+".xml");
				}
				return 1;
			}
		}
		new RetreiveFileTask().execute();
	}
	public void updateProgress(final int downloadedSize, final int totalSize, final String name) {
	    final String fname = name;
		runOnUiThread(new Runnable() {
	        public void run() {
	            TextView tv = (TextView) findViewById(getResourseIdByName(_Act_Params.packageName,"id","progresstext2"));
	            int p = (int)(((float)downloadedSize / totalSize) * 100.0);
	            String txt = "File: "+fname+" : " + p + "%";
	            tv.setText(txt);
	        }
	    });
	}

		public boolean loadFile(String asseturl, String assetname)
		{
			try {
				URL url = new URL(asseturl);
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		
				urlConnection.setRequestMethod("GET");
				urlConnection.setAllowUserInteraction(false);
		
				// starting the download job 
				urlConnection.connect();
		
				// get the input stream
				InputStream inputStream = urlConnection.getInputStream();
		
				// Get the path to the SD card and check if it exists
				File SDCardRoot = Environment.getExternalStorageDirectory();
				File Directory = new File(SDCardRoot,_Act_Params.APPNAME);
				if(!Directory.isDirectory())
				{
					// Create the directory
					Directory.mkdir();
				}
		
				// create a new file, specifying the path, and the filename, which we want to save the file as.
				File file = new File(Directory, assetname);
				if(file.exists()) 
				{
					// we get the length of the input stream
		            int downtotalSize = urlConnection.getContentLength();
		            
		            // we get the length of the local file
		            int currentfilesize = (int) file.length();
		
		            // if both are the same, we will simply ignore the download process
		            if(downtotalSize == currentfilesize) {
		                return true;
		            }
		        }
		
				// create a new file output stream for providing a path
				// be sure that you have a permission to write to path storage, in case of SDcard uses the WRITE_EXTERNAL_STORAGE permission in Manifest
				FileOutputStream fileOutput = new FileOutputStream(file);
		
				// we will get the size of the downloaded file
				int totalSize = urlConnection.getContentLength();
		
				// variable to store total downloaded bytes
				int downloadedSize = 0;
		
				// create a buffer
				byte[] buffer = new byte[1024];
		
				int bufferLength = 0;
		
				while ( (bufferLength = inputStream.read(buffer)) > 0 )
				{
					// write the buffer into the file
					fileOutput.write(buffer, 0, bufferLength);
		
					// add up the downloaded size to the variable
					downloadedSize += bufferLength;
					
					//call the progress update
					updateProgress(downloadedSize,totalSize,assetname);
					
					if (downloadedSize == totalSize)
					{
						runOnUiThread(new Runnable() {
	                        public void run() {
	                        	Toast.makeText(getApplicationContext(), getString(getResourseIdByName(_Act_Params.packageName,"string","finishdownload")), Toast.LENGTH_SHORT).show();
	                        }
	                    });
					}
				}
		
				// close the output stream when complete //
			    fileOutput.close();
		
		
			} catch (final MalformedURLException e) {
				e.printStackTrace();
				// Fall back to an already downloaded copy, if any
			    File SDCardRoot = Environment.getExternalStorageDirectory();
				File Directory = new File(SDCardRoot,_Act_Params.APPNAME);
				
				File file = new File(Directory, assetname);
                return file.exists();
			} catch (final IOException e) {
				e.printStackTrace();
				// Fall back to an already downloaded copy, if any
			    File SDCardRoot = Environment.getExternalStorageDirectory();
				File Directory = new File(SDCardRoot,_Act_Params.APPNAME);
				
				File file = new File(Directory, assetname);
                 return file.exists();
			
			}
			return true;
		}

	// Detects if the Camera Options Menu Item has been selected
	// and displays the camera options
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;

		// The menu key displays the camera options
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			showCameraOptionsDialog();

			result = true;
		}
		else
		{
			// Otherwise defer key handling to the super class
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

	// Displays options menu to control the camera
	private void showCameraOptionsDialog()
	{
		// Only once the camera runs: the options act on it
		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
		{
			// ... prepare and show the options menu
			CharSequence [] items = new CharSequence[2];
			items[0] = getString(getResourseIdByName(_Act_Params.packageName,"string","menu_flash_on"));
			items[1] = getString(getResourseIdByName(_Act_Params.packageName,"string","menu_contAutofocus_off"));

			if (mFlash)
				items[0] = getString(getResourseIdByName(_Act_Params.packageName,"string","menu_flash_off"));
			else
				items[0] = getString(getResourseIdByName(_Act_Params.packageName,"string","menu_flash_on"));

			if (mContAutofocus)
				items[1] = getString(getResourseIdByName(_Act_Params.packageName,"string","menu_contAutofocus_off"));
			else
				items[1] = getString(getResourseIdByName(_Act_Params.packageName,"string","menu_contAutofocus_on"));

			AlertDialog.Builder cameraOptionsDialogBuilder =
					new AlertDialog.Builder(this);

			cameraOptionsDialogBuilder.setTitle(getResourseIdByName(_Act_Params.packageName,"string","menu_camera_title"));

			// Called when a camera option is clicked:
			DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					boolean result;

					if (item == 0)
					{							
						result = mNativeWrapper.activateFlash(!mFlash);

						if (result)
						{
							mFlash = !mFlash;
						}
						else
						{
							Toast.makeText(RecognitionBaseActivity.this,
									"Unable to turn " + ((mFlash) ? "off" : "on")
										+ " flash",
									Toast.LENGTH_SHORT).show();
						}

						// Dismiss the dialog...
						dialog.dismiss();
					}

					// Continuous Auto-focus option
					else if (item == 1)
					{
						if (mContAutofocus)
						{
							result =
								mNativeWrapper.setFocusMode(FOCUS_MODE_NORMAL);

							if (result)
							{
								mContAutofocus = false;
							}
							else
							{
								Toast
										.makeText(
													RecognitionBaseActivity.this,
													"Unable to deactivate Continuous Auto-Focus",
													Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							result =
								mNativeWrapper.setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO);

							if (result)
							{
								mContAutofocus = true;
							}
							else
							{
								Toast
										.makeText(
													RecognitionBaseActivity.this,
													"Unable to activate Continuous Auto-Focus",
													Toast.LENGTH_SHORT).show();
							}
						}

						// Dismiss the dialog...
						dialog.dismiss();
					}
				}
			};

			// showing the list of options
			cameraOptionsDialogBuilder.setItems(items, clickListener);
			cameraOptionsDialogBuilder.create().show();
		}
	}


	// Stores the dimensions of the device screen
	private void storeScreenDimensions()
	{
		// Query display dimensions:
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}


	// An async task to initialize trackers after QCAR has been initialized:
	private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
	{
		protected Boolean doInBackground(Void... params)
		{
			boolean result = true;

			// Prevent the onDestroy() method to overlap:
			synchronized (mShutdownLock)
			{
		    	if (!_Act_Params.remote_markers){
		    		// Load the tracker data set:
		    		// Path to the SDcard where we can actually work
					File SDCardRoot = Environment.getExternalStorageDirectory();
					File Directory = new File(SDCardRoot,_Act_Params.APPNAME);

		    		File path = new File(Directory,_Act_Params.fileMarkerDatabase_LOCAL_PATH+ ".xml");

					result = mNativeWrapper.loadTrackerData(path.getAbsolutePath()) > 0;
		    	} else {					
		    		// Load Remote the tracker data:
		    		result = mNativeWrapper.initCloudReco() > 0;
		    	}
			}

			return result;
		}


		protected void onPostExecute(Boolean result)
		{
			ARLog.LOGD("LoadTrackerTask::onPostExecute: execution " + (result ? "successful" : "failed"));

			// Done loading the tracker, update application status, indicating
			// whether
			// the load was successful or not:
			if (result)
			{
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INITED");
			} else
			{
				AlertDialog dialogError = new AlertDialog.Builder(RecognitionBaseActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						System.exit(1);
					}
				});

				dialogError.setMessage("Failed to load tracker data.");
				dialogError.show();
			}
		}
	}
	public void Recognition_Exit(View v){
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_CANCELED,resultIntent);
		finish();
	}
	
	public void Recognition_Succesful(String _id,String _metadata){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("TARGET", _id);		
		resultIntent.putExtra("METADATA", _metadata);
		
		setResult(Activity.RESULT_OK, resultIntent);
		ARLog.LOGD("TARGET="+_id);
		ARLog.LOGD("METADATA="+_metadata);
		finish();
	}
	
    private Handler loadingDialogHandler = new LoadingDialogHandler(this);

    
    /** Static Handler class used to update the Loading Dialog display */
    static class LoadingDialogHandler extends Handler
    {
        private final WeakReference<RecognitionBaseActivity> mRecognitionBaseActivity;
        
        LoadingDialogHandler(RecognitionBaseActivity baseactivity)
        {
            mRecognitionBaseActivity = new WeakReference<RecognitionBaseActivity>(baseactivity);
        }        
        
        public void handleMessage(Message msg)
        {
            RecognitionBaseActivity baseactivity = mRecognitionBaseActivity.get();
            if (baseactivity != null)
            {
                if (msg.what == ARBaseActivity.SHOW_LOADING_DIALOG)
                {
                	baseactivity.mLoadingDialogContainer.setVisibility(View.VISIBLE);
                }
                else if (msg.what == ARBaseActivity.HIDE_LOADING_DIALOG)
                {
                	baseactivity.mLoadingDialogContainer.setVisibility(View.GONE);
                }
            }
        }        
    }
}
