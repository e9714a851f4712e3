// Stand-in for the Google Play services client class ActivityTransitionRequest (for Robolectric
// runs, where the Play services app is missing). The list of transitions a caller asks
// ActivityRecognitionClient to report.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) {
            throw new IllegalArgumentException("no transitions requested");
        }
        this.transitions = new ArrayList<>(transitions);
    }

    @Override
    public String toString() {
        return "ActivityTransitionRequest" + transitions;
    }
}
