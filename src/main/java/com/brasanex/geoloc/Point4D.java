package com.brasanex.geoloc;

/**
 * Mutable 4D holder, also used for quaternions with w as the scalar part; the default constructor
 * gives the origin.
 */
public class Point4D {
	public Point4D() {
	}
	/**
	 * In field order; the estimators' state vectors hold their quaternions scalar last.
	 */
	public Point4D(double x, double y, double z, double w) {
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public double x;
	public double y;
	public double z;
	public double w;
}
