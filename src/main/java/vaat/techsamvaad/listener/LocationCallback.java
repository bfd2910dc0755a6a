package vaat.techsamvaad.listener;

import android.location.Location;

/**
 * Receives LocationTracker's fix; count is 1 for the first fix.
 */
public interface LocationCallback {

    void onLocationReceived(Location location, int count);
}
