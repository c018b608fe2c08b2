// Stand-in for Google Play services maps (it needs the Google Play services app on the device and a
// map renderer, which can't run here): only the members the app calls, see README.md.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean m_zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        m_zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return m_zoomControlsEnabled;
    }
}
