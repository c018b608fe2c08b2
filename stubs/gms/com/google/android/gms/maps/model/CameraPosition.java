// Stand-in for Google Play services maps (it needs the Google Play services app on the device and a
// map renderer, which can't run here): only the members the app calls, see README.md.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
