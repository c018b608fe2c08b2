/*
 * Shows the latest messages from a web service. onCreate binds the text view and at once starts an
 * asynchronous GET, and the loader answers through the AsyncTaskObserver callbacks.
 * dataRequestCompleted parses a JSON array of objects with version, unixtime and message fields
 * and joins them into one block for the scrolling view. It also passes the highest version seen to
 * ServiceSettings.setMessageVersionRed. A failed request leaves the view as it is.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity implements AsyncTaskObserver
{
    private AsyncDataLoader m_asyncDataLoader = new AsyncDataLoader(this);

    TextView m_messageTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        m_messageTexts = findViewById(R.id.txtScrollMessages);

        getMessageData();
    }

    public void onClosePressed(View view)
    {
        Intent i = new Intent(this, MenuActivity.class);
        startActivity(i);
    }

    @Override
    public void dataRequestCompleted(RequestId requestId, String json)
    {
        // With a null body, nothing is shown or stored.
        if (json != null)
        {
            try
            {
                JSONArray response = new JSONArray(json);

                String messagesAll = "";
                int latestMsgVersion = 0;
                // Each message becomes a date line, then its text, then a separator line. For
                // example, unixtime 0 gives "1970-01-01 02:00:" followed by the message.
                for(int i = 0; i < response.length(); i++)
                {
                    JSONObject jsonMsg = response.getJSONObject(i);
                    int ver = jsonMsg.getInt("version");
                    // Keeps the largest version rather than the last one, so the order of the
                    // array does not matter. An empty array stores 0.
                    if(ver > latestMsgVersion)
                    {
                        latestMsgVersion = ver;
                    }
                    long unixtime = jsonMsg.getLong("unixtime");
                    String message = jsonMsg.getString("message");
                    messagesAll += getDateString(unixtime) + ":\n";
                    messagesAll += message + "\n";
                    messagesAll += "-------------\n";
                }

                ServiceSettings.setMessageVersionRed(latestMsgVersion);
                m_messageTexts.setText(messagesAll);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dataRequestFailed(RequestId requestId, int code, String message)
    {
    }

    private void getMessageData()
    {
        String lang = Locale.getDefault().getLanguage();
        Logger.log("lang: " + lang);
        // Only Finnish and English are requested; every other language falls back to English.
        if (!lang.equals("fi"))
            lang = "en";

        // cnt=3 is the message count sent with the request.
        String urlStr = "https://messages-api.example/get_last_messages?lang=" + lang + "&cnt=3";
        RequestId requestId = RequestId.USER_MESSAGES_REQ;

        // Passes this activity as the observer, so both callbacks above receive the result.
        AsyncDataLoader getDataTask = new AsyncDataLoader(this);
        getDataTask.sendGet(urlStr, requestId);
    }

    /**
     * Turns seconds since the epoch into minute-precision text in the EET zone, and returns "----"
     * if formatting throws.
     */
    private String getDateString(long unixTime)
    {
        try
        {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("EET"));
            // Multiplies by 1000 because Date takes milliseconds.
            return formatter.format(new Date(unixTime * 1000));
        } catch (Exception e)
        {
            e.printStackTrace();
            return "----";
        }
    }
}
