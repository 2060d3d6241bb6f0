/*
 * Manages a map fragment shown in place of the GL view, and a menu fragment shown when a marker is
 * tapped. init must run before setVisible, checkAdded and the click handlers, because it creates
 * the map fragment, the menu and the id list. setVisible(true) adds or attaches the map, hides the
 * GL view, centres on the sensor listener's last fix and adds markers for the database's nearest
 * locations; setVisible(false) undoes this unless block() has turned blocking on. Tapping a marker
 * attaches the menu and passes it the record whose name matches the marker title, while tapping
 * the map detaches it.
 */
package com.brasanex.geoloc;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.os.Build;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brasanex.GeoLocBaseActivity;

import java.util.Vector;

public class geoLocMap implements GoogleMap.OnMarkerClickListener,GoogleMap.OnMapClickListener
{
	private GeoLocBaseActivity mActivity = null;
	public geoLocMap(GeoLocBaseActivity act)
	{
		mActivity = act;
	}
	
	private GoogleMap mMap = null;
	private MapFragment mMapFragment = null;
	
	public void onCreate()
	{

	}
	
	/**
	 * createdMap is true while the map fragment is in the layout; firstTime decides between adding
	 * the fragment and attaching it again.
	 */
	boolean createdMap = false;
	boolean firstTime = true;
	boolean blocked = false;
	
	/**
	 * Toggles blocking and returns the new state; while it is true, setVisible(false) does
	 * nothing, so the map stays up when the device is raised.
	 */
	public boolean block()
	{
		blocked = !blocked;
		return blocked;
	}

	public boolean isBlocked()
	{
		return blocked;
	}
	
	private Marker mypositionmarker = null;
	private mapMenu mapMenuFragment = null;
	
	
	@SuppressWarnings("ResourceType")
	public void init()
	{
    	GoogleMapOptions options = new GoogleMapOptions();
    	options.mapType(GoogleMap.MAP_TYPE_NORMAL);
    	options.compassEnabled(false);
    	options.rotateGesturesEnabled(false);
    	options.tiltGesturesEnabled(false);
    	options.zoomControlsEnabled(false);
    	options.useViewLifecycleInFragment(true);
    	mMapFragment = MapFragment.newInstance(options);
		// getMap can return null before the fragment has a view, which is why setLocation and
		// populateMap fetch it again.
		mMap = mMapFragment.getMap();
		mapMenuFragment = new mapMenu();
		mapMenuFragment.setActivity(mActivity);
		_addedMarkerIDS = new Vector<String>();
	}


	public void onPause()
	{
		
	}

	public void onResume()
	{
		
	}
	
	public void onDestroy()
	{
		
	}

	/**
	 * Zooms to level 13 and adds a red marker each call, keeping only the newest one in
	 * mypositionmarker.
	 */
	public void setLocation(double latitude,double longitude)
	{
		if(mMapFragment != null)
			mMap = mMapFragment.getMap();
        if (mMap != null) {
        	CameraUpdate newLoc = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 13);
        	mMap.animateCamera(newLoc);
			MarkerOptions mo = new MarkerOptions();
        	LatLng loc = new LatLng(latitude,longitude);
        	mo.position(loc);
        	// The marker title is the "myposition" string, looked up by name in the package given
        	// by the activity parameters.
        	String text = mActivity.getString(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "string", "myposition"));
        	mo.title(text);
        	mo.visible(true);
        	mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        	mypositionmarker = mMap.addMarker(mo);
        }
        
	}

	private Vector<String> _addedMarkerIDS; //To avoid adding the same object twice!
	
	/**
	 * Linear scan: returns true when r.id is not in the list, false when it is already there.
	 */
	public boolean checkAdded(GeoLocRecord r)
	{
		for(int i=0;i<_addedMarkerIDS.size();i++)
			if(_addedMarkerIDS.get(i).equals(r.id))
				return false;
		return true;
	}
	
	/**
	 * Each nearest location gets an azure marker titled with its name, which onMarkerClick later
	 * matches back to the record; the click listeners are set even when the database has found
	 * nothing.
	 */
	public void populateMap() {
		if(mMapFragment != null)
			mMap = mMapFragment.getMap();
		
        if (mMap != null) {
        	if (
        			mActivity.mGeoLocalizationDatabase != null &&
        			mActivity.mGeoLocalizationDatabase.bFound 
        	) {
				for (int i=0;i<mActivity.mGeoLocalizationDatabase.nearestLocations.size();i++) {
					GeoLocRecord s = mActivity.mGeoLocalizationDatabase.nearestLocations.get(i);
					MarkerOptions mo = new MarkerOptions();
				    LatLng loc = new LatLng(s.latitude,s.longitude);
				    mo.position(loc);
				    mo.title(s.name);
				    mo.visible(true);
				    mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				    mMap.addMarker(mo);
				}
			}
			mMap.setOnMarkerClickListener(this);
			mMap.setOnMapClickListener(this);
		}
		
		
	}
	
	@SuppressLint("NewApi")@SuppressWarnings("deprecation")
	public void setVisible(boolean visible)
	{
		// Runs only when the map is not already shown, so repeated true calls with the map up do
		// nothing.
		if(visible && !createdMap && mMapFragment != null)
		{
	    	FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
	    	// The first show adds the fragment to the overlay container; later shows attach it on
	    	// API 13 and above, but add it again below that, because the hide path removed it
	    	// there.
	    	if(firstTime)
	    	{
				ft.add(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "id", "camera_overlay3_layout"), mMapFragment);
		    	ft.show(mMapFragment);
		    	firstTime = false;
	    	}
	    	else
	    	{
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				{
					
					ft.attach(mMapFragment);
			    	ft.show(mMapFragment);
				}
				else
				{
					ft.add(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "id", "camera_overlay3_layout"), mMapFragment);
			    	ft.show(mMapFragment);
				}
	    	}
			ft.commit();
			// Running the transaction now puts the fragment in place before setLocation and
			// populateMap call getMap.
			mActivity.getFragmentManager().executePendingTransactions();
	    	
			mActivity.mGlView.setVisibility(View.INVISIBLE);
			createdMap = true;
			
			
			
			if(mActivity.mPhoneSensorListener != null && mActivity.mPhoneSensorListener.mLocation != null)
				setLocation(mActivity.mPhoneSensorListener.mLocation.getLatitude(),mActivity.mPhoneSensorListener.mLocation.getLongitude());
			
			populateMap();
		}
		else if(!blocked && !visible && createdMap && mMapFragment != null)
		{
			mActivity.mGlView.setVisibility(View.VISIBLE);
	    	FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				ft.hide(mMapFragment);
		    	ft.detach(mMapFragment);
				// The menu is taken down along with the map and its flag is reset, so the next
				// show starts without it.
				if(mapMenuFragment.attached)
					ft.detach(mapMenuFragment);
			}
			else
			{
				ft.hide(mMapFragment);
		    	ft.remove(mMapFragment);
				if(mapMenuFragment.attached)
					ft.remove(mapMenuFragment);
			}
			ft.commit();
			mActivity.getFragmentManager().executePendingTransactions();
	    	
			createdMap = false;
			mapMenuFragment.attached = false;
		}
	}

	
	@SuppressLint("NewApi") @Override
	public boolean onMarkerClick(Marker marker)
	{
		// The attached flag keeps the menu from being added twice.
		if(!mapMenuFragment.attached)
		{
	    	FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				ft.setCustomAnimations(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_in"), GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_out"), GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_in"), GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_out"));
			else
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			if(mapMenuFragment.firstTime)
			{
				ft.add(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "id", "camera_overlay3_layout"), mapMenuFragment);
				mapMenuFragment.firstTime = false;
			}
			else
			{
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
					ft.attach(mapMenuFragment);
				else
					ft.add(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "id", "camera_overlay3_layout"), mapMenuFragment);
			}
			ft.commit();
			mActivity.getFragmentManager().executePendingTransactions();
			mapMenuFragment.attached = true;
		}
		
		boolean placeFound = false;
		if (
    			mMap != null &&
    			mActivity.mGeoLocalizationDatabase != null &&
    			mActivity.mGeoLocalizationDatabase.bFound
				) {
			// The loop does not stop at the first match, so with duplicate names the last matching
			// record is the one passed to the menu.
			for (int i=0;i<mActivity.mGeoLocalizationDatabase.nearestLocations.size();i++) {
				GeoLocRecord s = mActivity.mGeoLocalizationDatabase.nearestLocations.get(i);
				// Matching is by title string, so the own-position marker matches only when a
				// place has the same name.
				if(s.name.equals(marker.getTitle())) {
					mapMenuFragment.setInfo(s);
					placeFound = true;
				}
			}
		}
		// A marker of no place, such as the own position, gives the menu nothing to act on.
		if(!placeFound)
			onMapClick();
		
		_oldMarker = marker;
		// Returning false lets the map run its default marker behaviour, moving the camera and
		// opening the info window.
		return false;

	}

	public Marker _oldMarker = null;
	
	@SuppressLint("NewApi") @Override
	public void onMapClick(LatLng point)
	{
		// The tapped point is ignored.
		onMapClick();
	}
	

	@SuppressLint("NewApi")
	public void onMapClick()
	{
		// Does nothing when the menu is not attached.
		if(mapMenuFragment.attached)
		{
			FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				ft.setCustomAnimations(GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_in"), GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_out"), GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_in"), GeoLocBaseActivity.getResourceIdByName(mActivity._Act_Params.packageName, "anim", "fade_out"));
			else
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				ft.detach(mapMenuFragment);
			else
				ft.remove(mapMenuFragment);
			ft.commit();
			mActivity.getFragmentManager().executePendingTransactions();
			mapMenuFragment.attached = false;
		}
	}

}
