/*
 * Collects email, phone, password and a repeated password from the registration form, checks them
 * locally and posts them as a nested "user" JSON object through AsyncDataLoader, whose result
 * comes back through the AsyncTaskObserver callbacks. The send button is disabled while a request
 * is pending, and both callbacks enable it again. On success a local account of the app's account
 * type is stored in the Android AccountManager, named by the email and holding the password,
 * marked unconfirmed. A non-cancelable dialog then leads back to the user menu. The form values
 * are kept in members because the completion callback needs them after the request returns.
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
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.InputValidator;
import com.dorrovio.porokello.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity implements AsyncTaskObserver {

    private AccountManager mAccountManager;
    private Button m_sendButton;
    /**
     * The form values start empty and are filled in by onSendPressed. dataRequestCompleted reads
     * them again, so they must be set before any request is sent.
     */
    private String m_email = "";
    private String m_phoneNumber = "";
    private String m_password = "";
    private String m_passwordConfirmation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("RegistrationActivity::onCreate");
        setContentView(R.layout.activity_registration);

        mAccountManager = AccountManager.get(this.getBaseContext());

        // The send button is kept here so that the send path can disable it and each request
        // callback can enable it again.
        m_sendButton = findViewById(R.id.sendButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("RegistrationActivity::onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("RegistrationActivity::onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("RegistrationActivity::onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("RegistrationActivity::onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("RegistrationActivity::onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log("RegistrationActivity::onRestart");
    }

    /**
     * Opens the user menu and finishes this activity, so going back does not land on the
     * half-filled form.
     */
    public void onClosePressed(View view) {
        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the body {"user": {email, phone, password, password_confirmation}} and posts it with
     * USER_REGISTRATION_REQ. The outcome arrives later in either dataRequestCompleted or
     * dataRequestFailed.
     */
    private void sendRequest(String mail, String phone, String passw, String pw2) {

        String userLang = Locale.getDefault().getLanguage();
        Logger.log("lang: " + userLang);
        if(userLang.equals("fi") == true) {

        }

        // Create JSONbody
        JSONObject jsonUserObj = new JSONObject();
        JSONObject jsonBodyObj = new JSONObject(); //entity
        try
        {
            jsonUserObj.put("email", mail);
            jsonUserObj.put("phone", phone);
            jsonUserObj.put("password", passw);
            jsonUserObj.put("password_confirmation", pw2);
            jsonBodyObj.put("user", jsonUserObj);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        asyncDataLoader.sendPost("https://service.example/users", jsonBodyObj, RequestId.USER_REGISTRATION_REQ);
    }

    /**
     * Copies the four fields into members and returns without sending if validateInput fails.
     * Otherwise it disables the send button before posting, so a second tap cannot start a
     * duplicate request while one is pending.
     */
    public void onSendPressed(View view) {

        EditText editTextMail = findViewById(R.id.editEmail);
        EditText editTextPhone = findViewById(R.id.editPhone);
        EditText editTextPassword = findViewById(R.id.editPassword);
        EditText editTextPassword2= findViewById(R.id.editPasswordAgain);

        m_email = editTextMail.getText().toString();
        m_phoneNumber = editTextPhone.getText().toString();
        m_password = editTextPassword.getText().toString();
        m_passwordConfirmation = editTextPassword2.getText().toString();

        if (validateInput() != true)
            return;

        m_sendButton.setEnabled(false);
        sendRequest(m_email, m_phoneNumber, m_password, m_passwordConfirmation);
    }

    /**
     * Runs the checks in a fixed order (email, phone, password, repeat password) and returns false
     * at the first one that fails. This method shows nothing itself; any message comes from the
     * InputValidator built with this activity.
     */
    private boolean validateInput() {

        InputValidator validator = new InputValidator(this);

        if (!validator.validateEmail(m_email))
            return false;
        if (!validator.validatePhone(m_phoneNumber))
            return false;
        if (!validator.validatePassword(m_password))
            return false;
        if (!validator.validateRepeatPassword(m_password, m_passwordConfirmation))
            return false;

        return true;
    }

    /**
     * Enables the button again, then tries to add the account using the email and password saved
     * when the request was sent. addAccountExplicitly returns false when the account cannot be
     * added, for example when one with the same name and type already exists. In that case only a
     * log line is written, no dialog appears, and the user stays on the form.
     */
    @Override
    public void dataRequestCompleted(RequestId requestId, String response) {
        Logger.log("dataRequestCompleted: ");
        m_sendButton.setEnabled(true);

        AccountManager accountManager = AccountManager.get(PoroApplication.getContext());

        // This account type string must match the one that the other user activities look up with
        // getAccountsByType.
        Account userAccount = new Account(m_email, "com.dorrovio.porokello.auth");
        Bundle userData = new Bundle();
        if(accountManager.addAccountExplicitly(userAccount, m_password, userData) == true) {
            // Stores "N" under "confirmed"; SignInActivity stores "Y" for the accounts it creates.
            // The phone is kept as user data so that SignInActivity can prefill it later.
            accountManager.setUserData(userAccount, "confirmed", "N");
            accountManager.setUserData(userAccount, "phone", m_phoneNumber);
            Logger.log("Account added");

            Dialogs dialogs = new Dialogs(this);
            // The dialog is non-cancelable, so its button is the only way out: it opens the user
            // menu and finishes this activity.
            dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.user_registered),
                    PoroApplication.getContext().getString(R.string.how_to_confirm_note),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RegistrationActivity.this,
                                    UserMenuActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
        }
        else {
            Logger.log("Account NOT added");
        }

    }

    /**
     * Enables the button again so the user can correct the fields and retry. The numeric error id
     * is appended to the title, for example errorid 422 gives the failure text followed by "
     * (422)". The error string is not shown.
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorid, String error) {
        Logger.log("dataRequestFailed: ");
        m_sendButton.setEnabled(true);

        Dialogs dialogs = new Dialogs(this);

        dialogs.showDialogNonCancelable(
                PoroApplication.getContext().getString(R.string.user_registering_failed) + " (" + Integer.toString(errorid) + ")",
                PoroApplication.getContext().getString(R.string.check_and_try_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogs.onDialogNothing();
                    }
                });
    }

}
