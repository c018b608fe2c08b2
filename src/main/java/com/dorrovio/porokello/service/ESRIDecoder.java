/*
 * Decodes a shapefile-style byte array into a list of polygon alerts. The constructor copies the
 * bytes into a ByteBuffer, and readAsPolygon first calls readHeader, which checks the fixed
 * 100-byte header and leaves the position at the first record. It then reads records one after
 * another, building an AlertPolygon from each bounding box and point list and appending it to
 * m_areas. The byte order is switched for each field group, because record headers are big-endian
 * and content is little-endian. Decoding stops at the first invalid record or at a buffer
 * underflow, and any polygons accepted before that point are kept.
 */
package com.dorrovio.porokello.service;

import com.dorrovio.porokello.service.alertEngine.Alert;
import com.dorrovio.porokello.service.alertEngine.AlertPolygon;
import com.dorrovio.porokello.service.alertEngine.BBox;
import com.dorrovio.porokello.service.alertEngine.GeometryPoint;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Utils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ESRIDecoder
{
    /**
     * Sized exactly to the input, so its capacity equals the byte count and serves as the
     * end-of-data bound for the record loop.
     */
    private ByteBuffer m_buffer = null;
    private int m_shpLength = 0;
    private int m_fileCode = 0;
    private int m_fileLength = 0;
    private int m_fileVersion = 0;
    private int m_shapeId = 0;
    /**
     * Results build up across calls, so a second readAsPolygon call rereads from position 0 and
     * appends the same polygons again.
     */
    private ArrayList<Alert> m_areas = new ArrayList<Alert>();

    public ESRIDecoder(byte buffer[])
    {
        //setup buffer and put the stuff there
        this.m_buffer = ByteBuffer.allocate(buffer.length);
        this.m_buffer.put(buffer);
        this.m_shpLength = buffer.length;
    }

    public Boolean readHeader()
    {
        // put in the constructor leaves the position at the end of the buffer, so reading would
        // underflow at once without this rewind. The rewind also lets the header be read again on
        // a later call.
        this.m_buffer.position(0);
        this.m_buffer.order(ByteOrder.BIG_ENDIAN);

        this.m_fileCode = this.m_buffer.getInt();
        if(this.m_fileCode != 9994)
        {
            Logger.log("Invalid file code in shp");
            return false;
        }

        this.m_buffer.getInt(); //UNUSED 1
        this.m_buffer.getInt(); //UNUSED 1
        this.m_buffer.getInt(); //UNUSED 1
        this.m_buffer.getInt(); //UNUSED 1
        this.m_buffer.getInt(); //UNUSED 1

        this.m_fileLength = this.m_buffer.getInt();
        // The stored length counts 16-bit words, so a 100-byte file with no records must store 50
        // here, and any other value is rejected.
        if(this.m_fileLength * 2 != this.m_shpLength)
        {
            Logger.log("Invalid file length in shp");
            return false;
        }

        // From the version field onward, header fields are little-endian.
        this.m_buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.m_fileVersion = this.m_buffer.getInt(); //FILE VERSION
        if(this.m_fileVersion != 1000)
        {
            Logger.log("Invalid file version in shp");
            return false;
        }

        this.m_shapeId = this.m_buffer.getInt();
        // Only shape type 5 (polygon) is accepted for the whole file.
        if(this.m_shapeId != 5)
        {
            Logger.log("Invalid shape type in shp");
            return false;
        }

        double value;
        value = this.m_buffer.getDouble();
        if(!Utils.checkLon(value))
        {
            Logger.log("Invalid bbox xmin in shp");
            return false;
        }

        value = this.m_buffer.getDouble();
        if(!Utils.checkLat(value))
        {
            Logger.log("Invalid bbox ymin in shp");
            return false;
        }

        value = this.m_buffer.getDouble();
        if(!Utils.checkLon(value))
        {
            Logger.log("Invalid bbox xmax in shp");
            return false;
        }

        value = this.m_buffer.getDouble();
        if(!Utils.checkLat(value))
        {
            Logger.log("Invalid bbox ymax in shp");
            return false;
        }

        // These four reads only advance the position past the rest of the 100-byte header, so that
        // the first record starts exactly here.
        this.m_buffer.getDouble(); //Z min UNUSED 1
        this.m_buffer.getDouble(); //Z max UNUSED 1
        this.m_buffer.getDouble(); //M min UNUSED 1
        this.m_buffer.getDouble(); //M max UNUSED 1
        return true;
    }

    /*
 Position Field Value Type Number Order
 Byte 0 File Code 9994 Integer Big
 Byte 4 Unused 0 Integer Big
 Byte 8 Unused 0 Integer Big
 Byte 12 Unused 0 Integer Big
 Byte 16 Unused 0 Integer Big
 Byte 20 Unused 0 Integer Big
 Byte 24 File Length File Length Integer Big
 Byte 28 Version 1000 Integer Little
 Byte 32 Shape Type Shape Type Integer Little
 Byte 36 Bounding Box Xmin Double Little
 Byte 44 Bounding Box Ymin Double Little
 Byte 52 Bounding Box Xmax Double Little
 Byte 60 Bounding Box Ymax Double Little
 Byte 68* Bounding Box Zmin Double Little
 Byte 76* Bounding Box Zmax Double Little
 Byte 84* Bounding Box Mmin Double Little
 Byte 92* Bounding Box Mmax Double Little
     */

    int getShapeId(){
        // Holds 0 until readHeader has run. After that it holds whatever shape type the header
        // contained.
        return this.m_shapeId;
    }

    public ArrayList<Alert> readAsPolygon(){

        // On a bad header, m_areas is returned as it is, which is an empty list on the first call.
        if(!this.readHeader()) return this.m_areas;
        int isValid = 1;
        try {
            // Record-level errors use break to leave this loop directly. Point-level errors set
            // isValid instead, because their break only leaves the innermost loop.
            while (isValid == 1 && this.m_buffer.position() < this.m_buffer.capacity()) {

                // Reset on every pass because the previous record's content left the buffer in
                // little-endian order.
                this.m_buffer.order(ByteOrder.BIG_ENDIAN);

                // Record number and content length are skipped, so the position advances only
                // through the fields read below.
                this.m_buffer.getInt(); //NUMBER
                this.m_buffer.getInt(); //CONTENT LENGTH

                this.m_buffer.order(ByteOrder.LITTLE_ENDIAN);

                int entryId = this.m_buffer.getInt();

                if (entryId != 5) {
                    Logger.log("Invalid shape type in shp");
                    break;
                }

                double xmin = this.m_buffer.getDouble();
                if(!Utils.checkLon(xmin))
                {
                    Logger.log("Invalid bbox xmin in shp");
                    break;
                }

                double ymin = this.m_buffer.getDouble();
                if(!Utils.checkLat(ymin))
                {
                    Logger.log("Invalid bbox ymin in shp");
                    break;
                }

                double xmax = this.m_buffer.getDouble();
                if(!Utils.checkLon(xmax))
                {
                    Logger.log("Invalid bbox xmax in shp");
                    break;
                }

                double ymax = this.m_buffer.getDouble();
                if(!Utils.checkLat(ymax))
                {
                    Logger.log("Invalid bbox yMax in shp");
                    break;
                }

                BBox bbox = new BBox(xmin, ymin, xmax, ymax);
                AlertPolygon polygon = new AlertPolygon(1, 0, 0, 2, 0, 0, bbox);

                // Only single-part polygons are accepted, so numParts is always 1 past this check.
                int numParts = this.m_buffer.getInt();
                //TODO do something with multiple parts
                if(numParts != 1){
                    Logger.log("Invalid numParts in shp");
                    break;
                }

                int pointCount = this.m_buffer.getInt();

                // In a single-part record the first part must start at point index 0.
                int countPart = this.m_buffer.getInt();
                if(countPart != 0){
                    Logger.log("Invalid parts in shp");
                    break;
                }

                if(numParts > 1) {
                    System.out.println(this.m_buffer.getInt());
                }

                int partIndex = 0;
                while(isValid == 1 && partIndex < numParts) {

                    int pointIndex = 0;
                    // Each point is an 8-byte x then an 8-byte y, checked as longitude and
                    // latitude. For example, pointCount 4 consumes 64 bytes. A bad coordinate
                    // drops the whole polygon, including the points already saved.
                    while (isValid == 1 && pointIndex < pointCount) {
                        double pointX = this.m_buffer.getDouble();
                        if(!Utils.checkLon(pointX))
                        {
                            Logger.log("Invalid point_x in shp");
                            isValid = 0;
                            break;
                        }

                        double pointY = this.m_buffer.getDouble();
                        if(!Utils.checkLat(pointY))
                        {
                            Logger.log("Invalid point_y in shp");
                            isValid = 0;
                            break;
                        }

                        GeometryPoint point = new GeometryPoint(pointX, pointY);
                        polygon.savePoint(point);

                        pointIndex++;
                    }

                    if (numParts > 1) {
                        this.m_buffer.order(ByteOrder.BIG_ENDIAN);
                        this.m_buffer.order(ByteOrder.LITTLE_ENDIAN);
                    }
                    partIndex++;
                }

                // Only polygons whose every point passed validation are appended.
                if(isValid == 1) {
                    Logger.log("Polygon added to m_areas");
                    this.m_areas.add(polygon);
                }
            }
        } catch (BufferUnderflowException e) {
            // A truncated record ends decoding, and polygons completed before it are still
            // returned.
            System.out.println(e.toString());
        }

        return this.m_areas;
    }
}
