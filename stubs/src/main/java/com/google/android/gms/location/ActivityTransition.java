// Stand-in for the Google Play services client class ActivityTransition (for Robolectric runs,
// where the Play services app is missing). One activity type and transition (enter or exit) to
// ask for in an ActivityTransitionRequest, made with its Builder.
package com.google.android.gms.location;

/**
 * Has no getActivityType, getTransitionType, equals or hashCode, all of which the Play services
 * class has.
 */
public class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    private ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    @Override
    public String toString() {
        return "ActivityTransition[activityType=" + activityType
                + ", transitionType=" + transitionType + "]";
    }

    public static class Builder {

        private int activityType = -1;
        private int transitionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            if (activityType < 0) {
                throw new IllegalStateException("activity type not set");
            }
            if (transitionType != ACTIVITY_TRANSITION_ENTER
                    && transitionType != ACTIVITY_TRANSITION_EXIT) {
                throw new IllegalStateException("transition type not set to enter or exit");
            }
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
