/*
 * Mutable holder for three double coordinates, zero by default or copied from an array.
 */
package com.brasanex.geoloc;

public class Point3D {
	public Point3D() {
		X=0;
		Y=0;
		Z=0;
	}
	/**
	 * Reads only the first three entries; a shorter array throws.
	 */
	public Point3D(double v[]) {
		X=v[0];
		Y=v[1];
		Z=v[2];
	}
	public double X;
	public double Y;
	public double Z;
}
