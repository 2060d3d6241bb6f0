package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (see MapFragment): it draws no tiles, but keeps the markers
 * and the camera position it is given and the listeners that taps go to.
 */
public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    /** The markers on the map, oldest first. */
    public final List<Marker> markers = new ArrayList<Marker>();
    /** The camera's latest position, null until it first moves. */
    public CameraUpdate camera;
    public OnMarkerClickListener markerClickListener;
    public OnMapClickListener mapClickListener;

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update)
    {
        camera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }
}
