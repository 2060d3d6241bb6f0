package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' GoogleMapOptions (see MapFragment): the stand-in map has no tiles,
 * compass, gestures or zoom controls for these options to change.
 */
public class GoogleMapOptions
{
    public GoogleMapOptions mapType(int mapType)
    {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle)
    {
        return this;
    }
}
