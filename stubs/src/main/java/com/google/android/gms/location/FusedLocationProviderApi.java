// Stand-in for the Google Play services client class FusedLocationProviderApi (for Robolectric
// runs, where the Play services app is missing). It does the fused provider's work on
// android.location.LocationManager, which Robolectric shadows: a request registers one
// android.location.LocationListener on every enabled provider but passive, delivering on the main
// looper, and relays each fix to the caller's LocationListener until the request's numUpdates
// fixes have arrived. getLastLocation returns the newest last-known fix of the enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderApi {

    /** The live registration of each caller's listener, so remove finds it again. */
    private static final Map<LocationListener, Registration> registrations =
            new ConcurrentHashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, where Play services returns a PendingResult of Status;
     * removeLocationUpdates differs the same way.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        LocationManager locationManager = locationManager(client);
        // A new request for the same listener replaces the earlier one.
        removeLocationUpdates(client, listener);
        Registration registration =
                new Registration(locationManager, listener, request.getNumUpdates());
        registrations.put(listener, registration);
        // Fixes always come on the main looper here, whereas Play services delivers them on the
        // looper of the thread that made the request.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each provider's fixes are relayed separately, where the fused provider sends one merged
        // stream, so numUpdates counts fixes from all providers together: with numUpdates 1 and
        // both GPS and network enabled, the first fix from either ends the request.
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The platform request carries the fastest interval as its minimum update
                // interval, so fixes closer together than the interval still arrive, as with the
                // fused provider.
                android.location.LocationRequest.Builder builder =
                        new android.location.LocationRequest.Builder(request.getInterval())
                                .setQuality(request.getPriority());
                if (request.getFastestInterval() >= 0) {
                    builder.setMinUpdateIntervalMillis(request.getFastestInterval());
                }
                locationManager.requestLocationUpdates(provider, builder.build(),
                        mainHandler::post, registration);
            } else {
                // Before Android 12 the priority and fastest interval are not passed on, though
                // the fused provider would heed them.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                        registration, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        Registration registration = registrations.get(listener);
        if (registration != null) {
            registration.remove();
        }
    }

    /**
     * The newest last-known fix of any enabled provider, passive included, stands in for the fused
     * provider's own last location.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        checkConnected(client);
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    /** One caller's listener, registered on the LocationManager for each provider. */
    private static final class Registration implements android.location.LocationListener {

        private final LocationManager locationManager;
        private final LocationListener listener;
        private final int numUpdates;
        private int delivered;

        Registration(LocationManager locationManager, LocationListener listener, int numUpdates) {
            this.locationManager = locationManager;
            this.listener = listener;
            this.numUpdates = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Fixes already queued on the looper when the registration ended are dropped.
            if (registrations.get(listener) != this) {
                return;
            }
            delivered++;
            if (delivered >= numUpdates) {
                remove();
            }
            listener.onLocationChanged(location);
        }

        void remove() {
            locationManager.removeUpdates(this);
            registrations.remove(listener, this);
        }
    }
}
