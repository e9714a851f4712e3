// Stand-in for the Google Play services client interface LocationListener (for Robolectric runs,
// where the Play services app is missing). Receives the fixes the stand-in
// FusedLocationProviderApi relays from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
