// Stand-in for the Google Play services client class LocationRequest (for Robolectric runs, where
// the Play services app is missing). Holds what the stand-in FusedLocationProviderApi needs:
// priority, interval, fastest interval and the number of fixes after which updates stop. The
// priorities reuse the platform's quality values of android.location.LocationRequest.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY =
            android.location.LocationRequest.QUALITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY =
            android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
    public static final int PRIORITY_LOW_POWER = android.location.LocationRequest.QUALITY_LOW_POWER;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    // One hour unless set; -1 means no fastest interval was set, leaving the platform's default.
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = -1;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        // Play services also has PRIORITY_NO_POWER, which this stub neither defines nor accepts.
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER) {
            throw new IllegalArgumentException("unknown priority " + priority);
        }
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("negative interval " + millis);
        }
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("negative fastest interval " + millis);
        }
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("numUpdates must be positive, was " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    /**
     * Package-private here, while the Play services getters are public.
     */
    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    int getNumUpdates() {
        return numUpdates;
    }
}
