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
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.InputValidator;
import com.dorrovio.porokello.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for registering a new password. User received reset password token to his/her
 * device. After this, user can reset his/her password. New password is registered with
 * this activity.
 */
public class RegisterNewPasswordActivity extends AppCompatActivity implements AsyncTaskObserver {

    // UI element
    private Button m_sendButton;

    /**
     * Default empty. If no user is stored, the request is sent with an empty email.
     */
    private String m_email = "";
    private String m_resetCode = "";
    private String m_password = "";
    private String m_passwordConfirmation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("RegisterNewPasswordActivity::onCreate()");

        // Set the view
        setContentView(R.layout.activity_register_new_password);

        // UI elements
        m_sendButton = findViewById(R.id.registerNewPasswordSendButton);

        // Get user data.
        UserData userData = new UserData(this);
        UserItem userItem = userData.getUserItem();

        TextView editTextEmail = findViewById(R.id.registerNewPasswordEmail);

        // The email is shown and sent as stored. The user does not type it on this screen.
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
        Logger.log("RegisterNewPasswordActivity::onClosePressed()");

        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Send new password to the server.
     * @param view
     */
    public void onSendPressed(View view) {
        Logger.log("RegisterNewPasswordActivity::onSendPressed()");

        // Check language
        String lang = Locale.getDefault().getLanguage();
        Logger.log("lang: " + lang);

        // Get the user edit objects and texts.
        EditText editTextResetCode = findViewById(R.id.editRegisterNewPasswordResetCode);
        EditText editTextNewPassword = findViewById(R.id.editRegisterNewPasswordNewPassword);
        EditText editTextNewPasswordAgain = findViewById(R.id.editRegisterNewPasswordNewPasswordAgain);

        // Only the reset code is trimmed. Passwords keep surrounding spaces, so both fields must
        // match exactly.
        m_resetCode = editTextResetCode.getText().toString().trim();
        m_password = editTextNewPassword.getText().toString();
        m_passwordConfirmation = editTextNewPasswordAgain.getText().toString();

        // Create JSON for password reset request. The request have to have form defined in API:
        // {
        //    "user": {
        //        "email": "user_email@example.com",
        //        "reset_password_token": "12345",
        //        "password": "newPassword",
        //        "password_confirmation": "newPassword"
        //    }
        //}
        JSONObject userPasswordObject = new JSONObject();
        JSONObject userRequest = new JSONObject();

        // The JSON is built before validation and is discarded if validation fails.
        try {
            userPasswordObject.put("email", m_email);
            userPasswordObject.put("reset_password_token", m_resetCode);
            userPasswordObject.put("password", m_password);
            userPasswordObject.put("password_confirmation", m_passwordConfirmation);

            userRequest.put("user", userPasswordObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Validate the input from edit boxes.
        if (!validateInput()) {
            return;
        }

        m_sendButton.setEnabled(false);

        // Create async data loader and send it.
        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        // PUT to the same path the forgotten-password POST uses. The callbacks here do not check
        // the request id.
        asyncDataLoader.sendPut("https://backend.example/users/password", userRequest, RequestId.USER_REGISTRATION_REQ);
    }

    /**
     * Validate the user input.
     * @return TRUE if user input is ok, otherwise FALSE.
     */
    private boolean validateInput() {
        InputValidator inputValidator = new InputValidator(RegisterNewPasswordActivity.this);

        if (!inputValidator.validateCode(m_resetCode)) {
            return false;
        }

        if (!inputValidator.validatePassword(m_password)) {
            return false;
        }

        if (!inputValidator.validateRepeatPassword(m_password, m_passwordConfirmation)) {
            return false;
        }

        return true;
    }

    /**
     * Handle success result from server.
     * @param requestId
     * @param result
     */
    @Override
    public void dataRequestCompleted(RequestId requestId, String result) {
        Logger.log("RegisterNewPasswordActivity::dataRequestCompleted()");

        m_sendButton.setEnabled(true);

        // Get the AccountManager
        AccountManager accountManager = AccountManager.get(this);
        Account accounts[] = accountManager.getAccountsByType("com.dorrovio.porokello.auth");

        if (accounts.length > 0) {
            // The stored password is replaced only after the server accepted the new one.
            accountManager.setPassword(accounts[0], m_password);
        }

        // Reset to not checked so the registration state is checked again after the password
        // reset.
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_NOT_CHECKED);

        // Tell user that registration is ok now.
        Dialogs dialogs = new Dialogs(this);
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.new_password_registered), "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(RegisterNewPasswordActivity.this, UserMenuActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Handle failure result from server.
     * @param requestId
     * @param errorNumber
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorNumber, String result) {
        Logger.log("RegisterNewPasswordActivity::dataRequestFailed()");

        // Enabled again so the user can correct the input and retry.
        m_sendButton.setEnabled(true);

        final Dialogs dialogs = new Dialogs(this);
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.registering_new_password_failed) + " (" + Integer.toString(errorNumber) + ")", PoroApplication.getContext().getString(R.string.check_and_try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogs.onDialogNothing();
            }
        });
    }
}
