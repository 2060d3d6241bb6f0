/*
 * Cordova plugin that turns JavaScript calls into launches of native screens. "AR" and
 * "RECOGNITION_ONLY" fill an ARInfo and start an activity for a result. "GEOLOC" fills a
 * GeoLocInfo and starts its activity without waiting for a result. The callback from the latest
 * execute call is kept in a field. onActivityResult answers it with the selection, the recognised
 * target and metadata, or "USER_CANC". A failure while reading arguments or starting an activity
 * is logged, and the runner returns false.
 */
package com.brinerix.phonegap.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brasanex.ARBaseActivity;
import com.brasanex.GeoLocBaseActivity;
import com.brasanex.RecognitionBaseActivity;
import com.brasanex.util.ARInfo;
import com.brasanex.util.GeoLocInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AugmentedReality extends CordovaPlugin
{

	/**
	 * Request code for the recognition screen, matched again in onActivityResult.
	 */
	private int PDI_RECOGNITION_ID = 3333;
	private int PDI_GEOLOC = 2436;
	
	/**
	 * Request code for the AR screen; its result is answered with the SELECTED extra.
	 */
	private int STANDARDAR = 343;
	private int STANDARDREC = 666;
	private int STANDARDGEOLOC = 2355;
	
    /**
     * Only one callback is held, so a second execute before a result arrives replaces it, and the
     * earlier call gets no answer.
     */
    private CallbackContext _callbackContext;
    
    /**
     * Dispatches the plugin action to the matching runner.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
    	Log.i("DEBUG", "PHONE GAP PLUGIN ENTER");
        // Stored before dispatch so that onActivityResult can reply to this call.
        _callbackContext = callbackContext;
    	if ("AR".equals(action))
        {
            return runStandardAR(data);
        }
    	else if ("RECOGNITION_ONLY".equals(action))
    	{
    		return runPDI_RECOGNITION(data);
    	}
        else if ("GEOLOC".equals(action))
        {
        	return runPDI_GEOLOC(data);
        }
    	
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }
    
    
    public boolean runPDI_RECOGNITION(JSONArray data)
    {
    	try 
        {
    		Log.i("INFO", "PHONE GAP PLUGIN ENTERING [RECOGNITION]");
    		
            String packageName = cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).packageName;
            String APP_NAME = packageName;
            
	    	// Expected argument order is: access key, secret key, remote-markers flag, marker
	    	// database path, marker database URL. A wrong type makes a cast throw
	    	// ClassCastException, which is caught below and gives false.
	    	String access_key = (String) data.get(0);
	        String secret_key = (String) data.get(1); 
	        Boolean gotFile = (Boolean) data.get(2);
	        String markerDB_PATH = (String) data.get(3);
	        String markerDB_URL = (String) data.get(4);

	    	ARInfo arinfo = new ARInfo();
	        arinfo.APPNAME = APP_NAME;
	
	        arinfo.packageName = packageName;
	        
	        
	        
	    	arinfo.access_key = access_key;
		    arinfo.secret_key = secret_key;
	    	// No asset archive is given for recognition-only mode.
	    	arinfo.AssetFile_REMOTE_URL = "";
	    	arinfo.AssetFile_LOCAL_PATH = "";
	
	        arinfo.fileMarkerDatabase_LOCAL_PATH = markerDB_PATH;
	        // Backslashes are removed: "http:\/\/host" becomes "http://host".
	        arinfo.fileMarkerDatabase_REMOTE_URL = markerDB_URL.replace("\\", "");
	        
	
	        arinfo.remote_markers = gotFile;
		        
	        arinfo.selectMode = false;
		       
	        Intent arIntent = new Intent().setClass(cordova.getActivity(), RecognitionBaseActivity.class);
	        arIntent.putExtra("PARAMS", arinfo);
	        // Registers this plugin to receive the result under PDI_RECOGNITION_ID.
	        cordova.startActivityForResult(this, arIntent, PDI_RECOGNITION_ID);
	        Log.i("INFO", "PHONE GAP PLUGIN AR");
	        return true;
	    }
        catch (Throwable tx)
        {
            // Throwable also covers the package lookup and JSON errors. The callback is not
            // answered here; the false return is what reaches JavaScript.
            Log.e("ERROR", tx.toString());
            return false;
        }
    	
    	
    }
    
    
    
    public boolean runPDI_GEOLOC(JSONArray data)
    {
    	try 
        {
    		Log.i("INFO", "PHONE GAP PLUGIN ENTERING [GEOLOC]");
    		
    		String packageName = cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).packageName;
            String APP_NAME = packageName;
            
            String urlCMS = (String) data.get(0);
            String AssetFile_LOCAL_PATH = "geolocappdata.zip";
            String AssetFile_REMOTE_URL = urlCMS + (String) data.get(1) + "/"+ AssetFile_LOCAL_PATH;
            
            
            // Fixed settings: old PDI on, new PDI off, scene 0, radius 80.
            Boolean oldPDIBoolean = true;
            String ecmRequestUrl = (String) data.get(2);
            String ecmPostParameters = (String) data.get(3);
            Boolean newPDIBoolean = false;
            
            String newPDIurlCMS = "";
            Integer sceneID = 0;
            Integer radius = 80;
            // data[4] must be a JSON boolean, or the cast throws and the runner returns false.
            Boolean wikiBoolean = (Boolean) data.get(4);
            
            Integer wikiRadius = 0;
	        // The wiki radius is scaled by 1000 and may arrive as a String, Integer or decimal number:
	        // "1.5" gives 1500, "2" gives 2000, 3 gives 3000 and 0.2 gives 200.
	        try {
	        	// Number answers come as STRING
	        	String units = (String) data.get(5);
	        	if (units.contains(".")) // Float answer
	        		wikiRadius = (int)(Float.parseFloat(units)*1000);
	        	else 					//Integer answer;
	        		wikiRadius = Integer.parseInt(units)*1000;
	        } catch (Exception ex) {
	        	// A non-numeric string such as "abc" first throws NumberFormatException. It then
	        	// fails both the Integer and Number casts, so the last ClassCastException reaches
	        	// the outer catch and the runner returns false.
	        	try {
	        		// Number answers come as INTEGER
	        		wikiRadius = (Integer)data.get(5) * 1000;
	        	} catch (Exception ex2) {
	        		// Decimal number answers come as DOUBLE (JSON's decimals)
	        		wikiRadius = (int)(((Number)data.get(5)).floatValue() * 1000);
	        	}
	        }
            
            String language = (String) data.get(6);
    	
    		
            GeoLocInfo GeolocDATA = new GeoLocInfo();
            GeolocDATA.APPNAME = APP_NAME;
            GeolocDATA.packageName = packageName;
            GeolocDATA.AssetFile_LOCAL_PATH = AssetFile_LOCAL_PATH;
            GeolocDATA.AssetFile_REMOTE_URL = AssetFile_REMOTE_URL;
            GeolocDATA.focus = "NONE";
            GeolocDATA.dbUrl = "";
            GeolocDATA.username = "";
            GeolocDATA.password = "";
            GeolocDATA.remote_db = true;
            GeolocDATA.oldPDIBoolean = oldPDIBoolean;
            GeolocDATA.urlCms = urlCMS;
            GeolocDATA.ecmRequestUrl = ecmRequestUrl;
            GeolocDATA.ecmPostParameters = ecmPostParameters;
            GeolocDATA.newPDIBoolean = newPDIBoolean;
            GeolocDATA.newPDIurlCms = newPDIurlCMS;
            GeolocDATA.sceneID = sceneID;
            GeolocDATA.radius = radius;
            GeolocDATA.wikiSearch = wikiBoolean;
            GeolocDATA.wikiRadius = wikiRadius;
            GeolocDATA.language = language;
			
			
            // Calling GeoLoc
            Intent geolocIntent = new Intent().setClass(cordova.getActivity(), GeoLocBaseActivity.class);
            // If GeoLocBaseActivity is already in the task, the activities above it are finished,
            // and it receives the intent instead of a new copy being stacked.
            geolocIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            geolocIntent.putExtra("PARAMS", GeolocDATA);
            
    		// Started without a request code, so no result reaches onActivityResult, and the
    		// stored callback is never answered for GEOLOC.
    		cordova.getActivity().startActivity(geolocIntent);
            Log.i("INFO", "PHONE GAP PLUGIN EXIT");
            return true;
	    }
        catch (Throwable tx)
        {
            Log.e("ERROR", tx.toString());
            return false;
        }
    	
    }
    

    /**
     * Starts ARBaseActivity with the options passed as the first argument.
     * @param data
    */
    public boolean runStandardAR(JSONArray data)
    {

        try 
        {
        	Log.i("INFO", "PHONE GAP PLUGIN ENTERING [AR]");
        	// data[0] must be an object with TargetRemote, TargetLocal and AssetFile. A missing
        	// key throws JSONException, and the runner returns false.
        	JSONObject optionsArray = (JSONObject) data.get(0);
        	JSONObject targetRemote = optionsArray.getJSONObject("TargetRemote");
        	JSONObject targetLocal = optionsArray.getJSONObject("TargetLocal");
        	JSONObject assetFile = optionsArray.getJSONObject("AssetFile");
        	
        	Intent arIntent = new Intent().setClass(cordova.getActivity(), ARBaseActivity.class);
        	
        	
            
	    	String packageName = cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).packageName;
	        String APP_NAME = packageName;
	    	
	        ARInfo arinfo = new ARInfo();
	        arinfo.APPNAME = APP_NAME;

	        arinfo.packageName = packageName;

	    	arinfo.access_key = targetRemote.getString("access_key");
		    arinfo.secret_key = targetRemote.getString("secret_key");
	
	    	arinfo.AssetFile_REMOTE_URL = assetFile.getString("remote_url").replace('\\','\0');
	    	arinfo.AssetFile_LOCAL_PATH = "ardata.zip";
	
	        // The AR mode uses fixed local names for the marker database and the asset archive
	        // ("ardata.zip").
	        arinfo.fileMarkerDatabase_LOCAL_PATH = "markerdb";
	        arinfo.fileMarkerDatabase_REMOTE_URL = targetLocal.getString("remote_url").replace('\\','\0');
	
	
	        arinfo.remote_markers = optionsArray.getBoolean("RemoteMarker");
	        arinfo.selectMode = optionsArray.getBoolean("SelectMode");

	        // The MarkerScene array is looked up again on each pass. Each entry must have string
	        // keys "id" and "jsonMetadata".
	        for (int i = 0; i < optionsArray.getJSONArray("MarkerScene").length(); i++)
	        {
	                   JSONObject o = optionsArray.getJSONArray("MarkerScene").getJSONObject(i);
	                   
	                   arinfo.customMetadata.put(o.getString("id"), o.getString("jsonMetadata"));
	        }
	        
	        arIntent.putExtra("PARAMS", arinfo);
	            
	        // The result returns to onActivityResult under STANDARDAR.
	        cordova.startActivityForResult(this, arIntent, STANDARDAR);
	        Log.i("INFO", "PHONE GAP PLUGIN AR");
	        return true;
	    }
        catch (Throwable tx)
        {
            Log.e("ERROR", tx.toString());
            return false;
        }

    }
    
    /**
     * Forwards the activity result to the JavaScript callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// For recognition, TARGET "t1" and METADATA "m" produce { "target":"t1", "metadata":"m"}.
    	// The values are quoted as JSON strings, and a missing extra appears as the text null.
    	Log.w("Prova", "debug " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only RESULT_OK and RESULT_CANCELED are handled. Any other result code leaves the
    	// callback unanswered.
    	if (resultCode == Activity.RESULT_OK)
    	{
    		if (requestCode == STANDARDREC || requestCode == this.PDI_RECOGNITION_ID)
            {
                _callbackContext.success("{ \"target\":" + 
                                            JSONObject.quote(String.valueOf(data.getStringExtra("TARGET"))) + 
                                            ", \"metadata\":" + 
                                            JSONObject.quote(String.valueOf(data.getStringExtra("METADATA"))) + 
                                            "}"
                                        );
            }
	    	
	    	if (requestCode == STANDARDAR)
            {
                _callbackContext.success(data.getStringExtra("SELECTED"));
            }
    	}

    	if (resultCode == Activity.RESULT_CANCELED)
    	{
    		// A cancel does not read data, so it is answered with "USER_CANC" even when no intent
    		// came back.
    		if (requestCode == STANDARDREC || requestCode == this.PDI_RECOGNITION_ID || requestCode == STANDARDAR)
            {
	    		_callbackContext.error("USER_CANC");
            }
    	}
    }

}
