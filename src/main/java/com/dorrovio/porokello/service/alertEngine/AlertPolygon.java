/*
 * Represents a polygon alert area tested in two stages: a cheap bounding-box check first, then an
 * exact ray-casting test over the vertices. The box is set at construction, and the vertices are
 * appended afterwards through savePoint in boundary order. Until points are added, the polygon
 * test finds nothing inside.
 */
package com.dorrovio.porokello.service.alertEngine;

import android.location.Location;

import java.util.ArrayList;

public class AlertPolygon extends Alert {
    private BBox m_bbox;
    private ArrayList<GeometryPoint> m_points;

    public AlertPolygon(int id, int valid_from, int valid_to, int alertType, int alertAnimalType,
                        int alertAreaType, BBox bbox) {
        super(id, valid_from, valid_to, alertType, alertAnimalType, alertAreaType);
        m_points = new ArrayList<>();
        setBBox(bbox);
    }

    @Override
    public boolean isPointInsideAlert(Location loc) {
        // Longitude is passed as x and latitude as y, so the box and the vertices must use the
        // same order.
        if (m_bbox.isPointInside(loc.getLongitude(), loc.getLatitude())) {
            if (isPointInsidePolygon(loc.getLongitude(), loc.getLatitude()))
                return true;
            else return false;
        } else return false;
    }

    private void setBBox(BBox bbox) {
        m_bbox = bbox;
    }

    /**
     * Vertices keep their insertion order. Each pair of consecutive points forms an edge, and the
     * last point joins back to the first.
     */
    public void savePoint(GeometryPoint point) {
        m_points.add(point);
    }

    // Ray casting: toggles for every polygon edge crossed by a ray from the point.
    private boolean isPointInsidePolygon(double x, double y) {
        boolean result = false;
        // j trails i by one and starts at the last vertex, so the first pass checks the closing
        // edge.
        for (int i = 0, j = m_points.size() - 1; i < m_points.size(); j = i++) {
            // The first clause needs the edge to straddle the horizontal line through y, which
            // also avoids dividing by zero on horizontal edges. The second clause needs the
            // crossing to lie right of x. Example: for the square (0,0),(2,0),(2,2),(0,2) and the
            // point (1,1), only the edge at x=2 counts, giving one toggle, so the point is inside.
            if ((m_points.get(i).getY() > y) != (m_points.get(j).getY() > y) &&
                    (x < (m_points.get(j).getX() - m_points.get(i).getX()) * (y - m_points.get(i).getY()) /
                            (m_points.get(j).getY() - m_points.get(i).getY()) + m_points.get(i).getX())) {
                result = !result;
            }
        }
        return result;
    }
}
