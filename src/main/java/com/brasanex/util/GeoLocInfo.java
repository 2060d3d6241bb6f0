package com.brasanex.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.brasanex.geoloc.GeoLocRecord;

import java.util.HashMap;

/**
 * class for the storage of basic information needed in the instantiation of a GeoLoc Activity
 */
public class GeoLocInfo implements Parcelable {
	/**
	 * internal usage
	 */
	public String 	packageName;
	/**
	 * App name
	 */
	public String 	APPNAME			= "NET4ARGEOLOC";
	/**
	 * Remote database
	 */
	public boolean  remote_db				= false;
	/**
	 * Username for login at the server
	 */
	public String 	username 		= "";
	/**
	 * Password for login at the server
	 */
	public String 	password		= "";
	/**
	 * URL from where to download the geolocation Info
	 */
	public String 	dbUrl 			= "";
	/**
	 * URL to XML files with more scene information
	 */
	public String 	AssetFile_REMOTE_URL 			= "";
	/**
	 * A local Path that contains an XML file with more scene information
	 */
	public String 	AssetFile_LOCAL_PATH 			= "";
	/**
	 * custom defined information
	 */
	public HashMap<String, String> customData 		= new HashMap<String, String>();
	/**
	 * language that should be used from database
	 */
	public String	language		= "en";
	/**
	 * focus setting, "NONE" by default
	 */
	public String  focus   	= "NONE";
	
	public String ecmRequestUrl;
	public String ecmPostParameters;

	/**
	 * This defaults to true, while newPDIBoolean and wikiSearch default to false.
	 */
	public boolean oldPDIBoolean = true;
	public boolean newPDIBoolean;
	public String urlCms;	
	public int sceneID;
	public String newPDIurlCms;

	public float	radius = 5000;

	public boolean	wikiSearch = false;
	/**
	 * This defaults to 0 unless set.
	 */
	public float	wikiRadius;
	
	public static final Parcelable.Creator<GeoLocInfo> CREATOR
	= new Parcelable.Creator<GeoLocInfo>() {
		public GeoLocInfo createFromParcel(Parcel in) {
			return new GeoLocInfo(in);
		}

		public GeoLocInfo[] newArray(int size) {
			return new GeoLocInfo[size];
		}
	};

	/**
	 * Fields without initializers, such as packageName and the CMS URLs, stay null here.
	 * writeString accepts null values.
	 */
	public GeoLocInfo() {
	}

	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * write data to Parcel
	 * @param out
	 * @param flags
	 */
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match GeoLocInfo(Parcel) exactly, including the ints and floats at
		// the end.
		out.writeString(packageName);
		out.writeString(APPNAME);
		
		if(!remote_db ) {
			out.writeInt(0);
		}
		else {
			out.writeInt(1);
		}
		
		out.writeString(username);
		out.writeString(password);
		out.writeString(dbUrl);
		out.writeString(AssetFile_REMOTE_URL);
		out.writeString(AssetFile_LOCAL_PATH);
		out.writeString(focus);
		out.writeString(language);
		out.writeSerializable(customData);
		
		// From here on, booleans are read back as true only for 1, whereas remote_db accepts any
		// non-zero value.
		if(oldPDIBoolean) {
			out.writeInt(1);
		}
		else {
			out.writeInt(0);
		}
		
		out.writeString(urlCms);
		out.writeString(ecmRequestUrl);
		out.writeString(ecmPostParameters);
		
		if(newPDIBoolean) {
			out.writeInt(1);
		}
		else {
			out.writeInt(0);
		}
		
		out.writeString(newPDIurlCms);
		out.writeInt(sceneID);
		
		out.writeFloat(radius);
		if(wikiSearch) {
			out.writeInt(1);
		}
		else {
			out.writeInt(0);
		}
		out.writeFloat(wikiRadius);
		}

	/**
	 * read data from Parcel
	 * @param in
	 */
	private GeoLocInfo(Parcel in) {
		// This reads in the same order as writeToParcel, so adding a field needs a matching change
		// in both places.
		packageName = in.readString();
		APPNAME 	= in.readString();
		
		int x = in.readInt();
		if( x== 0) {
			remote_db = false;
		} else {
			remote_db = true;
		}
		
		username 	= in.readString();
		password 	= in.readString();
		dbUrl 		= in.readString();
		AssetFile_REMOTE_URL = in.readString();
		AssetFile_LOCAL_PATH 	= in.readString();
		
		focus	= in.readString();
		language 	= in.readString();
		customData 	= (HashMap<String, String>)in.readSerializable();
		
		x = in.readInt();
		if(x == 1) {
			oldPDIBoolean = true;
		}
		else {
			oldPDIBoolean = false;
		}
		
		urlCms = in.readString();
		ecmRequestUrl = in.readString();
		ecmPostParameters = in.readString();
		
		x = in.readInt();
		if(x == 1) {
			newPDIBoolean = true;
		}
		else {
			newPDIBoolean = false;
		}
		
		newPDIurlCms = in.readString();
		sceneID = in.readInt();
		
		radius = in.readFloat();
		x = in.readInt();
		if(x == 1) {
			wikiSearch = true;
		}
		else {
			wikiSearch = false;
		}
		wikiRadius = in.readFloat();
		}
	
	/**
	 * add a new geographical location
	 * @param id
	 * @param name
	 * @param mesh
	 * @param lat
	 * @param lon
	 * @param alt
	 * @param add_url
	 * @param audio_url
	 * @param orientation_x
	 * @param orientation_y
	 * @param orientation_z
	 * @param scale_x
	 * @param scale_y
	 * @param scale_z
	 */
	public void addLocation(String id, String name,	String mesh, double lat, double lon, double alt,
						String add_url, String audio_url,
						float orientation_x, float orientation_y, float orientation_z,
						float scale_x, float scale_y, float scale_z) {
		// The record is stored as its toString() text under id, and a repeated id replaces the
		// earlier entry.
		GeoLocRecord glr = new GeoLocRecord();
		glr.id	 = id;
		glr.name = name;
		glr.mesh = mesh;
		glr.latitude 	= lat;
		glr.longitude	= lon;
		glr.altitude	= alt;
		glr.additional_url = add_url;
		glr.audio_url = audio_url;
		glr.base_orientation_x = orientation_x;
		glr.base_orientation_y = orientation_y;
		glr.base_orientation_z = orientation_z;
		glr.base_scale_x = scale_x;
		glr.base_scale_y = scale_y;
		glr.base_scale_z = scale_z;
		
		String m = glr.toString();
		customData.put(id, m);
	}
	
	/**
	 * add a new geographical location
	 * @param id
	 * @param m
	 */
	public void addLocation(String id, GeoLocRecord m) {
		// The entry is stored as text, and a repeated id replaces the earlier entry.
		customData.put(id, m.toString());
	}
}
