package com.dorrovio.porokello.service.network;

import com.dorrovio.porokello.util.Defaults;

import java.net.HttpURLConnection;

/**
 * Thread base of GetRequest and PostRequest: the handler that their run() creates and the
 * headers of the XML requests.
 */
public abstract class RequestBase extends Thread {

    protected ResponseHandler m_responseHandler;

    protected void setRequestProperties(HttpURLConnection a_connection) {
        a_connection.setRequestProperty("User-Agent", Defaults.g_userAgent);
        a_connection.setRequestProperty("Accept", "application/xml");
        a_connection.setRequestProperty("Content-Type", "application/xml");
        a_connection.setRequestProperty("Accept-Charset", Defaults.UTF_8);
    }
}
