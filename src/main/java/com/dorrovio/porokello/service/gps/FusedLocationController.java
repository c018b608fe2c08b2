/*
 * Wraps the Google Play services fused location client to deliver high-accuracy position updates
 * to observers. A LocationCallback built in the constructor passes each result's newest fix to
 * onNewLocation. That method stores the fix and forwards it through a private GpsLocationListener,
 * so observers added with addObserver receive each Location. The m_enabled flag guards start and
 * stop, so the callback is registered at most once at a time. Updates are requested on
 * Looper.myLooper(), the looper of the calling thread.
 */
package com.dorrovio.porokello.service.gps;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.util.Logger;

import java.util.Observer;

public class FusedLocationController
{
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private Location mLocation;
    /**
     * True only after requestLocationUpdates returned without exception. stopReceivingUpdates
     * clears it.
     */
    private boolean m_enabled;
    /**
     * Each controller has its own Observable, so observers added here are notified only by this
     * controller's updates.
     */
    private final GpsLocationListener m_gpsListener = new GpsLocationListener();

    private LocationRequest mLocationRequest;
    /**
     * Updates are requested every 3000 ms and may arrive as often as every 1500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 3000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1500L;


    public FusedLocationController()
    {
        Logger.log("FusedLocationController::FusedLocationController");
        // PoroApplication.getContext() must return a usable context when the controller is
        // constructed.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(PoroApplication.getContext());
        m_enabled = false;

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult a_locationResult)
            {
                super.onLocationResult(a_locationResult);
                // A LocationResult can carry a batch of fixes. getLastLocation takes the newest
                // one, and the earlier fixes in the batch are not forwarded.
                onNewLocation(a_locationResult.getLastLocation());
            }
        };
    }

    public void addObserver(Observer a_observer)
    {
        Logger.log("FusedLocationController::addObserver");
        if (m_gpsListener != null)
            m_gpsListener.addObserver(a_observer);
    }

    public void deleteObserver(Observer a_observer)
    {
        Logger.log("FusedLocationController::deleteObserver");
        if (m_gpsListener != null)
            m_gpsListener.deleteObserver(a_observer);
    }


    public void startReceivingUpdates()
    {
        Logger.log("FusedLocationController::startReceivingUpdates");
        // The flag stops repeated starts from registering the same callback twice. A fresh request
        // is built on each real start, and the flag is set only once the request was accepted.
        if (!m_enabled) {
            // The request must be built first, because requestLocationUpdates reads
            // mLocationRequest.
            createLocationRequest();
            requestLocationUpdates();
        }
    }


    public void stopReceivingUpdates()
    {
        Logger.log("FusedLocationController::stopReceivingUpdates");
        // Removal is tried only while registered. The flag is cleared either way, so a later start
        // registers again.
        if (m_enabled)
            removeLocationUpdates();
        m_enabled = false;
    }

    private void createLocationRequest()
    {
        Logger.log("FusedLocationController::createLocationRequest");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // High accuracy favours GPS over network sources, at a higher battery cost.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    private void getLastLocation() {
        Logger.log("FusedLocationController::getLastLocation");
        try {
            // The call is asynchronous: the listener runs later, so mLocation isn't yet updated
            // when this method returns.
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A successful task can still yield null when no location is cached,
                            // so both conditions are checked before storing.
                            if (task.isSuccessful() && task.getResult() != null) {
                                mLocation = task.getResult();
                                Logger.log("Received location.");
                            } else {
                                Logger.log("Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException e) {
            // Thrown when location permission is missing. mLocation keeps its previous value.
            Logger.log("Lost location permission." + e);
        }
    }

    private void onNewLocation(Location a_location) {
        Logger.log("FusedLocationController::onNewLocation");
        // Stored before notifying, so mLocation already holds the value that observers receive.
        mLocation = a_location;

        if (m_gpsListener != null)
            m_gpsListener.onLocationChanged(mLocation);
    }

    private void requestLocationUpdates() {
        Logger.log("FusedLocationController::requestLocationUpdates");
        try {
            // If permission is missing, a SecurityException skips the flag assignment, leaving
            // m_enabled false so a later start tries again.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
            m_enabled = true;
        } catch (SecurityException e) {
            Logger.log("Lost location permission. Could not request updates. " + e);
        }
    }

    private void removeLocationUpdates() {
        Logger.log("FusedLocationController::removeLocationUpdates");
        try {
            // Passes the same callback instance that was registered, because the client identifies
            // the subscription by that instance.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException e) {
            Logger.log("Lost location permission. Could not remove updates. " + e);
        }
    }
}
