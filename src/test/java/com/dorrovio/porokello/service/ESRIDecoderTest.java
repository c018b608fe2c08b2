/*
 * Tests that the shapefile decoder turns well-formed polygon records into alerts and yields none
 * when the header breaks a rule. shapefile builds the bytes by hand: a 100-byte header whose file
 * code and total length are big-endian and whose version, shape type and bounds are little-endian,
 * then one record per ring with a big-endian record number and content length counted in 16-bit
 * words. ParsersTest reuses it to make a polyshape payload.
 */
package com.dorrovio.porokello.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dorrovio.porokello.service.alertEngine.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ESRIDecoderTest {
    /**
     * Pairs are lon, lat (x before y, as the records store points), spanning lon 26.5 to 26.6 and
     * lat 67.4 to 67.45.
     */
    private static final double[][] SQUARE = {{26.5, 67.4}, {26.6, 67.4}, {26.6, 67.45}, {26.5, 67.45}};

    /** A shapefile of the given polygon records, written by the format's layout. */
    static byte[] shapefile(int fileCode, int version, int shapeType, double[][]... polygons) {
        // Each record adds an 8-byte header, shape type 4, box 32, part count, point count and one
        // part index 12, plus 16 per point; a four-point ring adds 8+4+32+12+64 = 120 bytes, so
        // one square makes 220.
        int size = 100;
        for (double[][] ring : polygons) {
            size += 8 + 4 + 32 + 12 + 16 * ring.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The total length is stored in 16-bit words, so a 220-byte file declares 110. The bounds
        // written next are always those of SQUARE, whatever rings are passed.
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(fileCode).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(size / 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(version).putInt(shapeType)
                .putDouble(26.5).putDouble(67.4).putDouble(26.6).putDouble(67.45)
                .putDouble(0).putDouble(0).putDouble(0).putDouble(0);
        for (double[][] ring : polygons) {
            // Content length counts from the shape type on, in words: (4+32+12+64)/2 = 56 for a
            // square.
            buffer.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt((4 + 32 + 12 + 16 * ring.length) / 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(5).putDouble(26.5).putDouble(67.4).putDouble(26.6).putDouble(67.45)
                    .putInt(1).putInt(ring.length).putInt(0);
            for (double[] point : ring) {
                buffer.putDouble(point[0]).putDouble(point[1]);
            }
        }
        return buffer.array();
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void onePolygonContainsInsideNotOutside() {
        List<Alert> areas = new ESRIDecoder(shapefile(9994, 1000, 5, SQUARE)).readAsPolygon();
        assertEquals(1, areas.size());
        // Location takes latitude first while the ring stores longitude first; lat 67.42 lies
        // inside the square and 67.46 just north of it.
        assertTrue(areas.get(0).isPointInsideAlert(at(67.42, 26.55)));
        assertFalse(areas.get(0).isPointInsideAlert(at(67.46, 26.55)));
    }

    @Test
    public void wrongHeaderGivesNone() {
        // Each input breaks one rule: file code not 9994, version not 1000, shape type not 5, or
        // two trailing bytes so the size no longer matches the declared length.
        assertTrue(new ESRIDecoder(shapefile(9995, 1000, 5, SQUARE)).readAsPolygon().isEmpty());
        assertTrue(new ESRIDecoder(shapefile(9994, 1001, 5, SQUARE)).readAsPolygon().isEmpty());
        assertTrue(new ESRIDecoder(shapefile(9994, 1000, 3, SQUARE)).readAsPolygon().isEmpty());
        byte[] file = shapefile(9994, 1000, 5, SQUARE);
        assertTrue(new ESRIDecoder(Arrays.copyOf(file, file.length + 2)).readAsPolygon().isEmpty());
    }

    @Test
    public void cutOffRecordKeepsThePolygonsBeforeIt() {
        byte[] two = shapefile(9994, 1000, 5, SQUARE, SQUARE);
        // Cutting 20 bytes leaves the second record's points short. The header length at byte
        // offset 24 is rewritten to the new size, so only the record is broken, not the header.
        byte[] cut = Arrays.copyOf(two, two.length - 20);
        ByteBuffer.wrap(cut).order(ByteOrder.BIG_ENDIAN).putInt(24, cut.length / 2);
        assertEquals(1, new ESRIDecoder(cut).readAsPolygon().size());
    }
}
