// Stand-in for Google Play services maps (it needs the Google Play services app on the device and a
// map renderer, which can't run here): only the members the app calls, see README.md.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng m_position;
    private BitmapDescriptor m_icon;
    private String m_title;

    public MarkerOptions position(LatLng position) {
        m_position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        m_icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        m_title = title;
        return this;
    }

    public LatLng getPosition() {
        return m_position;
    }

    public BitmapDescriptor getIcon() {
        return m_icon;
    }

    public String getTitle() {
        return m_title;
    }
}
