package com.brasanex.geoloc;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasanex.GeoLocBaseActivity;

/**
 * this component is for allowing the user to use one of the available options after selecting a POI from the map
 */
public class mapMenu extends Fragment implements View.OnClickListener {

	// reference to the Activity
	GeoLocBaseActivity mActivity;
	// boolean if this fragment was not already initialized
	public boolean 	firstTime = true;
	// boolean if it is first attached
	public boolean	attached  = false;
	// the base layout of this fragment
	private	RelativeLayout	base = null;
	// the selected POI
	private	GeoLocRecord	_selected;
	// the IDs of buttons accessible in this fragment
	private int	WWWbID;
	private int DIRbID;
	private	int	EXITbID;
	
	/**
	 * setter for access to Activity
	 */
	public void setActivity(GeoLocBaseActivity act) {
		// Must be called before the view is created, because onCreateView and setInfo read
		// resources, the map and the package name through mActivity.
		mActivity = act;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * draws the view for this Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout and ids are looked up by name in the package given by the activity parameters, so
		// those resource names must exist there.
		base = (RelativeLayout) inflater.inflate(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"layout","googlemaplayout"),container,false);
		// add function to buttons
		
		// WWW button
		WWWbID = GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"id","googleimageButton1");
		Button b = (Button) base.findViewById(WWWbID);
		b.setOnClickListener(this);
		
		// directions button
		DIRbID = GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"id","googleimageButton2");
		b = (Button) base.findViewById(DIRbID);
		b.setOnClickListener(this);
		
		// block button
		EXITbID = GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"id","googleimageButton3");
		// From here b holds the block button, whose label is set from the current block state
		// below.
		b = (Button) base.findViewById(EXITbID);
		b.setOnClickListener(this);
		
		// label the block button according to the current block state
		if( mActivity.mGoogleMap.isBlocked() ) {
			String text = getString(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"string","Blocked"));
			b.setText( text );
		} 
		else {
			String text = getString(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"string","block"));
			b.setText( text );
		}
		
		return base;
	}
	
	/**
	 * assign this info to this menu
	 * @param m
	 */
	public void	setInfo(GeoLocRecord m) {
		// Needs base, so call it only after onCreateView; onClick acts on the record stored here.
		_selected = m;
		// display name
		TextView v = (TextView)	base.findViewById(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"id","googletextView1"));
		v.setText( _selected.name );
	}
	
	/**
	 * handles the directions, additional URL and block buttons
	 */
	@Override
	public void onClick(View v) {
		// show directions to selected POI
		if( v.getId() == DIRbID) {
			// The route starts at the phone's current location; before the first fix it has no
			// start, and the maps app starts it where the phone is.
			Location here = mActivity.mPhoneSensorListener.mLocation;
			String saddr = here == null ? "" : here.getLatitude() + "," + here.getLongitude();
			Uri routeUri = Uri.parse("http://maps.google.com/maps?&saddr=" + saddr + "&daddr="+_selected.latitude+","+_selected.longitude);	
		    Intent i = new Intent(Intent.ACTION_VIEW, routeUri);
		    startActivity(i);
		}
		// open additional URL
		else if( v.getId() == WWWbID) {
			// The record's additional URL is opened as given.
			Uri url = Uri.parse(_selected.additional_url);
		    Intent i = new Intent(Intent.ACTION_VIEW, url);
		    startActivity(i);
		} 
		// toggle the block state and update the label
		else if ( v.getId() == EXITbID ) {
			Button b = (Button) base.findViewById(EXITbID);
			
			// The label follows the value returned by block(): true shows the "Blocked" string and
			// false shows "block".
			boolean x = mActivity.mGoogleMap.block();
			
			if( x ) {
				String text = getString(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"string","Blocked"));
				b.setText( text );
			} 
			else {
				String text = getString(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName,"string","block"));
				b.setText( text );
			}
		}
	}
	
}
