/*
 * Holds the current set of alerts and reports which one, if any, contains a location. Polygon
 * alerts serve as risk areas and circle alerts as notifications. Each lookup scans the list in
 * order and returns the first matching id, or 0 when none matches. updateAlertStorage replaces the
 * whole list at once.
 */
package com.dorrovio.porokello.service.alertEngine;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;

public class AlertStorage
{
    public static final int NTF_TYPE_ADVERTISEMENT = 0;
    public static final int NTF_TYPE_WARNING = 1;
    public static final int NTF_TYPE_RISK_AREA = 2;

    public static final int NTF_ANIMAL_TYPE_MOOSE = 0;
    public static final int NTF_ANIMAL_TYPE_REINDEER = 1;
    public static final int NTF_ANIMAL_TYPE_DEER = 2;

    public static final int NTF_AREA_TYPE_CIRCLE = 0;
    public static final int NTF_AREA_TYPE_BBOX = 1;
    public static final int NTF_AREA_TYPE_POLYGON = 2;


    private ArrayList<Alert> m_alerts;


    public AlertStorage() {
        m_alerts = new ArrayList<>();
    }

    /**
     * Only polygon alerts are checked. A result of 0 means no polygon contained the point, and the
     * returned value is also printed to standard output.
     */
    public int pointInsideRiskArea(Location loc) {
        boolean inRiskArea = false;
        int id = 0;
        Alert hitAlert = null;
        for (Alert alert : m_alerts) {
            if (alert instanceof AlertPolygon) {
                if (alert.isPointInsideAlert(loc)) {
                    inRiskArea = true;
                    hitAlert = alert;
                    break;
                }
            }
        }
        if (hitAlert != null && inRiskArea) {
            id = hitAlert.getAlertId();
            System.out.println(id);
        } else {
            System.out.println(0);
        }

        return id;
    }


    /**
     * Only circle alerts are checked, and polygons are skipped even when they contain the point.
     * The first circle in list order wins if several overlap.
     */
    public int pointInsideNotification(Location loc) {
        boolean withinRadius = false;
        Alert hitAlert = null;
        int hitId = 0;
        for (Alert alert : m_alerts) {
            if (alert instanceof AlertCircle) {
                if (alert.isPointInsideAlert(loc)) {
                    withinRadius = true;
                    hitAlert = alert;
                    break;
                }
            }
        }
        if (hitAlert != null && withinRadius) {
            hitId = hitAlert.getAlertId();
        }
        return hitId;
    }

    public void updateAlertStorage(ArrayList<Alert> alerts) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list don't
        // affect lookups. The Alert objects themselves are shared.
        m_alerts = new ArrayList<>(alerts);
    }
}
