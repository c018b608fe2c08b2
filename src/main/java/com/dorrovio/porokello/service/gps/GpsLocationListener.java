/*
 * Turns location fixes into Observable notifications. Each fix is logged field by field and then
 * passed as the argument to every registered Observer's update.
 */
package com.dorrovio.porokello.service.gps;

import android.location.Location;

import com.dorrovio.porokello.util.Logger;

import java.util.Observable;

public class GpsLocationListener extends Observable
{
    private int m_lastLocationStatus = 1;


    public void onLocationChanged(Location a_location)
    {
        if (a_location != null){
            //Save GPS event to log.
            Logger.log("GPS lat:" + a_location.getLatitude());
            Logger.log("GPS lon:" + a_location.getLongitude());
            Logger.log("GPS accuracy:"   + a_location.getAccuracy());
            Logger.log("GPS speed:"      + a_location.getSpeed());
            Logger.log("GPS timestamp:"  + a_location.getTime());
            Logger.log("GPS provider:"   + a_location.getProvider());
        }
        else
        {
            Logger.log("GPS location is NULL!");
        }

        // setChanged must come before notifyObservers, or java.util.Observable sends nothing. A
        // null location is still forwarded, so observers must handle null.
        setChanged();
        notifyObservers(a_location);
    }


    /**
     * Provider state changes are only logged and are not passed on to observers.
     */
    public void onProviderDisabled(String a_provider)
    {
        Logger.log("a_provider: " + a_provider);
    }


    public void onProviderEnabled(String a_provider)
    {
        Logger.log("a_provider: " + a_provider);
    }
}
