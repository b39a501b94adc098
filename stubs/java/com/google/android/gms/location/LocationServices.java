package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location entry points. The fused location provider lives in the Google Play
 * services app, which can't be had here; FusedLocationApi hands on the fixes of Android's own LocationManager.
 */
public final class LocationServices {
    private LocationServices() {
    }

    /** The API a GoogleApiClient is built for. */
    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
