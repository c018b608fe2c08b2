// Stand-in for Google Play services (it needs the Google Play services app on the device, a host
// program that can't run here): only the members the app calls, see README.md.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
