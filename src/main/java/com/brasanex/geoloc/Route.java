package com.brasanex.geoloc;

import java.util.ArrayList;
import java.util.List;

/**
 * A route as its segments, in walking order.
 */
public class Route {
	public List<Segment> segments = new ArrayList<Segment>();
}
