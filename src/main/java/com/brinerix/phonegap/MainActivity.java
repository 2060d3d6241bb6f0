/*
 * Hosts the Cordova web app and prepares it before the start page loads. A bundled database and
 * its journal are copied from the assets into the app's database directory, but only when they are
 * missing. The "payload" extra of the launching intent is recorded in a static field. Touch events
 * are passed on but always reported as not handled.
 */
package com.brinerix.phonegap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Holds the "payload" extra of the last intent seen by onCreate or onNewIntent. It is null
     * when that intent had no extras or no payload.
     */
    public static String Notification_Data = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Runs before super.onCreate and loadUrl, so the database files are in place before the
    	// start page loads.
    	this.checkPrepopulatedDatabase(); 
    	// This onNewIntent does not call super, so here it only sets Notification_Data from the
    	// launch intent.
    	this.onNewIntent(getIntent());
        super.onCreate(savedInstanceState);
        super.loadUrl(Config.getStartUrl());
    }
    
	@Override
    protected void onResume() 
    {
		Log.e("onResume","MainActivityOnResume");
		try 
		{
			// An exception from the superclass's resume is printed and not rethrown.
			super.onResume();
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		
		
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
    	super.dispatchTouchEvent(ev);
        // Returning false reports the event as not consumed, whatever the superclass did with it.
        return false;
    }
    
    @Override 
    public void onNewIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras != null) 
        {
        	Notification_Data = extras.getString("payload");
        } 
        else 
        {
        	Notification_Data = null;
        }
    }
    
    void checkPrepopulatedDatabase()
    {
    	try
    	{
    		String packageName =  this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
	    	// For package "com.example.app" this gives "/data/data/com.example.app/app_database/".
	    	// The trailing slash is needed because the copy concatenates DB_PATH and DB_NAME.
	    	String pathDB = "/data/data/"+packageName+"/app_database/";
	    	// If copying the database throws, control jumps to the catch, and the journal copy is
	    	// not attempted.
	    	copyPrepopulatedDatabase("brinerix.db",pathDB); 
	    	copyPrepopulatedDatabase("brinerix.db-journal",pathDB); 
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    void copyPrepopulatedDatabase(String DB_NAME,String DB_PATH) throws IOException
    { 
    	// Lists only the root of the assets, so the file must sit at the top level there.
    	List<String> dbList = Arrays.asList(this.getResources().getAssets().list(""));
    	if (!dbList.contains(DB_NAME))
    	{ 
    		Log.e("MainActivity","No Prepopulated database found");
    	}
    	else 
    	{
    		Log.e("MainActivity","Prepopulated database FOUND");
    		File destPath = new File(DB_PATH);
    		File destFile = new File(DB_PATH + DB_NAME);
    		Boolean createFile = false;
    		if (!destPath.exists())
    		{
    			// mkdir creates only the last path element of DB_PATH.
    			destPath.mkdir();
    		}
			// An existing file is never overwritten, so the asset is copied once until the file is
			// deleted.
			if (!destFile.exists())
				createFile = true;
			else
				createFile = false;
			if (createFile)
			{
				Log.e("MainActivity","Prepopulated NOT EXISTS");
				InputStream myInput = this.getApplicationContext().getAssets().open(DB_NAME); 
				OutputStream myOutput = new FileOutputStream(DB_PATH + DB_NAME); 
				byte[] buffer = new byte[1024]; 
				int length; 
				try {
				// The loop stops when read returns -1 at end of stream, and also on 0.
				while ((length = myInput.read(buffer))>0){ 
				myOutput.write(buffer, 0, length); 
				} 
				} catch (IOException e) {
					// A partial copy is removed, so the next start copies the database again.
					myOutput.close();
					destFile.delete();
					throw e;
				}
				// The streams are closed here only after a complete copy.
				myInput.close(); 
				myOutput.close();
				Log.e("MainActivity","Prepopulated CREATED");
			}
			
    	}
    }

}
