package com.brasanex.geoloc;

import com.brasanex.util.ARLog;
import com.google.android.maps.GeoPoint;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Google Directions JSON answer: the steps of the first leg of the first route.
 */
public class GoogleParser extends XMLParser implements Parser {

	public GoogleParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Returns null when the answer holds no route, is not JSON or cannot be read.
	 */
	public Route parse() {
		try {
			Scanner scanner = new Scanner(this.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONArray routes = new JSONObject(scanner.hasNext() ? scanner.next() : "").getJSONArray("routes");
			scanner.close();
			if (routes.length() == 0) {
				return null;
			}
			JSONArray steps = routes.getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
			Route route = new Route();
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				route.segments.add(new Segment(toGeoPoint(step.getJSONObject("start_location")),
						toGeoPoint(step.getJSONObject("end_location")), step.getString("html_instructions")));
			}
			return route;
		} catch (Exception e) {
			ARLog.LOGE("Google directions parser - " + feedUrl);
			return null;
		}
	}

	private static GeoPoint toGeoPoint(JSONObject location) throws JSONException {
		return new GeoPoint((int) (location.getDouble("lat") * 1e6), (int) (location.getDouble("lng") * 1e6));
	}
}
