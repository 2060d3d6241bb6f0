/*
 * Runs the geolocated AR camera activity as a chain of named states. onCreate builds the places
 * database, the sensor listener and the map, then enters APPSTATUS_INIT_APP. Each state's action
 * leads to the next: QCAR initialization on a background task, then the GL view, the overlay and
 * the asset download, until the camera runs. onResume and onPause switch between the
 * camera-running and camera-stopped states, and they resume or pause QCAR, the GL view and the
 * sensor listener. The renderer calls updateRenderView before each frame, so that a rotation
 * change reaches the native projection.
 */
package com.brasanex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brasanex.geoloc.GeoLocDB;
import com.brasanex.geoloc.PhoneSensorListener;
import com.brasanex.geoloc.geoLocMap;
import com.brasanex.openGL.ARGLView;
import com.brasanex.openGL.GeoLocRenderer;
import com.brasanex.util.ARLog;
import com.brasanex.util.GeoLocInfo;
import com.brasanex.util.deviceParam;
import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The geolocated AR view: the camera with the places around the user, which GeoLocDB gathers as
 * PhoneSensorListener reports locations, and a map (geoLocMap) while the device looks down.
 */
public class GeoLocBaseActivity extends Activity {

	/**
	 * Read from the PARAMS extra at the start of onCreate. Its packageName locates the overlay
	 * resources, and APPNAME, AssetFile_LOCAL_PATH and AssetFile_REMOTE_URL place and fetch the
	 * asset file.
	 */
	public GeoLocInfo _Act_Params;

	public GeoLocNativeWrapper mNativeWrapper;
	public ARStateMachine mAppStateMachine;

	public ARGLView mGlView;
	public GeoLocRenderer mRenderer;

	//Camera overlay: the map's container and the loading dialog
	public RelativeLayout mUILayout;
	public RelativeLayout mLoadingDialogContainer;

	public GeoLocDB mGeoLocalizationDatabase;
	public PhoneSensorListener mPhoneSensorListener;
	public geoLocMap mGoogleMap;

	/**
	 * Pixel size in the current orientation, filled by storeScreenDimensions. It stays 0 until
	 * APPSTATUS_INIT_APP runs, and it is then passed to the native init and to the renderer.
	 */
	public int mScreenWidth = 0;
	public int mScreenHeight = 0;
	public int mLastScreenRotation = ARBaseActivity.INVALID_SCREEN_ROTATION;

	//QCAR initialization flags
	public int mQCARFlags = 0;

	//Load the dynamic libraries
	static
	{
		// Runs once when the class loads, so the native library is present before any native call
		// the wrapper makes.
		ARBaseActivity.loadLibrary("BrasaNex");
	}

	public static int getResourceIdByName(String packageName, String className, String name) {
		return ARBaseActivity.getResourceIdByName(packageName, className, name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		_Act_Params = (GeoLocInfo) getIntent().getParcelableExtra("PARAMS");
		// Constructed only for what its constructor does with this activity; the instance is not
		// kept.
		new deviceParam(this);
		mAppStateMachine = new ARStateMachine();
		mNativeWrapper = new GeoLocNativeWrapper(this);
		// The states must exist before the first updateApplicationStatus call; the chain itself is
		// only entered at the end of onCreate.
		setUpStateMachine();

		super.onCreate(savedInstanceState);

		// Set before the chain starts, because InitQCARTask and the GL view read it. It is 1 when
		// the native side reports OpenGL ES 1, else 2, which ARGLView.init turns into an ES 2
		// context.
		mQCARFlags = (mNativeWrapper.getOpenGlEsVersionNative() == 1) ? 1 : 2;
		mGeoLocalizationDatabase = new GeoLocDB(this);
		mPhoneSensorListener = new PhoneSensorListener(this);
		mGoogleMap = new geoLocMap(this);
		mGoogleMap.init();

		// Entered last, so the database, the sensor listener and the map already exist when the
		// chain starts.
		mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_APP");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		QCAR.onResume();

		// Only a camera stopped by onPause is restarted, so a resume during initialization leaves
		// it to the chain to start the camera.
		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_STOPPED"))
		{
			mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_RUNNING");
		}
		// Null until APPSTATUS_INIT_APP_AR builds it.
		if (mGlView != null)
		{
			mGlView.setVisibility(View.VISIBLE);
			mGlView.onResume();
		}
		mPhoneSensorListener.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mPhoneSensorListener.onPause();

		if (mGlView != null)
		{
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		}
		if (mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
		{
			mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_STOPPED");
		}
		QCAR.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mNativeWrapper.deinitApplicationNative();
		QCAR.deinit();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		updateActivityOrientation();
		storeScreenDimensions();
		// The next updateRenderView then resends size and projection even when the rotation index
		// is unchanged, provided INVALID_SCREEN_ROTATION is none of the display's rotation values.
		mLastScreenRotation = ARBaseActivity.INVALID_SCREEN_ROTATION;
	}

	/** Called by the renderer before each frame: passes a new screen rotation to the engine. */
	public void updateRenderView()
	{
		int currentScreenRotation = getWindowManager().getDefaultDisplay().getRotation();
		// Nothing is sent until QCAR is up and the camera runs; by then mRenderer exists.
		// Otherwise mLastScreenRotation stays as it was, so a later frame retries. Example:
		// turning from rotation 0 to 1 while running sends the swapped width and height once, and
		// later frames at rotation 1 do nothing.
		if (currentScreenRotation != mLastScreenRotation && QCAR.isInitialized()
				&& mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
		{
			storeScreenDimensions();
			mRenderer.updateRendering(mScreenWidth, mScreenHeight, deviceParam.getDeviceOrientation());
			mNativeWrapper.setProjectionMatrix();
			mLastScreenRotation = currentScreenRotation;
		}
	}

	private void updateActivityOrientation()
	{
		mNativeWrapper.setActivityPortraitMode(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	private void storeScreenDimensions()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics reports the current orientation, so width and height swap after a rotation.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}

	/** A state of the machine that runs action when entered. */
	private void addState(String name, int id, final Runnable action)
	{
		ARState state = new ARState()
		{
			public void execute()
			{
				// A null action, as for APPSTATUS_UNINITED, makes the state do nothing.
				if (action != null) action.run();
			}
		};
		state.Name = name;
		state.ID = id;
		mAppStateMachine.add(state);
	}

	//! The states of ARBaseActivity without its tracker states, in the same order
	private void setUpStateMachine()
	{
		addState("APPSTATUS_UNINITED", -1, null);
		addState("APPSTATUS_INIT_APP", 0, new Runnable()
		{
			public void run()
			{
				updateActivityOrientation();
				storeScreenDimensions();
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// The dimensions stored above are what initApplicationAR later hands to the native
				// side.
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_QCAR");
			}
		});
		addState("APPSTATUS_INIT_QCAR", 1, new Runnable()
		{
			public void run()
			{
				// QCAR.init runs off the main thread. The task's onPostExecute moves on to
				// APPSTATUS_INIT_APP_AR or finishes the activity.
				new InitQCARTask().execute();
			}
		});
		addState("APPSTATUS_INIT_APP_AR", 3, new Runnable()
		{
			public void run()
			{
				initApplicationAR();
			}
		});
		addState("APPSTATUS_INITED", 5, new Runnable()
		{
			public void run()
			{
				mRenderer.mIsActive = true;
				// Added after the overlay, so the GL view lands above it; bringToFront then puts
				// the overlay back on top.
				addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mUILayout.bringToFront();
				mAppStateMachine.updateApplicationStatus("APPSTATUS_CAMERA_RUNNING");
			}
		});
		addState("APPSTATUS_CAMERA_STOPPED", 6, new Runnable()
		{
			public void run()
			{
				mNativeWrapper.stopCamera();
			}
		});
		addState("APPSTATUS_CAMERA_RUNNING", 7, new Runnable()
		{
			public void run()
			{
				mNativeWrapper.startCamera();
				// The overlay has been black since initApplicationAR, hiding the view until the
				// camera runs.
				mUILayout.setBackgroundColor(Color.TRANSPARENT);
				// Falls back to normal focus when continuous autofocus is refused; the fallback's
				// result is not checked.
				if (!mNativeWrapper.setFocusMode(ARBaseActivity.FOCUS_MODE_CONTINUOUS_AUTO))
				{
					mNativeWrapper.setFocusMode(ARBaseActivity.FOCUS_MODE_NORMAL);
				}
			}
		});
		mAppStateMachine.updateApplicationStatus("APPSTATUS_UNINITED");
	}

	// The GL view, the overlay with its loading dialog (hidden by GeoLocDB once places are found),
	// then the asset download
	private void initApplicationAR()
	{
		mNativeWrapper.initApplicationNative(mScreenWidth, mScreenHeight);

		mGlView = new ARGLView(this);
		// 16-bit depth and no stencil; the surface is translucent when QCAR requires alpha.
		mGlView.init(mQCARFlags, QCAR.requiresAlpha(), 16, 0);
		mRenderer = new GeoLocRenderer();
		mRenderer.mActivity = this;
		mGlView.setRenderer(mRenderer);

		mUILayout = (RelativeLayout) LayoutInflater.from(this).inflate(getResourceIdByName(_Act_Params.packageName, "layout", "geoloc_camera_overlay"), null, false);
		mUILayout.setBackgroundColor(Color.BLACK);
		mLoadingDialogContainer = (RelativeLayout) mUILayout.findViewById(getResourceIdByName(_Act_Params.packageName, "id", "camera_overlay3_layout2"));
		addContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// onPostExecute enters APPSTATUS_INITED on the main thread whether the download worked or
		// not.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				loadAsset();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INITED");
			}
		}.execute();
	}

	/**
	 * Downloads the asset file to <external storage>/APPNAME unless a file of the server's length is
	 * there; when the download fails an earlier copy is used. The engine gets the file's path.
	 */
	private void loadAsset()
	{
		File directory = new File(Environment.getExternalStorageDirectory(), _Act_Params.APPNAME);
		File file = new File(directory, _Act_Params.AssetFile_LOCAL_PATH);
		try
		{
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(_Act_Params.AssetFile_REMOTE_URL).openConnection();
			InputStream inputStream = urlConnection.getInputStream();
			directory.mkdir();
			// The server's Content-Length is the only check, so a stored file of the same length
			// is kept even if its content differs. Example: a 9-byte local file and a server
			// length of 9 skip the download. An unknown length gives -1, which no file length
			// matches, so the file is fetched again.
			if (!file.exists() || file.length() != urlConnection.getContentLength())
			{
				FileOutputStream fileOutput = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int bufferLength;
				while ((bufferLength = inputStream.read(buffer)) > 0)
				{
					fileOutput.write(buffer, 0, bufferLength);
				}
				fileOutput.close();
			}
			inputStream.close();
		}
		catch (IOException e)
		{
			// A failed connection or copy only logs; the check below still passes any copy already
			// on disk.
			ARLog.LOGE("GeoLoc asset download failed: " + e.getMessage());
		}
		if (file.exists())
		{
			mNativeWrapper.setAssetFileName(file.getAbsolutePath());
		}
	}

	//An async task to initialize QCAR asynchronously.
	private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			QCAR.setInitParameters(GeoLocBaseActivity.this, mQCARFlags);
			int progress;
			do
			{
				progress = QCAR.init();
			}
			while (!isCancelled() && progress >= 0 && progress < 100);
			return progress > 0;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				mAppStateMachine.updateApplicationStatus("APPSTATUS_INIT_APP_AR");
			}
			else
			{
				ARLog.LOGE("Failed to initialize QCAR.");
				finish();
			}
		}
	}
}
