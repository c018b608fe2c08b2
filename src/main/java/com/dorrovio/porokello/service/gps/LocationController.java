/*
 * Provides a lazily created shared instance that holds a system LocationManager and its own
 * GpsLocationListener, through which observers can be added or removed. Both fields are
 * initialised when the object is built, so PoroApplication.getContext() must be ready before the
 * first instantiate call.
 */
package com.dorrovio.porokello.service.gps;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.util.Logger;

import java.util.Observer;

public class LocationController
{
    private static final float UPDATE_DISTANCE = 0;

    private final LocationManager m_manager = (LocationManager) PoroApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    private final GpsLocationListener m_gpsListener = new GpsLocationListener();

    private boolean m_enabled;

    static private LocationController m_this = null;

    /**
     * Synchronized on the class, so concurrent first calls create a single instance. Objects made
     * with the public constructor are separate from this shared one and have their own listener.
     */
    synchronized static public LocationController instantiate()
    {
        Logger.log("LocationController.INSTANTIATE");
        if (m_this == null)
            m_this = new LocationController();
        return m_this;
    }

    public LocationController()
    {
        testGpsEnabled();
    }


    /**
     * Observers registered here are notified only through this controller's listener, not through
     * FusedLocationController's.
     */
    public void addObserver(Observer a_observer)
    {
        if (m_gpsListener != null)
            m_gpsListener.addObserver(a_observer);
    }

    public void deleteObserver(Observer a_observer)
    {
        if (m_gpsListener != null)
            m_gpsListener.deleteObserver(a_observer);
    }


    public void startReceivingUpdates()
    {
    }



    /**
     * Logs the target latitude, longitude and expiration time.
     */
    public void addProximityAlert(double a_latitude, double a_longtitude, float a_radius, long a_expiration, PendingIntent a_intent)
    {
        Logger.log("Latitude:" + a_latitude);
        Logger.log("Longitude:"+ a_longtitude);
        Logger.log("Alert expires:" + a_expiration );
    }

    public void removeProximityAlert(PendingIntent a_intent)
    {
    }

    private void testGpsEnabled()
    {
    }

}
