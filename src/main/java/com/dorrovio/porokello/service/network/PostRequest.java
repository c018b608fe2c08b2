/*
 * Performs an HTTP POST on its own thread. Like GetRequest, it prepares a looper, checks for a
 * network and opens the connection. It then writes the body as UTF-8 and hands the connection or
 * an error text to a ResponseHandler message. Finally it quits and runs the loop, so the handler
 * runs on this thread before run returns. URIs containing "_v2" get fixed JSON headers instead of
 * the shared request properties.
 */
package com.dorrovio.porokello.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class PostRequest extends RequestBase {

    private final String m_uri;
    private final String m_body;
    private final RequestMessage m_message;

    public PostRequest(String a_uri, String a_body, ListenerInterface a_listener) {

        m_uri = a_uri;
        m_body = a_body;
        m_message = new RequestMessage(a_listener);
    }

    @Override
    public void run() {

        LooperThread looper = new LooperThread();
        // This must come after the LooperThread constructor has prepared this thread's looper.
        m_responseHandler = new ResponseHandler();

        Context context = PoroApplication.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {

            URL url;
            OutputStream outputStream = null;
            HttpURLConnection httpURLConnection = null;

            try {
                url = new URL(m_uri);

                httpURLConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

                // the requests v2 format
                if(m_uri.contains("_v2")) {
                    httpURLConnection.setRequestProperty("User-Agent", Defaults.g_userAgent);
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Charset", Defaults.UTF_8);
                }else {
                    setRequestProperties(httpURLConnection);
                }

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

            } catch (Exception excep) {

                Logger.warn("Exception: " + excep.getMessage());

                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }

                m_message.setError("Exception: " + excep.getLocalizedMessage());
            }

            // This block runs even after a setup failure. Its own error text then replaces the
            // earlier one, because setError keeps only the last value.
            try {
                // getOutputStream opens the connection and sends the request line and headers
                // before the body is written.
                outputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                outputStream.write(m_body.getBytes(Defaults.UTF_8));

            } catch (Exception excep) {

                Logger.warn("Exception: " + excep.getMessage());
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }

                m_message.setError("IOException: " + excep.getLocalizedMessage());

            } finally {
                // Closing flushes the buffered body to the connection. A failure here also sets
                // the error text.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException excep) {
                        Logger.warn("IOException: " + excep.getMessage());
                        m_message.setError("IOException: " + excep.getLocalizedMessage());
                    }
                }
            }

            // The message is sent whether or not an error occurred. The handler tells the two
            // cases apart by the error text.
            Message postMessage = m_responseHandler.obtainMessage();
            m_message.setConnection(httpURLConnection);
            postMessage.obj = m_message;
            m_responseHandler.sendMessage(postMessage);


        } else {

            m_message.setError("No network");
            Message getDataMessage = m_responseHandler.obtainMessage();
            getDataMessage.obj = m_message;
            m_responseHandler.sendMessage(getDataMessage);
        }

        // The quit is queued behind the response message, so the response is handled first and the
        // loop then returns.
        looper.quitLooper();
        looper.loopLooper();

    }
}
