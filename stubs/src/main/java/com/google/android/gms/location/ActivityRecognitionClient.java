// Stand-in for the Google Play services client class ActivityRecognitionClient (for Robolectric
// runs, where the Play services app is missing). Activity detection is the device's, so requests
// store nothing and send no transitions: both calls return an already successful Task. A test
// plays the device by broadcasting an ActivityTransitionResult to the PendingIntent's receiver
// (see ActivityTransitionResult.EXTRA_KEY).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {

    ActivityRecognitionClient(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request,
                                                       PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) {
            throw new NullPointerException("request and pendingIntent are required");
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            throw new NullPointerException("pendingIntent is required");
        }
        return Task.forResult(null);
    }
}
