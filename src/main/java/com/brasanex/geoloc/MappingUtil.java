/*
 * Gets walking directions between two points from the Google Directions JSON API through
 * GoogleParser, and hands each segment of the route to the native wrapper. getDirectionsAsync
 * clears mFoundRoute and starts a background task that stores the Route in mRoute. On the UI
 * thread the task sends the segments, numbered from 0 together with the total count, then sets
 * mFoundRoute, which bRouteFound exposes for polling.
 */
package com.brasanex.geoloc;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.brasanex.GeoLocBaseActivity;

import java.util.Iterator;

public class MappingUtil {
	
	GeoLocBaseActivity mActivity;
	
	public MappingUtil(GeoLocBaseActivity act){
		this.mActivity = act;
	}
	
	public Route mRoute;
	public boolean mFoundRoute;
	
    /**
     * GeoPoint holds microdegrees, so each value is divided by 1E6 to give decimal degrees, e.g.
     * 44650559 becomes 44.650559. Parsing happens on the calling thread, which is the task's
     * background thread here.
     */
    public  Route directions(GeoPoint start, GeoPoint dest) {
       	String jsonURL = "http://maps.googleapis.com/maps/api/directions/json?";
       	StringBuffer sBuf = new StringBuffer(jsonURL);

       	sBuf.append("origin=");
       	sBuf.append(start.getLatitudeE6() / 1E6);
       	sBuf.append(',');
       	sBuf.append(start.getLongitudeE6() / 1E6);
       	sBuf.append("&destination=");
       	sBuf.append(dest.getLatitudeE6() / 1E6);
       	sBuf.append(',');
       	sBuf.append(dest.getLongitudeE6() / 1E6);
       	sBuf.append("&sensor=true&mode=walking");
       	Parser parser = new GoogleParser(sBuf.toString()); 
       	Route r = parser.parse();
       	
       	return r;
   }

   private class GetDirectionsTask extends AsyncTask<Double, Integer, Boolean> {
		
    	@Override
    	protected Boolean doInBackground(final Double... loc ) {
    			mFoundRoute = false;
    			// Arguments are ordered start latitude, start longitude, end latitude, end
    			// longitude; each is multiplied by 1e6 and truncated toward zero, so any fraction
    			// of a microdegree is dropped.
    			mRoute = directions(new GeoPoint((int)(loc[0].doubleValue()*1e6),(int)(loc[1].doubleValue()*1e6)), new GeoPoint((int)(loc[2].doubleValue()*1e6),(int)(loc[3].doubleValue()*1e6)));
        		return true;
    		}
	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		
    		// With no route, mFoundRoute stays false, so pollers keep seeing that no route was
    		// found.
    		if(mRoute != null) {
    			Iterator<Segment> it = mRoute.segments.iterator();
    			int msize = mRoute.segments.size();
    			int id = 0;
    			while(it.hasNext()) {
    				Segment s = it.next();
        			// Each segment's endpoints are sent in degrees with its index, the total
        			// count, its instruction and a fixed mesh name.
        			mActivity.mNativeWrapper.addRouteSegment(id,msize,
        					s.startPoint().getLatitudeE6()/1e6,s.startPoint().getLongitudeE6()/1e6,
        					s.endPoint().getLatitudeE6()/1e6,s.endPoint().getLongitudeE6()/1e6,
        					s.getInstruction(),"untitled.ply");
        			id++;
    			}
    			mFoundRoute = true;
    		}
    	}
    	
    }
   
   public void getDirectionsAsync(double start_latitude, double start_longitude, double end_latitude, double end_longitude) {
	   //fire async task to find directions and then plot
	   mFoundRoute = false;
	   new GetDirectionsTask().execute(start_latitude,start_longitude,end_latitude,end_longitude);
   }
   
   public boolean bRouteFound() {return mFoundRoute;}
   
   public void test() {
	   // Fixed start and end points exactly one degree of latitude apart on the same longitude.
	   new GetDirectionsTask().execute(44.650559,10.91242,45.650559,10.91242);//test
   }
   
}
