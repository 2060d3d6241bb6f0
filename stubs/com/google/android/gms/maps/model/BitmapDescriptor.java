package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptor (see MapFragment): a marker of one hue. */
public class BitmapDescriptor
{
    public final float hue;

    BitmapDescriptor(float hue)
    {
        this.hue = hue;
    }
}
