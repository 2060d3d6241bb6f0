/*
 * Gathers points of interest for the AR view. The constructor turns each value of the activity's
 * customData map into an offline record. getNearestLocations starts a background task that copies
 * the offline records, appends the results of each online source whose flag is set in the activity
 * parameters, then on the UI thread passes every record to the native wrapper and may hide the
 * loading dialog. nearestLocations is replaced on each query and is also read by callers.
 */
package com.brasanex.geoloc;

import android.os.AsyncTask;
import android.view.View;

import com.brasanex.GeoLocBaseActivity;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class GeoLocDB {

	/**
	 * The map keys are ignored; each value must be a JSON object string, and a malformed one
	 * leaves a record with default or partly replaced fields, because fromString catches its own
	 * errors.
	 */
	public GeoLocDB(GeoLocBaseActivity act) {
		this.mActivity = act;
		Set<String> meta_keys = this.mActivity._Act_Params.customData.keySet();
		Iterator<String> iterator = meta_keys.iterator(); 
		String setElement; 
		while(iterator.hasNext()) 
		{ 
			setElement= iterator.next(); 
			String metaElement=mActivity._Act_Params.customData.get(setElement); 
			
			GeoLocRecord glr = new GeoLocRecord();
			glr.fromString(metaElement);
			this.offlineLocations.add(glr);
		}
	}
	
	public void setDatabase(String url, String user, String pwd) {
		this.databaseUrl = url;
		this.username = user;
		this.password = pwd;
	}
	
	public void getNearestLocations(double my_latitude, double my_longitude, double my_range, int my_max_locations) {
		
		
		this.latitude = my_latitude;
		this.longitude = my_longitude;
		this.range = my_range;
		this.max_locations = my_max_locations;
		// AsyncTask takes a single parameter type, so max_locations travels as a Double and is
		// cast back inside the task; the order is latitude, longitude, range, max_locations.
		this.task  = (GetNearestLocationsTask) (new GetNearestLocationsTask()).execute(latitude, longitude, range, (double)max_locations);
		
	}
	
	public void cancelTasks() {
	}
	
    private class GetNearestLocationsTask extends AsyncTask<Double, Integer, Boolean> {

        protected Boolean doInBackground(final Double... values) {
        	
     			// A copy, so the online places of this query are not added to the offline ones.
     			nearestLocations = new Vector<GeoLocRecord>(offlineLocations);
     			
     			double latitude = values[0].doubleValue();
     			double longitude = values[1].doubleValue();
     			int max_locations = (int) values[3].doubleValue();

     			if(mActivity._Act_Params.wikiSearch) {
     				// The cap is written back into the shared parameters, so a radius of 15000
     				// becomes 10000 for this and all later queries.
     				if(mActivity._Act_Params.wikiRadius>10000) mActivity._Act_Params.wikiRadius = 10000;
     				// Wikipedia geosearch on the subdomain of the configured language, centred on
     				// the query point.
     				String jsonURL = "http://" + mActivity._Act_Params.language + ".wikipedia.org/w/api.php?action=query&list=geosearch&gsradius="+mActivity._Act_Params.wikiRadius+"&gscoord="+ latitude + "|" + longitude +  "&format=json";

     				WikiParser parser = new WikiParser(jsonURL, mActivity._Act_Params.language, max_locations);
     				nearestLocations.addAll(parser.parse());
     			}
     			if(mActivity._Act_Params.newPDIBoolean){

     				//code specific per pdi extension
     				String jsonURL = mActivity._Act_Params.newPDIurlCms +"/contents/coords/ar_Objects/mobile.ashx?"+"pmf_ucoords="+latitude+"|"+longitude+"&Campo_100="+mActivity._Act_Params.sceneID;
     				// This source is filtered by the configured radius, not by max_locations.
     				AlyaParser parser = new AlyaParser(jsonURL, mActivity._Act_Params.radius);
     				nearestLocations.addAll(parser.parse());

     			}
     			if(mActivity._Act_Params.oldPDIBoolean) {

     				//code specific per pdi extension
     				String jsonURL = mActivity._Act_Params.ecmRequestUrl + "&pmf_ucoords=" +latitude+"|"+longitude;

     				// The coordinates go into the URL, while ecmPostParameters is sent as the
     				// request body by PDIParser.
     				PDIParser pdiParser = new PDIParser(jsonURL, max_locations, mActivity._Act_Params.urlCms, mActivity._Act_Params.ecmPostParameters);
     				nearestLocations.addAll(pdiParser.parse());
     			}
         		return true;
     	} 
 	
     	@Override
     	protected void onPostExecute(Boolean result) {
         		for( int i =0; i< nearestLocations.size(); i++) 
         		{
         			GeoLocRecord s = nearestLocations.get(i);
         			mActivity.mNativeWrapper.addLocation(s.longitude, s.latitude, s.altitude, s.name, s.id, s.mesh,s.additional_url,
         					s.audio_url,s.base_scale_x,s.base_scale_y,s.base_scale_z,
         					s.base_orientation_x,s.base_orientation_y,s.base_orientation_z,100000000);
         		}
         		// Set once every record has been sent, even when the list was empty.
         		bFound = true;
         		
        		// The dialog is hidden only when the database is set, the app is in the
        		// camera-running state and the dialog container exists.
        		if(mActivity.mGeoLocalizationDatabase != null && mActivity.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING") && mActivity.mLoadingDialogContainer != null){
         			mActivity.runOnUiThread(new Runnable(){  
 					    public void run() {  
 					        mActivity.mLoadingDialogContainer.setVisibility(View.GONE);  
 					    }});
        		}
     	}
 	
     	
    }
	
	GetNearestLocationsTask task;
	public Vector<GeoLocRecord> nearestLocations = new Vector<GeoLocRecord>();
	/**
	 * Filled once by the constructor and copied into nearestLocations at the start of every query.
	 */
	public Vector<GeoLocRecord> offlineLocations = new Vector<GeoLocRecord>();
	GeoLocBaseActivity mActivity;
	boolean bFound = false;
	
    
	//Database configuration
	String databaseUrl = null;
	String username;
	String password;
	
	double latitude;
	double longitude;
	double range;
	int max_locations;
	
	

}
