// Stand-in for Google Play services fused location: hands on to the framework LocationManager's
// GPS provider and forwards each fix to the callback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Each callback has at most one framework listener, since an earlier one is removed first; unlike
 * Google Play services, the request's priority and fastest interval are ignored.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners =
            new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0f, listener, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no GPS provider on this device.
            return Task.forException(e);
        }
        listeners.put(callback, listener);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }
}
