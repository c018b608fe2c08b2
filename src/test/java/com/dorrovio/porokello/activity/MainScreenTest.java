/*
 * Robolectric tests for MainActivity bound to PorokelloService. They move the car through Host and
 * check the status text, notifications, dialogs, the backend log and private engine fields. Most
 * tests open the screen through open(), which prepares the device and keeps the service controller
 * for later steps. openAgain builds another MainActivity against the same service.
 */
package com.dorrovio.porokello.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.host.OtherDevice;
import com.dorrovio.porokello.service.PorokelloEngine;
import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.service.ProximityAlertReceiver;
import com.dorrovio.porokello.service.alertEngine.Alert;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.request.SightingData;
import com.dorrovio.porokello.user.UserRegistrationCheck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept so a test can read the service's foreground notification and destroy the service after
     * the activity.
     */
    private ServiceController<PorokelloService> m_service;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static String state(MainActivity main) {
        // The status line in noteText is the text that every state check compares against a string
        // resource.
        return ((TextView) main.findViewById(R.id.noteText)).getText().toString();
    }

    private static boolean shows(MainActivity main, int stringId) {
        // Compares against the resource's current text. For example, shows(main, R.string.in_idle)
        // holds only while the idle text is on screen.
        return state(main).equals(main.getString(stringId));
    }

    private ActivityController<MainActivity> open() throws Exception {
        m_service = Host.device();
        return openAgain();
    }

    private static ActivityController<MainActivity> openAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // mServer is set once the service connection is made. Waiting up to five seconds for it
        // keeps later steps from reading a null server.
        Host.waitUntil(() -> controller.get().mServer != null, 5000);
        return controller;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void reportNearbyAlertsUntilTheCarLeaves() throws Exception {
        MainActivity main = open().get();
        // Right after opening, before any fix, the screen shows the locating text.
        assertTrue(shows(main, R.string.in_locating));
        // Driving at 66.0, 25.0 brings the screen from locating to idle.
        Host.driveUntil(66.0, 25.0, () -> shows(main, R.string.in_idle));

        // A report from another device at the same spot puts this car inside an alert.
        OtherDevice.report(66.0, 25.0);
        Host.driveUntil(66.0, 25.0, () -> shows(main, R.string.in_alert));
        Object engine = Host.field(main.mServer, "m_engine");
        // The alert rings the keski_kultainen_kello sound through the engine's m_alarmBell, which
        // is read from private fields.
        assertTrue(Host.bellPlayed(Host.field(engine, "m_alarmBell"), R.raw.keski_kultainen_kello));
        // The alert notification has id 1000 and uses the POROKELLO_ALERT_NTF channel.
        Notification alert = shadowOf(notifications()).getNotification(1000);
        assertEquals("POROKELLO_ALERT_NTF", alert.getChannelId());
        // The backend log must then hold a line with "hit" followed by a number in brackets.
        Host.driveUntil(66.0, 25.0, () -> Host.backendLog().matches("(?s).*hit \\[\\d+\\].*"));

        // Moving 0.1 degrees north leaves the alert. The screen returns to idle and notification
        // 1000 is removed.
        Host.driveUntil(66.1, 25.0, () -> shows(main, R.string.in_idle));
        assertNull(shadowOf(notifications()).getNotification(1000));
    }

    @Test
    public void riskAreaThenLostFixThenStop() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity main = controller.get();
        // While the service runs, it is in the foreground with the running text in its
        // notification.
        Notification running = shadowOf(m_service.get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.service_notification_running),
                running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // These coordinates give the risk-area status text.
        Host.driveUntil(67.42, 26.55, () -> shows(main, R.string.in_risk_alert));
        // After 61 seconds with no further driving, the screen falls back to locating.
        Host.passTime(61000);
        assertTrue(shows(main, R.string.in_locating));

        int signOuts = Host.backendLogCount("notices.example/users/sign_out");
        // Tearing the activity down unbinds its connection. Destroying the service afterwards
        // sends a sign-out and ends the foreground state.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(Host.app()).getUnboundServiceConnections().contains(main.mConnection));
        m_service.destroy();
        Host.waitUntil(() -> Host.backendLogCount("notices.example/users/sign_out") > signOuts, 10000);
        assertTrue(shadowOf(m_service.get()).isForegroundStopped());
    }

    @Test
    public void deniedPermissionsAskAgainOrShutDown() throws Exception {
        // Unlike open, this does not call Host.device. The screen's permission request is answered
        // by hand below.
        m_service = Host.bindable(PorokelloService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> main.mServer != null, 5000);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Every requested permission is answered as denied.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        // When the system would show a rationale for fine location, a dialog asks again. Its
        // positive button starts a new permission request, seen as a different request object.
        main.onRequestPermissionsResult(1, asked, denied);
        assertTrue(Host.dialogText().contains(main.getString(R.string.ask_permissions_again)));
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        Host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(firstRequest != shadowOf(main).getLastRequestedPermission());

        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, false);
        // Without a rationale, the screen shows the denied-instruction text and the server gets no
        // engine.
        main.onRequestPermissionsResult(1, asked, denied);
        assertTrue(Host.dialogText().contains(main.getString(R.string.asking_permissions_denied_instruction)));
        assertNull(Host.field(main.mServer, "m_engine"));
    }

    @Test
    public void gpsOffAndOfflineAreToldButTheEngineStarts() throws Exception {
        LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off and no network is active before the screen opens.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = open().get();
        String dialogs = Host.dialogText();
        // Both warnings appear in dialogs, yet the engine is still created.
        assertTrue(dialogs.contains(main.getString(R.string.gps_off)));
        assertTrue(dialogs.contains(main.getString(R.string.no_internet_connection)));
        assertNotNull(Host.field(main.mServer, "m_engine"));
    }

    @Test
    public void keepScreenOnFollowsTheMenuSetting() throws Exception {
        MainActivity on = open().get();
        // The keep-screen-on flag is set while keep-app-foreground is on. Turning the setting off
        // takes effect on the next screen opened.
        assertTrue((on.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ServiceSettings.setKeepAppForeground(false);
        MainActivity off = openAgain().get();
        assertEquals(0, off.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void newVersionFromRegistrationIsRemindedAtMostHourly() throws Exception {
        String reminder = Host.app().getString(R.string.new_app_version_available);
        open();
        // The first screen shows no reminder. The test then waits until 10200 is stored as the
        // available version.
        assertFalse(Host.dialogText().contains(reminder));
        Host.waitUntil(() -> ServiceSettings.getAppVersionAvailable() == 10200, 10000);

        openAgain();
        // The next screen opened shows the reminder. After it is acknowledged and the dialogs are
        // cleared, a third screen opened with no time passed shows none.
        assertTrue(Host.dialogText().contains(reminder));
        Host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowDialog.reset();
        openAgain();
        assertFalse(Host.dialogText().contains(reminder));
    }

    @Test
    public void guestGetsTheStatusImage() throws Exception {
        MainActivity guest = open().get();
        // Without a stored account, the registration check ends as not registered. At idle, a
        // guest sees the status image instead of the sighting button.
        Host.waitUntil(() -> ServiceSettings.getUserRegistrationCheck()
                == UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED, 10000);
        Host.driveUntil(66.0, 24.0, () -> shows(guest, R.string.in_idle));
        assertEquals(View.GONE, guest.findViewById(R.id.submitImage).getVisibility());
        assertEquals(View.VISIBLE, guest.findViewById(R.id.statusImage).getVisibility());
    }

    @Test
    public void signedInDriverGetsTheSightingButton() throws Exception {
        // A confirmed account on the phone makes the check end as registered, which swaps the two
        // images.
        Host.confirmedUserOnPhone("Poro2026!");
        MainActivity driver = open().get();
        Host.waitUntil(() -> ServiceSettings.getUserRegistrationCheck()
                == UserRegistrationCheck.USER_REGISTRATION_REGISTERED, 10000);
        Host.driveUntil(66.0, 24.0, () -> shows(driver, R.string.in_idle));
        assertEquals(View.VISIBLE, driver.findViewById(R.id.submitImage).getVisibility());
        assertEquals(View.GONE, driver.findViewById(R.id.statusImage).getVisibility());
    }

    @Test
    public void messageIconAndMenuButtonOpenTheirScreens() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity main = controller.get();
        Host.waitUntil(() -> ServiceSettings.getMessageVersionAvailable() == 4, 10000);
        // Pausing and resuming after message version 4 is available lets the screen show the
        // message icon.
        controller.pause().resume();
        View icon = main.findViewById(R.id.messageReceivImg);
        Host.waitUntil(() -> icon.getVisibility() == View.VISIBLE, 5000);
        // The icon opens MessagesActivity and the menu button opens MenuActivity.
        icon.performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnMenu).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sightingIsSentAfterTheEngineSignsIn() throws Exception {
        Host.confirmedUserOnPhone("Poro2026!");
        MainActivity main = open().get();
        Host.driveUntil(65.5, 25.5, () -> shows(main, R.string.in_idle)
                && main.findViewById(R.id.submitImage).getVisibility() == View.VISIBLE);
        // The count of accepted notice posts is taken first, so the wait below sees only new ones.
        int stored = Host.backendLogCount("POST notices.example/notices -> 201");

        // The first tap switches the status to the sending text. The second tap comes a second
        // later, while that send is still going.
        main.findViewById(R.id.submitImage).performClick();
        assertTrue(shows(main, R.string.sighting_button_text_sending));
        Host.passTime(1000);
        main.findViewById(R.id.submitImage).performClick();
        Host.waitUntil(() -> Host.backendLogCount("POST notices.example/notices -> 201") > stored, 10000);
        String log = Host.backendLog();
        // The log shows the notice post refused with 401, a sign-in accepted with 201, and then
        // the notice accepted.
        assertTrue(log.contains("POST notices.example/notices -> 401"));
        assertTrue(log.contains("POST notices.example/users/sign_in -> 201"));
        Host.passTime(3000);
        Host.waitUntil(() -> shows(main, R.string.in_idle), 5000);
        // Exactly one report at 65.5,25.5 reached the backend, so the tap made during sending
        // added no second report.
        assertEquals(1, Host.backendLogCount(" at 65.5,25.5\n"));
    }

    @Test
    public void sightingsStillGoOutAfterTheEngineSignInsRunOut() throws Exception {
        Host.confirmedUserOnPhone("Poro2026!");
        AccountManager accounts = AccountManager.get(Host.app());
        // the password was changed on another phone, so the engine's sign-ins are refused
        accounts.setPassword(accounts.getAccountsByType("com.dorrovio.porokello.auth")[0], "Stale2026!");
        MainActivity main = open().get();
        Host.driveUntil(65.5, 25.5, () -> shows(main, R.string.in_idle));
        // m_sighting is read so that the loop below can wait for each send to finish.
        SightingData sighting = (SightingData) Host.field(Host.field(main.mServer, "m_engine"), "m_sighting");
        int signIns = Host.backendLogCount("POST notices.example/users/sign_in -> 401");
        int refused = Host.backendLogCount("POST notices.example/notices -> 401");

        main.mServer.sendSighting();
        // One tap alone leads to three refused sign-ins.
        Host.waitUntil(() -> Host.backendLogCount("POST notices.example/users/sign_in -> 401") == signIns + 3, 10000);
        // Taps two and three each wait until the sighting is no longer SENDING, so each tap starts
        // its own send.
        for (int tap = 2; tap <= 3; tap++) {
            Host.waitUntil(() -> sighting.getState() != SightingData.SightingState.SENDING, 10000);
            main.mServer.sendSighting();
        }
        // Each of the three taps still posts its notice, and each post is refused with 401.
        Host.waitUntil(() -> Host.backendLogCount("POST notices.example/notices -> 401") == refused + 3, 10000);
    }

    @Test
    public void aSightingDuringAResendWaitsForIt() throws Exception {
        Host.confirmedUserOnPhone("Poro2026!");
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Being offline when the screen opens makes the first sighting land in m_sightingStore
        // instead of going out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = open().get();
        Host.driveUntil(65.5, 25.5, () -> shows(main, R.string.in_idle));
        PorokelloEngine engine = (PorokelloEngine) Host.field(main.mServer, "m_engine");
        SightingData sighting = (SightingData) Host.field(engine, "m_sighting");
        List<?> queue = (List<?>) Host.field(engine, "m_sightingStore");
        main.mServer.sendSighting();
        Host.waitUntil(() -> queue.size() == 1, 10000);
        shadowOf(connectivity).setActiveNetworkInfo(online);

        int stored = Host.backendLogCount("stored report");
        // While the test holds m_sightingLock, the queue resend and the tap are both started, and
        // the tap leaves the sighting state at NONE.
        synchronized (Host.field(engine, "m_sightingLock")) {
            // a notifications answer resends the queue, and the driver taps while that is out
            engine.onRequestSucceed(ListenerInterface.RequestType.REQUEST_NOTIFICATION, new ArrayList<Alert>());
            main.mServer.sendSighting();
            assertEquals(SightingData.SightingState.NONE, sighting.getState());
        }
        // the engine has not signed in yet, so the batch is refused and dropped; the tap goes after it
        Host.waitUntil(() -> Host.backendLogCount("stored report") == stored + 1 && queue.isEmpty(), 10000);
    }

    @Test
    public void proximityBroadcastsWarnAndClear() throws Exception {
        MainActivity main = open().get();
        // The enter broadcast carries entering=true and unique id 7. The exit broadcast is a copy
        // of it with entering=false.
        android.content.Intent enter = new android.content.Intent(main, ProximityAlertReceiver.class)
                .putExtra("entering", true).putExtra("com.dorrovio.porokello.PorokelloService.uniqueId", 7);
        main.sendBroadcast(enter);
        // Entering shows the alert text and notification 1000. Leaving returns the screen to idle
        // and removes the notification.
        Host.waitUntil(() -> shows(main, R.string.in_alert), 5000);
        assertNotNull(shadowOf(notifications()).getNotification(1000));

        main.sendBroadcast(new android.content.Intent(enter).putExtra("entering", false));
        Host.waitUntil(() -> shows(main, R.string.in_idle), 5000);
        assertNull(shadowOf(notifications()).getNotification(1000));
    }
}
