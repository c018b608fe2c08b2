/*
 * Splash screen that shows one of three start images at random, then after four seconds opens the
 * next screen and finishes itself. If the accepted disclaimer version is below the current
 * default, the next screen is StartupActivity; otherwise it is MainActivity. The pending move is
 * posted on m_handler and is cleared in onDestroy.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;

import java.util.Random;

public class AdActivity extends AppCompatActivity {
    private ImageView m_adImage;
    /**
     * Created with the activity on the UI thread, so the delayed Runnable also runs on that
     * thread.
     */
    private final Handler m_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        m_adImage = findViewById(R.id.adImageView);
        setAdImage();

        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ServiceSettings.getDisclaimerVersionAccepted() < Defaults.g_defDisclaimerVersion)
                    startActivity(new Intent(AdActivity.this, StartupActivity.class));
                else
                    startActivity(new Intent(AdActivity.this, MainActivity.class));
                // Finishing removes the splash from the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay ends starts no next screen.
        m_handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setAdImage() {
        int imageCounter = getRandomNumber();
        switch (imageCounter) {
            case 1:
                m_adImage.setImageResource(R.drawable.aloituskuva1);
                Logger.log("aloituskuva1");
                break;
            case 2:
                m_adImage.setImageResource(R.drawable.aloituskuva2);
                Logger.log("aloituskuva2");
                break;
            case 3:
                m_adImage.setImageResource(R.drawable.aloituskuva3);
                Logger.log("aloituskuva3");
                break;
        }
    }

    private int getRandomNumber() {
        Random rand = new Random();
        // nextInt(3) gives 0 to 2, so the result is 1 to 3, matching the three cases in
        // setAdImage.
        return rand.nextInt(3) + 1;
    }
}
