/*
 * Represents a circular alert area made of a centre point and a radius. The containment test
 * measures the distance from the centre to a given location.
 */
package com.dorrovio.porokello.service.alertEngine;

import android.location.Location;

public class AlertCircle extends Alert {
    private double m_centerLon;
    private double m_centerLat;
    private int m_radius;
    /**
     * Built once from the centre coordinates in the constructor and reused for every distance
     * check.
     */
    private Location m_location = new Location("");

    public AlertCircle(int id, int valid_from, int valid_to, int alertType,int alertAnimalType,int alertAreaType,
                       double centerLon, double centerLat, int radius) {
        super(id,valid_from,valid_to,alertType, alertAnimalType,alertAreaType);
        m_centerLon = centerLon;
        m_centerLat = centerLat;
        m_radius = radius;
        m_location.setLongitude(m_centerLon);
        m_location.setLatitude(m_centerLat);
    }

    @Override
    public boolean isPointInsideAlert(Location loc) {

        // distanceTo returns metres, so the radius is read as metres. A point exactly on the edge
        // counts as inside: with radius 500 and a distance of 500.0, the result is true.
        double dist = m_location.distanceTo(loc);

        if (dist <= m_radius)
            return true;
        else return false;
    }
}
