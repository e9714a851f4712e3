// Stand-in for the Google Play services client interface OnFailureListener (for Robolectric runs,
// where the Play services app is missing). Called with the exception of a failed Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
