package com.brinerix.phonegap.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers with GCM and keeps the registration ID in SharedPreferences named by the caller's app
 * id, tagged with the app versionCode.
 */
public class PushNotifications extends CordovaPlugin 
{ 
	/**
	 * Request code for the Play Services error dialog. It is static because checkPlayServices is
	 * static.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private CallbackContext _callbackContext;
 
    /**
     * Gets the stored GCM registration ID for the given app id.
     * 
     * @param APP_ID name of the preferences holding the registration ID.
     * @return the registration ID, or an empty string if none is stored or the app version changed.
     */
    public String getRegistrationId(String APP_ID) 
    {
    	String vRegistrationId = "";
        final SharedPreferences prefs = getGCMPreferences(cordova.getActivity(), APP_ID);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) 
        {
            Log.i("PushUpdatePlugin", "Registration not found.");
            vRegistrationId = "";
        }
        else
        {
	        // Check if app was updated; if so, it must clear the registration ID
	        // since the existing regID is not guaranteed to work with the new
	        // app version.
	        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
	        int currentVersion = getAppVersion(cordova.getActivity());
	        // A stored ID with no version falls back to Integer.MIN_VALUE, never matches, and so
	        // counts as changed.
	        if (registeredVersion != currentVersion) 
	        {
	            Log.i("PushUpdatePlugin", "App version changed.");
	            vRegistrationId = "";
	        }
	        else
	        {
	        	vRegistrationId = registrationId;
	        }
        }
        return vRegistrationId;
    }
 
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context, String APP_ID) 
    {
        // The registration ID is persisted in shared preferences named after the app id.
        return context.getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) 
    {
        // getAppVersion returns the versionCode that both the stored-ID check and
        // storeRegistrationId use.
        try 
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
 
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground(String urlBackend, String senderID, String deviceID, String APP_ID, String USERNAME, String PASSWORD, String DEVICE_OS) 
    {
	 // The anonymous AsyncTask captures only these final copies. The backend, device and login
	 // arguments are not passed on.
	 final String fSenderID = senderID;
	 final String fAPP_ID = APP_ID;
	 
	 final Activity mainActivity = cordova.getActivity();
	 // The task answers the call that started it, even if another call replaces _callbackContext.
	 final CallbackContext callbackContext = _callbackContext;
     // execute pushnot registration (push enabled)
     new AsyncTask<Void, Void, String>() {
             @Override
         protected String doInBackground(Void... params) 
             {
                 String msg = "";
                 try 
                 {					
                		 GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mainActivity);
                         // register blocks on the network, so it runs in doInBackground, off the
                         // main thread.
                         String regID = gcm.register(fSenderID);
                         msg = "Device registered, registration ID=" + regID;
								
						// Persist the regID - no need to register again.
						storeRegistrationId(mainActivity, regID, fAPP_ID);
						// The ID is stored before success is reported, so a later
						// getRegistrationId call finds it. On failure the callback gets the
						// error message.
						callbackContext.success(regID);
                 }
                 catch (Exception ex) 
                 {
                     msg = "Error :" + ex.getMessage();
                     callbackContext.error(msg);
                 }
                 return msg;
             }
 
             @Override
             protected void onPostExecute(String msg) 
             {
                 Log.d("PushUpdatePlugin", msg);
             }
         }.execute();
    }
	 
	 
	/**
     * Sends the registration ID to your TRACKING service,
     * so it can use it to send push notifications to the device.
     */
	private String sendRegistrationIdToBackend(Activity context, String senderID, String urlBackend, String deviceID, String deviceOS, String regID, String appID, String userID, String password) 
	{
		String response = "";
		try
		{
			String postData = "pmf_usr=" + userID + "&pmf_pwd=" + password + "&username=" + userID + 
						      "&appId=" + appID + "&regId=" + regID + "&Platform=" + deviceOS + 
						      "&googleProjectId=" + senderID + "&deviceID=" + deviceID;
			URL feedUrl = new URL(urlBackend);
			URLConnection conn = feedUrl.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(postData);
			wr.flush();
			return convertStreamToString(conn.getInputStream());
		}
		catch(IOException ex)
		{
			response = "[{\"success\":false,\"message\":\"Connection error:" + ex.getMessage().replace("\"", "'") + "\"}]";
		}
		return response;
	}
	 
	 
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     * 
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId, String APP_ID) 
    {
        // Writes the ID and the version together, so a later version check compares against the
        // build that registered.
        final SharedPreferences prefs = getGCMPreferences(context, APP_ID);
        int appVersion = getAppVersion(context);
        Log.i("PushUpdatePlugin", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously before it returns.
        editor.commit();
    }
	

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity act) 
    {
        // Returns false both when a fix dialog is shown and when the device is unsupported. In the
        // unsupported case the activity is finished.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            else 
            {
                Log.i("PushUpdatePlugin", "This device is not supported.");
                act.finish();
            }
            return false;
        }
        return true;
    }

	
    /**
     * Actions: registerPushService, wasStartedByNotification and getRegistrationID. Any other
     * action returns false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
    	Log.d("PushUpdatePlugin", "PHONE GAP PUSH UPDATE PLUGIN ENTER");
    	this._callbackContext = callbackContext;
        if ("registerPushService".equals(action)) 
        {
        	Log.d("PushUpdatePlugin", "Check Google Play Services"); 
        	if (checkPlayServices(cordova.getActivity()))
        	{
        		Log.e("PushUpdatePlugin", "Google Play Services found."); 
        		Log.d("PushUpdatePlugin", "Check registration to Google Cloud Messagin Service..."); 
        		String urlBackend = (String)args.get(0); 
        		String senderID = (String)args.get(1); 
        		String deviceID = (String)args.get(2); 
        		String appID = (String)args.get(3); 
        		String userID = (String)args.get(4); 
        		String password = (String)args.get(5); 
        		String deviceOS = (String)args.get(6); 
        		
        		String regID = this.getRegistrationId(appID);
        		// Empty means nothing is stored or the app version changed, so registration runs
        		// again.
        		if (regID.isEmpty())
        		{
        			Log.d("PushUpdatePlugin", "Not Registered to GCM, registering..."); 
        			// This returns at once; the callback is completed later from the background
        			// task.
        			this.registerInBackground(urlBackend, senderID, deviceID, appID, userID, password, deviceOS);
    			}
        		else
        		{
        			this._callbackContext.success(regID);        			
        		}
        	}
        	else
        	{
        		Log.e("PushUpdatePlugin", "Google Play Services NOT FOUND!!"); 
        		this._callbackContext.error("NO_SERVICE");	
        	}
            // Returns true even after the NO_SERVICE error, since that error has already reached
            // the callback.
            return true;
        }
        if ("wasStartedByNotification".equals(action)) 
        {
        	Log.d("PushUpdatePlugin", "wasStartedByNotification"); 
        	Activity thisActivity = this.cordova.getActivity();
        	// Reads the intent returned by getIntent. MainActivity.onNewIntent records later
        	// intents only in its static field.
        	Bundle extras = thisActivity.getIntent().getExtras();
	        if (extras != null) 
	        {
	        	String Notification_Data = extras.getString("payload");
	        	if (Notification_Data != null)
	        		this._callbackContext.success(Notification_Data);
	        	else
	        		this._callbackContext.error("NO_DATA");
	        	return true;
	        } 
	        // With no extras at all, false is returned and the callback is not called.
	        return false;
        }
        if ("getRegistrationID".equals(action)) 
        {
        	Log.d("PushUpdatePlugin", "getRegistrationID"); 
        	String APP_ID = (String)args.get(0);
        	// Sends an empty string when nothing is registered or the version changed.
        	this._callbackContext.success(this.getRegistrationId(APP_ID)); 
        	return true;
        }
        return false;
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Log.w("BRINERIX PushNotification plugin JAVA side", "onActivityResult debug " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Reads the whole stream into a string, dropping line breaks, and closes it.
	 * 
	 * @param is inputstream response
	 */
	private static String convertStreamToString(InputStream is) 
	{
		// A null stream is only logged; the reader built below then throws NullPointerException.
		if (is == null)
			Log.e("BRINERIX PushNotification plugin JAVA side", "Wiki JSON parser error!");

		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sBuf = new StringBuilder();
		String line = null;
		try 
		{
			// readLine strips line terminators, so "a\nb" becomes "ab".
			while ((line = br.readLine()) != null) 
			{
				sBuf.append(line);
			}
		} 
		catch (IOException e) 
		{
			// After a read error, the text read so far is still returned.
			Log.e("BRINERIX PushNotification plugin JAVA side", "Wiki parser, stream2string");
		}
		finally 
		{
			try 
			{
				is.close();
			} 
			catch (IOException e) 
			{
				Log.e("BRINERIX PushNotification plugin JAVA side", "Wiki parser, stream2string");
			}
		}
		return sBuf.toString();
	}


}
