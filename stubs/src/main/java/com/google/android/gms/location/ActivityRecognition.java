// Stand-in for the Google Play services client class ActivityRecognition (for Robolectric runs,
// where the Play services app is missing). Hands out an ActivityRecognitionClient.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
