/*
 * Carries a request's outcome from the request thread to its response handler. It holds the
 * listener to notify, the connection if one was opened, and an error text. The error keeps only
 * the last value set, and both a connection and an error can be present.
 */
package com.dorrovio.porokello.service.network;

import java.net.HttpURLConnection;

public class RequestMessage {

    private final ListenerInterface m_listener;
    private HttpURLConnection m_connection;
    private String m_error;

    RequestMessage(ListenerInterface a_listener) {
        m_listener = a_listener;
    }

    public void setConnection(HttpURLConnection a_connection) {
        m_connection = a_connection;
    }

    public void setError(String a_error) {
        m_error = a_error;
    }

    public ListenerInterface getListener() {
        return m_listener;
    }

    public HttpURLConnection getConnection() {
        return m_connection;
    }


    public String getError() {
        return m_error;
    }
}
