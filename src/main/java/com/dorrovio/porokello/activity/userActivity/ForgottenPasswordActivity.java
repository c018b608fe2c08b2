/*
 * Asks the server to send a password-reset message to the stored user's email. onCreate copies
 * that email from UserData into the view and into m_email. onSendPressed posts it as {"user":
 * {"email": ...}}, and the loader answers through dataRequestCompleted or dataRequestFailed.
 * Success shows a note on how to reset and leaves for the user menu; failure shows the HTTP code
 * and stays here.
 */
package com.dorrovio.porokello.activity.userActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for forgotten password request.
 */
public class ForgottenPasswordActivity extends AppCompatActivity implements AsyncTaskObserver {

    // UI elements
    private Button m_sendButton;

    // Data
    private String m_email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ForgottenPasswordActivity::onCreate");

        // Set the view
        setContentView(R.layout.activity_forgotten_password);

        // UI elements
        m_sendButton = findViewById(R.id.sendForgottenPasswordButton);

        // Get user data.
        UserData userData = new UserData(this);
        UserItem userItem = userData.getUserItem();

        TextView editTextEmail = findViewById(R.id.forgottenPasswordEmail);

        // With no stored user, m_email stays empty and the view keeps its layout text;
        // onSendPressed then sends nothing.
        if (userItem != null) {
            editTextEmail.setText(userItem.m_email);
            m_email = userItem.m_email;
        }
    }

    /**
     * Close this activity.
     * @param view
     */
    public void onClosePressed(View view) {
        Logger.log("ForgottenPasswordActivity::onClosePressed");

        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Send email to server for performing password reset.
     * @param view
     */
    public void onSendPressed(View view) {
        Logger.log("ForgottenPasswordActivity::onSendPressed");

        // Check language
        String lang = Locale.getDefault().getLanguage();
        Logger.log("lang: " + lang);

        // Disable the send button
        m_sendButton.setEnabled(false);

        // The email is never read back from the view. An empty m_email means onCreate found no
        // user, and the method returns without building or sending a request.
        if ("".equals(m_email)) {
            return;
        }

        // Create JSON for password reset request. The request have to have form defined in API:
        // {
        //    "user": {
        //        "email": "user_email@example.com"
        //    }
        //}
        JSONObject userPasswordObject = new JSONObject();
        JSONObject userRequest = new JSONObject();

        // A JSONException is only printed; the POST is still sent with whatever was put.
        try {
            userPasswordObject.put("email", m_email);

            userRequest.put("user", userPasswordObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Create async data loader and send it.
        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        // The request id is not examined by either callback here, since this activity sends only
        // this one request.
        asyncDataLoader.sendPost("https://backend.example/users/password", userRequest, RequestId.USER_RESET_PASSWORD_NOTIF_REQ);
    }

    /**
     * Handle success message from server.
     * @param requestId
     * @param result
     */
    @Override
    public void dataRequestCompleted(RequestId requestId, String result) {
        Logger.log("ForgottenPasswordActivity::dataRequestCompleted");

        // Re-enabled before the dialog appears, even though its button then leaves the activity.
        m_sendButton.setEnabled(true);

        // Tell user that password reset mail is on its way.
        Dialogs dialogs = new Dialogs(this);
        // The title and the note both come from string resources through the application context.
        // The server's reply text is not shown.
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.forgotten_password), PoroApplication.getContext().getString(R.string.how_to_reset_password_note), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ForgottenPasswordActivity.this, UserMenuActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Handle failure message from server.
     * @param requestId
     * @param errorNumber
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorNumber, String result) {
        Logger.log("ForgottenPasswordActivity::dataRequestFailed");

        // Restores the button so the user can retry after closing the dialog, which does nothing
        // else.
        m_sendButton.setEnabled(true);

        final Dialogs dialogs = new Dialogs(this);
        // The HTTP code is appended in parentheses, so a 404 shows as "... (404)".
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.generic_failed) + " (" + Integer.toString(errorNumber) + ")", PoroApplication.getContext().getString(R.string.check_and_try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogs.onDialogNothing();
            }
        });
    }
}
