/*
 * Shows the registration disclaimer before the registration form. Accepting opens
 * RegistrationActivity and closing opens the user menu, and both finish this screen so it does not
 * stay on the back stack.
 */
package com.dorrovio.porokello.activity.userActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.util.Logger;

public class RegistrationDisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_disclaimer);
    }

    public void onClosePressed(View view) {
        Logger.log("RegistrationDisclaimerActivity::onClosePressed");
        Intent intent = new Intent(this, UserMenuActivity.class);
        startActivity(intent);
        finish();
    }

    public void onAcceptPressed(View view) {
        Logger.log("RegistrationDisclaimerActivity::onAcceptPressed");
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivity(intent);
        finish();
    }

}
