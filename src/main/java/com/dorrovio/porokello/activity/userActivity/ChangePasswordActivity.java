/*
 * Changes the account password in a few steps. onCreate shows the email of the first account of
 * the app's account type. onSendPressed reads the fields, validates the new password and its
 * repeat, and calls sendRequest, which PUTs them as JSON. The loader answers through
 * dataRequestCompleted or dataRequestFailed; success stores the new password in AccountManager and
 * a dialog returns to the user menu. A 401 starts a sign-in whose callbacks resend the request,
 * and m_signInNeededCount caps that loop, so the fields carry state across these asynchronous
 * calls.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.SignIn;
import com.dorrovio.porokello.SignInObserver;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.InputValidator;
import com.dorrovio.porokello.util.Logger;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements AsyncTaskObserver, SignInObserver {

    // UI element
    private TextView m_tvEmail;
    private Button   m_sendButton;

    // User input
    private String  m_email;
    private String  m_currentPassword;
    private String  m_newPassword;
    private String  m_newPasswordConfirmation;

    /**
     * Counts 401 answers since the last press of send. It is reset in onSendPressed, and once an
     * increment reaches 3 the failure dialog is shown instead of another sign-in.
     */
    private int m_signInNeededCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ChangePasswordActivity::onCreate");

        // Set the view
        setContentView(R.layout.activity_change_password);

        // UI elements
        m_tvEmail = findViewById(R.id.change_password_email);
        m_sendButton = findViewById(R.id.change_password_send_button);

        // Get account data
        AccountManager accountManager = AccountManager.get(this);
        Account accounts[] = accountManager.getAccountsByType("com.dorrovio.porokello.auth");

        // With no account the email view keeps its layout text, and onSendPressed later reads
        // whatever that view shows as the email.
        if (accounts.length > 0) {
            String email = accounts[0].name;
            m_tvEmail.setText(email);
        }
    }

    /**
     * Close button pressed
     *
     * @param view
     */
    public void onClosePressed(View view) {
        Logger.log("ChangePasswordActivity::onClosePressed");
        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Send button pressed
     *
     * @param view
     */
    public void onSendPressed(View view) {
        Logger.log("ChangePasswordActivity::onSendPressed");

        // Get the user edit objects and texts.
        EditText editTextCurrentPassword = findViewById(R.id.editChangePasswordCurrentPassword);
        EditText editTextNewPassword = findViewById(R.id.editChangePasswordNewPassword);
        EditText editTextNewPasswordAgain = findViewById(R.id.editChangePasswordNewPasswordAgain);

        m_signInNeededCount = 0;

        // The email comes from the view filled in onCreate, not from a field the user edits.
        m_email = m_tvEmail.getText().toString();
        m_currentPassword = editTextCurrentPassword.getText().toString();
        m_newPassword = editTextNewPassword.getText().toString();
        m_newPasswordConfirmation = editTextNewPasswordAgain.getText().toString();

        // Validate the input from edit boxes.
        if (!validateInput()) {
            return;
        }

        // Stays disabled until a callback re-enables it, so the button cannot start a second
        // request while this one is pending.
        m_sendButton.setEnabled(false);

        sendRequest();
    }

    /**
     * Send request to server
     */
    void sendRequest() {
        Logger.log("ChangePasswordActivity::sendRequest");

        // Check language
        String lang = Locale.getDefault().getLanguage();
        Logger.log("lang: " + lang);

        // Create JSON for password change request
        JSONObject userPasswordObject = new JSONObject();
        JSONObject userRequest = new JSONObject();

        // Builds {"user": {email, current_password, password, password_confirmation}}. A
        // JSONException is only printed, and the request is still sent with whatever was put
        // before it.
        try {
            userPasswordObject.put("email", m_email);
            userPasswordObject.put("current_password", m_currentPassword);
            userPasswordObject.put("password", m_newPassword);
            userPasswordObject.put("password_confirmation", m_newPasswordConfirmation);

            userRequest.put("user", userPasswordObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // sendRequest is also reached from signInCompleted, so it sets the button state itself.
        m_sendButton.setEnabled(false);

        // Send the request to the server.
        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        // The request id travels through SignIn and comes back to signInCompleted, which resends
        // only for this id.
        asyncDataLoader.sendPut("https://backend.example/users", userRequest, RequestId.USER_CHANGE_PASSWORD_REQ);
    }

    /**
     * Validate the user input.
     *
     * @return true if user input is ok, otherwise false.
     */
    private boolean validateInput() {
        Logger.log("ChangePasswordActivity::validateInput");
        InputValidator inputValidator = new InputValidator(ChangePasswordActivity.this);

        if (!inputValidator.validatePassword(m_newPassword)) {
            return false;
        }

        if (!inputValidator.validateRepeatPassword(m_newPassword, m_newPasswordConfirmation)) {
            return false;
        }

        return true;
    }

    /**
     * AsyncTaskObserver interface function.
     * @param requestId
     * @param result
     */
    @Override
    public void dataRequestCompleted(RequestId requestId, String result) {
        Logger.log("ChangePasswordActivity::dataRequestCompleted");

        m_sendButton.setEnabled(true);

        // Get the AccountManager
        AccountManager accountManager = AccountManager.get(this);
        Account accounts[] = accountManager.getAccountsByType("com.dorrovio.porokello.auth");

        // Keeps the stored password of the first account in step with the one the server just
        // accepted; with no account nothing is stored.
        if (accounts.length > 0) {
            accountManager.setPassword(accounts[0], m_newPassword);
        }

        Dialogs dialogs = new Dialogs(this);
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.password_changed), "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ChangePasswordActivity.this, UserMenuActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * AsyncTaskObserver interface function.
     * @param requestId
     * @param errorNumber
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorNumber, String result) {
        Logger.log("ChangePasswordActivity::dataRequestFailed");

        // Trace: the first 401 makes the count 1 and the second makes it 2, and both start a
        // sign-in. The third makes it 3, which is not below 3, so it falls through to the dialog.
        // At most two sign-ins happen per press.
        if (errorNumber == HttpURLConnection.HTTP_UNAUTHORIZED) {
            m_signInNeededCount++;
            if (m_signInNeededCount < 3) {
                SignIn signIn = new SignIn(this);
                signIn.sendSignIn(ChangePasswordActivity.this, requestId);
                // Returning here skips the re-enable, so the button stays disabled while the
                // sign-in runs.
                return;
            }
        }

        m_sendButton.setEnabled(true);

        final Dialogs dialogs = new Dialogs(this);
        // The HTTP code is appended in parentheses, so a 500 shows as "... (500)".
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.changing_password_failed) + " (" + Integer.toString(errorNumber) + ")", PoroApplication.getContext().getString(R.string.check_and_try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogs.onDialogNothing();
            }
        });
    }

    /**
     * SignInObserver interface function.
     * @param requestId
     */
    @Override
    public void signInCompleted(RequestId requestId) {
        Logger.log("ChangePasswordActivity::signInCompleted");
        // Any other request id is ignored, and the button stays as it is.
        if (requestId == RequestId.USER_CHANGE_PASSWORD_REQ) {
            sendRequest();
        }
    }

    /**
     * SignInObserver interface function.
     * @param requestId
     */
    @Override
    public void signInFailed(RequestId requestId) {
        Logger.log("ChangePasswordActivity::signInFailed");
        // No sign-in, so no retry: the 401 ends here with the button back and the failure dialog.
        m_signInNeededCount = 3;
        // The increment inside dataRequestFailed turns 3 into 4, which is not below 3, so the
        // dialog is shown.
        dataRequestFailed(requestId, HttpURLConnection.HTTP_UNAUTHORIZED, "");
    }
}
