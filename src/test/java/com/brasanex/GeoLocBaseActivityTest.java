/*
 * Drives the geolocation augmented-reality activity end to end under Robolectric. The setup makes
 * the GEOLOC call through a Host, waits for the camera to run, then simulates a GPS fix so the
 * places load. Engine calls are read from the captured standard output, the map from the
 * activity's fragments, and the pose from rotation-vector events that look sends. Each test starts
 * from the state the setup leaves: camera running, loading dialog gone, places handed to the
 * engine.
 */
package com.brasanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brasanex.util.GeoLocInfo;
import com.callador.Fixtures;
import com.callador.Host;
import com.callador.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GeoLocBaseActivityTest {

	private Fixtures fixtures;
	private Host host;
	private ByteArrayOutputStream engine;
	private GeoLocBaseActivity geoloc;

	/** The GEOLOC call as the app makes it, with the CMS and the fixed hosts on the replacement server. */
	@Before
	public void openAroundTheDuomo() throws Exception {
		fixtures = new Fixtures();
		// The scene archive is stored under the folder named by the call's second argument, '7',
		// so the download made by the GEOLOC call finds it.
		Fixtures.storedZip(new File(fixtures.folder, "7/geolocappdata.zip"), "arrow.ply", "ply");
		fixtures.proxyFixedHosts();
		engine = Fixtures.captureOut();
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The rotation-vector sensor is registered before the activity opens so that the activity
		// has a sensor to listen to; look sends its events to this sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));

		host = new Host();
		// Arguments: server URL, scene folder, places request, its POST parameters, a wiki-search
		// flag, the wiki radius in kilometres and the language; 0.05 km is the 50 m the first test
		// expects.
		assertTrue(host.call("AugmentedReality", "GEOLOC", "['" + fixtures.url + "', '7', '" + fixtures.url + "pdi?app=1', 'radius=100', true, '0.05', 'en']"));
		geoloc = (GeoLocBaseActivity) host.open();
		assertTrue(Host.waitFor(() -> geoloc.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING")));

		Location duomo = new Location(LocationManager.GPS_PROVIDER);
		duomo.setLatitude(44.6464);
		duomo.setLongitude(10.9257);
		// The fix is sent only once the camera runs; the loading dialog hides after the places for
		// that fix have arrived.
		shadowOf((LocationManager) geoloc.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(duomo);
		assertTrue(Host.waitFor(() -> geoloc.mLoadingDialogContainer.getVisibility() == View.GONE));
	}

	@After
	public void stopServer() throws Exception {
		fixtures.stop();
	}

	private void look(boolean down) {
		// The identity quaternion counts as looking down, and a quarter turn about the x axis
		// (0.7071 ≈ sin 45°) counts as looking up.
		float[] quaternion = down ? new float[] { 0, 0, 0, 1 } : new float[] { 0.7071f, 0, 0, 0.7071f };
		SensorManager sensors = (SensorManager) geoloc.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(quaternion).build());
	}

	/**
	 * Returns the map of the first map fragment still attached, or null once the map has been
	 * closed.
	 */
	private GoogleMap map() {
		for (Fragment fragment : geoloc.getFragmentManager().getFragments()) {
			if (fragment instanceof MapFragment) {
				return ((MapFragment) fragment).getMap();
			}
		}
		return null;
	}

	@Test
	public void theGeolocCallDownloadsTheSceneAndHandsTheNearbyPlacesToTheEngine() throws Exception {
		String printed = engine.toString();
		File scene = new File(new File(Environment.getExternalStorageDirectory(), "com.callador"), "geolocappdata.zip");
		assertTrue(printed, printed.contains("BrasaNex setAssetFileName " + scene.getAbsolutePath()));
		// The engine gets longitude before latitude, each with six decimals.
		assertTrue(printed, printed.contains("BrasaNex setLocation 10.925700 44.646400"));
		// Wikipedia within 50 m, then the CMS's places within 100 m
		assertTrue(printed, printed.contains("Torre Ghirlandina http://en.wikipedia.org/wiki?curid=102"));
		assertTrue(printed, printed.contains("Piazza Grande " + fixtures.url + "page.aspx?id=103"));
		assertFalse(printed, printed.contains("Palazzo Ducale"));
	}

	@Test
	public void lookingDownShowsTheMapWithThePlacesUntilLookingUpUnlessBlocked() throws Exception {
		look(true);
		GoogleMap map = map();
		// Looking down hides the camera view behind the map.
		assertEquals(View.INVISIBLE, geoloc.mGlView.getVisibility());
		assertEquals("My position", map.markers.get(0).getTitle());
		// There is one marker per nearest place, plus the first marker for the own position.
		assertEquals(geoloc.mGeoLocalizationDatabase.nearestLocations.size() + 1, map.markers.size());

		map.markerClickListener.onMarkerClick(map.markers.get(1));
		assertEquals(map.markers.get(1).getTitle(), ((TextView) geoloc.findViewById(R.id.googletextView1)).getText().toString());
		Button block = (Button) geoloc.findViewById(R.id.googleimageButton3);
		// Blocking keeps the map up, so the look up that follows leaves the camera view hidden.
		block.performClick();
		assertEquals("Blocked", block.getText().toString());
		look(false);
		assertEquals(View.INVISIBLE, geoloc.mGlView.getVisibility());

		block.performClick();
		assertEquals("Block", block.getText().toString());
		// A click on the map itself closes the place menu, so its title view is gone.
		map.mapClickListener.onMapClick(new LatLng(44.6464, 10.9257));
		assertEquals(null, geoloc.findViewById(R.id.googletextView1));
		look(false);
		assertEquals(View.VISIBLE, geoloc.mGlView.getVisibility());
		// Once unblocked, looking up brings the camera view back and removes the map fragment.
		assertEquals(null, map());
	}

	@Test
	public void theMapMenuOpensThePlaceAndTheWayThere() throws Exception {
		look(true);
		GoogleMap map = map();
		map.markerClickListener.onMarkerClick(map.markers.get(1));
		String name = map.markers.get(1).getTitle();
		// The place's link is found by matching the marker title among the nearest places; if two
		// names are equal, the last match wins.
		String url = null;
		for (com.brasanex.geoloc.GeoLocRecord place : geoloc.mGeoLocalizationDatabase.nearestLocations) {
			if (place.name.equals(name)) {
				url = place.additional_url;
			}
		}

		geoloc.findViewById(R.id.googleimageButton1).performClick();
		// The first menu button opens the place's link.
		assertEquals(url, shadowOf(geoloc).getNextStartedActivity().getDataString());
		geoloc.findViewById(R.id.googleimageButton2).performClick();
		// The second button asks for directions from the current fix to the place.
		assertTrue(shadowOf(geoloc).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?&saddr=44.6464,10.9257&daddr="));
		// Without a known location, the start address is left empty.
		geoloc.mPhoneSensorListener.mLocation = null;
		geoloc.findViewById(R.id.googleimageButton2).performClick();
		assertTrue(shadowOf(geoloc).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?&saddr=&daddr="));

		// the own position is no place: the menu closes
		map.markerClickListener.onMarkerClick(map.markers.get(0));
		assertEquals(null, geoloc.findViewById(R.id.googleimageButton2));
	}

	@Test
	public void theWikiRadiusInKilometresMayBeAStringAnIntegerOrADecimalNumber() throws Exception {
		// Radii in kilometres, given as a quoted string, an integer and a decimal, each become
		// metres: 1.5 → 1500, 2 → 2000, 0.2 → 200.
		String[] radii = { "'1.5'", "2", "0.2" };
		float[] metres = { 1500, 2000, 200 };
		for (int i = 0; i < radii.length; i++) {
			assertTrue(host.call("AugmentedReality", "GEOLOC", "['" + fixtures.url + "', '7', '" + fixtures.url + "pdi?app=1', 'radius=100', true, " + radii[i] + ", 'en']"));
			// Each call starts a new activity, and its PARAMS extra carries the parsed radius.
			GeoLocInfo params = shadowOf(host.main.get()).getNextStartedActivity().getParcelableExtra("PARAMS");
			assertEquals(metres[i], params.wikiRadius, 0);
		}
	}
}
