/*
 * Holds one point of interest: its position, display texts, mesh name, and base scale and
 * orientation. The constructor fills a complete default record, which the parsers partly
 * overwrite. toString writes every field as JSON-like text with "=" between keys and values;
 * org.json accepts "=" as a key separator, so fromString can read that text back.
 */
package com.brasanex.geoloc;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocRecord implements Serializable {
	
	private static final long serialVersionUID = 1L;

	
	public double longitude;
	public double latitude;
	public double altitude;
	
	public String name;
	public String id;
	public String mesh;
	public String additional_url;
	public String audio_url;
	
	public float base_scale_x;
	public float base_scale_y;
	public float base_scale_z;
	
	public float base_orientation_x;
	public float base_orientation_y;
	public float base_orientation_z;
	
	/**
	 * The defaults describe one complete place, so a caller that sets only some fields keeps these
	 * values in the rest.
	 */
	public GeoLocRecord()
	{
		//Location defaults
		longitude = 10.9257011;//required
		latitude = 44.64640139999999;//required
		altitude = 0; //defaulted at 0
		
		//info defaults
		name = "Duomo di Modena";
		id = "DMMO1";//should be unique but not required
		mesh = "church1.ply";//can be none if not specified
		additional_url = "NONE"; //web url or Other might be none
		audio_url = "NONE"; //nearly always none
		
		//transform defaults
		base_scale_x = 5.662f;
		base_scale_y = 2.629f;
		base_scale_z = 3.62f;
		
		//orientation defaults
		base_orientation_x = 0.0f;
		base_orientation_y = 0.0f;
		base_orientation_z = 0.0f;
	}
	
	//Converts to custom json
	public String toString()
	{	
		// Strings go through JSONObject.quote, so quotes and backslashes inside them are escaped.
		// The floats are widened to double before printing; fromString casts them back to float,
		// which returns the same float value.
		return "{" + "\"longitude\"=" + longitude + ", \"latitude\"=" + latitude + ", \"altitude\"=" + altitude
				+ ", \"name\"=" + JSONObject.quote(name) + ", \"id\"=" + JSONObject.quote(id) + ", \"mesh\"=" + JSONObject.quote(mesh) + ", \"additional_url\"=" + JSONObject.quote(additional_url) + ", \"audio_url\"=" + JSONObject.quote(audio_url)
				+ ", \"base_scale_x\"=" + (double) base_scale_x + ", \"base_scale_y\"=" + (double) base_scale_y + ", \"base_scale_z\"=" + (double) base_scale_z
				+ ", \"base_orientation_x\"=" + (double) base_orientation_x + ", \"base_orientation_y\"=" + (double) base_orientation_y + ", \"base_orientation_z\"=" + (double) base_orientation_z + "}";
	}
	
	//Reads the fields back from a JSON object
	public void fromString(String msg) {
		try {
		
			JSONObject js1 = new JSONObject(msg);
			
			longitude = js1.getDouble("longitude");
			latitude = js1.getDouble("latitude");
			altitude = js1.getDouble("altitude");
		
			name = js1.getString("name");
			id = js1.getString("id");
			mesh = js1.getString("mesh");
			additional_url = js1.getString("additional_url");
			audio_url = js1.getString("audio_url");
			
			base_scale_x = (float)js1.getDouble("base_scale_x");
			base_scale_y = (float)js1.getDouble("base_scale_y");
			base_scale_z = (float)js1.getDouble("base_scale_z");
	
			base_orientation_x = (float)js1.getDouble("base_orientation_x");
			base_orientation_y = (float)js1.getDouble("base_orientation_y");
			base_orientation_z = (float)js1.getDouble("base_orientation_z");
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		 
	}
	
	
}
