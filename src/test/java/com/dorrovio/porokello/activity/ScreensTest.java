/*
 * Robolectric tests that open each secondary screen on a fresh, prepared device. They check its
 * texts and settings, and the screen or link each button starts. The helpers read the shadow's
 * next started activity, so each tap is checked right after it is made. The default locale is
 * saved and restored because two tests change it.
 */
package com.dorrovio.porokello.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.asyncTask.MessageAsyncTask;
import com.dorrovio.porokello.activity.userActivity.UserMenuActivity;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.host.OtherDevice;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Taken when the test object is built, before any test changes the default locale.
     */
    private final Locale m_locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        Host.device();
    }

    @After
    public void tearDown() {
        Locale.setDefault(m_locale);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup takes the activity through create, start and resume, so its views and click
        // listeners are ready.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Taps the view and answers which screen the tap opened. */
    private static String tap(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // getNextStartedActivity also takes the intent off the queue, so successive taps on one
        // screen each see their own intent.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static Intent tapLink(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        // A link must be an ACTION_VIEW intent. Callers then check its URL.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        return link;
    }

    @Test
    public void onboardingLeadsToTakingIntoUse() throws Exception {
        StartupActivity startup = open(StartupActivity.class);
        Object whatIs = startup.findViewById(R.id.whatIsPk);
        // The "what is" text is drawn underlined.
        assertTrue((((TextView) whatIs).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(WhatIsActivity.class.getName(), tap(startup, R.id.btnStart));
        assertEquals(HowItWorksActivity.class.getName(), tap(open(WhatIsActivity.class), R.id.btnNext));
        assertEquals(IntoUseActivity.class.getName(), tap(open(HowItWorksActivity.class), R.id.btnNext));

        IntoUseActivity intoUse = open(IntoUseActivity.class);
        // IntoUse rings the keski_kultainen_kello sound when it opens and again when the play
        // button is tapped.
        assertTrue(Host.bellPlayed(intoUse.alarmBell, R.raw.keski_kultainen_kello));
        intoUse.findViewById(R.id.btnPlaySound).performClick();
        assertTrue(Host.bellPlayed(intoUse.alarmBell, R.raw.keski_kultainen_kello));
        assertEquals(DisclaimerActivity.class.getName(), tap(intoUse, R.id.btnDisclaimer));
        // Taking the app into use opens MainActivity and records disclaimer version 1 as accepted.
        assertEquals(MainActivity.class.getName(), tap(intoUse, R.id.btnTakeIntoUse));
        assertEquals(1, ServiceSettings.getDisclaimerVersionAccepted());
    }

    @Test
    public void disclaimerAcceptsOnceThenCloses() {
        DisclaimerActivity first = open(DisclaimerActivity.class);
        assertEquals(first.getString(R.string.disclaimer_text), ((TextView) first.findViewById(R.id.txtTosText)).getText().toString());
        // On first use the disclaimer has no close button, and accepting it opens MainActivity.
        assertEquals(View.GONE, first.findViewById(R.id.imgBtnClose).getVisibility());
        assertEquals(MainActivity.class.getName(), tap(first, R.id.acceptTxt));
        assertEquals(1, ServiceSettings.getDisclaimerVersionAccepted());

        // For a registered user the screen shows the registration disclaimer, hides accept and
        // closes to MenuActivity.
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_REGISTERED);
        DisclaimerActivity again = open(DisclaimerActivity.class);
        assertEquals(again.getString(R.string.registration_disclaimer_text),
                ((TextView) again.findViewById(R.id.txtTosText)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.acceptTxt).getVisibility());
        assertEquals(MenuActivity.class.getName(), tap(again, R.id.imgBtnClose));
    }

    @Test
    public void menuSetsToneAndForegroundAndOpensScreens() throws Exception {
        MenuActivity menu = open(MenuActivity.class);
        // The version label is the resource text followed by a space and the version.
        assertEquals(menu.getString(R.string.porokello_version) + " 1.1.0",
                ((TextView) menu.findViewById(R.id.txtVersion)).getText().toString());
        ImageButton tone2 = menu.findViewById(R.id.imgBtnTone2);
        menu.findViewById(R.id.imgBtnTone1).performClick();
        // Tapping tone 1 and then tone 2 leaves bell 2 selected, with tone 2's button shown on and
        // tone 1's shown off.
        tone2.performClick();
        assertEquals(2, ServiceSettings.getReindeerBell());
        assertEquals(R.drawable.nappi_on_green, shadowOf(tone2.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.nappi_off,
                shadowOf(((ImageButton) menu.findViewById(R.id.imgBtnTone1)).getDrawable()).getCreatedFromResId());
        // The bell now holds the tone 2 sound. Its m_sp SoundPool still records that the tone 1
        // sound was played by the first tap.
        assertFalse(Host.bellPlayed(menu.alarmBell, R.raw.keski_kultainen_kello));
        assertTrue(Host.bellPlayed(menu.alarmBell, R.raw.korkea_hopeinen_kello_6s));
        assertTrue(shadowOf((SoundPool) Host.field(menu.alarmBell, "m_sp")).wasResourcePlayed(R.raw.keski_kultainen_kello));

        // Keep-foreground starts on, and each tap flips it.
        assertTrue(ServiceSettings.getKeepAppForeground());
        menu.findViewById(R.id.imgBtnKeepForeground).performClick();
        assertFalse(ServiceSettings.getKeepAppForeground());
        menu.findViewById(R.id.imgBtnKeepForeground).performClick();
        assertTrue(ServiceSettings.getKeepAppForeground());

        Locale.setDefault(new Locale("fi"));
        // The help link contains "/en/" only under an English locale. In English the info link
        // ends with "/en/info".
        assertFalse(tapLink(menu, R.id.btnOpHelp).getDataString().contains("/en/"));
        Locale.setDefault(Locale.ENGLISH);
        assertTrue(tapLink(menu, R.id.btnOpHelp).getDataString().contains("/en/"));
        assertTrue(tapLink(menu, R.id.btnInfo).getDataString().endsWith("/en/info"));

        // Each menu button opens its own screen, and close returns to MainActivity.
        assertEquals(MapsActivity.class.getName(), tap(menu, R.id.btnMap));
        assertEquals(AccidentActivity.class.getName(), tap(menu, R.id.btnAccident));
        assertEquals(MessagesActivity.class.getName(), tap(menu, R.id.btnMessages));
        assertEquals(UserMenuActivity.class.getName(), tap(menu, R.id.btnUserMenu));
        assertEquals(DisclaimerActivity.class.getName(), tap(menu, R.id.btnDisclaimer));
        assertEquals(MainActivity.class.getName(), tap(menu, R.id.btnClose));
    }

    private static int reportsOnBackend() throws Exception {
        // Posts straight to the backend's all-notifications endpoint and counts the entries in the
        // returned JSON array. This gives the map test the number of children to expect.
        HttpURLConnection all = (HttpURLConnection) new URL("https://alerts.example/get_notifications_all").openConnection();
        all.setRequestMethod("POST");
        return new JSONArray(new String(all.getInputStream().readAllBytes(), "UTF-8")).length();
    }

    @Test
    public void mapShowsEveryCurrentReport() throws Exception {
        OtherDevice.report(68.0, 27.0);
        OtherDevice.report(68.1, 27.1);
        int reports = reportsOnBackend();
        MapsActivity maps = open(MapsActivity.class);
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        ViewGroup mapView = (ViewGroup) fragment.getView();
        // The map view must end up with one child view for each report counted on the backend.
        Host.waitUntil(() -> mapView.getChildCount() == reports, 10000);
        GoogleMap map = (GoogleMap) Host.field(fragment, "m_map");
        // The camera starts centred on 66.5, 26.5 at zoom 5 with zoom controls on. My-location is
        // on because fine location is granted.
        assertEquals(66.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(26.5, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(5f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.getUiSettings().isZoomControlsEnabled());
        assertTrue((Boolean) Host.field(map, "m_myLocationEnabled"));
        assertEquals(MenuActivity.class.getName(), tap(maps, R.id.btnClose));

        // Without fine location the my-location layer stays off, while zoom controls stay on.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity without = open(MapsActivity.class);
        GoogleMap plain = (GoogleMap) Host.field(without.getSupportFragmentManager().findFragmentById(R.id.map), "m_map");
        assertFalse((Boolean) Host.field(plain, "m_myLocationEnabled"));
        assertTrue(plain.getUiSettings().isZoomControlsEnabled());
    }

    @Test
    public void accidentScreenLinksTheMapAndCloses() {
        AccidentActivity accident = open(AccidentActivity.class);
        // The accident screen's map button opens an https link.
        assertTrue(tapLink(accident, R.id.btnMap).getDataString().startsWith("https://"));
        assertEquals(MenuActivity.class.getName(), tap(accident, R.id.btnClose));
    }

    @Test
    public void messagesShowNewestThreeAndMarkThemRead() throws Exception {
        // The locale is set to English so the messages appear in English.
        Locale.setDefault(Locale.ENGLISH);
        MessagesActivity messages = open(MessagesActivity.class);
        TextView text = messages.findViewById(R.id.txtScrollMessages);
        Host.waitUntil(() -> text.getText().length() > 0, 10000);
        String shown = text.getText().toString();
        // The newest message comes first, as its time, a colon, a newline and its text. "Welcome"
        // is left out, as only the newest three are shown.
        assertTrue(shown.startsWith("2025-12-16 10:00:\nSlow down in the risk areas.\n"));
        assertTrue(shown.contains("Reindeer move to the roads in the dark season."));
        assertFalse(shown.contains("Welcome"));
        // Showing the messages records version 4 as read.
        assertEquals(4, ServiceSettings.getMessageVersionRed());

        ServiceSettings.setMessageVersionRed(0);
        // After the read version is reset to 0, running MessageAsyncTask again records version 4
        // as read once more.
        new MessageAsyncTask(messages).getMessageData();
        Host.waitUntil(() -> ServiceSettings.getMessageVersionRed() == 4, 10000);
    }
}
