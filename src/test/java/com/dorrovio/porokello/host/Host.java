package com.dorrovio.porokello.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.service.PorokelloService;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The host's part that Android plays on a device: it grants the manifest's permissions, binds the
 * app's services when the app binds them, lets time pass and shows what a screen holds.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric gives each test a new application but keeps the classes' static fields; a new
     * process on a device starts without them. Call before each test.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field preferences = ServiceSettings.class.getDeclaredField("m_preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    public static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Builds the service and hands its binder to whoever binds it, as Android would; the host
     * destroys it through the controller once the app has stopped and unbound it.
     */
    public static <T extends Service> ServiceController<T> bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        T service = controller.get();
        Intent intent = new Intent(app(), serviceClass);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), serviceClass), service.onBind(intent));
        return controller;
    }

    /**
     * A device as the app finds it: permissions granted, the app's services and paho's MqttService
     * bindable, the MQTT broker setting pointed at this machine.
     */
    public static ServiceController<PorokelloService> device() throws PackageManager.NameNotFoundException {
        grantManifestPermissions();
        // the device's media player can play every sound the app has, each for a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceSettings.setMqttUrl("tcp://127.0.0.1:1883");
        bindable(MqttService.class);
        return bindable(PorokelloService.class);
    }

    /** The GPS device reports a fix through the platform's location provider. */
    public static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stays at one place with a good fix every 1.5 s of the device's clock (the fastest rate the
     * app asks for), until the condition holds.
     */
    public static void driveUntil(double latitude, double longitude, java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            fix(latitude, longitude, 10f);
            passTime(1500);
            return condition.getAsBoolean();
        }, 15000);
    }

    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the main looper run, with short real pauses for the app's network threads, until the
     * condition holds; fails after the timeout.
     */
    public static void waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last code that the backend stand-in mailed to this address, or null. */
    public static String mailedCode(String email) throws IOException {
        String code = null;
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(System.getProperty("backend.mailbox")))) {
            if (line.startsWith("mail to " + email + ":")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** The lines that the backend stand-in has logged so far. */
    public static String backendLog() {
        return readLog("backend.log");
    }

    /** How many times the backend stand-in has logged this text. */
    public static int backendLogCount(String text) {
        return backendLog().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Whether the broker has seen a client subscribe whose id starts so (the broker logs verbosely). */
    public static boolean brokerSawSubscribe(String clientIdStart) {
        return readLog("broker.log").contains("Received SUBSCRIBE from " + clientIdStart);
    }

    private static String readLog(String property) {
        try {
            return java.nio.file.Files.readString(java.nio.file.Path.of(System.getProperty(property)));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The phone of a user who registered and confirmed: the account is on the backend and stored
     * as the app stores it. Returns the e-mail.
     */
    public static String confirmedUserOnPhone(String password) throws IOException {
        String email = OtherDevice.confirmedUser(password);
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app());
        android.accounts.Account account = new android.accounts.Account(email, "com.dorrovio.porokello.auth");
        accounts.addAccountExplicitly(account, password, null);
        accounts.setUserData(account, "confirmed", "Y");
        accounts.setUserData(account, "phone", "0501234567");
        return email;
    }

    /** A private field of the app's object, read as the host's debugger would. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Whether the bell played the sound: the host's audio device first finishes loading it, as a
     * device does, then the bell's own load listener starts it.
     */
    public static boolean bellPlayed(Object alarmBell, int soundId) throws ReflectiveOperationException {
        org.robolectric.shadows.ShadowSoundPool pool = shadowOf((android.media.SoundPool) field(alarmBell, "m_sp"));
        pool.notifyResourceLoaded(soundId, true);
        return pool.wasResourcePlayed(soundId);
    }

    /** A new e-mail address for each call, so tests don't meet on the shared backend. */
    public static String newEmail() {
        return "driver" + System.nanoTime() + "@example.fi";
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next), next);
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the screen's visible text views, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The texts of the dialogs shown so far, newest last. */
    public static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Presses the button of the newest dialog, as the user would. */
    public static void pressDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the window to a PNG; needs the native graphics mode. */
    public static void writePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
