// Stand-in for the Google Play services client class DetectedActivity (for Robolectric runs, where
// the Play services app is missing). Only the activity type constants the callers use.
package com.google.android.gms.location;

public class DetectedActivity {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int STILL = 3;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    /**
     * Private here, while Play services has a public constructor taking an activity type and a
     * confidence.
     */
    private DetectedActivity() {
    }
}
