/*
 * Fetches the newest message in the background without showing it, and only records its version in
 * ServiceSettings. getMessageData builds a GET connection by hand with JSON and user-agent
 * headers, then hands it to the AsyncDataLoader field and executes it. The loader then calls
 * dataRequestCompleted on this object. The context given to the constructor is used only to build
 * dialogs.
 */
package com.dorrovio.porokello.activity.asyncTask;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAsyncTask implements AsyncTaskObserver
{
    /**
     * Created with this object as its observer, so results come back to the callbacks below.
     */
    private AsyncDataLoader m_asyncDataLoader = new AsyncDataLoader(this);
    private Context m_context;

    public MessageAsyncTask(Context context)
    {
        m_context = context;
    }

    public void getMessageData()
    {
        try
        {
            String lang = Locale.getDefault().getLanguage();
            Logger.log("lang: " + lang);
            // Every language other than Finnish falls back to English.
            if (!lang.equals("fi"))
                lang = "en";

            // cnt=1 requests a single message, where the messages screen asks for three.
            String urlStr = "https://messages-api.example/get_last_messages?lang=" + lang + "&cnt=1";
            URL url = new URL(urlStr);
            // openConnection only creates the connection object; nothing is sent at this point.
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestProperty("Accept", "application/json");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json");
            httpUrlConnection.setRequestProperty("User-agent", Defaults.g_userAgent);

            m_asyncDataLoader.setRequest(httpUrlConnection, null);
            m_asyncDataLoader.execute();

        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void dataRequestCompleted(RequestId requestId, String json)
    {
        if (json != null)
        {
            try
            {
                JSONArray response = new JSONArray(json);

                String messagesAll = "";
                int latestMsgVersion = 0;
                // The stored version is that of the last array element, and 0 if the array is
                // empty.
                for(int i = 0; i < response.length(); i++)
                {
                    JSONObject jsonMsg = response.getJSONObject(i);
                    latestMsgVersion = jsonMsg.getInt("version");
                    long unixtime = jsonMsg.getLong("unixtime");
                    String message = jsonMsg.getString("message");
                    messagesAll += getDateString(unixtime) + ":\n";
                    messagesAll += message + "\n";
                    messagesAll += "-------------\n";
                }

                ServiceSettings.setMessageVersionRed(latestMsgVersion);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dataRequestFailed(RequestId requestId, int errorId, String errorMessage)
    {
    }

    /**
     * Same conversion as on the messages screen: seconds times 1000 into a Date, formatted as
     * yyyy-MM-dd HH:mm in EET, or "----" on error.
     */
    private String getDateString(long unixTime)
    {
        try
        {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("EET"));
            return formatter.format(new Date(unixTime * 1000));
        } catch (Exception e)
        {
            e.printStackTrace();
            return "----";
        }
    }

    /**
     * Builds a dialog with a title, a text and one OK button that runs func. Because
     * setCancelable(false) is set, neither Back nor a tap outside closes it, so the button is the
     * only way out.
     */
    private void showDialogNonCancelable(String title, String msgText, DialogInterface.OnClickListener func)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_context);
        alertDialog.setTitle(title).setMessage(msgText).setPositiveButton(m_context.getResources().getString(R.string.ok),
                                                            func).setCancelable(false);

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private void onDialogNothing()
    {
    }
}
