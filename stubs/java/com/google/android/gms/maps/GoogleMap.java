// Stand-in for Google Maps' map object: draws nothing, but keeps the added markers, the camera
// position and the my-location flag in public fields that a test can read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public LatLng cameraTarget;
    public float cameraZoom;
    public boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    /** Turns the my-location layer on or off. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    /** Animates the camera; with nothing drawn this is the same as moving it. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
