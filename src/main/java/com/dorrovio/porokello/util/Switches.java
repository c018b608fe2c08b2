package com.dorrovio.porokello.util;

/**
 * Compile-time constants; changing a switch requires a rebuild. debugMode forces net-traffic
 * logging and crash reporting on.
 */
public final class Switches {
    // debugMode turns on debug logging and other debug behaviour
    private final static boolean m_debugMode = false;

    // logNetTraffic logs whole messages (in debug mode always on)
    private final static boolean m_logNetTraffic = false;

    // crashReporting turns crash reporting on
    private final static boolean m_crashReporting = true;

    private Switches() {
    } // only static variables

    public static boolean debugMode()
    {
        return m_debugMode;
    }

    public static boolean logNetTraffic()
    {
        return (m_debugMode || m_logNetTraffic);
    }

    public static boolean crashReporting()
    {
        // With m_crashReporting true, this currently always returns true.
        return ( m_crashReporting || m_debugMode ); //if crashReporting is not on by default the m_debugMode param can be used to start it
    }
}
