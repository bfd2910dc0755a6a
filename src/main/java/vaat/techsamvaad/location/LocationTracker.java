/*
 * Requests high-accuracy location updates through the fused provider and hands one location to the
 * app's listener. The constructor builds a request for 5 s updates (1 s at the fastest) and a
 * settings request that describes it. startUpdates installs the update callback and then checks
 * fine-location permission: if it is missing, it asks for it and stops there; if a location is
 * already cached, it replies at once; otherwise it checks device settings, and success starts
 * updates. The context is cast to Activity throughout, so it must be one. stopUpdates removes the
 * callback after startUpdates has installed it.
 */
package vaat.techsamvaad.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import vaat.techsamvaad.listener.LocationCallback;

public class LocationTracker {
    private Context context;
    /**
     * Set from every update result, even when that result carries no location. While it holds a
     * value, startUpdates answers from it and requests no new updates.
     */
    private Location lastLocation;
    /**
     * Counts every update result and is never reset. The listener fires only on the result that
     * makes it 1, and only when that result has a location.
     */
    private int updateCount;
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    /**
     * The Play services callback, which differs from the app's listener of the same simple name.
     * It stays null until startUpdates runs, which is why stopUpdates checks it.
     */
    private com.google.android.gms.location.LocationCallback locationCallback;
    private LocationSettingsRequest settingsRequest;

    public LocationTracker(Context context) {
        this.context = context;
        initLocation();
    }

    private void initLocation() {
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        settingsClient = LocationServices.getSettingsClient(context);
        locationRequest = new LocationRequest();
        // Asks for updates every 5000 ms but accepts them as often as every 1000 ms if other
        // clients cause them.
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings check is built from the same request, so it tests the device for the
        // accuracy the updates will ask for.
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private void checkLocationSettings(){
        // startUpdates must have set locationCallback before this runs. Both listeners are bound
        // to the Activity, so they are dropped when it stops.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(((Activity) context), new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("jdoe", "All location settings are satisfied.");
                        // The permission was checked in startUpdates before this path was reached.
                        // Activity-bound success listeners run on the main thread, so updates
                        // arrive on the main looper.
                        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(((Activity) context), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The cast assumes the failure is always an ApiException.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("jdoe", "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Shows the system dialog. The user's answer goes to the
                                    // Activity's onActivityResult with request code 107, and
                                    // updates are not started on this path.
                                    rae.startResolutionForResult(((Activity) context), 107);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("jdoe", "PendingIntent unable to execute request.");
                                }
                                break;
                            // This case only logs, so no updates start and the listener is never
                            // called.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                                Log.e("jdoe", errorMessage);
                                break;
                        }
                    }
                });
    }

    public void stopUpdates() {
        // The guard makes a call before startUpdates a no-op.
        if (fusedClient != null && locationCallback != null && context != null) {
            fusedClient.removeLocationUpdates(locationCallback)
                    .addOnCompleteListener(((Activity) context), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Runs on completion, whether removal succeeded or failed.
                            Log.e("jdoe", "Location updates stopped!");
                        }
                    });
        }
    }

    public void startUpdates(final LocationCallback callback) {
        // Each call replaces the previous callback, so stopUpdates removes only the latest one.
        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                updateCount++;
                if (lastLocation != null) {
                    if(updateCount==1){
                        callback.onLocationReceived(lastLocation, updateCount);
                    }
                }
            }
        };
        // When permission is missing, it only asks for it. The answer goes to
        // onRequestPermissionsResult with request code 200, and no location is delivered by this
        // call.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) context), new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }
        else {
            if(lastLocation != null){
                // A cached location is always reported with count 1, whatever updateCount holds.
                callback.onLocationReceived(lastLocation, 1);
            }
            else {
                checkLocationSettings();
            }
        }
    }
}
