/*
 * Shows the settings and navigation menu. onCreate binds the three bell-tone buttons, the
 * keep-in-foreground switch and the version label, then paints them from the values stored in
 * ServiceSettings. Click handlers either open another screen or a web page, or change a setting.
 * The setting handlers first update the button images and then write the same value to
 * ServiceSettings, so the menu and the stored setting stay in step. The keep-foreground switch
 * holds its current state in the button's tag: setKeepForeground writes the tag and
 * onKeepForegroundPressed reads it.
 */
package com.dorrovio.porokello.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrovio.porokello.AlarmBell;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.userActivity.UserMenuActivity;
import com.dorrovio.porokello.util.Utils;

import java.util.Locale;

public class MenuActivity extends AppCompatActivity {

    /**
     * Plays a preview of the tone the user has just picked.
     */
    AlarmBell alarmBell = new AlarmBell();

    private ImageButton m_btnTone1;
    private ImageButton m_btnTone2;
    private ImageButton m_btnTone3;
    private ImageButton m_btnKeepForeground;
    private TextView m_txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        m_btnTone1 = findViewById(R.id.imgBtnTone1);
        m_btnTone2 = findViewById(R.id.imgBtnTone2);
        m_btnTone3 = findViewById(R.id.imgBtnTone3);
        m_btnKeepForeground = findViewById(R.id.imgBtnKeepForeground);
        m_txtVersion = findViewById(R.id.txtVersion);

        // These calls must come after the findViewById calls above, because both setters draw on
        // those buttons.
        setReindeerBellOn(ServiceSettings.getReindeerBell());
        setKeepForeground(ServiceSettings.getKeepAppForeground());
        // The label reads as the localized version caption, then a space, then the app version
        // string.
        m_txtVersion.setText(getString(R.string.porokello_version) + " " + Utils.getAppVersion());
    }

    public void onMapPressed(View view) {
        Intent i = new Intent(this,MapsActivity.class);
        startActivity(i);
    }

    public void onAccidentPressed(View view) {
        Intent i = new Intent(this,AccidentActivity.class);
        startActivity(i);
    }

    public void onMessagesPressed(View view) {
        Intent i = new Intent(this,MessagesActivity.class);
        startActivity(i);
    }

    /**
     * Opens the Finnish page when the device language is Finnish and the English page otherwise,
     * through whatever app handles ACTION_VIEW for the link.
     */
    public void onOpHelpPressed(View view) {
        String url;

        if(Locale.getDefault().getLanguage().equals("fi")) {
            url = "https://vahinkoapu.op.fi/?utm_source=porokelloapp&utm_medium=textlink&utm_campaign=ha_jn_vahinkoapu&utm_content=vahinkoapu_siirry";
        } else {
            url = "https://vahinkoapu.op.fi/en/?utm_source=porokelloapp&utm_medium=textlink&utm_campaign=ha_jn_vahinkoapu&utm_content=vahinkoapu_siirry";
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Goes back by starting MainActivity instead of calling finish() on this screen.
     */
    public void onClosePressed(View view) {
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
    }

    public void onKeepForegroundPressed(View view) {
        // setKeepForeground stores "1" when the switch is shown on, so a press in that state turns
        // it off. Any other tag, including "0", turns it on.
        if(view.getTag() == "1") {
            setKeepForeground(false);
            ServiceSettings.setKeepAppForeground(false);
        } else {
            setKeepForeground(true);
            ServiceSettings.setKeepAppForeground(true);
        }
    }

    /**
     * Each tone button marks itself as chosen, stores its number from 1 to 3 and plays that bell.
     * For example, tapping the second button paints it green, saves 2 and plays bell 2. Any other
     * view id throws, so this handler must only be wired to these three buttons.
     */
    public void onToneButtonPressed(View view) {
        switch (view.getId()) {
            case R.id.imgBtnTone1:
                setReindeerBellOn(1);
                ServiceSettings.setReindeerBell(1);
                alarmBell.playBellId(1);
                break;
            case R.id.imgBtnTone2:
                setReindeerBellOn(2);
                ServiceSettings.setReindeerBell(2);
                alarmBell.playBellId(2);
                break;
            case R.id.imgBtnTone3:
                setReindeerBellOn(3);
                ServiceSettings.setReindeerBell(3);
                alarmBell.playBellId(3);
                break;
            default:
                throw new RuntimeException("Unknown button id");
        }
    }

    public void onUserMenuPressed(View view) {
        Intent i = new Intent(this, UserMenuActivity.class);
        startActivity(i);
    }

    public void onInfoPressed(View view) {
        String url;

        if(Locale.getDefault().getLanguage().equals("fi")) {
            url = "http://www.bell-info.example";
        } else {
            url = "http://www.bell-info.example/en/info";
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void onDisclaimerPressed(View view) {
        Intent i = new Intent(this, DisclaimerActivity.class);
        startActivity(i);
    }

    /**
     * Only 1 and 2 are matched directly, so any other id, such as 0 or 4 read from stored
     * settings, lights the third button.
     */
    private void setReindeerBellOn(int id) {
        if(id == 1) {
            m_btnTone1.setImageResource(R.drawable.nappi_on_green);
            m_btnTone2.setImageResource(R.drawable.nappi_off);
            m_btnTone3.setImageResource(R.drawable.nappi_off);
        } else if(id == 2) {
            m_btnTone1.setImageResource(R.drawable.nappi_off);
            m_btnTone2.setImageResource(R.drawable.nappi_on_green);
            m_btnTone3.setImageResource(R.drawable.nappi_off);
        } else {
            m_btnTone1.setImageResource(R.drawable.nappi_off);
            m_btnTone2.setImageResource(R.drawable.nappi_off);
            m_btnTone3.setImageResource(R.drawable.nappi_on_green);
        }
    }

    /**
     * onKeepForegroundPressed reads the tag written here on the next press to decide which way to
     * toggle.
     */
    private void setKeepForeground(Boolean value) {
        if(value == true) {
            m_btnKeepForeground.setTag("1");
            m_btnKeepForeground.setImageResource(R.drawable.switch_on);
        } else {
            m_btnKeepForeground.setTag("0");
            m_btnKeepForeground.setImageResource(R.drawable.switch_off);
        }
    }
}
