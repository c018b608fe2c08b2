/*
 * Performs an HTTP GET on its own thread and passes the outcome to a ResponseHandler inside a
 * RequestMessage. run prepares a looper, checks for a connected network and opens and configures
 * the connection without reading from it. It stores either the connection or an error text in the
 * message and sends it. It then queues a quit and runs the loop, so the message is handled on this
 * thread before run returns.
 */
package com.dorrovio.porokello.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.util.Logger;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class GetRequest extends RequestBase {

    private final String m_uri;
    private final RequestMessage m_message;

    public GetRequest(String a_uri, ListenerInterface a_listener) {

        m_uri = a_uri;
        m_message = new RequestMessage(a_listener);
    }

    @Override
    public void run() {

        LooperThread looper = new LooperThread();
        // This must come after the LooperThread constructor, which calls Looper.prepare, so a
        // handler made on this thread has a looper to attach to.
        m_responseHandler = new ResponseHandler();

        Context context = PoroApplication.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {

            HttpURLConnection httpURLConnection = null;

            try {

                // No request is sent here; HttpURLConnection connects lazily when it is first
                // connected or read.
                httpURLConnection = (HttpURLConnection) new URL(m_uri).openConnection(Proxy.NO_PROXY);
                setRequestProperties(httpURLConnection);

                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoInput(true);


            } catch (Exception excep) {

                Logger.warn("Exception: " + excep.getMessage());

                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }

                m_message.setError("Exception: " + excep.getLocalizedMessage());
            }

            // The message is sent even after an exception. It then carries the error text, and the
            // connection is either null or one already disconnected.
            Message getDataMessage = m_responseHandler.obtainMessage();
            m_message.setConnection(httpURLConnection);
            getDataMessage.obj = m_message;
            m_responseHandler.sendMessage(getDataMessage);

        } else {

            m_message.setError("No network");
            Message getDataMessage = m_responseHandler.obtainMessage();
            getDataMessage.obj = m_message;
            m_responseHandler.sendMessage(getDataMessage);
        }

        // The quit is queued after the response message. The loop therefore handles the response
        // first, then runs the quit, then returns.
        looper.quitLooper();
        looper.loopLooper();

    }
}
