// Stand-in for Google Play services maps (it needs the Google Play services app on the device and a
// map renderer, which can't run here): only the members the app calls, see README.md.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
