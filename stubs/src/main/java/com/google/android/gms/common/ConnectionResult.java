// Stand-in for the Google Play services client class ConnectionResult (for Robolectric runs,
// where the Play services app is missing). It only types the argument of
// GoogleApiClient.OnConnectionFailedListener; the stand-in client always connects, so none is
// ever made.
package com.google.android.gms.common;

/**
 * Empty, while the Play services ConnectionResult carries an error code and a possible resolution.
 */
public class ConnectionResult {
}
