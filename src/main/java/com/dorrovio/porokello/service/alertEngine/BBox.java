/*
 * An axis-aligned rectangle used as a fast prefilter. A point on any edge counts as inside; for
 * example, x equal to xMax passes.
 */
package com.dorrovio.porokello.service.alertEngine;

public class BBox {
    private double m_xMin, m_yMin, m_xMax, m_yMax;

    public BBox(double xMin, double yMin, double xMax, double yMax) {
        m_xMin = xMin;
        m_yMin = yMin;
        m_xMax = xMax;
        m_yMax = yMax;
    }

    public boolean isPointInside(double x, double y) {
        if (x < m_xMin || x > m_xMax) return false;
        if (y < m_yMin || y > m_yMax) return false;
        return true;
    }
}
