/*
 * Receives rotation-vector sensor events and location fixes, passes both to the activity's native
 * wrapper, and shows or hides the activity's map depending on where the device points. onResume
 * registers with the sensor and location managers and resets the two 4x4 matrices to identity;
 * onPause unregisters both. Each rotation event stores a w,x,y,z quaternion in vRotationVector,
 * which isLookingDown then reads. A location fix starts a nearest-locations query on the
 * activity's database on the first query, or when it has moved far enough from the fix of the
 * previous query.
 */
package com.brasanex.geoloc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.brasanex.GeoLocBaseActivity;
import com.brasanex.util.ARLog;
import com.brasanex.util.deviceParam;

public class PhoneSensorListener implements SensorEventListener, LocationListener
{
	/**
	 * Latest fix from either provider, replaced on every update; geoLocMap reads it to centre the
	 * map when the map is shown.
	 */
	public Location mLocation = null;
	/**
	 * Fix at which the last nearest-locations query was made; stays null until the first query
	 * runs.
	 */
	private Location mLastUpdateLocation = null;
	
	
	// Current rotation vector
	private float vRotationVector[] = new float[4];

	// Handle to sensor manager service
	private final SensorManager mSensorManager;

	// Handle to the rotation vector sensor
	private final Sensor mRotationVector;

	

	// Handle to activity to be managed
	private final GeoLocBaseActivity mActivity;
	
	/**
	 * Two 4x4 matrices kept as 16 floats each, set to identity in the constructor and on every
	 * resume.
	 */
	public final float mI[] = new float [16];
	public final float mR[] = new float [16];

	
	// Constructor saving the managed activity handle and initializing the sensors
	public PhoneSensorListener (GeoLocBaseActivity act) {
		mActivity = act;
		// Get a handle to this devices sensor manager
		mSensorManager = (SensorManager) mActivity
				.getSystemService(Context.SENSOR_SERVICE);
		// Get the default sensors
		mRotationVector = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
		// Indices 0, 5, 10 and 15 are the diagonal of a 4x4 matrix, so with the other entries
		// still zero from array creation both matrices start as identity.
		mR[15] = 1;
		mR[10] = 1;
		mR[5] = 1;
		mR[0] = 1;
		mI[15] = 1;
		mI[10] = 1;
		mI[5] = 1;
		mI[0] = 1;
	}

	//Locationmanager 
	LocationManager mLocationManager;
	// Registers the sensor listeners to respond to changes
	public void onResume() {
		// A false result means the rotation sensor could not be registered, for example when the
		// device has none; it is only logged, and location updates are still requested.
		boolean res;
		res = mSensorManager.registerListener(this, mRotationVector,
				SensorManager.SENSOR_DELAY_FASTEST);
		if(res == false)
			ARLog.LOGE("ROTATIONVECTOR SENSOR NOT REGISTERED!!!!!!!");
		mR[15] = 1;
		mR[10] = 1;
		mR[5] = 1;
		mR[0] = 1;
		mI[15] = 1;
		mI[10] = 1;
		mI[5] = 1;
		mI[0] = 1;
		
		// Clears every off-diagonal entry, so both matrices are identity again on each resume,
		// whatever was written to them before.
		mR[12] = mR[13] = mR[14] = mR[1] = mR[2] = mR[3] = mR[4] = mR[6] = mR[7] = mR[8] = mR[9] = mR[11] = 0;
		mI[12] = mI[13] = mI[14] = mI[1] = mI[2] = mI[3] = mI[4] = mI[6] = mI[7] = mI[8] = mI[9] = mI[11] = 0;	

		// A minimum time and distance of 0 ask for every update; both providers call the same
		// onLocationChanged, so network and GPS fixes interleave.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0,this);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0,this);
		if(!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			ARLog.LOGE("NO NETWORK LOCATION!!!");
		if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			ARLog.LOGE("NO GPS LOCATION!!!!");
		ARLog.LOGD("REGISTERED LISTENERS!");
	}

	// Unregisters the sensor listeners to save the power of the device
	public void onPause() {
		// Unregistering without a sensor argument removes this listener from every sensor it was
		// registered with.
		mSensorManager.unregisterListener(this);
		mLocationManager.removeUpdates(this);
	}

	// Required by SensorEventListener; only logs the new accuracy
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d("QCAR","ACCURACY="+accuracy);
	}
	
	long current;
	//Callback for rotation vector events
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Check that the rotation vector sensor reported the event

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ||
				event.sensor.getType() == Sensor.TYPE_ACCELEROMETER  ||
				event.sensor.getType() == Sensor.TYPE_GYROSCOPE )
			return;

		// Magnetic, accelerometer and gyroscope events returned early above, so only
		// rotation-vector events update the quaternion.
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

			// A three-value event holds only x,y,z, so getQuaternionFromVector works out w; a
			// four-value event carries w last and is reordered so that index 0 holds w.
			if (event.values.length == 3) {
				SensorManager.getQuaternionFromVector(vRotationVector,
						event.values);
			} else {
				// swap xyzw -> wxyz
				vRotationVector[1] = event.values[0];
				vRotationVector[2] = event.values[1];
				vRotationVector[3] = event.values[2];
				vRotationVector[0] = event.values[3];
			}

			// Event timestamps are in nanoseconds, so lastEventMicros holds microseconds.
			lastEventMicros = event.timestamp / 1000;
			
			// The native side receives the components in x,y,z,w order.
			mActivity.mNativeWrapper.setRotationVector(vRotationVector[1],
					vRotationVector[2], vRotationVector[3], vRotationVector[0],deviceParam.isTablet());
			
			// The map is shown only while the device looks down and the database has found places;
			// on every other rotation event it is hidden.
			if(isLookingDown())
			{
				if( mActivity.mGoogleMap != null
				 && mActivity.mGeoLocalizationDatabase != null
	             && mActivity.mGeoLocalizationDatabase.bFound
        )
					mActivity.mGoogleMap.setVisible(true);
			}
			else
			{
				if(mActivity.mGoogleMap != null)
					mActivity.mGoogleMap.setVisible(false);
			}
		}
		
	}
	
	public void debugstuff()
	{
		
	}
	
	/**
	 * Filled by isLookingDown: index 0 is always 0, and indices 1 to 3 hold the rotated axis.
	 */
	public float vLookAt[] = new float[4];
	/**
	 * Stays true until the first query runs, so the first fix queries even though there is no
	 * earlier fix to compare with.
	 */
	boolean firstUpdate = true;
	// Rotates the (0,0,1) axis by the current rotation quaternion and
	// reports whether the result points mostly along that axis.
	public boolean isLookingDown()
	{
		// Rotates v = (0,0,1) as v + 2w(q×v) + 2q×(q×v), where q is the vector part. With the
		// identity (1,0,0,0) the result is (0,0,1), so z = 1 and the device looks down. With a 90°
		// turn about x (w = q.x = 0.7071) the terms are (0,-1,0) and (0,0,-1), giving (0,-1,0), so
		// z = 0 and it does not.
		float vec0[] = new float[3];
		float vec1[] = new float[3];
		float vec2[] = new float[3];
		vec0[0] = vRotationVector[1];
		vec0[1] = vRotationVector[2];
		vec0[2] = vRotationVector[3];
		vec1[0] = 0;
		vec1[1] = 0;
		vec1[2] = 1;
		// vec2 = q × (0,0,1).
		vec2[0] = vec0[1] * vec1[2] - vec0[2] * vec1[1];
		vec2[1] = vec0[2] * vec1[0] - vec0[0] * vec1[2];
		vec2[2] = vec0[0] * vec1[1] - vec0[1] * vec1[0];
		float vcross2[] = new float[3];
		// vcross2 = q × vec2.
		vcross2[0] = vec0[1] * vec2[2] - vec0[2] * vec2[1];
		vcross2[1] = vec0[2] * vec2[0] - vec0[0] * vec2[2];
		vcross2[2] = vec0[0] * vec2[1] - vec0[1] * vec2[0];
		vec2[0] *= vRotationVector[0]*2.0f;
		vec2[1] *= vRotationVector[0]*2.0f;
		vec2[2] *= vRotationVector[0]*2.0f;
		vcross2[0] *= 2.0f;
		vcross2[1] *= 2.0f;
		vcross2[2] *= 2.0f;
		
		vLookAt[0] = 0.0f;
		vLookAt[1] = vec1[0] + vec2[0] + vcross2[0];
		vLookAt[2] = vec1[1] + vec2[1] + vcross2[1];
		vLookAt[3] = vec1[2] + vec2[2] + vcross2[2];
		
		// For a unit vector, a z component above 0.75 means it lies within about 41° of the axis.
		return (vLookAt[3] > 0.75f);
	}
	
    int loc_count = 0;
	@Override
	public void onLocationChanged(Location location) {
		ARLog.LOGE("NEW LOCATION num="+(++loc_count)+"! accuracy="+location.getAccuracy());
		boolean isNew = true;
		// The distance is Euclidean in degrees, with latitude and longitude weighted alike; for
		// example, a move of 0.001° north gives dist 0.001, which is below the threshold, so no
		// new query runs.
		if(mLastUpdateLocation != null)
		{
			//If new location is more than 100m away from the one we had.
			double dist = Math.sqrt((location.getLatitude()-mLastUpdateLocation.getLatitude())*(location.getLatitude()-mLastUpdateLocation.getLatitude())+
					(location.getLongitude()-mLastUpdateLocation.getLongitude())*(location.getLongitude()-mLastUpdateLocation.getLongitude()));
			//0.001256583 = 100m
			// The reference moves only with a query, below.
			if(dist < 0.001256583)
				isNew = false;
		}
		// mLocation and the native position update on every fix, even when no query follows; the
		// native call takes longitude, latitude, altitude in that order.
		mLocation = location;
		mActivity.mNativeWrapper.setLocation(mLocation.getLongitude(),mLocation.getLatitude(),mLocation.getAltitude());
		if(mActivity.mGeoLocalizationDatabase == null)
			ARLog.LOGE("mActivity.mGeoLocalizationDatabase is null!!!");
		if(! mActivity.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING"))
			ARLog.LOGE("mAppStateMachine is not in state APPSTATUS_CAMERA_RUNNING");
		if(mActivity.mLoadingDialogContainer == null)
			ARLog.LOGE("mActivity.mLoadingDialogContainer is null!!!");
		
		// A query needs the database, the camera-running state, and either a large enough move or
		// a first query. A fix outside that state leaves firstUpdate true, so the next fix in that
		// state queries.
		if(
				mActivity.mGeoLocalizationDatabase != null 
				&& mActivity.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING") 
				&& (isNew || firstUpdate)
				)
		{
			// The search radius comes from the activity parameters.
			mActivity.mGeoLocalizationDatabase.getNearestLocations(mLocation.getLatitude(),mLocation.getLongitude(),mActivity._Act_Params.radius,50);
			firstUpdate = false;
			mLastUpdateLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}
	@Override
	public void onProviderEnabled(String provider) {

	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	

	long lastEventMicros =0;
	
}
