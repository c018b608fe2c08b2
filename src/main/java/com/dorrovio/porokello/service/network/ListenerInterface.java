/*
 * Callbacks a request uses to report back. onRequestReady receives the response stream, and
 * onRequestError receives an error code and a list of messages. setType tags the listener with one
 * of the RequestType values.
 */
package com.dorrovio.porokello.service.network;

import java.io.InputStream;
import java.util.EventListener;
import java.util.List;

public interface ListenerInterface extends EventListener {

    void setType(RequestType a_type);

    public abstract void onRequestError(int a_errorType, List<String> a_errorList);

    public abstract void onRequestReady(InputStream a_inputStream);

    public enum RequestType {

        NONE,
        SEND_SIGHTING,
        REQUEST_NOTIFICATION,
        SEND_REGISTRATION,
        MAP_AUTHENTICATION,
        MSGS_AUTHENTICATION
    }
}
