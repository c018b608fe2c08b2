/*
 * Hub screen for account actions. Each button opens one user activity, and onResume enables only
 * the buttons that fit the current account state. That state is read again from UserData on every
 * resume, so coming back from registration, sign-in or removal refreshes the buttons. There are
 * three states: not registered enables registration, registered but unconfirmed enables
 * confirmation, and confirmed enables the password actions and removal. Sign-in is enabled in all
 * three. The buttons start other activities without finishing this one.
 */
package com.dorrovio.porokello.activity.userActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.activity.MenuActivity;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.util.Logger;

public class UserMenuActivity extends AppCompatActivity {

    private Button m_registrationButton;
    private Button m_confirmRegButton;
    private Button m_changePasswordButton;
    private Button m_forgottenPasswordButton;
    private Button m_registerNewPasswordButton;
    private Button m_signInButton;
    private Button m_removeMeButton;
    /**
     * Account state written by checkAccount on each resume; these defaults matter only before the
     * first resume.
     */
    boolean m_confirmed = false;
    boolean m_registered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_menu);
        m_registrationButton = findViewById(R.id.btnRegistration);
        m_confirmRegButton = findViewById(R.id.btnConfirmRegistration);
        m_changePasswordButton = findViewById(R.id.btnChangePassword);
        m_forgottenPasswordButton = findViewById(R.id.btnForgotPassword);
        m_registerNewPasswordButton = findViewById(R.id.btnRegisterPassword);
        m_signInButton = findViewById(R.id.btnSignIn);
        m_removeMeButton = findViewById(R.id.btnRemoveMe);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("UserMenuActivity::onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("UserMenuActivity::onResume");

        // Button states depend on whether the user is registered and confirmed
        checkAccount();

        // Disable all except sign in
        m_registrationButton.setEnabled(false);
        m_confirmRegButton.setEnabled(false);
        m_changePasswordButton.setEnabled(false);
        m_forgottenPasswordButton.setEnabled(false);
        m_registerNewPasswordButton.setEnabled(false);
        m_signInButton.setEnabled(true); // Always enabled
        m_removeMeButton.setEnabled(false);

        // The early returns keep the states apart. For example, a registered but unconfirmed user
        // gets only the confirmation and sign-in buttons, because the password and removal buttons
        // stay off from the reset above.
        if (m_registered == false) {
            m_registrationButton.setEnabled(true);
            return;
        }

        if (m_confirmed == false) {
            m_confirmRegButton.setEnabled(true);
            return;
        }

        m_changePasswordButton.setEnabled(true);
        m_forgottenPasswordButton.setEnabled(true);
        m_registerNewPasswordButton.setEnabled(true);

        m_signInButton.setEnabled(true);

        m_removeMeButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("UserMenuActivity::onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("UserMenuActivity::onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("UserMenuActivity::onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log("UserMenuActivity::onRestart");
    }

    /**
     * Registration goes to the disclaimer screen first rather than straight to the form.
     */
    public void onRegistrationPressed(View view) {
        Intent intent = new Intent(this, RegistrationDisclaimerActivity.class);
        startActivity(intent);
    }

    public void onConfirmRegistrationPressed(View view) {
        Intent intent = new Intent(this, ConfirmActivity.class);
        startActivity(intent);
    }

    public void onChangePasswordPressed(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    public void onForgottenPasswordPressed(View view) {
        Intent intent = new Intent(this, ForgottenPasswordActivity.class);
        startActivity(intent);
    }

    public void onRegisterNewPasswordPressed(View view) {
        Intent intent = new Intent(this, RegisterNewPasswordActivity.class);
        startActivity(intent);
    }

    public void onSignInPressed(View view) {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    public void onRemoveMePressed(View view) {
        Intent intent = new Intent(this, RemoveMeActivity.class);
        startActivity(intent);
    }

    /**
     * Leaves the user section for MenuActivity and finishes this screen.
     */
    public void onClosePressed(View view) {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A non-null user item means registered, and its m_confirmed flag gives the confirmed state.
     * Returns whether an item was found. When none is found, both flags are cleared.
     */
    private boolean checkAccount() {

        UserData userData = new UserData(this);
        UserItem userItem = userData.getUserItem();
        // The confirmed flag is copied straight from the stored item, so only UserData decides
        // whether the password and removal buttons are offered.
        if (userItem != null) {
            m_registered = true;
            m_confirmed = userItem.m_confirmed;
            return true;
        }

        m_registered = false;
        m_confirmed = false;
        return false;
    }
}
