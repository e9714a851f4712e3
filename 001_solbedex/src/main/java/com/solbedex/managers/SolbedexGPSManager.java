/*
 * Runs one round of location collection per received broadcast. It reads the GPS priority setting,
 * holds the broadcast open with goAsync, then builds and connects a GoogleApiClient whose
 * onConnected callback requests up to four fused updates at 1 s intervals. After four fixes or a
 * 10 s deadline, processLocations ends the round and keeps the fix with the smallest accuracy
 * radius. The first kept fix is stored as the initial location in SolbedexDataManager. Later fixes
 * become the current location, with a speed computed against the previous one, and a broadcast
 * names which of the two changed. The fields context, googleApiClient, pendingResult and locations
 * are shared by the callbacks of one round, and a round that got no fixes starts a new one.
 */
package com.solbedex.managers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SolbedexGPSManager extends BroadcastReceiver {

    private final String logTag = "SolbedexGPSMgr";

    /**
     * Created with the Looper of the thread that builds this receiver. It carries only the 10 s
     * deadline, and stopLocationUpdate clears it.
     */
    Handler handler = new Handler();

    private boolean debugEnabled = false;
    /**
     * Fixes gathered in the current round; cleared only after a best fix has been chosen.
     */
    private ArrayList<Location> locations = new ArrayList<>();

    /**
     * Both actions are sent without extras; receivers read the new values from
     * SolbedexDataManager.
     */
    public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
    public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";

    private Context context;
    private GoogleApiClient googleApiClient;

    private int locationPriority;

    /**
     * Keeps the broadcast open while the round runs, so the process is not ended before its fix is
     * kept. stopLocationUpdate finishes it.
     */
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        debugEnabled = SolbedexPreferences.getInstance(context).isDevMode();
        if(debugEnabled)
            Log.d(logTag, "Location update request accepted...");
        // Stored values map 0 to low power, 1 to balanced and 2 to high accuracy; any other value
        // also gives balanced.
        switch (SolbedexPreferences.getInstance(context).getGpsPriority()) {
            case 0:
                locationPriority = LocationRequest.PRIORITY_LOW_POWER;
                if(debugEnabled)
                    Log.d(logTag, "Set priority to PRIORITY_LOW_POWER");
                break;
            case 1:
                locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if(debugEnabled)
                    Log.d(logTag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                break;
            case 2:
                locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                if(debugEnabled)
                    Log.d(logTag, "Set priority to PRIORITY_HIGH_ACCURACY");
                break;
            default:
                locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if(debugEnabled)
                    Log.d(logTag, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                break;
        }
        this.context = context;
        // Must be called inside onReceive. It is finished in stopLocationUpdate once the round
        // ends.
        pendingResult = goAsync();
        buildGoogleApiclient();
    }

    /**
     * <p>Synchronized method used to build the {@link GoogleApiClient}</p>
     */
    synchronized private void buildGoogleApiclient() {
        if (context != null) {
            if (debugEnabled) Log.d(logTag, "GoogleApiClient build");
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(connectionCallbacks);
            builder.addOnConnectionFailedListener(connectionFailedListener);
            builder.addApi(LocationServices.API);
            googleApiClient = builder.build();
            connectGoogleApiclient();
        } else {
            if (debugEnabled) Log.d(logTag, "GoogleApiClient build error: Context is null");
        }
    }

    /**
     * <p>Tries to connect to the {@link GoogleApiClient}</p>
     */
    private void connectGoogleApiclient() {
        if (googleApiClient != null) {
            // Calls connect only when no connection is pending or open, so the repeated retries
            // from the callbacks do not stack.
            if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        } else {
            if(debugEnabled) Log.d(logTag, "GoogleApiClient connection error: GoogleApiClient is null");
        }
    }

    /**
     * <p>Implementation of {@link GoogleApiClient.ConnectionCallbacks}</p>
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (debugEnabled) Log.d(logTag, "GoogleApiClient connection success!");
            startLocationUpdate();
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (debugEnabled) Log.d(logTag, "GoogleApiClient connection suspended! Reconnecting...");
            connectGoogleApiclient();
        }
    };

    /**
     * <p>Implementation of {@link GoogleApiClient.OnConnectionFailedListener}</p>
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            if (debugEnabled) Log.d(logTag, "GoogleApiClient connection failed! Reconnecting...");
            connectGoogleApiclient();
        }
    };

    /**
     * <p>Compares {@link Location} objects accuracy, best (smallest radius) first</p>
     */
    private Comparator<Location> accuracyComparator = new Comparator<Location>() {
        // Sorts ascending by accuracy radius; for example, a 5 m fix sorts before a 20 m fix.
        @Override
        public int compare(final Location lhs, final Location rhs) {
            if (lhs.getAccuracy() < rhs.getAccuracy()) {
                return -1;
            } else if (lhs.getAccuracy() > rhs.getAccuracy()) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * <p>Started to retrieve location</p>
     */
    private void startLocationUpdate() {
        if (debugEnabled) Log.d(logTag, "Starting location update...");

        if (googleApiClient.isConnected()) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(locationPriority);
            // A 1000 ms interval, a fastest interval of 0 so faster fixes are accepted, and at
            // most four updates, matching the count that onLocationChanged waits for.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(0);
            locationRequest.setNumUpdates(4);
            // Either coarse or fine permission is enough. With neither, the round ends here: the
            // client is disconnected and no deadline is scheduled.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(debugEnabled) Log.d(logTag, "Failed! Permission not granted");
                stopLocationUpdate();
                return;
            }
            // Removed first so the listener is not registered twice when this runs again after a
            // reconnect.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);


            // The last known location is only logged; when it is null, the exception from reading
            // it goes to the catch.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            try {
                if(debugEnabled) Log.d(logTag, "Lat "+lastLocation.getLatitude());
                if(debugEnabled) Log.d(logTag, "Long "+lastLocation.getLongitude());
            }catch (Exception e) {
                e.printStackTrace();
                if(debugEnabled) Log.d(logTag, "lastLocation is null");
            }

            // Deadline for the round: processLocations runs with whatever has arrived. If four
            // fixes come first, stopLocationUpdate removes this callback.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // it is called after 10 seconds
                    if(debugEnabled) Log.d(logTag, "Location update time has expired.");
                    processLocations();
                }
            }, 10000);
        } else {
            if (debugEnabled)Log.d(logTag, "Failed! GoogleApiClient is not connected. Reconnecting...");
            // Not connected yet: reconnect and wait for onConnected to start the request again.
            connectGoogleApiclient();
        }
    }

    /**
     * <p>Stopped to retrieve location</p>
     */
    private void stopLocationUpdate() {
        if (debugEnabled) Log.d(logTag, "Stopping location update...");
        // Clears every pending callback and message on the handler, including the 10 s deadline.
        handler.removeCallbacksAndMessages(null);
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                googleApiClient.disconnect();
            }
            // Also called when the client is not connected, which covers a client that is still
            // connecting.
            googleApiClient.disconnect();
            // Dropped so the next round builds a fresh client.
            googleApiClient = null;
        }
        if (pendingResult != null) {
            // Finished at most once; the reference is nulled so a second stop does not finish it
            // again.
            pendingResult.finish();
            pendingResult = null;
        }
    }

    private void processLocations() {
        // Stops updates and the deadline first, so no new fix changes the list while it is sorted.
        stopLocationUpdate();
        if(debugEnabled) Log.d("mLocationArray:", locations.toString());
        if (locations.size() > 0) {
            if(debugEnabled) Log.d(logTag, "Processing locations...");

            // With accuracies of 12, 5, 30 and 8 m, the 5 m fix comes first and is the one passed
            // on.
            Collections.sort(locations, accuracyComparator);
            updateLocation(locations.get(0));
            locations.clear();

        } else {
            if(debugEnabled) Log.d(logTag, "There are no locations available. Creating new location request...");
            // Starts a new round with no fixes. The pending broadcast result was already finished
            // by stopLocationUpdate, so this round runs without it.
            buildGoogleApiclient();
        }
    }

    /**
     * <p>
     * {@link com.google.android.gms.location.LocationListener#onLocationChanged} implementation
     * </p>
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            locations.add(location);
            if(debugEnabled) Log.d(logTag, "Location array:");
            if(debugEnabled) Log.d(logTag, locations.toString());
            int locationCount = locations.size();
            if(debugEnabled) Log.d(logTag, "Number of locations received: " + locationCount + ". We need at least: " + 4);
            // The fourth fix ends the round early, before the 10 s deadline.
            if (locationCount >= 4) {
                if(debugEnabled) Log.d(logTag, "processLocations");
                processLocations();
            }
        }
    };

    /**
     * <p>{@link SolbedexDataManager#setInitLocation} implementation.
     * Send {@link #NEW_INIT_LOCATION} broadcast event to listeners</p>
     */
    private void updateLocation(Location location) {
        if (debugEnabled)
            Log.d(logTag, "Location changed. Best accuracy = " + location.getAccuracy());
        // The first best fix ever stored becomes the initial location, and no speed is computed
        // for it.
        if (SolbedexDataManager.getInstance().getInitLocation() == null) {
            if(debugEnabled) Log.d(logTag, "Set new initial location");
            SolbedexDataManager.getInstance().setInitLocation(location);
            if (context != null) {
                Intent locationIntent = new Intent();
                locationIntent.setAction(NEW_INIT_LOCATION);
                context.sendBroadcast(locationIntent);
            } else
                if(debugEnabled) Log.d(logTag, "Can't send NEW_INIT_LOCATION intent: Context is null");
        } else {
            Location previousLocation = SolbedexDataManager.getInstance().getCurrentLocation();
            // Before any current location exists, speed is measured from the initial location.
            if (previousLocation == null)
                previousLocation = SolbedexDataManager.getInstance().getInitLocation();

            // Divided as a double, so 2500 ms gives 2.5 and 800 ms gives 0.8.
            double time = (location.getTime() - previousLocation.getTime()) / 1000.0; //in s.
            // distanceTo returns metres, so speed is in m/s. For example, 50 m over 2.5 s gives
            // 20.0.
            float speed = (float) (previousLocation.distanceTo(location) / time);

            // Equal timestamps give 0/0 (NaN) or d/0 (Infinity), and an older fix gives a negative
            // time, so its speed is negative. All of these are stored as 0; for example, fixes 50
            // m apart with the same timestamp get speed 0.
            if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0) {
                speed = 0;
            }
            location.setSpeed(speed);

            if(debugEnabled) Log.d(logTag, "Set new current location");
            // The previous location is stored before the current one, and the broadcast is sent
            // only after both are set.
            SolbedexDataManager.getInstance().setPreviousLocation(previousLocation);
            SolbedexDataManager.getInstance().setCurrentLocation(location);
            if (context != null) {
                Intent locationIntent = new Intent();
                locationIntent.setAction(NEW_CURRENT_LOCATION);
                context.sendBroadcast(locationIntent);
            } else
                if(debugEnabled) Log.d(logTag, "Can't send NEW_CURRENT_LOCATION intent: Context is null");
        }
    }
}
