/*
 * Screen with two actions. Close returns to the menu, and map opens an external web map through an
 * ACTION_VIEW intent, so the system chooses which installed app shows it.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;

public class AccidentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident);
    }


    public void onClosePressed(View view) {
        startActivity(new Intent(this, MenuActivity.class));
    }

    public void onMapPressed(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://fusiontables.googleusercontent.com/embedviz?q=select+col19+from+1uIhF_jIdIUqYULSySo-lH5gTgtP84Sh4F9IuhOwq&viz=MAP&h=false&lat=67.50765464801755&lng=27.983528178588934&t=1&z=6&l=col19&y=2&tmplt=2&hml=KML")));
    }
}
