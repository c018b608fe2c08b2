/*
 * Base for request classes. An active flag prevents overlapping requests, and the start methods
 * launch a GetRequest or PostRequest thread for a path appended to a fixed base URL. A subclass
 * must call completed when a request ends, or every later start call returns false.
 */
package com.dorrovio.porokello.service.network;

import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Switches;

public abstract class HttpRequest {

    /**
     * Set by either start method and cleared only by completed.
     */
    private boolean m_isActive;

    public void completed() {
        m_isActive = false;
    }

    protected boolean startGet(String a_request, ListenerInterface a_listener) {

        if (m_isActive) {
            Logger.warn("Listener already active!");
            return false;
        }
        m_isActive = true;
        String uri =  "https://notices.example" + a_request;

        if (Switches.logNetTraffic()) {
            Logger.log("URL: " + uri);
        }

        new GetRequest(uri, a_listener).start();

        return true;
    }

    protected boolean startPost(String a_request, String a_body, ListenerInterface a_listener) {

        if (m_isActive) {
            Logger.warn("Listener already active!");
            return false;
        }
        m_isActive = true;
        String uri =  "https://notices.example" + a_request;

        if (Switches.logNetTraffic()) {
            // With traffic logging switched on, the full request body goes to the log.
            Logger.log("URL: " + uri + ", BODY: " + a_body);
        }

        new PostRequest(uri, a_body, a_listener).start();

        return true;
    }
}
