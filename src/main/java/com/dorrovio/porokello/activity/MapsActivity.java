/*
 * Shows a map with a marker for each reported sighting. onCreate asks the map fragment for its map
 * asynchronously. onMapReady stores the map, starts the notifications request, limits zoom,
 * centres the camera and enables the own-location layer when permitted. The JSON array reply
 * reaches dataRequestCompleted, which adds one marker per element; request failures leave the map
 * without markers.
 */
package com.dorrovio.porokello.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.util.Defaults;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, AsyncTaskObserver
{
    private GoogleMap mMap;
    /**
     * Reports back to this activity through dataRequestCompleted and dataRequestFailed.
     */
    private AsyncDataLoader m_asyncDataLoader = new AsyncDataLoader(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called once the map is available.
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        // mMap is assigned before the load starts because dataRequestCompleted adds markers
        // through it.
        loadAlertMarkers();
        // Zoom level 5 is the farthest the user can zoom out.
        mMap.setMinZoomPreference(5.0f);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Only the centre is set; the camera keeps its current zoom.
        LatLng mapCenter = new LatLng(66.5, 26.5);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(mapCenter));

        // Needs the location permission granted; without it the map shows no own position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mMap.setMyLocationEnabled(true);
    }


    /**
     * Builds a POST request whose JSON body has the form {"app": {"app_id": ...}} and hands the
     * connection and payload to the loader to run. Any exception is printed, and no markers
     * appear.
     */
    private void loadAlertMarkers()
    {
        try
        {
            URL url = new URL("https://alerts.example/get_notifications_all");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("User-agent", Defaults.g_userAgent);
            httpURLConnection.setRequestMethod("POST");
            JSONObject payloadJson = new JSONObject();
            JSONObject appJson = new JSONObject();
            appJson.put("app_id", PorokelloService.getAppId());
            payloadJson.put("app", appJson);
            m_asyncDataLoader.setRequest(httpURLConnection, payloadJson);

            m_asyncDataLoader.execute();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens MenuActivity rather than finishing this activity.
     */
    public void onClosePressed(View view)
    {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
    }

    @Override
    public void dataRequestCompleted(RequestId requestId, String data)
    {
        // The icon is looked up by resource name at runtime, scaled to 25 by 38 pixels without
        // filtering, and shared by every marker from this reply.
        Bitmap markBitmap  = BitmapFactory.decodeResource(this.getResources(),this.getResources().getIdentifier("kartta_varoitus" , "drawable",getPackageName()));
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(markBitmap, 25, 38, false));
        // Null data adds nothing. Each element needs numeric lat and lon fields; a bad element
        // ends the loop there but keeps the markers already added.
        if(data != null)
        {
            try {
                JSONArray alert_array = new JSONArray(data);
                for(int i=0; i< alert_array.length(); i++)
                {
                    JSONObject tmp_alert_info = alert_array.getJSONObject(i);
                    double longtitude = tmp_alert_info.getDouble("lon");
                    double latitude = tmp_alert_info.getDouble("lat");
                    LatLng alert_loc = new LatLng(latitude, longtitude);
                    mMap.addMarker(new MarkerOptions().position(alert_loc).icon(markerIcon).title("Poroja havaittu"));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are ignored, and the map simply shows no markers.
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int httpResponseCode, String method)
    {

    }
}
