package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' Marker (see MapFragment): a marker that a map shows. */
public class Marker
{
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options)
    {
        mOptions = options;
    }

    public String getTitle()
    {
        return mOptions.mTitle;
    }
}
