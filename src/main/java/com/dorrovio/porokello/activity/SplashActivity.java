/*
 * Chooses the first screen at launch, then closes itself. If the stored accepted disclaimer
 * version is below the current default, the user goes to StartupActivity; otherwise the user goes
 * straight to MainActivity.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.util.Defaults;

public class SplashActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (ServiceSettings.getDisclaimerVersionAccepted() < Defaults.g_defDisclaimerVersion)
        {
            Intent i = new Intent(this, StartupActivity.class);
            startActivity(i);
        } else
        {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }

        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
