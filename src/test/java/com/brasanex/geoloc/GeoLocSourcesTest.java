/*
 * Checks each places source and the walking route on their own. Requests go to the fixture server,
 * which the fixed hosts are proxied to, and to a stopped server to test failures. The Wiki, PDI
 * and Alya parsers each return a Vector of records, which is empty when the answer fails;
 * GoogleParser returns null instead. Two tests start the activity directly with a GeoLocInfo, so
 * the database and the route can be driven without the host call.
 */
package com.brasanex.geoloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brasanex.GeoLocBaseActivity;
import com.brasanex.util.GeoLocInfo;
import com.callador.Fixtures;
import com.callador.Host;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The places' sources, the walking route, and the rules of their parsers. */
@RunWith(RobolectricTestRunner.class)
public class GeoLocSourcesTest {

	private static final String DUOMO = "44.6464|10.9257";
	private Fixtures fixtures;
	/**
	 * The URL of a server stopped right after it was made, so every request to it fails.
	 */
	private String closed;

	@Before
	public void pointTheFixedHostsAtTheReplacementServer() throws Exception {
		fixtures = new Fixtures();
		fixtures.proxyFixedHosts();
		Fixtures other = new Fixtures();
		other.server.stop();
		closed = other.url;
	}

	@After
	public void stopServer() throws Exception {
		fixtures.stop();
	}

	/**
	 * Keeps only the record ids, in the order returned, so that whole lists compare as strings.
	 */
	private static List<String> ids(Vector<GeoLocRecord> records) {
		List<String> ids = new ArrayList<String>();
		for (GeoLocRecord record : records) {
			ids.add(record.id);
		}
		return ids;
	}

	/**
	 * Builds the geosearch request for the Duomo coordinates; the host is proxied, so the fixture
	 * server answers it.
	 */
	private String wiki(int radius) {
		return "http://en.wikipedia.org/w/api.php?action=query&list=geosearch&gsradius=" + radius + "&gscoord=" + DUOMO + "&format=json";
	}

	@Test
	public void wikiKeepsAtMostItsLimitAndNothingFromABadOrMissingAnswer() throws Exception {
		// The last argument caps the records: a radius of 10000 m finds more, but only the first
		// two are kept.
		Vector<GeoLocRecord> nearest = new WikiParser(wiki(10000), "en", 2).parse();
		assertEquals("[WIKIOBJ101, WIKIOBJ102]", ids(nearest).toString());
		assertEquals("http://en.wikipedia.org/wiki?curid=102", nearest.get(1).additional_url);
		assertEquals(44.6462, nearest.get(1).latitude, 1e-9);
		// At 60 m, three places qualify, which is fewer than the cap of 50.
		assertEquals(3, new WikiParser(wiki(60), "en", 50).parse().size());

		fixtures.serve("bad.json", "{\"query\":");
		// A truncated JSON answer and a refused connection both give an empty list.
		assertTrue(new WikiParser(fixtures.url + "bad.json", "en", 50).parse().isEmpty());
		assertTrue(new WikiParser(closed + "w/api.php", "en", 50).parse().isEmpty());
	}

	@Test
	public void pdiPostsItsParametersAndKeepsAtMostItsLimit() throws Exception {
		String request = fixtures.url + "pdi?app=1&pmf_ucoords=" + DUOMO;
		Vector<GeoLocRecord> nearest = new PDIParser(request, 2, "http://cms/", "radius=1000").parse();
		assertEquals("[PDIOBJ101, PDIOBJ102]", ids(nearest).toString());
		assertEquals("http://cms/page.aspx?id=102", nearest.get(1).additional_url);
		// Posting radius=10 leaves only the first place.
		assertEquals("[PDIOBJ101]", ids(new PDIParser(request, 50, "http://cms/", "radius=10").parse()).toString());
		assertTrue(new PDIParser(closed + "pdi", 50, "http://cms/", "").parse().isEmpty());
	}

	@Test
	public void alyaKeepsThePlacesStrictlyCloserThanItsRadius() throws Exception {
		String request = fixtures.url + "contents/coords/ar_Objects/mobile.ashx?pmf_ucoords=" + DUOMO + "&Campo_100=0";
		assertEquals("[NEWPDIOBJ101, NEWPDIOBJ102]", ids(new AlyaParser(request, 40).parse()).toString());
		// The server puts the Torre 33 m away, which a radius of 33 does not keep
		assertEquals("[NEWPDIOBJ101]", ids(new AlyaParser(request, 33).parse()).toString());
		// An answer whose records carry only an id gives an empty list.
		fixtures.serve("bad.json", "[{\"data\":[{\"id\":1}]}]");
		assertTrue(new AlyaParser(fixtures.url + "bad.json", 100).parse().isEmpty());
	}

	private GeoLocBaseActivity open(GeoLocInfo params) throws InterruptedException {
		params.packageName = "com.callador";
		// setup runs the whole lifecycle, after which the helper waits for the camera to run.
		final GeoLocBaseActivity geoloc = Robolectric.buildActivity(GeoLocBaseActivity.class,
				new Intent().putExtra("PARAMS", params)).setup().get();
		assertTrue(Host.waitFor(() -> geoloc.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING")));
		return geoloc;
	}

	@Test
	public void theDatabaseAsksWikipediaThenTheNewThenTheOldCmsAndAFailedSourceStopsNoOther() throws Exception {
		GeoLocInfo params = new GeoLocInfo();
		// One offline location is added; it is the single record counted as offline at the end.
		params.addLocation("own", new GeoLocRecord());
		params.wikiSearch = true;
		params.wikiRadius = 20000;
		params.language = "en";
		params.newPDIBoolean = true;
		params.newPDIurlCms = fixtures.url;
		params.radius = 40;
		params.oldPDIBoolean = true;
		// The old CMS points at the stopped server, so that source fails.
		params.ecmRequestUrl = closed + "pdi?app=1";
		params.ecmPostParameters = "";
		final GeoLocBaseActivity geoloc = open(params);

		// The query runs at the Duomo with a radius of 40 and a limit of 3; the test waits until
		// bFound is set.
		geoloc.mGeoLocalizationDatabase.getNearestLocations(44.6464, 10.9257, 40, 3);
		assertTrue(Host.waitFor(() -> geoloc.mGeoLocalizationDatabase.bFound));
		// DMMO1 comes first, then the three Wikipedia places the limit allows, then the two
		// new-CMS places within 40 m; the failed old CMS adds nothing and removes nothing.
		assertEquals("[DMMO1, WIKIOBJ101, WIKIOBJ102, WIKIOBJ103, NEWPDIOBJ101, NEWPDIOBJ102]",
				ids(geoloc.mGeoLocalizationDatabase.nearestLocations).toString());
		// The 20000 m asked for is held as 10000 once the activity runs.
		assertEquals(10000, geoloc._Act_Params.wikiRadius, 0);
		assertEquals(1, geoloc.mGeoLocalizationDatabase.offlineLocations.size());
	}

	@Test
	public void aWalkingRouteReachesTheEngineSegmentBySegment() throws Exception {
		ByteArrayOutputStream engine = Fixtures.captureOut();
		// The route helper is built on an activity opened with default params.
		final MappingUtil mapping = new MappingUtil(open(new GeoLocInfo()));

		mapping.getDirectionsAsync(44.6464, 10.9257, 44.6478, 10.9276);
		assertTrue(Host.waitFor(mapping::bRouteFound));
		String printed = engine.toString();
		// Each segment is printed with its index over the count, its start and end with six
		// decimals, the instruction and the model file; here there are two segments, north and
		// then east.
		assertTrue(printed, printed.contains("BrasaNex addRouteSegment 0/2 44.646400 10.925700 -> 44.647800 10.925700 Head <b>north</b> for 156 m untitled.ply"));
		assertTrue(printed, printed.contains("BrasaNex addRouteSegment 1/2 44.647800 10.925700 -> 44.647800 10.927600"));

		engine.reset();
		// A start equal to the end gives no route: after the pending work runs, bRouteFound stays
		// false and nothing is printed.
		mapping.getDirectionsAsync(44.6464, 10.9257, 44.6464, 10.9257);
		Host.idle();
		assertFalse(mapping.bRouteFound());
		assertFalse(engine.toString().contains("addRouteSegment"));
		// Unlike the place parsers, GoogleParser gives null on a failed request.
		assertNull(new GoogleParser(closed + "maps/api/directions/json").parse());
	}
}
