/*
 * Builds an HttpURLConnection for a GET, POST or PUT, runs it once as an AsyncTask and reports the
 * result to the observer. A send method sets the headers and request id, and setRequest stores the
 * connection and body. execute then starts doInBackground, which writes the body, reads the status
 * and the response or error stream into a ResponseObject, and disconnects in a finally block.
 * onPostExecute then sorts the result by status code.
 */
package com.dorrovio.porokello.activity.asyncTask;

import android.os.AsyncTask;

import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one JSON request off the main thread and hands the answer to the observer on the main
 * thread: dataRequestCompleted on 200 or 201, otherwise dataRequestFailed with the status (0 when
 * no answer came). Cookies go through the process's default CookieHandler. Each instance runs
 * once.
 */
public class AsyncDataLoader extends AsyncTask<Void, Void, ResponseObject>
{
    private final AsyncTaskObserver m_observer;
    private HttpURLConnection m_connection;
    private JSONObject m_body;
    /**
     * This id goes to the observer when setRequest and execute are called directly, without a send
     * method.
     */
    private RequestId m_requestId = RequestId.USER_WHAT_EVER_REQ;

    public AsyncDataLoader(AsyncTaskObserver observer)
    {
        m_observer = observer;
    }

    public void sendGet(String url, RequestId requestId)
    {
        send(url, "GET", null, requestId);
    }

    public void sendPost(String url, JSONObject body, RequestId requestId)
    {
        send(url, "POST", body, requestId);
    }

    public void sendPut(String url, JSONObject body, RequestId requestId)
    {
        send(url, "PUT", body, requestId);
    }

    /**
     * The connection is used as the caller set it up; a non-null body is written as JSON.
     */
    public void setRequest(HttpURLConnection connection, JSONObject body)
    {
        // Only stores the two values. The caller must still call execute, and only once, because
        // an AsyncTask cannot be executed twice.
        m_connection = connection;
        m_body = body;
    }

    private void send(String url, String method, JSONObject body, RequestId requestId)
    {
        m_requestId = requestId;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-agent", Defaults.g_userAgent);
            setRequest(connection, body);
            execute();
        }
        catch (IOException e)
        {
            Logger.warn("AsyncDataLoader: " + e.getMessage());
            // An IOException while opening the connection is reported at once on the calling
            // thread, with status 0, and no task runs.
            m_observer.dataRequestFailed(requestId, 0, e.getMessage());
        }
    }

    @Override
    protected ResponseObject doInBackground(Void... params)
    {
        ResponseObject response = new ResponseObject();
        try
        {
            if (m_body != null)
            {
                // Output is turned on only when there is a body, so a GET sends no body.
                m_connection.setDoOutput(true);
                try (OutputStream out = m_connection.getOutputStream())
                {
                    out.write(m_body.toString().getBytes(Defaults.UTF_8));
                }
            }
            int code = m_connection.getResponseCode();
            response.setResponseValue(code);
            // Statuses of 400 and up carry their text in the error stream. That stream can be
            // null, which gives an empty string.
            InputStream in = code < 400 ? m_connection.getInputStream() : m_connection.getErrorStream();
            response.setJsonString(in == null ? "" : readAll(in));
        }
        catch (IOException e)
        {
            Logger.warn("AsyncDataLoader: " + e.getMessage());
            // Status 0 marks that no answer came. The exception message takes the place of the
            // body for the observer.
            response.setResponseValue(0);
            response.setJsonString(e.getMessage());
        }
        finally
        {
            m_connection.disconnect();
        }
        return response;
    }

    @Override
    protected void onPostExecute(ResponseObject response)
    {
        int code = response.getResponseValue();
        // Only 200 and 201 count as success. For example, 204, 404 and 0 all go to
        // dataRequestFailed with that code.
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED)
            m_observer.dataRequestCompleted(m_requestId, response.getJsonString());
        else
            m_observer.dataRequestFailed(m_requestId, code, response.getJsonString());
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads in 4096-byte chunks until read returns no bytes. The bytes are decoded as a whole
        // afterwards, so a multi-byte character split across two chunks stays intact.
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        in.close();
        return bytes.toString(Defaults.UTF_8);
    }
}
