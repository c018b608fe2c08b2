/*
 * Deletes the user's account on the service once the user confirms. On creation it shows the first
 * stored account's email and at once asks whether to continue; the second dialog choice returns to
 * the user menu. Sending posts that email and the typed password as a "user" JSON object with
 * USER_DESTROY_REQ. A 401 reply starts a sign-in through SignIn, whose completion resends the same
 * request, and m_signInNeededCount caps how many sign-ins one press can trigger. On success the
 * local user data is removed and the registration state is set to not registered before the user
 * goes back to the menu.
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
import com.dorrovio.porokello.SignIn;
import com.dorrovio.porokello.SignInObserver;
import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Dialogs;
import com.dorrovio.porokello.util.Logger;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveMeActivity extends AppCompatActivity implements AsyncTaskObserver, SignInObserver {

    private TextView m_tvEmail;
    private Button m_sendButton;
    /**
     * Counts the 401 replies seen since the last press. onSendPressed and a successful reply reset
     * it to 0, and signInFailed forces it to 3 to stop further retries.
     */
    private int m_signInNeededCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("RemoveMeActivity::onCreate");
        setContentView(R.layout.activity_remove_me);
        m_tvEmail = findViewById(R.id.removeMeEmail);
        m_sendButton = findViewById(R.id.sendRemoveMeButton);

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.dorrovio.porokello.auth");
        // With no stored account, the email view keeps whatever text the layout gives it, and
        // sendRequest sends that text.
        if(accounts.length > 0) {
            String accountName = accounts[0].name;
            m_tvEmail.setText(accountName);
        }
        ensureRemoving();
    }

    /**
     * Shows a cancelable dialog with two listeners. The first only calls onDialogNothing, which
     * leaves the user on this screen. The second opens the user menu and finishes this activity.
     */
    void ensureRemoving() {
        Dialogs dialogs = new Dialogs(this);
        dialogs.showDialogCancelable(getString(R.string.remove_me_note),
                getString(R.string.want_to_continue),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialogs.onDialogNothing();
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RemoveMeActivity.this,
                                UserMenuActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    public void onClosePressed(View view) {
        Logger.log("RemoveMeActivity::onClosePressed");
        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);
        finish();
    }

    public void onSendPressed(View view) {
        Logger.log("RemoveMeActivity::onSendPressed");
        m_signInNeededCount = 0;
        sendRequest();
    }

    /**
     * Reads the email view and password field again on every call, so a resend after a sign-in
     * uses whatever the fields hold at that moment.
     */
    void sendRequest() {

        TextView textViewEmail = findViewById(R.id.removeMeEmail);
        EditText editTextPassword = findViewById(R.id.removeMeEditPassword);

        // Create JSONbody
        JSONObject jsonUserObj = new JSONObject();
        JSONObject jsonBodyObj = new JSONObject(); //entity
        try
        {
            jsonUserObj.put("email", textViewEmail.getText());
            jsonUserObj.put("password", editTextPassword.getText());
            jsonBodyObj.put("user", jsonUserObj);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // The button is disabled here rather than in onSendPressed, so every resend after a
        // sign-in disables it again. Only the success path and the final failure path enable it.
        m_sendButton.setEnabled(false);
        AsyncDataLoader asyncDataLoader = new AsyncDataLoader(this);
        asyncDataLoader.sendPost("https://service.example/user_destroy", jsonBodyObj, RequestId.USER_DESTROY_REQ);
    }

    /**
     * Clears the local user data and the registration state before showing the non-cancelable
     * dialog, so both are updated before the user can leave through its button.
     */
    @Override
    public void dataRequestCompleted(RequestId requestId, String response) {
        Logger.log("RemoveMeActivity::dataRequestCompleted");
        m_signInNeededCount = 0;
        m_sendButton.setEnabled(true);
        new UserData(this).removeUserData();
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED);

        Dialogs dialogs = new Dialogs(this);
        dialogs.showDialogNonCancelable(
                PoroApplication.getContext().getString(R.string.user_removed),
                "",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RemoveMeActivity.this,
                                UserMenuActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Only HTTP 401 leads to a sign-in retry. Every other error, and any 401 once the counter has
     * reached 3, enables the button and shows the failure dialog with the error id.
     */
    @Override
    public void dataRequestFailed(RequestId requestId, int errorid, String error) {
        Logger.log("RemoveMeActivity::dataRequestFailed");
        // On 401 sign in again and retry, at most a couple of times
        if (errorid == HttpURLConnection.HTTP_UNAUTHORIZED && (++m_signInNeededCount < 3) ) {
            SignIn signIn = new SignIn(this);
            // Passes this activity as the SignInObserver together with the request id, which comes
            // back in signInCompleted or signInFailed.
            signIn.sendSignIn(this, requestId);
        }
        else {
            m_sendButton.setEnabled(true);
            Dialogs dialogs = new Dialogs(this);
            dialogs.showDialogNonCancelable(
                    PoroApplication.getContext().getString(R.string.user_removing_failed) + " (" + Integer.toString(errorid) + ")",
                    PoroApplication.getContext().getString(R.string.check_and_try_again),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialogs.onDialogNothing();
                        }
                    });

        }
    }

    /**
     * Resends only when the sign-in was made for the removal request; any other request id is
     * ignored.
     */
    @Override
    public void signInCompleted(RequestId requestId) {
        if (requestId == RequestId.USER_DESTROY_REQ)
            sendRequest();
    }

    @Override
    public void signInFailed(RequestId requestId) {
        // Nothing is resent: the 401 ends here with the button back and the failure dialog.
        Logger.log("SignIn failed");
        // With the counter at 3, the pre-increment in dataRequestFailed gives 4. That fails the <
        // 3 test, so the failure branch runs instead of another sign-in.
        m_signInNeededCount = 3;
        dataRequestFailed(requestId, HttpURLConnection.HTTP_UNAUTHORIZED, "");
    }
}
