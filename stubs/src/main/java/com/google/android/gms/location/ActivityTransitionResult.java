// Stand-in for the Google Play services client class ActivityTransitionResult (for Robolectric
// runs, where the Play services app is missing). The transition events a device delivers to the
// PendingIntent given to ActivityRecognitionClient. A test plays the device: it builds a result
// with the public constructor, puts it into an Intent under EXTRA_KEY (the class is Serializable)
// and sends that broadcast.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The Intent extra that carries an ActivityTransitionResult. */
    public static final String EXTRA_KEY =
            "com.google.android.gms.location.ActivityTransitionResult";

    private final ArrayList<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        if (transitionEvents == null) {
            throw new NullPointerException("transitionEvents is null");
        }
        this.transitionEvents = new ArrayList<>(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_KEY);
    }

    @SuppressWarnings("deprecation")
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Object extra = intent.getSerializableExtra(EXTRA_KEY);
        return extra instanceof ActivityTransitionResult ? (ActivityTransitionResult) extra : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return Collections.unmodifiableList(transitionEvents);
    }
}
