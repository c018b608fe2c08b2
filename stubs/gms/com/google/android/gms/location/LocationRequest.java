// Stand-in for Google Play services (it needs the Google Play services app on the device, a host
// program that can't run here): only the members the app calls, see README.md.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long m_fastestInterval = 600000L;

    /** Fixes come as often as the fastest interval allows. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        m_fastestInterval = millis;
        return this;
    }

    /** Fixes come from the GPS provider, the high accuracy one. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return m_fastestInterval;
    }
}
