// Stand-in for the Google Play services client class Api (for Robolectric runs, where the Play
// services app is missing). A named marker passed to GoogleApiClient.Builder.addApi, such as
// LocationServices.API; the stand-in client needs nothing else from it.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    /**
     * Takes only a name, where the Play services constructor also takes a client builder and a
     * client key.
     */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api[" + name + "]";
    }
}
