/*
 * Fixed explanation screen. Its next handler opens IntoUseActivity, where the user hears the alarm
 * sound and takes the app into use.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;

public class HowItWorksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);
    }

    public void onNextPressed(View view) {
        startActivity(new Intent(this, IntoUseActivity.class));
    }
}
