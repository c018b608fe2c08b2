/*
 * Shows the first startup screen, and its start button moves on to WhatIsActivity.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;

public class StartupActivity extends AppCompatActivity {
    Button m_whatIsPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        m_whatIsPk = findViewById(R.id.whatIsPk);
        // ORs the underline flag into the current paint flags, so flags that were already set are
        // kept.
        m_whatIsPk.setPaintFlags(m_whatIsPk.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public void onStartPressed(View view) {
        Intent i = new Intent(this,WhatIsActivity.class);
        startActivity(i);
    }
}
