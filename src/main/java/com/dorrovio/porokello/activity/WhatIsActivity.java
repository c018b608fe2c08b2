/*
 * Shows a fixed information layout that StartupActivity opens; its next button starts
 * HowItWorksActivity.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;

public class WhatIsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is);

    }

    public void onNextPressed(View view) {
        Intent i = new Intent(this,HowItWorksActivity.class);
        startActivity(i);
    }
}
