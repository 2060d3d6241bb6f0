package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' MapFragment (the served Maps library lacks getMap(), and both need the
 * Play services app): a plain Fragment whose view is an empty pale-green panel where the map would
 * be. Its one GoogleMap is there while the fragment has a view.
 */
public class MapFragment extends Fragment
{
    private final GoogleMap mMap = new GoogleMap();

    public static MapFragment newInstance(GoogleMapOptions options)
    {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout panel = new FrameLayout(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(200, 230, 200));
        return panel;
    }

    /** The map, or null while the fragment has no view. */
    public GoogleMap getMap()
    {
        return getView() != null ? mMap : null;
    }
}
