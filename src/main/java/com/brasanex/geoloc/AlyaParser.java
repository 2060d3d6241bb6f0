/*
 * Downloads a JSON feed through XMLParser's input stream, reads it into one string, and turns each
 * entry of the "data" array in the feed's first element into a GeoLocRecord with a fixed arrow
 * mesh, a 90-degree x orientation and a scale of 100. Only entries whose "distance" is below the
 * configured maximum are kept. Errors are logged, and the records collected before the failure are
 * returned.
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

public class AlyaParser extends XMLParser {


	/**
	 * Each entry is kept only when its "distance" is strictly below this, so an entry at exactly
	 * 500 with a maximum of 500 is dropped.
	 */
	float max_distance;

	public AlyaParser(String feedUrl, float maxdistance) {

		super(feedUrl);
		max_distance = maxdistance;
	}

	/**
	 * Expects [ { "data": [ {latitude, longitude, Url, Nome, id, distance}, ... ] } ]; an id of 7
	 * becomes "NEWPDIOBJ7". A missing or mistyped key throws JSONException and ends the loop, and
	 * the entries already added are returned.
	 */
	public Vector<GeoLocRecord> parse() {
		Vector<GeoLocRecord> myRecords = new Vector<GeoLocRecord>();
		try {

			String result = convertStreamToString(this.getInputStream());
			
			
			JSONArray jArray = new JSONArray(result);
			JSONObject jParentObject = jArray.getJSONObject(0);
			JSONArray jsonListaLoc = jParentObject.getJSONArray("data");
			int numGeoObjects = jsonListaLoc.length();
			for (int i = 0; i < numGeoObjects; i++) 
			{
				JSONObject step = jsonListaLoc.getJSONObject(i);
				GeoLocRecord tmp = new GeoLocRecord();
				tmp.altitude = 0;
				tmp.latitude = step.getDouble("latitude");
				tmp.longitude = step.getDouble("longitude");
				tmp.additional_url = step.getString("Url");
				tmp.name = step.getString("Nome");
				tmp.audio_url = "NONE";
				tmp.base_orientation_x = 90.0f;
				tmp.base_orientation_y = 0.0f;
				tmp.base_orientation_z = 0.0f;
				tmp.base_scale_x = 100.0f;
				tmp.base_scale_y = 100.0f;
				tmp.base_scale_z = 100.0f;
				tmp.id = "NEWPDIOBJ"+step.getInt("id");
				tmp.mesh = "freccia2.ply";
				
				// The record is built in full before this check, so a missing key anywhere in an
				// entry ends the parse even when that entry would have been filtered out.
				if(step.getDouble("distance") < max_distance) {
					
					myRecords.add(tmp);
				}
				
			}
		} catch (JSONException e) {
			ARLog.LOGE("PDI JSON Parser - " + feedUrl);
		}  catch (Exception e) {
			ARLog.LOGE("PDI ERROR probably connection issue");
		}

		return myRecords;
		
	}
	
	/**
	 * Joins the lines with no separator, so line breaks are dropped, which JSON tolerates. The
	 * stream is closed in finally, and a read error returns the text read up to that point.
	 */
	private static String convertStreamToString(InputStream is) {

		if ( is == null )
			ARLog.LOGE("Wiki JSON parser error!");

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder sBuf = new StringBuilder();

		String line = null; 
		try {
			while( ( line = reader.readLine() ) != null ) {
				sBuf.append(line); 
			} 
		} catch(IOException e) {
			ARLog.LOGE("Wiki parser, stream2string");
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				ARLog.LOGE("Wiki parser, stream2string");
			}
		}
		return sBuf.toString(); 
	}

}
