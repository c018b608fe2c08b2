/*
 * Holds the data shared by every geographic alert: an id, validity bounds and three type codes.
 * Subclasses give the area its shape and override the containment test.
 */
package com.dorrovio.porokello.service.alertEngine;

import android.location.Location;

public class Alert {
    private int m_id;
    private int m_validFrom;
    private int m_validTo;
    private int m_alertType;
    private int m_alertAnimalType;
    private int m_alertAreaType;

    Alert(int id, int valid_from, int valid_to, int alertType,int alertAnimalType,int alertAreaType) {
        m_id = id;
        m_validFrom = valid_from;
        m_validTo = valid_to;
        m_alertType = alertType;
        m_alertAnimalType = alertAnimalType;
        m_alertAreaType = alertAreaType;
    }

    public int getAlertId() {
        return m_id;
    }

    /**
     * The base test answers false for every location. AlertCircle and AlertPolygon override it
     * with real geometry, and callers reach those versions through Alert references.
     */
    public boolean isPointInsideAlert(Location loc) {
        return false;
    }

}
