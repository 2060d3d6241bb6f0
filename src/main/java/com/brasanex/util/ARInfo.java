package com.brasanex.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Class to store information that define an AR App
 */

public class ARInfo implements Parcelable {	
	/**
	 * internal use
	 */
	public String 	packageName;
	/**
	 * Name of the App
	 */
	public String 	APPNAME						= "pdiardata";
	/**
	 * true- enable remote markers false- disable remote markers 
	 */
	public boolean 	remote_markers 				= false;
	/**
	 * scene selection mode
	 */
	public boolean	selectMode					= false;
	/**
	 * Your access key
	 */
	public String 	access_key	 				= "";
	/**
	 * Your secret key
	 */
	public String 	secret_key 					= "";
	/**
	 * remote URL of the marker database
	 */
	public String 	fileMarkerDatabase_REMOTE_URL 	= "";
	/**
	 * LOCAL Path of the marker database
	 */
	public String 	fileMarkerDatabase_LOCAL_PATH 	= "";
	/**
	 * remote URL of the scene asset file
	 */
	public String 	AssetFile_REMOTE_URL 			= "";
	/**
	 * LOCAL Path of the scene asset file
	 */
	public String 	AssetFile_LOCAL_PATH 			= "";
	/**
	 *optional custom metadata for each scene
	 */
	public HashMap<String, String> customMetadata 	= new HashMap<String, String>();

	/**
	 * Parcelable requires this creator so the object can be rebuilt through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ARInfo> CREATOR
			= new Parcelable.Creator<ARInfo>() {
		public ARInfo createFromParcel(Parcel in) {
			return new ARInfo(in);
		}

		public ARInfo[] newArray(int size) {
			return new ARInfo[size];
		}
	};

	/**
	 * default constructor
	 */
	public ARInfo() {
		// The Parcel constructor overwrites this default.
		packageName = "com.brasanex";
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in ARInfo(Parcel) exactly. Booleans travel as int
	 * 0 or 1.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(packageName);
		out.writeString(APPNAME);
		// write selectMode
		if(!selectMode ) {
			out.writeInt(0);
		}
		else {
			out.writeInt(1);
		}
		// write remote_markers
		if(!remote_markers ) {
			out.writeInt(0);
		}
		else {
			out.writeInt(1);
		}
		out.writeString(access_key);
		out.writeString(secret_key);
		out.writeString(fileMarkerDatabase_REMOTE_URL);
		out.writeString(fileMarkerDatabase_LOCAL_PATH);
		out.writeString(AssetFile_REMOTE_URL);
		out.writeString(AssetFile_LOCAL_PATH);
		out.writeSerializable(customMetadata);
	}

	/**
	 * This mirrors writeToParcel field for field. Any non-zero int reads back as true.
	 */
	private ARInfo(Parcel in) {
		packageName = in.readString();
		APPNAME = in.readString();
		// read selectMode
		int x = in.readInt();
		if( x== 0) {
			selectMode = false;
		} else {
			selectMode = true;
		}
		// read remote_markers
		x = in.readInt();
		if( x== 0) {
			remote_markers = false;
		} else {
			remote_markers = true;
		}
		access_key = in.readString();
		secret_key = in.readString();
		fileMarkerDatabase_REMOTE_URL = in.readString();
		fileMarkerDatabase_LOCAL_PATH = in.readString();
		AssetFile_REMOTE_URL = in.readString();
		AssetFile_LOCAL_PATH = in.readString();
		// The map comes back through Java serialization, so it is a new instance and not the one
		// that was written.
		customMetadata = (HashMap<String, String>)in.readSerializable();
	}
}
