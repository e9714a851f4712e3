// Stand-in for the Google Play services client class LocationServices (for Robolectric runs,
// where the Play services app is missing). API marks a GoogleApiClient for location, and
// FusedLocationApi is the stand-in fused provider, which works on android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
