package com.brasanex.geoloc;

import com.google.android.maps.GeoPoint;

/**
 * One step of a route: where it starts and ends, and what to do along it.
 */
public class Segment {
	private final GeoPoint mStart;
	private final GeoPoint mEnd;
	private final String mInstruction;

	public Segment(GeoPoint start, GeoPoint end, String instruction) {
		mStart = start;
		mEnd = end;
		mInstruction = instruction;
	}

	public GeoPoint startPoint() {
		return mStart;
	}

	public GeoPoint endPoint() {
		return mEnd;
	}

	public String getInstruction() {
		return mInstruction;
	}
}
