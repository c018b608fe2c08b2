/*
 * Final setup screen. It plays the alarm bell once on creation and again whenever asked, and it
 * can open the disclaimer. Taking the app into use records the current disclaimer version as
 * accepted and opens MainActivity.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.AlarmBell;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.util.Defaults;

public class IntoUseActivity extends AppCompatActivity {

    /**
     * One bell per activity instance, built in the constructor so it exists before onCreate plays
     * it.
     */
    AlarmBell alarmBell;

    public IntoUseActivity() {
        alarmBell = new AlarmBell();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_into_use);

        playSound();
    }

    public void onPlaySoundPressed(View view) {
        playSound();
    }

    public void onTakeIntoUse(View view) {
        // This writes the same acceptance record as DisclaimerActivity, so taking the app into use
        // also counts as accepting the disclaimer.
        ServiceSettings.setDisclaimerVersionAccepted(Defaults.g_defDisclaimerVersion);
        startActivity(new Intent(this, MainActivity.class));
    }

    public void onDisclaimerPressed(View view) {
        startActivity(new Intent(this, DisclaimerActivity.class));
    }

    private void playSound(){
        alarmBell.playBellId(1);
    }
}
