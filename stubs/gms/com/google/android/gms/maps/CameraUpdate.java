// Stand-in for Google Play services maps (it needs the Google Play services app on the device and a
// map renderer, which can't run here): only the members the app calls, see README.md.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
