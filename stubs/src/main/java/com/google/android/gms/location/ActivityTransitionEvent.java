// Stand-in for the Google Play services client class ActivityTransitionEvent (for Robolectric
// runs, where the Play services app is missing). One detected transition: activity type,
// transition type (enter or exit) and when it happened. Its public constructor lets a test build
// the events a device would detect.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable, where the Play services class is Parcelable, and without the
 * getElapsedRealTimeNanos getter that class has.
 */
public class ActivityTransitionEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    @Override
    public String toString() {
        return "ActivityTransitionEvent[activityType=" + activityType + ", transitionType="
                + transitionType + ", elapsedRealTimeNanos=" + elapsedRealTimeNanos + "]";
    }
}
