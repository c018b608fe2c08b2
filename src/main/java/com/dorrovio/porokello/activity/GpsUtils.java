/*
 * Checks whether the GPS provider is on and, if it is off, shows a yes/no dialog whose yes button
 * opens the system location settings. The listener gets the state found at the time of the call
 * right away. It is not called again after the user answers the dialog.
 */
package com.dorrovio.porokello.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.dorrovio.porokello.R;

/**
 * Tells whether the GPS provider is on and, when it is off, asks the user to turn it on in the
 * location settings.
 */
public class GpsUtils
{
    /**
     * The activity supplies the location service and also hosts the dialog and the settings screen
     * it opens.
     */
    private final Activity m_activity;

    public interface onGpsListener
    {
        void gpsStatus(boolean isGPSEnable);
    }

    public GpsUtils(Activity activity)
    {
        m_activity = activity;
    }

    public void turnGPSOn(onGpsListener listener)
    {
        LocationManager manager = (LocationManager) m_activity.getSystemService(Activity.LOCATION_SERVICE);
        // If the location service is missing, GPS counts as off, so the dialog is shown.
        boolean enabled = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled)
        {
            new AlertDialog.Builder(m_activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.gps_off)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            m_activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create().show();
        }
        listener.gpsStatus(enabled);
    }
}
