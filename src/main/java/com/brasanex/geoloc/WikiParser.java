/*
 * Reads the feed from the inherited input stream into a string, then turns up to max_locations
 * entries of query.geosearch into GeoLocRecord objects with fixed display settings. A JSON or
 * other error is logged together with the feed URL, and parse returns the records built so far, so
 * callers get an empty or partial vector rather than an exception.
 */
package com.brasanex.geoloc;

import com.brasanex.util.ARLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse the Wikipedia GeoData geosearch JSON feed.
 */
public class WikiParser extends XMLParser {
	
	private String _language;
	private int _max_locations;

	/**
	 * language becomes the subdomain of each record's article link.
	 */
	public WikiParser(String feedUrl,String language,int max_locations) {
		super(feedUrl);
		
		this._language = language;
		this._max_locations = max_locations;
	}
	
	public Vector<GeoLocRecord> parse() {
		final Vector<GeoLocRecord> myRecords = new Vector<GeoLocRecord>();
		try {
			
			String result = convertStreamToString(this.getInputStream());
			
			JSONObject wiki_root = new JSONObject(result);
			JSONArray jsonGeo = wiki_root.getJSONObject("query").getJSONArray("geosearch");
			
			// The loop is capped by the smaller count: with 120 results and a maximum of 50, it
			// builds 50 records; with 10 results it builds 10.
			final int numGeoObjects = jsonGeo.length();
			int maxnum = 0;
			if(numGeoObjects < _max_locations)
				maxnum = numGeoObjects;
			else
				maxnum = _max_locations;
			
			for(int i = 0; i<maxnum;i++)
			{
				JSONObject step = jsonGeo.getJSONObject(i);
				
				GeoLocRecord tmp = new GeoLocRecord();
				// The feed gives no altitude, so every record gets 0 along with the same
				// orientation, scale, mesh and audio settings.
				tmp.altitude = 0.0;
				tmp.latitude = step.getDouble("lat");
				tmp.longitude = step.getDouble("lon");
				// pageid serves for both the link and the id, so ids in this feed are "WIKIOBJ"
				// plus a page number.
				tmp.additional_url = "http://"+_language+".wikipedia.org/wiki?curid="+step.getInt("pageid");
				tmp.name = step.getString("title");
				tmp.audio_url = "NONE";
				tmp.base_orientation_x = 90;
				tmp.base_orientation_y = 0;
				tmp.base_orientation_z = 0;
				tmp.base_scale_x = 50;
				tmp.base_scale_y = 50;
				tmp.base_scale_z = 50;
				tmp.id = "WIKIOBJ"+step.getInt("pageid");
				tmp.mesh = "freccia2.ply";
				myRecords.add(tmp);
			}
			
		} catch (JSONException e) {
			ARLog.LOGE("Wiki JSON Parser - " + this.feedUrl);
		} catch (final Exception e) {
			ARLog.LOGE("Wiki JSON Parser connection error - " + this.feedUrl);
		}
		
		return myRecords;
	}
	
		
	private static String convertStreamToString(InputStream is) {
		if(is == null)
			ARLog.LOGE("Wiki JSON parser error!");
	    /*
	     * To convert the InputStream to String we use the BufferedReader.readLine()
	     * method. We iterate until the BufferedReader return null which means
	     * there's no more data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sBuf = new StringBuilder();

	    String line = null;
	    try {
	        // readLine strips line endings, so lines are joined with no separator; JSON parsing is
	        // unaffected because newlines outside strings are only whitespace.
	        while ((line = reader.readLine()) != null) {
	            sBuf.append(line);
	        }
	    } catch (IOException e) {
	    	ARLog.LOGE("Wiki parser, stream2string");
	    } finally {
	        try {
	            // The stream is closed in finally even after a read error, and the partial text is
	            // still returned.
	            is.close();
	        } catch (IOException e) {
	        	ARLog.LOGE("Wiki parser, stream2string");
	        }
	    }

	    return sBuf.toString();
	}

}
