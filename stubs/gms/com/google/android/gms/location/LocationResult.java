// Stand-in for Google Play services (it needs the Google Play services app on the device, a host
// program that can't run here): only the members the app calls, see README.md.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> m_locations;

    private LocationResult(List<Location> locations) {
        m_locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /** The newest location of the batch, or null for an empty one. */
    public Location getLastLocation() {
        return m_locations.isEmpty() ? null : m_locations.get(m_locations.size() - 1);
    }
}
