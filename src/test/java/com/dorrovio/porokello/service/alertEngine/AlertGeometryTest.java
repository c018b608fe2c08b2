/*
 * Tests alert geometry: which stored area a point falls in, inclusive edges for circles and
 * bounding boxes, and de-duplication in the hit history. square builds the same lon/lat square as
 * ESRIDecoderTest, with its box. Storage lookups return the id of the first matching area in
 * insertion order, or 0.
 */
package com.dorrovio.porokello.service.alertEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertGeometryTest {

    private static Location at(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static AlertPolygon square(int id) {
        // BBox takes min lon, min lat, max lon, max lat, as the assertions on box (1, 2, 3, 4)
        // below show.
        AlertPolygon polygon = new AlertPolygon(id, 0, 0, 2, 0, 0, new BBox(26.5, 67.4, 26.6, 67.45));
        for (double[] p : new double[][] {{26.5, 67.4}, {26.6, 67.4}, {26.6, 67.45}, {26.5, 67.45}}) {
            polygon.savePoint(new GeometryPoint(p[0], p[1]));
        }
        return polygon;
    }

    @Test
    public void storageAnswersTheFirstContainingAreaOrZero() {
        AlertStorage storage = new AlertStorage();
        storage.updateAlertStorage(new ArrayList<>(Arrays.asList(
                new AlertCircle(7, 0, 0, 1, 1, 0, 25.0, 66.0, 2000),
                new AlertCircle(8, 0, 0, 1, 1, 0, 25.0, 66.0, 5000),
                square(3), square(4))));
        // Both circles share a centre, and the centre gives 7 first. 0.03° north (about 3.3 km) is
        // outside the 2000 m circle but inside the 5000 m one.
        assertEquals(7, storage.pointInsideNotification(at(66.0, 25.0)));
        assertEquals(8, storage.pointInsideNotification(at(66.03, 25.0)));
        assertEquals(0, storage.pointInsideNotification(at(67.0, 25.0)));
        // The risk-area lookup gives polygon 3 although 4 covers the same point. It ignores the
        // circles: their centre gives 0.
        assertEquals(3, storage.pointInsideRiskArea(at(67.42, 26.55)));
        assertEquals(0, storage.pointInsideRiskArea(at(66.0, 25.0)));
    }

    @Test
    public void circleEdgeAndBoxEdgesCountAsInside() {
        Location centre = at(66.0, 25.0);
        Location away = at(66.01, 25.0);
        // The radius is the distance rounded up, so the point lies on or just inside the edge; two
        // metres less puts it outside.
        int distance = (int) Math.ceil(centre.distanceTo(away));
        assertTrue(new AlertCircle(1, 0, 0, 1, 1, 0, 25.0, 66.0, distance).isPointInsideAlert(away));
        assertFalse(new AlertCircle(1, 0, 0, 1, 1, 0, 25.0, 66.0, distance - 2).isPointInsideAlert(away));
        BBox box = new BBox(1, 2, 3, 4);
        assertTrue(box.isPointInside(1, 2));
        assertTrue(box.isPointInside(3, 4));
        // Just past the max lon, then just under the min lat.
        assertFalse(box.isPointInside(3.0001, 3));
        assertFalse(box.isPointInside(2, 1.9999));
    }

    @Test
    public void historyKeepsIdsUniqueUntilCleared() {
        AlertHistory history = new AlertHistory();
        history.addAlert(5);
        history.addAlert(6);
        history.addAlert(5);
        // A repeated id is not added again, and insertion order is kept.
        assertEquals(Arrays.asList(5, 6), history.getHitAlertIds());
        history.clearHitAlerts();
        assertTrue(history.getHitAlertIds().isEmpty());
    }
}
