/*
 * Sends configured form data to the feed URL, reads the JSON reply, and turns up to max_locations
 * entries of the "data" array in the first element into GeoLocRecords. Each record gets an arrow
 * mesh, a scale of 50, a link built from the CMS base, and an id prefixed with "PDIOBJ".
 * getInputStream is overridden so the request body is written before the reply is read. Errors are
 * logged and the records built so far are returned.
 */
package com.brasanex.geoloc;

import com.brasanex.util.ARLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDIParser extends XMLParser {

	public PDIParser(String feedUrl, int max_locations, String urlCms, String postData) {
		super(feedUrl);
		_urlCMS = urlCms;
		_max_locations = max_locations;
		_postData = postData;
	}
	
	/**
	 * setDoOutput must precede getOutputStream, and for HTTP it turns the request into a POST. The
	 * body is written and closed before getInputStream reads the reply. Any IOException is logged
	 * and null is returned.
	 */
	protected InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			URLConnection conn = feedUrl.openConnection();
				
			conn.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(_postData);
		    writer.flush();
		    writer.close();
		    // Get the response
		    	
			inputStream = conn.getInputStream();
				
        } catch(IOException ioe) {
        	ARLog.LOGE("ERROR! XML parser - " + feedUrl);
		}
		return inputStream;
	}
	
	public Vector<GeoLocRecord> parse() {
		Vector<GeoLocRecord> myRecords = new Vector<GeoLocRecord>();
		int num;
		
		try {
			String result = convertStreamToString(this.getInputStream());
			
			
			JSONArray jArray = new JSONArray(result);
			JSONObject jParentObject = jArray.getJSONObject(0);
			JSONArray jsonListaLoc = jParentObject.getJSONArray("data");
			int numGeoObjects = jsonListaLoc.length();
			
			// Takes the smaller of the entry count and the limit: 30 entries with a limit of 10
			// gives 10, and a limit of 0 or less adds no records.
			if(numGeoObjects < _max_locations) {
				num = numGeoObjects;
			} else {
				num = _max_locations;
			}
			for (int i = 0; i < num; i++) 
			{
				JSONObject step = jsonListaLoc.getJSONObject(i);
				GeoLocRecord tmp = new GeoLocRecord();
				tmp.altitude = 0;
				tmp.latitude = step.getDouble("latitude");
				tmp.longitude = step.getDouble("longitude");
				// The link is the CMS base, then the entry's path, then its numeric recordId
				// appended as digits.
				tmp.additional_url = _urlCMS + step.getString("recordWebUrl") + step.getInt("recordId");
				tmp.name = step.getString("indexDescription");
				tmp.audio_url = "NONE";
				tmp.base_orientation_x = 90.0f;
				tmp.base_orientation_y = 0.0f;
				tmp.base_orientation_z = 0.0f;
				tmp.base_scale_x = 50.0f;
				tmp.base_scale_y = 50.0f;
				tmp.base_scale_z = 50.0f;
				// The "PDIOBJ" prefix keeps these ids apart from AlyaParser's "NEWPDIOBJ" ids when
				// GeoLocDB merges both lists.
				tmp.id = "PDIOBJ"+step.getInt("id");
				tmp.mesh = "freccia2.ply";
				myRecords.add(tmp);
			}
		} catch (JSONException e) {
			ARLog.LOGE("PDI JSON Parser - " + feedUrl);
		}  catch (Exception e) {
			ARLog.LOGE("PDI ERROR probably connection issue");
		}

		return myRecords;
		
	}
	
	/**
	 * Joins the lines with no separator and closes the stream in finally; a read error returns the
	 * text read so far, and a null stream makes the reader constructor throw.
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
	/**
	 * Upper bound on the records built from one reply.
	 */
	private int _max_locations;
	/**
	 * Prefix for each record's additional_url.
	 */
	private String _urlCMS;
	/**
	 * Sent as the request body by getInputStream.
	 */
	private String _postData;
	
	
}
