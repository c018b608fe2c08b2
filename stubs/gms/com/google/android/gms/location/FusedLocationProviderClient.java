// Stand-in for Google Play services (it needs the Google Play services app on the device, a host
// program that can't run here): only the members the app calls, see README.md.
// Fixes come from the platform's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the fused provider, which blends sources and honours the request's interval and priority,
 * this stub takes fixes from the platform GPS provider alone, paced only by the fastest interval.
 */
public class FusedLocationProviderClient {
    private final LocationManager m_manager;
    private final Map<LocationCallback, LocationListener> m_listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        m_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(m_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        removeLocationUpdates(callback);
        m_listeners.put(callback, listener);
        m_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f,
                listener, looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = m_listeners.remove(callback);
        if (listener != null) {
            m_manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
