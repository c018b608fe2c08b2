/*
 * Runs the main screen, which shows the alert state of a bound PorokelloService through a radar
 * animation, a status image, a note icon and note text, and lets a registered user submit a
 * sighting. onStart binds the service and registers a receiver for view-action broadcasts. Once
 * the service connects, the activity checks permissions, initializes the service and asks for its
 * alert status. Each broadcast goes to onViewAction, which picks one of the show methods; each of
 * these lays out the button through showButton and stores its note text in m_lastStateText, so
 * enableUi can restore that text after the three-second "sending" display.
 */
package com.dorrovio.porokello.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.SignIn;
import com.dorrovio.porokello.SignInObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.activity.broadcast.ViewActionBroadcast;
import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.PermissionsUtil;
import com.dorrovio.porokello.util.Utils;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements ViewActionBroadcast.ViewActionBroadcastListener
                    , SignInObserver
{

    /**
     * Layout state passed to showButton. showIdle, showInitializing, showRiskAlert and showAlert
     * each pass one value; showButton also handles SENDING, though none of those four passes it.
     */
    enum ButtonStatus
    {
        INIT,
        SENDING,
        IDLE,
        RISKALERT,
        ALERT
    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so most callers
     * check it before use.
     */
    PorokelloService mServer = null;
    boolean mBounded;
    private TextView m_buttonText;
    ImageView m_radarImage;
    ImageView m_statusImage;
    ImageView m_noteIcon;
    TextView m_noteText;
    /**
     * Counts repeats of the alert blink in showAlert; reset when the blink starts and in onResume.
     */
    int m_blink_i;
    /**
     * Drives the radar image; each show method sets its cycle length: 8000 ms for idle, risk and
     * alert, 2000 ms while locating.
     */
    RadarAnimation m_radarAnimation;
    private ImageView m_messageReceivedImage;
    private ImageView m_submitImage;
    /**
     * Note text of the latest display state, put back by enableUi after a sighting has shown the
     * sending text.
     */
    private CharSequence m_lastStateText;

    /**
     * Schedules the submit button to be re-enabled; replaced on each accepted sighting and
     * cancelled in onDestroy.
     */
    private Timer m_timer = new Timer();

    /**
     * Time of the last sighting click in seconds; starting at 0 lets the first click pass the
     * 15-second check.
     */
    private long m_sightingClickedUnixTime = 0;
    /**
     * Delivers broadcasts to onViewAction; registered in onStart and unregistered in onStop, so
     * updates arrive only while the activity is started.
     */
    private final ViewActionBroadcast m_viewActionBroadcast = new ViewActionBroadcast(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_radarImage = findViewById(R.id.radarImage);
        m_statusImage = findViewById(R.id.statusImage);
        m_noteIcon = findViewById(R.id.noteIcon);
        m_noteText = findViewById(R.id.noteText);
        m_buttonText = findViewById(R.id.buttonText);
        m_submitImage = findViewById(R.id.submitImage);

        // Keeps the screen on only when the setting asks for it, and clears the flag otherwise.
        if(ServiceSettings.getKeepAppForeground()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The radar animation must exist before showInitializing, which sets its duration.
        m_radarAnimation = new RadarAnimation(m_radarImage);
        m_radarAnimation.startAnimation();
        showInitializing();

        m_messageReceivedImage = findViewById(R.id.messageReceivImg);
        m_messageReceivedImage.setVisibility(View.GONE);

        checkAppVersion();

        // Makes the application's cookie manager the process-wide default, so HttpURLConnection
        // requests share its cookies.
        CookieHandler.setDefault(PoroApplication.getInstance().getCookieManager());

        // Sign-in is sent only while registration is unchecked; its result comes back through
        // signInCompleted or signInFailed.
        checkUserRegistration();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the connection result arrives in
     * mConnection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.log("ONSTART");
        Intent intent=new Intent(this, PorokelloService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Defaults.INTENT_VIEW_ACTION);
        localIntentFilter.addCategory(Defaults.INTENT_VIEW_ACTION_CATEGORY);
        // Passing the permission means only senders holding it can deliver these broadcasts.
        registerReceiver(m_viewActionBroadcast, localIntentFilter,
                Defaults.INTENT_PERMISSION, null);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the timer stops a pending re-enable task from touching views after the
        // activity is gone.
        m_timer.cancel();
        stopService(new Intent(getBaseContext(), PorokelloService.class));
        if(mConnection != null)
        {
            unbindService(mConnection);
        }
        super.onDestroy();
        Logger.log("ONDESTROY");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("ONPAUSE");
    }

    /**
     * Asks a bound service for status again so the display is current after returning to this
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("ONRESUME");
        if(mServer != null) {
            mServer.getAlertStatus();
        }
        m_blink_i=0;
    }

    @Override
    protected void onStop()
    {
        unregisterReceiver(m_viewActionBroadcast);
        super.onStop();
        Logger.log("ONSTOP");
    }

    /**
     * mServer must be set before this runs. The GPS callback ignores its result, and isOnline is
     * called only for its dialog; the service is initialized whether or not a network is present.
     */
    private void initializeService()
    {
        GpsUtils gpsUtils = new GpsUtils(this);
        gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
            }
        });
        isOnline();
        mServer.initialize();
    }

    private void checkUserRegistration()
    {
        UserRegistrationCheck userRegistrationCheck = ServiceSettings.getUserRegistrationCheck();
        if(userRegistrationCheck == UserRegistrationCheck.USER_REGISTRATION_NOT_CHECKED) {
            SignIn signIn = new SignIn(this);
            signIn.sendSignIn(this, RequestId.USER_SIGN_IN_REQ);
        }
    }

    /**
     * Shows the update reminder when a newer version is available and the last reminder is more
     * than one hour old (1000 * 60 * 60 = 3,600,000 ms). For example, if the reminder was recorded
     * 30 minutes ago, no dialog appears. Pressing OK records the new reminder time.
     */
    private void checkAppVersion()
    {
        int intAppVersion = Utils.getAppVersionInt();
        if(    intAppVersion  < ServiceSettings.getAppVersionAvailable()
            && (ServiceSettings.getAppVersionReminded() + 1000 * 60 * 60) < System.currentTimeMillis())
        {
            String title = "Porokello";
            showDialogNonCancelable(title, getString(R.string.new_app_version_available),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onDialogNothing();
                            ServiceSettings.setAppVersionReminded();
                        }
                    }
            );
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected. A null
     * connectivity manager or any exception counts as offline; offline also shows an OK-only
     * dialog.
     */
    public boolean isOnline()
    {
        boolean connected = false;
        String message = "";
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            if(connMgr != null)
            {
                NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
                {
                    connected = true;
                    message = "Network is available";
                }
            }
        }
        catch (Exception e)
        {
            Logger.log("NetworkInfo failed", "" + e.getMessage());
        }

        if(!connected)
        {
            String title = "Porokello";
            showDialogNonCancelable(title, getString(R.string.no_internet_connection),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onDialogNothing();
                    }
                }
            );
            message = "Network is not available ";
        }
        Logger.log(message);
        return connected;
    }

    /**
     * Shows the message indicator when the available message version exceeds the read version; for
     * example, 5 available and 4 read shows it, while 4 and 4 hides it.
     */
    private void checkMessages()
    {
        int intMessageVersionAvailable = ServiceSettings.getMessageVersionAvailable();
        int intMessageVersionRed = ServiceSettings.getMessageVersionRed();
        if (intMessageVersionAvailable > intMessageVersionRed)
        {
            m_messageReceivedImage.setVisibility(View.VISIBLE);
        }
        else
        {
            m_messageReceivedImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewAction(int intentCode, int statusCode, int method, String message)
    {
        // Runs on every broadcast, before the intent code is checked.
        checkMessages();

        // Only UpdateView changes the display; other intent and status codes are ignored.
        if (intentCode == ViewActionBroadcast.UpdateView)
        {
            switch (statusCode)
            {
                case ViewActionBroadcast.UiAlertStatusIdle:
                {
                    showIdle();
                    break;
                }
                case ViewActionBroadcast.UiAlertStatusInitializing:
                {
                    showInitializing();
                    break;
                }

                case ViewActionBroadcast.UiAlertStatusRiskAlert:
                {
                    showRiskAlert();
                    break;
                }
                case ViewActionBroadcast.UiAlertStatusAlert:
                {
                    showAlert();
                    break;
                }
            }
        }
    }

    /**
     * Chooses between two layouts from the registration state read on each call. When the user is
     * unchecked or not registered, only the status image is shown. When the user is registered,
     * the submit button and its text are shown instead.
     */
    private void showButton(ButtonStatus buttonStatus)
    {
        UserRegistrationCheck userRegistrationCheck = ServiceSettings.getUserRegistrationCheck();
        if(    userRegistrationCheck == UserRegistrationCheck.USER_REGISTRATION_NOT_CHECKED
            || userRegistrationCheck == UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED)
        {
            m_submitImage.setVisibility(View.GONE);
            m_buttonText.setVisibility(View.GONE);
            m_statusImage.setVisibility(View.VISIBLE);
            switch (buttonStatus)
            {
                case IDLE:
                {
                    m_statusImage.setImageResource(R.drawable.valmiudessa_poro);
                    break;
                }
                case SENDING:
                {
                    break;
                }
                case RISKALERT:
                {
                    m_statusImage.setImageResource(R.drawable.poro_riskialue);
                    break;
                }
                case INIT:
                {
                    m_statusImage.setImageResource(R.drawable.gps_teksti);
                    break;
                }
                case ALERT:
                {
                    m_statusImage.setImageResource(R.drawable.halyytys);
                    m_statusImage.setImageResource(R.drawable.alert_animation);
                    // The cast requires the alert_animation resource to be an AnimationDrawable;
                    // the frame animation starts from its first frame.
                    AnimationDrawable frameAnimation = (AnimationDrawable) m_statusImage.getDrawable();
                    frameAnimation.start();
                    break;
                }
            }
        }
        else
        {
            m_submitImage.setVisibility(View.VISIBLE);
            m_buttonText.setVisibility(View.VISIBLE);
            m_statusImage.setVisibility(View.GONE);

            switch (buttonStatus) {
                case IDLE: {
                    m_submitImage.setImageResource(R.drawable.porokello_button_green);
                    break;
                }
                case SENDING: {
                    m_submitImage.setImageResource(R.drawable.porokello_button_green_active);
                    break;
                }

                // A registered user keeps the current button image in both alert states; showAlert
                // handles their visuals.
                case RISKALERT:
                case ALERT:
                {
                    break;
                }

                // While initializing, the submit image is hidden even for a registered user, but
                // the button text stays visible.
                case INIT: {
                    m_submitImage.setVisibility(View.GONE);
                    m_statusImage.setVisibility(View.VISIBLE);
                    m_statusImage.setImageResource(R.drawable.gps_teksti);
                    break;
                }
            }
        }
    }

    /**
     * Each show method sets its note text and then copies it into m_lastStateText, which enableUi
     * restores later.
     */
    protected void showIdle()
    {
        showButton(ButtonStatus.IDLE);
        m_radarImage.setImageResource(R.drawable.valmiudessa_kiekko);
        m_radarAnimation.setDuration(8000);
        m_noteIcon.setImageResource(R.drawable.valmiudessa);
        m_noteText.setText(R.string.in_idle);
        m_lastStateText = m_noteText.getText();
    }

    protected void showRiskAlert()
    {
        showButton(ButtonStatus.RISKALERT);
        m_radarImage.setImageResource(R.drawable.varoitus_kiekko);
        m_radarAnimation.setDuration(8000);
        m_noteIcon.setImageResource(R.drawable.riskialue);
        m_noteText.setText(R.string.in_risk_alert);
        m_lastStateText = m_noteText.getText();
    }

    /**
     * Has two paths, chosen by whether the submit button is visible. When it is, the radar image
     * blinks with an alpha animation of 500 ms per pass, 13 repeats and reverse mode, giving 14
     * passes, or about 7000 ms. After that the rotating radar animation returns. Otherwise the
     * status image plays its frame animation and the radar keeps an 8000 ms cycle.
     */
    protected void showAlert()
    {
        showButton(ButtonStatus.ALERT);
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setRepeatCount(13);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            // Cancels the radar animation and sets it on the image again, replacing the finished
            // blink, then restarts it at the idle speed.
            public void onAnimationEnd(Animation arg0)
            {
                m_radarAnimation.m_anim.cancel();
                m_radarImage.setAnimation(m_radarAnimation.m_anim);
                m_radarAnimation.startAnimation();
                m_radarAnimation.setDuration(8000);
            }

            public void onAnimationRepeat(Animation arg0)
            {
                // m_blink_i counts repeats since this animation started. With a repeat count of
                // 13, the radar image switches when the count reaches 12, the final repeat, and
                // only while the submit button is showing.
                if(m_blink_i == arg0.getRepeatCount()-1 && m_submitImage.getVisibility() == View.VISIBLE)
                {
                    m_radarImage.setImageResource(R.drawable.halyytys_kiekko);
                }
                m_blink_i++;
            }
            public void onAnimationStart(Animation arg0) {}
        });
        if(m_submitImage.getVisibility() == View.VISIBLE) {
            m_radarImage.setImageResource(R.drawable.halyytys_kiekko_tasainen);
            // The counter is reset just before the blink starts so onAnimationRepeat counts from
            // zero.
            m_blink_i = 0;
            m_radarImage.startAnimation(anim);
        } else {
            m_statusImage.setImageResource(R.drawable.alert_animation);
            m_radarImage.setImageResource(R.drawable.halyytys_kiekko);
            m_radarAnimation.setDuration(8000);
            AnimationDrawable frameAnimation = (AnimationDrawable)m_statusImage.getDrawable();
            frameAnimation.start();
        }
        m_noteIcon.setImageResource(R.drawable.varoituskolmio);
        m_noteText.setText(R.string.in_alert);
        m_lastStateText = m_noteText.getText();
    }

    protected void showInitializing()
    {
        showButton(ButtonStatus.INIT);
        m_radarImage.setImageResource(R.drawable.gps_kiekko);
        m_radarAnimation.setDuration(2000);
        m_noteIcon.setImageResource(R.drawable.paikannus);
        m_noteText.setText(R.string.in_locating);
        m_lastStateText = m_noteText.getText();
    }

    /**
     * Timer tasks run on the timer's background thread, so the view change is posted to the UI
     * thread.
     */
    private class OwnTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            MainActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    enableUi(true);
                }
            });
        }
    };

    /**
     * The binder is cast to the service's local binder, which requires the service to run in this
     * process. After a connection, permissions are checked first, so the service is initialized
     * before status is requested.
     */
    ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mBounded=false;
            mServer=null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mBounded=true;
            PorokelloService.LocalBinder mLocalBinder =(PorokelloService.LocalBinder) service;
            mServer = mLocalBinder.getServerInstance();
            checkPermissions();

            if(mServer != null)
            {
                mServer.getAlertStatus();
            }
        }
    };

    /**
     * When askPermissions returns false, initialization happens only through
     * onRequestPermissionsResult.
     */
    private void checkPermissions()
    {
        boolean success = true;
        if(PermissionsUtil.doesAppNeedPermissions())
        {
            success = PermissionsUtil.askPermissions(this);
        }
        if(success)
        {
            initializeService();
        }
    }

    /**
     * Debounces clicks over 15 seconds, and even a rejected click moves the window. For example,
     * an accepted click at 100 s, then a click at 110 s (rejected, stored), then one at 120 s
     * (rejected, only 10 s later), and one at 136 s is accepted. A click is also ignored while the
     * note already shows the sending text.
     */
    public void onSightingClicked(View view)
    {
        long sightingClickedUnixTime = System.currentTimeMillis() / 1000;
        if(sightingClickedUnixTime - m_sightingClickedUnixTime < 15) // 15 sekuntia
        {
            m_sightingClickedUnixTime = sightingClickedUnixTime;
            return;
        }
        else
        {
            m_sightingClickedUnixTime = sightingClickedUnixTime;
        }
        if(Utils.equal(m_noteText.getText().toString(), getString(R.string.sighting_button_text_sending)))
        {
            ;
        }
        else
        {
            // The old timer is cancelled so an earlier re-enable task cannot restore the button
            // before this sighting's three seconds are up.
            m_timer.cancel();
            m_noteText.setText(R.string.sighting_button_text_sending);
            m_submitImage.setImageResource(R.drawable.porokello_button_green_active);
            m_submitImage.setEnabled(false);
            if(mServer != null)
            {
                mServer.sendSighting();
            }
            // A cancelled Timer cannot schedule again, so a new one is created to re-enable the UI
            // after 3000 ms.
            m_timer = new Timer();
            m_timer.schedule(new OwnTimerTask(), 3000);
            Buttonsound(view);
        }
    }

    /**
     * Creates a new player for each press and releases it when playback completes.
     */
    public void Buttonsound(View view)
    {
        MediaPlayer mediaPlayer = MediaPlayer.create(this,R.raw.porokello_short);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }


    public void onMessageReceivedImagePressed(View view)
    {
        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
        // Hiding is temporary: the next broadcast runs checkMessages, which shows the indicator
        // again while the versions still differ.
        m_messageReceivedImage.setVisibility(View.GONE);
    }

    /**
     * True restores the idle button image, re-enables it and puts back the last state text; false
     * shows the initializing text on the button and disables it.
     */
    protected void enableUi(boolean enable)
    {
        if(enable)
        {
            m_submitImage.setImageResource(R.drawable.porokello_button_green);
            m_submitImage.setEnabled(true);
            m_noteText.setText(m_lastStateText);
        }
        else
        {
            m_buttonText.setText(R.string.sighting_button_text_initialising);
            m_submitImage.setEnabled(false);
        }
    }

	public void onMenuPressed(View view)
    {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
    }


    /**
     * Sorts each requested permission into one of three cases. Permissions whose rationale can be
     * shown are collected. Granted ones are logged. Any other is treated as permanently denied,
     * which shows a shutdown dialog and clears result. FOREGROUND_SERVICE is skipped below API 28,
     * where it was not yet a permission. initializeService runs here only when nothing was
     * collected and nothing was permanently denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean result = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PERMISSION_ALL is handled. An empty grantResults, as from an interrupted request,
        // changes nothing.
        if (requestCode == PermissionsUtil.PERMISSION_ALL && grantResults.length > 0)
        {
            List<Integer> rationaleIndexes = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++)
            {
                if(    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    || !permissions[i].equals(Manifest.permission.FOREGROUND_SERVICE))
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    {
                        rationaleIndexes.add(i);
                    }
                    else if (ActivityCompat.checkSelfPermission
                                (MainActivity.this, permissions[i])
                                == PackageManager.PERMISSION_GRANTED)
                    {
                        String message = "Permissions allowed";
                        Logger.log(message);
                    }
                    else
                    {
                        Logger.log("set to never ask again", permissions[i]);
                        String title = getString(R.string.porokello_permissions_mandatory);
                        String message = getString(R.string.porokello_permissions_explanation);
                        message += getString(R.string.asking_permissions_denied_instruction);
                        showDialogNonCancelable(title, message,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    onDialogShutdown();
                                }
                            }
                        );
                        result = false;
                    }
                }
            }

            int indexesCount = rationaleIndexes.size();
            if (indexesCount != 0)
            {
                boolean allPermissionsGranted = true;
                // Stops at the first collected permission that was not granted.
                for (int i = 0; i < indexesCount && allPermissionsGranted; i++)
                {
                    allPermissionsGranted =
                        (grantResults[rationaleIndexes.get(i)] == PackageManager.PERMISSION_GRANTED);
                }
                // A denial offers a retry: yes runs the permission check again and no shuts the
                // app down.
                if(!allPermissionsGranted)
                {
                    String title = getString(R.string.porokello_permissions_mandatory);
                    String message = getString(R.string.porokello_permissions_explanation);
                    message += getString(R.string.ask_permissions_again);
                    showDialogCancelable(title, message,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                checkPermissions();
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                onDialogShutdown();
                            }
                        }
                    );
                }
            }
            else if(result)
            {
                initializeService();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touches; the user must pick yes or no.
     */
    private void showDialogCancelable
        (String title, String message
            , DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick)
    {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this) .setTitle(title) .setMessage(message)
                        .setPositiveButton(getString(R.string.yes), yesClick)
                        .setNegativeButton(getString(R.string.no), noClick)
                        .setCancelable(false)
                        .create();
        alertDialog.show();
    }

    /**
     * Shows a single OK button and cannot be dismissed any other way.
     */
    private void showDialogNonCancelable(String title, String message, DialogInterface.OnClickListener okClick)
    {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this)  .setTitle(title)  .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), okClick)
                        .setCancelable(false)
                        .create();
        alertDialog.show();
    }

    /**
     * Used as an OK handler where pressing the button should only close the dialog, which
     * AlertDialog does by itself.
     */
    private void onDialogNothing()
    {
        ;
    }

    /**
     * Finishes every activity in this task's affinity, then ends the process.
     */
    private void onDialogShutdown()
    {
        Logger.log("Shutdown...");
        finishAffinity();
        System.exit(0);
    }

    /**
     * showButton reads the registration value on each call, so a layout drawn after this switches
     * to the submit-button layout.
     */
    @Override
    public void signInCompleted(RequestId requestId) {
        Logger.log("MainActivity::signInCompleted");
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_REGISTERED);
        if (mServer != null) {
            mServer.getAlertStatus();
        }
    }

    /**
     * Since the value is no longer unchecked, checkUserRegistration will not send sign-in again on
     * a later onCreate, and the status-image layout remains.
     */
    @Override
    public void signInFailed(RequestId requestId) {
        Logger.log("MainActivity::signInFailed");
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED);
        if (mServer != null) {
            mServer.getAlertStatus();
        }
    }

}
