/*
 * Runs a location-driven reindeer alert loop. startEngine starts fused location updates, a
 * 30-second GPS watchdog, a self-rescheduling notification fetch and MQTT. Each accurate fix is
 * checked against the alert areas to set the warning status and to post or remove one system
 * notification. Sightings go out one at a time; any made while a request is out are queued and
 * sent as a batch after the next notification response. The request callbacks share two locks, one
 * for the sighting queue and one for the notification set. startEngine must run before fixes
 * arrive, because the notification channel and the watchdog handler are created there.
 */
package com.dorrovio.porokello.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.dorrovio.porokello.AlarmBell;
import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.MainActivity;
import com.dorrovio.porokello.activity.broadcast.ViewActionBroadcast;
import com.dorrovio.porokello.service.alertEngine.Alert;
import com.dorrovio.porokello.service.alertEngine.AlertHistory;
import com.dorrovio.porokello.service.alertEngine.AlertStorage;
import com.dorrovio.porokello.service.gps.FusedLocationController;
import com.dorrovio.porokello.service.gps.LocationController;
import com.dorrovio.porokello.service.mqtt.MqttController;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.request.NotificationData;
import com.dorrovio.porokello.service.request.NotificationListener;
import com.dorrovio.porokello.service.request.NotificationRequest;
import com.dorrovio.porokello.service.request.SightingData;
import com.dorrovio.porokello.service.request.SightingListener;
import com.dorrovio.porokello.service.request.SightingRequest;
import com.dorrovio.porokello.service.request.SignInListener;
import com.dorrovio.porokello.service.request.SignInRequest;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Utils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Receives fixes as an Observer of the fused location controller and receives request results
 * through the listener interfaces. startEngine wires these up and cancel tears them down.
 */
public class PorokelloEngine implements Observer, NotificationListener.NotificationObserver, SightingListener.SightingObserver, SignInListener.SignInObserver
{
    private Handler m_locationHandler;
    private Handler m_notificationsHandler;
    private Handler m_gpsCheckHandler;
    private Handler m_expiryHandler;

    private final LocationController m_locationController = LocationController.instantiate();
    /**
     * Source of the fixes; update receives either a Location or null from it.
     */
    private final FusedLocationController mFusedLocationController = new FusedLocationController();
    private final Runnable m_notificationsFetcher = new NotificationsFetcher();
    private final Runnable m_gpsChecker = new GpsChecker();

    /**
     * Received notifications, guarded by m_notificationLock. Entries are added with addAll, so
     * entries that NotificationData's equals treats as the same are held once. Entries are removed
     * when they expire or when the engine is cancelled.
     */
    private final Set<NotificationData> m_notifications = new HashSet<>();

    /**
     * Replaced by each alert-list response and queried on every accurate fix; an index of 0 means
     * the point is outside every area.
     */
    private final AlertStorage m_alertStorage = new AlertStorage();
    private final MqttController m_mqttController = new MqttController();

    private static final int NOTIFICATION_ID = 1000;

    /**
     * Sightings waiting for a batch send, guarded by m_sightingLock. NONE means queued while
     * another request was out, WAITING_RETRY means a failed single send, and SENDING means the
     * entry is in the batch now out.
     */
    private final List<SightingData> m_sightingStore = new ArrayList<>();
    /**
     * One reused object for the single send; its state SENDING marks a single request as
     * outstanding.
     */
    private final SightingData m_sighting = new SightingData();
    /**
     * True while a batch from sendSightings is outstanding. A single sighting then waits in the
     * queue, so that each answer belongs to one request.
     */
    private boolean m_batchSending;
    private final Object m_sightingLock = new Object();
    private final Object m_notificationLock = new Object();
    /**
     * Read once at construction and sent with every notification request.
     */
    private final String m_registrationId = PorokelloService.getRegistrationId();

    /**
     * Starts at 9999, and GpsChecker resets it to the same value when fixes stop arriving.
     */
    private float m_lastAccuracy = 9999;
    private double m_lastLatitude = 65.397827;
    private double m_lastLongitude = 27.31409;

    private boolean m_isRunning;
    private boolean m_locationUpdated = false;
    /**
     * Area flags from the previous accurate fix, compared against the new ones so that the bell
     * and notification fire only on entry.
     */
    private boolean m_isInNotification = false;
    private boolean m_isInRiskArea = false;
    /**
     * Shared by both sign-in paths and never reset, so it caps retries for the whole life of the
     * engine.
     */
    private int m_signInAttempCount = 0;

    private int getQueueLength()
    {
        return 0;
    }

    public void increaseAlertCount()
    {

    }

    /**
     * Status text composed by the sighting callbacks; onRequestFailed sets a fallback only while
     * it is still null.
     */
    private String m_statusText;

    /**
     * Created in startEngine; instantiateNotification reads its channel id, so no alert
     * notification can be built before the engine starts.
     */
    private NotificationImpl m_notificationImpl = null;
    private AlarmBell m_alarmBell = new AlarmBell();
    /**
     * Collects the indices of the alerts entered; they are sent with the next notification request
     * and then cleared.
     */
    private AlertHistory m_alertHistory = new AlertHistory();

    /**
     * Order matters: the channel must exist before any alert is posted, and the observer is added
     * before updates are started.
     */
    public void startEngine()
    {
        m_isRunning = true;

        m_notificationImpl = new NotificationImpl("POROKELLO_ALERT_NTF",
                                            0,
                                            R.string.channel_name,
                                            R.string.channel_porokello_running_description,
                                            NotificationManager.IMPORTANCE_HIGH);

        m_notificationImpl.createNotificationChannel();
        Logger.log("START ENGINE");

        mFusedLocationController.addObserver(this);

        m_locationHandler = new Handler(Looper.getMainLooper());
        this.m_locationHandler.post(new LocationFetcher());

        // Uses the calling thread's looper, so startEngine must be called from a thread that has
        // one.
        m_gpsCheckHandler = new Handler(Looper.myLooper());
        // Runs once immediately; each run reposts itself 30 s later.
        m_gpsChecker.run(); // Run gps checker

        // The first fetch; every call schedules the next one on m_notificationsHandler, so one
        // chain keeps running.
        requestNotifications(); // Run notification fetcher
        m_mqttController.startMqtt();
    }

    /**
     * Checks mobile data first, then Wi-Fi. Any exception, for example a missing service, is
     * printed and yields false.
     */
    public boolean isOnline()
    {
        boolean online = false;

        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) (PoroApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                online = true;
            }
            else
            {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
                {
                    online = true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return online;
    }

    /**
     * Called for each user sighting. The result arrives through onRequestSucceed(RequestType) or
     * onRequestFailed with SEND_SIGHTING.
     */
    public void sendSighting()
    {
        Logger.log("Store sighting");

        synchronized (m_sightingLock)
        {
            // Only one single sighting is sent at a time. While it or a batch is out, further
            // sightings are queued with state NONE and go out later as a batch from sendSightings().
            if (m_sighting.getState() != SightingData.SightingState.SENDING && !m_batchSending)
            {
                // Uses the last stored position. Before the first fix this is the initial
                // coordinate pair, and later it may come from an inaccurate fix, since update
                // stores every position.
                m_sighting.setUnixTime(Utils.getUnixTime());
                m_sighting.setLatitude(m_lastLatitude);
                m_sighting.setLongitude(m_lastLongitude);
                m_sighting.setState(SightingData.SightingState.SENDING);
                m_sighting.setSightingDurationFlag(ServiceSettings.getSightningDurationFlag());

                // The duration flag is consumed by this send and reset, so the next sighting does
                // not repeat it. Queued sightings in the else branch never carry it.
                ServiceSettings.setsightningDurationFlag(0);

                SightingRequest sightingFetcher = new SightingRequest(this);
                sightingFetcher.createSighting(m_sighting);

            } else {
                // A fresh object for each queued sighting, because m_sighting is still in use by
                // the outstanding request.
                SightingData store = new SightingData();
                store.setUnixTime(Utils.getUnixTime());
                store.setLatitude(m_lastLatitude);
                store.setLongitude(m_lastLongitude);
                store.setState(SightingData.SightingState.NONE);
                m_sightingStore.add(store);
            }

        } // synchronized (m_sightingLock)

    }

    /**
     * Removes the pending scheduled fetch before fetching now. Without this, two fetch chains
     * would run in parallel, since requestNotifications posts a new one.
     */
    public void updateReqAlert() {

        if (m_notificationsHandler != null) m_notificationsHandler.removeCallbacks(m_notificationsFetcher);
        requestNotifications();
    }
    /**
     * Signs out, stops the fixes and timers, clears the notification set and removes the system
     * notification.
     */
    public void cancel()
    {
        m_isRunning = false;

        SignInRequest signInFetcher = new SignInRequest(this);
        signInFetcher.requestSignOut(ListenerInterface.RequestType.NONE);

        mFusedLocationController.deleteObserver(this);
        mFusedLocationController.stopReceivingUpdates();

        if (m_locationHandler != null)
            m_locationHandler.removeCallbacksAndMessages(null);

        if (m_expiryHandler != null)
            m_expiryHandler.removeCallbacksAndMessages(null);

        if (m_notificationsHandler != null)
            m_notificationsHandler.removeCallbacksAndMessages(null);

        // requestNotifications creates this handler in both of its branches, so after startEngine
        // this check passes and MQTT is stopped.
        if (m_notificationsHandler != null)
        {
            m_mqttController.stopMqtt();
        }

        // Every stored notification is printed and then the whole set is emptied under the lock.
        synchronized (m_notificationLock)
        {
            List<NotificationData> cancelledNotifications = new ArrayList<>();

            for (NotificationData notification : m_notifications)
            {
                Utils.printNotification(notification);
                cancelledNotifications.add(notification);
            }

            if (!cancelledNotifications.isEmpty())
            {
                m_notifications.removeAll(cancelledNotifications);
            }
        }

        cancelNotification(PoroApplication.getContext());


        // The watchdog is stopped last; otherwise its 30 s repost would keep it alive after
        // cancel.
        if (m_gpsCheckHandler != null)
        {
            m_gpsCheckHandler.removeCallbacks(m_gpsChecker);
        }
    }

    public boolean isRunning()
    {
        return m_isRunning;
    }

    /**
     * Posted by requestNotifications. Each run issues one request, and that call schedules the
     * next run.
     */
    private class NotificationsFetcher implements Runnable
    {
        @Override
        public void run()
        {
            requestNotifications();
        }
    }

    /**
     * Watchdog for fixes. update sets m_locationUpdated only for accurate fixes, and this clears
     * it. For example, an accurate fix before the run at 30 s clears the flag there; if none
     * follows before 60 s, the warning state is set and the accuracy is reset.
     */
    private class GpsChecker implements Runnable
    {
        @Override
        public void run()
        {
            Logger.log("GpsChecker::run");
            // Reposted before the check, so the 30 s cycle continues whatever the outcome.
            m_gpsCheckHandler.postDelayed(this, 30000);

            if (!m_locationUpdated)
            {
                Logger.log("Location not updated");
                PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_NOT_INITIALIZED);
                m_lastAccuracy = 9999;
            }
            else
            {
                m_locationUpdated = false;
            }
        }
    }

    /**
     * Scheduled by the notifications response about one second before an entry expires. It matches
     * entries by unique id, fires and cancels their pending intents, and drops them from the set.
     */
    private class NotificationExpiry implements Runnable
    {
        public int m_id;

        @Override
        public void run()
        {
            List<NotificationData> cancelledNotifications = new ArrayList<>();
            synchronized (m_notificationLock)
            {
                for (NotificationData notification : m_notifications)
                {
                    if (notification != null && notification.getUniqueId() == m_id)
                    {
                        Utils.printNotification(notification);
                        PendingIntent intent = notification.getPendingIntent();

                        if(intent != null)
                        {
                            try
                            {
                                // A CanceledException is only logged; cancel on the next step
                                // still runs.
                                intent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                Logger.log("Already canceled");
                            }
                            intent.cancel();
                        }

                        cancelledNotifications.add(notification);
                    }
                }
            } // synchronized (m_notificationLock)

            if (!cancelledNotifications.isEmpty())
            {
                m_notifications.removeAll(cancelledNotifications);
            }
        }
    }

    /**
     * Handles each fix from the fused controller: it stores the position, triggers an early fetch
     * when accuracy first becomes good, and for accurate fixes sets the warning state from the two
     * area checks.
     */
    @Override
    public void update(Observable obs, Object obj)
    {
        Logger.log("PorokelloEngine::update");

        // With a null fix the stored position and area flags are left unchanged.
        if(obj == null) {
            Logger.log("Location is null!");
            PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_NOT_INITIALIZED);
            return;
        }

        Location location = (Location) obj;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.getAccuracy();

        // The position is stored even for inaccurate fixes, so sendSighting always uses the latest
        // position.
        m_lastLatitude = latitude;
        m_lastLongitude = longitude;

        // Fires only on a crossing: for a threshold T, a previous accuracy above T and a new one
        // below T start a fetch now instead of waiting out the retry delay. Further good fixes
        // only update the value.
        if(m_lastAccuracy > Defaults.g_defAccuracyThreshold && accuracy < Defaults.g_defAccuracyThreshold)
        {
            m_lastAccuracy = accuracy;
            updateReqAlert();
        }
        else
        {
             m_lastAccuracy = accuracy;
        }

        // The strict comparison here differs from the <= in requestNotifications, so a fix exactly
        // at the threshold allows fetching but not the area checks.
        if (m_lastAccuracy < Defaults.g_defAccuracyThreshold)
        {
            m_locationUpdated = true;

            // A nonzero index names the alert; that index is what is recorded in m_alertHistory.
            int notifyIndex = m_alertStorage.pointInsideNotification(location);
            boolean isInNotification = (notifyIndex != 0);
            boolean isInRiskArea = (m_alertStorage.pointInsideRiskArea(location) != 0);

            // Four cases from the two area flags. The bell, the system notification and the
            // history entry happen only when a notification area is entered, that is, when
            // m_isInNotification was false before.
            if (!isInNotification && !isInRiskArea)
            {
                Logger.log("****EI HÄLYTYSTÄ ***");
                PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_IDLE);

                // Only a previous notification-area state leads to the cancel; staying idle does
                // nothing here.
                if (m_isInNotification)
                {
                    Logger.log("Poista notifikaatti");
                    NotificationManager notificationManager = (NotificationManager) PoroApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                }
            }
            else if (isInRiskArea && isInNotification)
            {
                Logger.log("*** HÄLYTYS PÄÄLLÄ (R & N) *****");
                PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_WARNING_ON);

                // Staying inside the area on later fixes does not replay the bell or repost the
                // notification.
                if (!m_isInNotification)
                {
                    m_alarmBell.playUserSetting();
                    Logger.log("Aseta notifikaatti");
                    NotificationManager notificationManager = (NotificationManager) PoroApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, instantiateNotification(PoroApplication.getContext()));
                    // Recorded so that the next request reports this alert as hit.
                    m_alertHistory.addAlert(notifyIndex);
                }
            }
            else if (isInRiskArea && !isInNotification)
            {
                Logger.log("*** RISKIALUEELLA *****");
                PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_RISK_ROAD_WARNING_ON);

                // Leaving a notification area removes its system notification here too.
                if (m_isInNotification)
                    cancelNotification(PoroApplication.getContext());
            }
            else if (!isInRiskArea && isInNotification)
            {
                PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_WARNING_ON);
                Logger.log("*** VAROITUKSESSA *****");

                if (!m_isInNotification)
                {
                    m_alarmBell.playUserSetting();
                    Logger.log("Aseta notifikaatti");
                    NotificationManager notificationManager = (NotificationManager) PoroApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, instantiateNotification(PoroApplication.getContext()));
                    m_alertHistory.addAlert(notifyIndex);
                }
            }

            // Saved after the branching so that the next accurate fix compares against this one.
            // Inaccurate or null fixes leave both flags unchanged.
            m_isInRiskArea = isInRiskArea;
            m_isInNotification = isInNotification;
        }
        else
        {
            // An inaccurate fix sets the not-initialized state.
            PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_NOT_INITIALIZED);
        }
    }

    /**
     * Posted to the main looper by startEngine so that updates are started from the main thread.
     */
    private class LocationFetcher implements Runnable
    {
        @Override
        public void run()
        {
            mFusedLocationController.startReceivingUpdates();
        }
    }

    /**
     * Removes the single alert notification; every post and cancel uses NOTIFICATION_ID, so only
     * one is ever shown.
     */
    public void cancelNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Builds the alert notification. Tapping it opens MainActivity and, through auto-cancel,
     * dismisses it.
     */
    private Notification instantiateNotification(Context context)
    {
        // The time of building, for example 14:05, is appended to the content text.
        String strDate = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

        Intent notificationIntent = new Intent(context, MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        final int id = AlarmBell.getUserSetting();
        //this will give you a Uri object to any sound or music file in /res/raw.
        final Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);

        // Needs m_notificationImpl from startEngine for the channel id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PoroApplication.getContext(), m_notificationImpl.getChannelId());
        notificationBuilder.setContentTitle(context.getText(R.string.info_text_notification_warning));
        notificationBuilder.setContentText(context.getText(R.string.info_text_notification_active) + " " + strDate);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_warning);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setLights(Color.WHITE, 1000, 1000);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return notificationBuilder.build();
    }

    @Override
    public void onRequestSucceed(ListenerInterface.RequestType requestType)
    {
        if (requestType == ListenerInterface.RequestType.SEND_SIGHTING)
        {
            Logger.log("SIGHTING OK!");
            // The HH:mm time is appended to the status text that is built below.
            String strDate = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

            synchronized (m_sightingLock)
            {
                // A success while the single sighting is not SENDING comes from a batch resend, so
                // the sightings it carried are dropped; those queued meanwhile stay.
                if (m_sighting.getState() == SightingData.SightingState.SENDING)
                {
                    m_sighting.setState(SightingData.SightingState.NONE);
                    m_statusText = PoroApplication.getContext().getText(R.string.info_text_sighting_sent_ok) + strDate + ", jonossa: ";
                }
                else
                {
                    m_batchSending = false;
                    removeSentSightings();
                    m_statusText = PoroApplication.getContext().getText(R.string.info_text_sighting_resent_ok) + strDate + ", jonossa: ";
                }
            }
        }
    }

    /**
     * Only a 401 is retried. Because the counter is shared with onRequestFailed, calls 1 to 3 sign
     * in again and call 4 or later stops, counted over both paths together.
     */
    @Override
    public void onSignInFailed(ListenerInterface.RequestType requestType, int responseCode)
    {
        Logger.log("onSignInFailed");
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            Logger.log("Authorizing");
            m_signInAttempCount++;
            // Handle sign in failure
            if (m_signInAttempCount > 3)
            {
                Logger.log("Too many failed signins!!!!");
                return;
            }

            SignInRequest signInFetcher = new SignInRequest(this);
            signInFetcher.requestSignIn(requestType);
        }
    }

    /**
     * After a sign-in for SEND_SIGHTING a notification fetch is made. Its response then sends the
     * queued sightings if nothing is outstanding.
     */
    @Override
    public void onSignInSucceed(ListenerInterface.RequestType requestType)
    {
        if (requestType == ListenerInterface.RequestType.SEND_SIGHTING)
        {
            updateReqAlert();
        }
    }

    /**
     * The early return applies only to REQUEST_NOTIFICATION while stopped; for other types
     * processing continues. It sends the queue first and then replaces the alert storage.
     */
    @Override
    public void onRequestSucceed(ListenerInterface.RequestType requestType, ArrayList<Alert> list)
    {
        if (requestType == ListenerInterface.RequestType.REQUEST_NOTIFICATION)
        {
            Logger.log("NOTIFICATIONS OK!");

            if (!m_isRunning)
                return;
        }

        synchronized (this.m_sightingLock)
        {
            // The queue is sent only when neither a single send nor a batch is out, so each answer
            // belongs to one request.
            if (m_sighting.getState() != SightingData.SightingState.SENDING && !m_batchSending)
            {
                if (m_sightingStore.size() > 0)
                {
                    Logger.log("Send pending sightings " + m_sightingStore.size());
                    sendSightings();
                }
            }
        }

        synchronized (this.m_notificationLock)
        {
            // Replaced under the notification lock so that it matches the other notification-state
            // changes.
            m_alertStorage.updateAlertStorage(list);
        }
    }

    /**
     * Merges the received notifications, drops expired ones, schedules expiry for new ones and
     * shows the update time in the UI.
     */
    @Override
    public void onRequestSucceed(ListenerInterface.RequestType requestType, List<NotificationData> notifications)
    {
        String strDate;
        if (requestType == ListenerInterface.RequestType.REQUEST_NOTIFICATION)
        {
            Logger.log("NOTIFICATIONS OK!");

            if (!m_isRunning)
                return;

            synchronized (m_sightingLock)
            {
                // As in the alert-list callback, queued sightings go out only while nothing else
                // is outstanding.
                if (m_sighting.getState() != SightingData.SightingState.SENDING && !m_batchSending)
                {
                    if (m_sightingStore.size() > 0)
                    {
                        Logger.log("Send pending sightings " + m_sightingStore.size());
                        sendSightings();
                    }
                }
            }

            synchronized (m_notificationLock)
            {
                m_notifications.addAll(notifications);

                List<NotificationData> cancelledNotifications = new ArrayList<>();

                for (NotificationData notification : m_notifications)
                {
                    // Expiry is held in UTC seconds and compared with the current UTC seconds.
                    if (Utils.toLong(notification.getExpires()) < Utils.getUtcSeconds())
                    {
                        PendingIntent intent = notification.getPendingIntent();

                        if (intent != null)
                        {
                            intent.cancel();
                        }

                        cancelledNotifications.add(notification);
                    }
                }

                if (!cancelledNotifications.isEmpty())
                {
                    m_notifications.removeAll(cancelledNotifications);
                }

                for (NotificationData notification : m_notifications)
                {
                    // alertSet marks entries already scheduled, so an entry received again in a
                    // later response gets no second timer.
                    if (!notification.getAlertSet())
                    {
                        // For example, an entry that expires 600 s from now gives a duration of
                        // 600000 ms, is posted at uptime plus 599000 ms, and is logged as 10 min.
                        long duration = (Utils.toLong(notification.getExpires()) - Utils.getUtcSeconds()) * 1000;

                        NotificationExpiry runnable = new NotificationExpiry();
                        runnable.m_id = notification.getUniqueId();

                        m_expiryHandler = new Handler(Looper.getMainLooper());
                        m_expiryHandler.postAtTime(runnable, SystemClock.uptimeMillis() + duration - 1000);
                        Logger.log("ID: " + notification.getUniqueId() + " expires in " + duration / 1000 / 60 + " min");
                        notification.setAlertSet(true);
                    }
                }
            } // synchronized (m_notificationLock)

            strDate = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            PorokelloService.updateTextToUi(ViewActionBroadcast.UpdateInfo, 0,
                    PoroApplication.getContext().getText(R.string.info_text_notifications_updated) + strDate);
        }
    }

    @Override
    public void onRequestFailed(ListenerInterface.RequestType requestType, int responseCode)
    {
        String strDate = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

        Logger.log("PorokelloEngine::onRequestFailed");

        // Each 401 triggers a new sign-in for the same request type. At most three are made over
        // the engine's lifetime, because the counter is only ever incremented. Execution continues
        // into the sighting handling below, also once the sign-ins have run out.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            Logger.log("Authorizing");
            m_signInAttempCount++;
            // Handle sign in failure
            if (m_signInAttempCount > 3)
            {
                Logger.log("Too many failed signins!!!!");
            }
            else
            {
                SignInRequest signInFetcher = new SignInRequest(this);
                signInFetcher.requestSignIn(requestType);
            }
        }

        // Sighting failures are told apart by m_sighting's state: SENDING means the single send
        // failed; otherwise a batch failed.
        if (ListenerInterface.RequestType.SEND_SIGHTING == requestType)
        {
            Logger.log("SIGHTING *NOT* OK, code: " + responseCode + (isOnline() ? ", online, " : ", OFFLINE!"));
            synchronized (m_sightingLock)
            {
                if (m_sighting.getState() == SightingData.SightingState.SENDING)
                {
                    // A status of 400 or more, or 0, keeps a copy for retry as WAITING_RETRY. Any
                    // other code, for example 302, drops the sighting.
                    if (responseCode >= 400 || responseCode == 0)
                    {
                        Logger.log("Store sighting for resend");
                        SightingData store = new SightingData(m_sighting);
                        store.setState(SightingData.SightingState.WAITING_RETRY);
                        m_sightingStore.add(store);
                        m_sighting.setState(SightingData.SightingState.NONE);
                    }
                    else
                    {
                        Logger.log("Clear sighting");
                        m_sighting.setState(SightingData.SightingState.NONE);
                    }
                }
                else
                {
                    // A failed batch with a status of 400 or more discards the sightings it carried,
                    // and those are not retried.
                    m_batchSending = false;
                    if (responseCode >= 400)
                    {
                        Logger.log("Clear stored sightings");
                        removeSentSightings();
                    }
                }

                // The status code is shown only when offline; the online text leaves it out.
                PorokelloService.updateLogTextToUi("Sighting send failed at " + strDate + (isOnline() ? ", online, " : ", OFFLINE, error: " + responseCode), PorokelloService.LogRow.LOWER_ROW);

                if (m_statusText == null)
                {
                    m_statusText = "Jonossa: ";
                }
            }

            if (!m_isRunning)
                return;
        }
        else if (requestType == ListenerInterface.RequestType.REQUEST_NOTIFICATION)
        {
            // A failed fetch is only logged; the chain of fetches goes on because
            // requestNotifications already posted the next run.
            Logger.log("NOTIFICATION *NOT* OK" + (isOnline() ? ", online, " : ", OFFLINE!"));
            PorokelloService.updateLogTextToUi("Notification fetch failed at " + strDate + (isOnline() ? ", online, " : ", OFFLINE, error: " + responseCode), PorokelloService.LogRow.LOWER_ROW);
        }
    }

    /**
     * Both callers hold m_sightingLock. Every queued entry, including WAITING_RETRY ones, is
     * marked SENDING, and entries queued later stay NONE, so removeSentSightings keeps them.
     */
    private void sendSightings()
    {
        Logger.log("Store sighting");
        for (SightingData store : m_sightingStore)
        {
            store.setState(SightingData.SightingState.SENDING);
        }

        m_batchSending = true;
        SightingRequest sightingFetcher = new SightingRequest(this);
        sightingFetcher.createSighting(m_sightingStore);
    }

    /**
     * The caller must hold m_sightingLock. Drops the queued entries that the last batch carried.
     */
    private void removeSentSightings()
    {
        for (Iterator<SightingData> it = m_sightingStore.iterator(); it.hasNext(); )
        {
            if (it.next().getState() == SightingData.SightingState.SENDING)
                it.remove();
        }
    }

    /**
     * Fetches when accuracy is good enough; otherwise it only retries. Either way it schedules its
     * next run. The reading interval is in minutes and the retry interval in seconds: 5 gives
     * 300000 ms, and a retry of 30 gives 30000 ms.
     */
    private void requestNotifications()
    {
        String strDate = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

        if (m_lastAccuracy <= Defaults.g_defAccuracyThreshold)
        {
            Logger.log("Last accuracy: " + m_lastAccuracy + " m, request notifications");
            PorokelloService.updateLogTextToUi("Accuracy:" + m_lastAccuracy + "m, request at " + strDate + ", interval:" + ServiceSettings.getReadingInterval() + "m", PorokelloService.LogRow.LOWER_ROW);

            // The ids of the alerts entered are sent with this request and then cleared, so each
            // hit is reported once.
            new NotificationRequest(this).requestNotifications(m_registrationId, m_lastLatitude, m_lastLongitude, m_alertHistory.getHitAlertIds());
            m_alertHistory.clearHitAlerts();

            // Created lazily on the main looper and then reused, so updateReqAlert and cancel can
            // remove callbacks from the same handler.
            if (m_notificationsHandler == null)
                m_notificationsHandler = new Handler(Looper.getMainLooper());

            m_notificationsHandler.postDelayed(m_notificationsFetcher, ServiceSettings.getReadingInterval() * 60 * 1000L);
        }
        else
        {
            Logger.log("Last accuracy: " + m_lastAccuracy + " m, not accurate, wait " + ServiceSettings.getRetryReadingInterval() + " s and retry");
            PorokelloService.updateLogTextToUi("Accuracy: " + m_lastAccuracy + " m, waiting " + ServiceSettings.getRetryReadingInterval() + " s", PorokelloService.LogRow.LOWER_ROW);

            if (m_notificationsHandler == null)
                m_notificationsHandler = new Handler(Looper.getMainLooper());

            m_notificationsHandler.postDelayed(m_notificationsFetcher, ServiceSettings.getRetryReadingInterval() * 1000L);
        }
    }
}
