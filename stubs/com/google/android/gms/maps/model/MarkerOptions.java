/*
 * Setters only record values and chain; Marker reads only the title.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions (see MapFragment): what a new marker shows. */
public class MarkerOptions
{
    LatLng mPosition;
    String mTitle;
    boolean mVisible = true;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position)
    {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title)
    {
        mTitle = title;
        return this;
    }

    public MarkerOptions visible(boolean visible)
    {
        mVisible = visible;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        mIcon = icon;
        return this;
    }
}
