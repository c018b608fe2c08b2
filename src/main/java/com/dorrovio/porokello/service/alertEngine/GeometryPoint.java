/*
 * Stores one polygon vertex as boxed x and y values, also copied into a two-element array. The
 * getters are package-private.
 */
package com.dorrovio.porokello.service.alertEngine;

public class GeometryPoint {
    Double m_xPos;
    Double m_yPos;
    Double[] m_pos = new Double[2];

    public GeometryPoint(Double xPos, Double yPos) {
        m_xPos = xPos;
        m_yPos = yPos;
        m_pos[0] = xPos;
        m_pos[1] = yPos;
    }

    Double getX() {
        return m_xPos;
    }

    Double getY() {
        return m_yPos;
    }
}
