/*
 * Confirms a registration by code, or asks for a fresh code. onSavePressed validates the code and
 * sends a GET whose query carries the first account's email and the code, both URL-encoded.
 * onDidntGetConfirmCodePressed posts the stored user's email to ask for a new code. Both answers
 * arrive in dataRequestCompleted or dataRequestFailed, which branch on the request id to re-enable
 * the matching button and show the matching dialog. A successful confirmation marks the account
 * confirmed, records the registration as done in ServiceSettings, and leaves for the user menu.
 */
package com.dorrovio.porokello.activity.userActivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.InputValidator;
import com.dorrovio.porokello.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity containing for confirming user registration.
 */
public class ConfirmActivity extends AppCompatActivity implements AsyncTaskObserver {

    // UI elements
    private Button m_sendButton;
    /**
     * Each button belongs to one request. It is disabled while that request is pending and
     * re-enabled only by the callback branch for that request's id.
     */
    private Button m_didntGetConfirmCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ConfirmActivity::onCreate");

        // Set the view
        setContentView(R.layout.activity_confirm);

        // UI elements
        m_sendButton = findViewById(R.id.sendCodeButton);
        m_didntGetConfirmCodeButton = findViewById(R.id.didntGetConfirmCodeButton);
    }

    /**
     * Send request for confirming the code to the server.
     *
     * @param view
     */
    public void onSavePressed(View view) {
        Logger.log("ConfirmActivity::onSavePressed");

        // Create input validator
        InputValidator inputValidator = new InputValidator(ConfirmActivity.this);

        // Fetch the code
        EditText editTextCode = findViewById(R.id.editConfirmCode);
        // Trimmed, so spaces pasted around the code are neither validated nor sent.
        String confirm_code = editTextCode.getText().toString().trim();

        // Get account data
        AccountManager accountManager = AccountManager.get(this);
        Account accounts[] = accountManager.getAccountsByType("com.dorrovio.porokello.auth");

        // With no account of the app's type the press does nothing: no validation, no request, no
        // message.
        if (accounts.length > 0) {
            String email = accounts[0].name;

            // Validate the code
            if (!inputValidator.validateCode(confirm_code)) {
                return;
            }

            m_sendButton.setEnabled(false);

            // Send data to server, query values encoded
            String url;
            try {
                url = "https://backend.example/users/confirmation" + "?email=" + URLEncoder.encode(email, Defaults.UTF_8)
                        + "&confirmation_token=" + URLEncoder.encode(confirm_code, Defaults.UTF_8);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                m_sendButton.setEnabled(true);
                return;
            }

            // Create async data loader and send it.
            AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
            asyncDataLoader.sendGet(url, RequestId.USER_CONFIRM_REQ);
        }
    }

    /**
     * Send request for new confirmation code to the user email address.
     *
     * @param view
     */
    public void onDidntGetConfirmCodePressed(View view) {
        Logger.log("ConfirmActivity::onDidntGetConfirmCodePressed");

        // Get user data
        UserData userData = new UserData(this);
        // This email comes from UserData, while onSavePressed takes it from the AccountManager
        // account.
        UserItem userItem = userData.getUserItem();

        // With no stored user, it returns before the button is disabled or anything is sent.
        if (userItem == null) {
            return;
        }

        // Create JSON for new confirmation code request. The request have to have form defined in API:
        // {
        //    "user": {
        //        "email": "user_email@example.com"
        //    }
        //}
        JSONObject userPasswordObject = new JSONObject();
        JSONObject userRequest = new JSONObject();

        try {
            userPasswordObject.put("email", userItem.m_email);

            userRequest.put("user", userPasswordObject);
        } catch (JSONException ex) {
            // A JSONException is only printed; the POST still goes out with whatever was put.
            ex.printStackTrace();
        }

        // Only the resend button is disabled, so a code can still be submitted while this request
        // is pending.
        m_didntGetConfirmCodeButton.setEnabled(false);

        // Create async data loader and send it.
        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        asyncDataLoader.sendPost("https://backend.example/users/confirmation", userRequest, RequestId.USER_DIDNT_GET_CODE_REQ);
    }

    /**
     * Close this activity.
     * @param view
     */
    public void onClosePressed(View view) {
        Logger.log("ConfirmActivity::onClosePressed");

        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Result from server handled in here.
     * @param requestId
     * @param result
     */
    @Override
    public void dataRequestCompleted(RequestId requestId, String result) {
        Logger.log("ConfirmActivity::dataRequestCompleted");

        // Branches on the id given at send time. Any other id does nothing and re-enables no
        // button.
        if (requestId == RequestId.USER_CONFIRM_REQ) {
            m_sendButton.setEnabled(true);

            // Mark the account as confirmed in the account manager.
            AccountManager accountManager = AccountManager.get(this);
            Account accounts[] = accountManager.getAccountsByType("com.dorrovio.porokello.auth");

            if (accounts.length > 0) {
                // A missing flag or "N" becomes "Y". Any other stored value is left as it is.
                String confirmed = accountManager.getUserData(accounts[0], "confirmed");

                if (confirmed == null || confirmed.equals("N")) {
                    accountManager.setUserData(accounts[0], "confirmed", "Y");
                }
            }

            // User registration completed
            ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_REGISTERED);

            // Tell user that confirmation is successful.
            Dialogs dialogs = new Dialogs(this);
            dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.user_confirmed), "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ConfirmActivity.this, UserMenuActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (requestId == RequestId.USER_DIDNT_GET_CODE_REQ) {
            // A new code only triggers a notice; the user stays here to type it.
            m_didntGetConfirmCodeButton.setEnabled(true);

            final Dialogs dialogs = new Dialogs(this);
            dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.new_confirmation_code_sent), "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.onDialogNothing();
                }
            });
        }
    }

    /**
     * Failure result from server handled in here.
     * @param requestId
     * @param errorNumber
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorNumber, String result) {
        Logger.log("ConfirmActivity::dataRequestFailed");

        // Failures follow the same id split, so each one restores only its own button and adds the
        // HTTP code to its message.
        if (requestId == RequestId.USER_CONFIRM_REQ) {
            m_sendButton.setEnabled(true);

            final Dialogs dialogs = new Dialogs(this);
            dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.user_confirmation_failed) + " (" + Integer.toString(errorNumber) + ")", PoroApplication.getContext().getString(R.string.check_and_try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.onDialogNothing();
                }
            });
        } else if (requestId == RequestId.USER_DIDNT_GET_CODE_REQ) {
            // The failure dialog for a new code has no second line, unlike the confirmation
            // failure, which asks the user to check and retry.
            m_didntGetConfirmCodeButton.setEnabled(true);

            final Dialogs dialogs = new Dialogs(this);
            dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.sending_new_confirmation_code_failed) + " (" + Integer.toString(errorNumber) + ")", "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogs.onDialogNothing();
                }
            });
        }
    }
}
