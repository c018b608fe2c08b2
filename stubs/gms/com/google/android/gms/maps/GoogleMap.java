// Stand-in for Google Play services maps (it needs the Google Play services app on the device and a
// map renderer, which can't run here): only the members the app calls, see README.md.
// Keeps the camera and settings, and shows each marker's icon in the fragment's view.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final ViewGroup m_view;
    private final UiSettings m_uiSettings = new UiSettings();
    private CameraPosition m_camera = new CameraPosition(new com.google.android.gms.maps.model.LatLng(0, 0), 2f);
    private float m_minZoom = 2f;
    private boolean m_myLocationEnabled;

    GoogleMap(ViewGroup view) {
        m_view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(m_view.getContext());
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().getBitmap());
        }
        icon.setContentDescription(options.getTitle());
        m_view.addView(icon);
        return new Marker(options);
    }

    public void setMinZoomPreference(float zoom) {
        m_minZoom = zoom;
        moveCamera(CameraUpdateFactory.newLatLng(m_camera.target));
    }

    public UiSettings getUiSettings() {
        return m_uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        m_camera = new CameraPosition(update.target, Math.max(m_minZoom, m_camera.zoom));
    }

    public CameraPosition getCameraPosition() {
        return m_camera;
    }

    /** Like the real map, this needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (m_view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION");
        }
        m_myLocationEnabled = enabled;
    }
}
