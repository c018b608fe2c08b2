/*
 * Signs an existing user in by sending email, phone and current password as a "user" JSON object
 * in a PUT with USER_SIGN_IN_REQ. If an account of the app's type is already stored, its name is
 * shown in a read-only text view and its stored phone is prefilled; otherwise the editable email
 * field is used. On success the stored account gets the entered password and phone, or a new
 * account marked confirmed is created. The registration state is then set to registered, and a
 * dialog leads back to the user menu. The values read in onSendPressed are kept in members for the
 * completion callback.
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
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.InputValidator;
import com.dorrovio.porokello.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity implements AsyncTaskObserver {

    private EditText m_etEmail;
    private TextView m_tvEmail;
    private EditText m_etPhone;
    private EditText m_etPassword;
    private Button m_sendButton;
    /**
     * The account manager is shared by onCreate, the two account helpers and the completion
     * callback.
     */
    private AccountManager m_am;

    /**
     * Input captured by onSendPressed. These stay null until the first send and are read again by
     * createAccount and updateAccount when the request completes.
     */
    private String m_email;
    private String m_phone;
    private String m_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("SignInActivity::onCreate()");
        setContentView(R.layout.activity_sign_in);

        m_etEmail = findViewById(R.id.signInEditEmail);
        m_tvEmail = findViewById(R.id.signInTextViewEmail);
        m_etPhone = findViewById(R.id.signInEditPhone);
        m_etPassword = findViewById(R.id.signInEditPassword);
        m_sendButton = findViewById(R.id.sendSignInButton);

        m_am = AccountManager.get(this);
        Account[] accounts = m_am.getAccountsByType("com.dorrovio.porokello.auth");
        // Only the first account of the type is used. Its "phone" user data is written by
        // registration or by an earlier sign-in.
        if(accounts.length > 0) {
            String phone = m_am.getUserData(accounts[0], "phone");
            m_tvEmail.setVisibility(View.VISIBLE);
            m_etEmail.setVisibility(View.GONE);
            m_tvEmail.setText(accounts[0].name);
            m_etPhone.setText(phone);
        }
        else {
            m_tvEmail.setVisibility(View.VISIBLE);
            m_etEmail.setVisibility(View.VISIBLE);
        }
    }

    public void onClosePressed(View view) {
        Logger.log("SignInActivity::onClosePressed()");
        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);
        finish();
    }

    public void onSendPressed(View view) {
        Logger.log("SignInActivity::onSendPressed()");
        InputValidator validator = new InputValidator(this);

        // The edit field is GONE only when onCreate found a stored account, so in that case the
        // stored account name is what gets sent.
        if (m_etEmail.getVisibility() == View.VISIBLE)
            m_email = m_etEmail.getText().toString();
        else
            m_email = m_tvEmail.getText().toString();
        m_phone = m_etPhone.getText().toString();
        m_password = m_etPassword.getText().toString();

        if (validateInput() != true)
            return;

        // Disabled before sending so that a pending request cannot be sent twice; both callbacks
        // enable the button again.
        m_sendButton.setEnabled(false);

        JSONObject jsonUserObj = new JSONObject();
        JSONObject jsonBodyObj = new JSONObject(); //entity
        try
        {
            jsonUserObj.put("email", m_email);
            jsonUserObj.put("phone", m_phone);
            // The password goes under the key current_password, whereas registration and removal
            // use the key password.
            jsonUserObj.put("current_password", m_password);
            jsonBodyObj.put("user", jsonUserObj);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        asyncDataLoader.sendPut("https://service.example/verify_registration", jsonBodyObj, RequestId.USER_SIGN_IN_REQ);
    }

    /**
     * Returns false at the first failed check, with email checked before phone.
     */
    private boolean validateInput() {
        Logger.log("SignInActivity::validateInput()");
        InputValidator validator = new InputValidator(this);

        if (!validator.validateEmail(m_email))
            return false;
        if (!validator.validatePhone(m_phone))
            return false;
        // Password is not validated here.

        return true;
    }

    /**
     * Creates an account named by the entered email and holding the entered password, marked
     * confirmed with "Y", and stores the phone. It is called from dataRequestCompleted after the
     * server has accepted the sign-in. If addAccountExplicitly refuses the account, it returns
     * false and sets no user data.
     */
    boolean createAccount() {
        Logger.log("SignInActivity::createAccount()");
        Account userAccount = new Account(m_email, "com.dorrovio.porokello.auth");
        Bundle userData = new Bundle();
        if(m_am.addAccountExplicitly(userAccount, m_password, userData) == true) {
            m_am.setUserData(userAccount, "confirmed", "Y");
            m_am.setUserData(userAccount, "phone", m_phone);
            Logger.log("Account added");
            return true;
        }
        return false;
    }

    /**
     * Overwrites the stored password and phone of an existing account; the account name and its
     * confirmed flag are left as they were.
     */
    void updateAccount(Account account) {
        Logger.log("SignInActivity::updateAccount()");
        m_am.setPassword(account, m_password);
        m_am.setUserData(account, "phone", m_phone);
    }

    @Override
    public void dataRequestCompleted(RequestId requestId, String response) {
        Logger.log("SignInActivity::dataRequestCompleted()");
        m_sendButton.setEnabled(true);

        // When an account exists, m_email was taken from that account's name, so the account being
        // updated is the one whose email was just sent.
        Account[] accounts = m_am.getAccountsByType("com.dorrovio.porokello.auth");
        if(accounts.length > 0) {
            updateAccount(accounts[0]);
            Logger.log("Account updated");
        } else {
            createAccount();
            Logger.log("Account created");
        }
        // The registration state is set in both branches above.
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_REGISTERED);

        Dialogs dialogs = new Dialogs(this);
        dialogs.showDialogNonCancelable(PoroApplication.getContext().getString(R.string.sign_in_succeed), "",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SignInActivity.this, UserMenuActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Enables the button again and shows the error id in the dialog title. No account data is
     * touched, so any stored account stays as it was.
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorid, String error) {
        Logger.log("SignInActivity::dataRequestFailed()");
        m_sendButton.setEnabled(true);

        Dialogs dialogs = new Dialogs(this);

        dialogs.showDialogNonCancelable(
                PoroApplication.getContext().getString(R.string.sign_in_failed) + " (" + Integer.toString(errorid) + ")",
                PoroApplication.getContext().getString(R.string.check_and_try_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogs.onDialogNothing();
                    }
                });

    }

}
