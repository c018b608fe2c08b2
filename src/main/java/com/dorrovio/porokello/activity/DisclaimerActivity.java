/*
 * Shows the disclaimer text with either an accept button or a close button, chosen by whether the
 * current version has been accepted. Users whose registration check reads as registered get the
 * registration variant of the text. Accepting stores the current default version and opens
 * MainActivity, and closing returns to MenuActivity.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Defaults;

public class DisclaimerActivity extends AppCompatActivity {

    ImageButton m_close;
    Button m_accept;
    TextView disclaimerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        m_close = findViewById(R.id.imgBtnClose);
        m_accept = findViewById(R.id.acceptTxt);
        disclaimerText = findViewById(R.id.txtTosText);

        if (ServiceSettings.getUserRegistrationCheck() == UserRegistrationCheck.USER_REGISTRATION_REGISTERED) {
            disclaimerText.setText(R.string.registration_disclaimer_text);
        } else {
            disclaimerText.setText(R.string.disclaimer_text);
        }

        // Until the stored version reaches the default, the user can only accept and not close.
        // For example, stored 1 with default 2 shows accept, while stored 2 shows close.
        if (ServiceSettings.getDisclaimerVersionAccepted() < Defaults.g_defDisclaimerVersion) {
            m_close.setVisibility(View.GONE);
            m_accept.setVisibility(View.VISIBLE);
        } else {
            m_close.setVisibility(View.VISIBLE);
            m_accept.setVisibility(View.GONE);
        }
    }

    public void onAcceptPressed(View view) {
        // This stored version is what makes AdActivity open MainActivity instead of
        // StartupActivity on later starts.
        ServiceSettings.setDisclaimerVersionAccepted(Defaults.g_defDisclaimerVersion);
        startActivity(new Intent(this, MainActivity.class));
    }

    public void onClosePressed(View view) {
        startActivity(new Intent(this, MenuActivity.class));
    }
}
