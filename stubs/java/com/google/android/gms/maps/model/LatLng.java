package com.google.android.gms.maps.model;

/** Stand-in for the maps library's LatLng (the map renderer is not available here): a plain position. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
