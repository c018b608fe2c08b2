/*
 * Turns a notifications JSON document read from a stream into a list of Alert objects. Each entry
 * becomes either the polygon alerts that ESRIDecoder reads from a Base64 polyshape, or one
 * AlertCircle built from a circle's centre and radius. IOException and JSONException are logged or
 * printed, and the alerts gathered up to that point are still returned, so a caller may get a
 * partial or empty list. The private printStream helper logs every line of a stream.
 */
package com.dorrovio.porokello.service.json;

import android.util.Base64;

import com.dorrovio.porokello.service.ESRIDecoder;
import com.dorrovio.porokello.service.alertEngine.Alert;
import com.dorrovio.porokello.service.alertEngine.AlertCircle;
import com.dorrovio.porokello.service.alertEngine.AlertStorage;
import com.dorrovio.porokello.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public ArrayList<Alert> parseNotifications(InputStream a_inputStream) {

        InputStreamReader inputStreamReader;
        BufferedReader reader = null;
        String inputLine;
        ArrayList<Alert> returnDatas = new ArrayList<>();

        try {

            inputStreamReader = new InputStreamReader(a_inputStream);
            reader = new BufferedReader(inputStreamReader);
            // Only the first line is read, so the whole document must be on one line. A
            // pretty-printed document would fail in the JSONObject constructor and return an empty
            // list.
            inputLine = reader.readLine();
            // The reader is closed here as soon as the line is read. The finally block closes it
            // again.
            reader.close();

            // An empty stream returns an empty list rather than an error.
            if (inputLine == null) {
                return returnDatas;
            }

            JSONObject jObj = new JSONObject(inputLine);

            /* Json array start parsing here */
            JSONArray jNotifications = jObj.getJSONArray("notifications");

            /* Start looping mainarray (= notifications) */
            for (int m = 0; m < jNotifications.length(); m++) {

                // A missing required key in any entry throws JSONException, which ends the whole
                // loop. Alerts from earlier entries stay in the returned list.
                JSONObject obj = jNotifications.getJSONObject(m);
                JSONObject objNotif = obj.getJSONObject("notification");

                /* Take all objects */
                JSONObject objContent = objNotif.getJSONObject("content");
                JSONObject objValid = objNotif.getJSONObject("valid");
                JSONObject objArea = objNotif.getJSONObject("area");

                int id = objContent.getInt("id");
                int fromTimestamp = objValid.getInt("from");
                int toTimestamp = objValid.getInt("to");
                int type = objNotif.getInt("type");
                int animal_type = objNotif.getInt("animal_type");
                // Circle alerts always get the circle area type.
                int subType = AlertStorage.NTF_AREA_TYPE_CIRCLE;

                // area_type is validated but not passed on
                if (objNotif.has("area_type")) {
                    objNotif.getInt("area_type");
                }

                // A polyshape takes precedence over a circle, and an entry with neither adds
                // nothing. The decoder gets only the shape bytes, not this entry's id, validity
                // times, type or animal_type.
                if (objArea.has("polyshape")) {
                    String base64String = objArea.getString("polyshape");
                    byte[] polydata = Base64.decode(base64String,Base64.DEFAULT);
                    ESRIDecoder esriDecoder = new ESRIDecoder(polydata);
                    returnDatas.addAll(esriDecoder.readAsPolygon());

                } else if (objArea.has("circle")) {

                    JSONObject circleObj = objArea.getJSONObject("circle");
                    double lon = circleObj.getDouble("lon");
                    double lat = circleObj.getDouble("lat");
                    int radius = circleObj.getInt("radius");

                    // Only circle alerts carry the values read above.
                    returnDatas.add(new AlertCircle(id, fromTimestamp, toTimestamp, type, animal_type, subType, lon, lat, radius));
                }
            } // loop end
        } catch (IOException e) {
            Logger.warn("IOException " + e.getMessage());
        } catch (JSONException e) {
            // After either catch the method still returns the list built so far.
            e.printStackTrace();
        }
        finally {
            if ( reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                  Logger.warn("IOException " + e.getMessage());
                }
            }
        }

        return returnDatas;
    }

    /**
     * Logs every line until end of stream. The finally block closes the reader.
     */
    private void printStream(InputStream inputStream) {

        InputStreamReader inputStreamReader;
        BufferedReader reader = null;
        String inputLine;

        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            inputLine = reader.readLine();

            while (inputLine != null) {

                Logger.log("Line: " + inputLine);

                inputLine = reader.readLine();
            }

        } catch (IOException e) {
            Logger.warn("IOException" + e.getMessage());
        }
        finally {
            if ( reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.warn("IOException" + e.getMessage());
                }
            }
        }
    }
}
