/*
 * Cordova plugin that starts QRDecode_Activity with the app's package name and passes its result
 * back to JavaScript. Any action name starts the scan. On RESULT_OK the "RESULT" extra is wrapped
 * in square brackets. A cancel is reported as success with an 'Operation cancelled' message, and
 * any other result code is reported as an error.
 */
package com.brinerix.phonegap.plugins;

import android.app.Activity;
import android.content.Intent;

import com.brinerix.qrcodes.QRDecode_Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BarcodeScanner extends CordovaPlugin
{
    /**
     * Callback of the latest execute call; each new call replaces it.
     */
    private CallbackContext callback;
    // CordovaActivity, a FragmentActivity, takes request codes of 16 bits only.
    private int QRDECODECODE = 23523;

    public BarcodeScanner()
    {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Stays false only when starting the scan failed, in which case the callback also gets an
        // error.
        boolean answer = false;

        try
        {
            callback = callbackContext; 
            Intent calIntent = new Intent(cordova.getActivity(), QRDecode_Activity.class);
            String _packageName =  cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).packageName;
            calIntent.putExtra("PACKAGENAME", _packageName);
            cordova.startActivityForResult(this, calIntent, QRDECODECODE);
            answer = true;
        }
        catch (Exception e)
        {
            System.err.println("Exception: " + e.getMessage());
            // The text uses single quotes. A message "x" gives {success:false, text:'',
            // errorMessage:'x'}.
            callbackContext.error("{success:false, text:'', errorMessage:'" + e.getMessage() + "'}");
        }
        return answer;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		if (requestCode == QRDECODECODE)
	    {
	    	if (resultCode == Activity.RESULT_OK)
	    	{
	    		String barcodescans = data.getStringExtra("RESULT"); 
	    		// A RESULT of {a:1} is sent as "[{a:1}]".
	    		callback.success("[" + barcodescans + "]"); 
	    	}
	    	else if (resultCode == Activity.RESULT_CANCELED)
	    	{
	    		callback.success("[{success:true, text:'', errorMessage:'Operation cancelled'}]");
	    	}
	    	else
	    	{ 	
	    		callback.error("[{success:false, text:'', errorMessage:'ACTIVITY RETURNED NULL'}]"); 
	    	}
	    }
    }
}
