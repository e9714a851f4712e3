// Stand-in for the Google Play services client interface OnSuccessListener (for Robolectric runs,
// where the Play services app is missing). Called with the result of a successful Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
