/*
 * An Android service that runs a PorokelloEngine in the foreground and relays warning-lamp state
 * to the UI by broadcast. A static reference set in onCreate and cleared in onDestroy lets
 * receivers and other classes reach the running instance through static methods, and while it is
 * null viewAction sends no UI broadcast. initialize must be called after creation: it loads or
 * creates the persisted UUID and creates the notification channel, then tryStartEngine starts the
 * engine, takes a partial wake lock and moves the service to the foreground. onDestroy undoes this
 * by leaving the foreground, releasing the wake lock and cancelling the engine, and bound
 * components reach the instance through LocalBinder.
 */
package com.dorrovio.porokello.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.activity.MainActivity;
import com.dorrovio.porokello.activity.broadcast.ViewActionBroadcast;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Utils;

import java.util.UUID;

public class PorokelloService extends Service{

    String msg = "POROKELLO: ";

    /**
     * Used by both startForeground and the later notify call, so the second post replaces the
     * running notification instead of adding another.
     */
    private static final int POROKELLO_ID = 1;

    // this object can be accessed statically from other classes
    private static PorokelloService m_this = null;

    /**
     * Non-Restricted anonymous ID i.e. UUID
     */
    private static String m_anonymId = "0";

    // for storing messages per text view
    private final SparseArray<String> m_textCache = new SparseArray<>();
    /**
     * Keyed by the same text-view indicator as m_textCache; cacheMessage writes both maps together
     * so each cached index has a text and a color.
     */
    private final SparseArray<Integer> m_colorCache = new SparseArray<>();

    // notification manager
    private NotificationManager m_notificationManager;

    /**
     * Stays uninitialized until updateUiWarningLight stores a state, so getAlertStatus reports the
     * initializing status before then.
     */
    private WarningState m_warningState = WarningState.WARNING_STATE_NOT_INITIALIZED;

    /**
     * The same binder object is handed to every client in onBind.
     */
    IBinder m_Binder = new LocalBinder();

    // Wake lock keeps the CPU running while the screen is locked.
    private PowerManager.WakeLock m_wakeLock;

    // Engine
    private PorokelloEngine m_engine;

    // Notification channel helper
    private NotificationImpl m_notificationImpl = null;

    //Service notification
    private NotificationCompat.Builder m_notifyBuilder;

    //Warning lamp states
    public enum WarningState {
        WARNING_STATE_NOT_INITIALIZED,
        WARNING_STATE_IDLE,
        WARNING_STATE_WARNING_ON,
        WARNING_STATE_RISK_ROAD_WARNING_ON
    }

    //Rows on the indicator box
    public enum LogRow {
        UPPER_ROW, LOWER_ROW
    }

    @Override
    public void onCreate(){
        super.onCreate();

        Logger.log("ONCREATE");

        // Published here so the static methods called from receivers can find this instance; until
        // then they broadcast nothing.
        m_this = this;
    }

    @Override
    public void onDestroy() {

        Logger.log("ONDESTROY");

        // Passing true also removes the running notification posted under POROKELLO_ID.
        stopForeground(true);

        releaseWakeLock();

        deleteEngine();

        // Once cleared, viewAction and updateUiWarningLight stop broadcasting and storing state
        // for this destroyed instance.
        m_this = null;

        super.onDestroy();
    }

    /**
     * onLowMemory
     *
     * If device happen to run low on memory onLowMemory() gets called.
     * just log warning line for the sake of debugging.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Logger.warn("ONLOWMEMORY: device running low on memory, app might get killed");
    }

    @Override
    public int onStartCommand(Intent a_intent, int flags, int a_startId) {

        super.onCreate();

        Logger.log("ONSTARTCOMMAND, a_intent: " + a_intent + ", a_startId: "
                + a_startId);

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Logger.log("BIND SERVICE");
        return m_Binder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {

        Logger.log("UNBIND SERVICE");

        super.unbindService(conn);
    }

    @Override
    public boolean stopService(Intent name) {

        Logger.log("STOP SERVICE");

        return super.stopService(name);
    }

    /**
     * Maps the stored state to the UI status constant and broadcasts it, so a view can ask for the
     * current lamp; for example WARNING_STATE_RISK_ROAD_WARNING_ON yields UiAlertStatusRiskAlert,
     * and NOT_INITIALIZED falls to UiAlertStatusInitializing.
     */
    public void getAlertStatus(){
        int statusTarget;

        if(this.m_warningState == WarningState.WARNING_STATE_IDLE){
            statusTarget = ViewActionBroadcast.UiAlertStatusIdle;
        }else if(this.m_warningState == WarningState.WARNING_STATE_WARNING_ON){
            statusTarget = ViewActionBroadcast.UiAlertStatusAlert;
        }else if(this.m_warningState == WarningState.WARNING_STATE_RISK_ROAD_WARNING_ON){
            statusTarget = ViewActionBroadcast.UiAlertStatusRiskAlert;
        }else{
            statusTarget = ViewActionBroadcast.UiAlertStatusInitializing;
        }
        Logger.log("getAlertStatus: " + Integer.toString(statusTarget));
        viewAction(ViewActionBroadcast.UpdateView, statusTarget, 0, null);

    }

    /**
     * getInstance
     *
     * Service this object can be accessed statically
     */
    public static PorokelloService getInstance() {

        return m_this;
    }

    public static String getAnonymId() {

        return m_anonymId;
    }

    public static String getRegistrationId() {

        Utils.getUtcSeconds();

        // The result is "10" followed by Utils.sha256 of the anonymous ID; before initialize runs
        // that ID is still "0", so every caller gets the same value until then.
        return "10" + Utils.sha256(getAnonymId());

    }

    public static String getAppId(){
        // The input is a fixed string, so every call returns the same hash.
        return Utils.sha256("APP_ID_SALT_PLACEHOLDER");
    }

    /**
     * initialize
     */
    public void initialize()
    {
        Logger.log("PorokelloService::initialize");

        // Replaces the initial "0" with the persisted UUID, so IDs derived afterwards stay stable
        // across restarts.
        m_anonymId = get_UniqueId(PoroApplication.getContext());

        // Fetched once and kept, so repeated initialize calls reuse the same manager.
        if(m_notificationManager == null) {
            m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        // The channel must exist before tryStartEngine builds the foreground notification, because
        // instantiateNotification reads its channel ID from m_notificationImpl.
        m_notificationImpl = new NotificationImpl("POROKELLO_RUNNING_NTF", 0, R.string.channel_porokello_running, R.string.channel_porokello_running_description, NotificationManager.IMPORTANCE_LOW);
        m_notificationImpl.createNotificationChannel();

        tryStartEngine();
    }

    /*
     * Generate and return a 36 character length unique ID. If this has been
     * called before simply return old one.
     */
    public static synchronized String get_UniqueId(Context context){

        // Synchronized on the class, so two first-time callers cannot both generate and store
        // different UUIDs.
        SharedPreferences prefs = context.getSharedPreferences("PREF_UNIQUE_ID", 0);

        String uniqueString = prefs.getString("PREF_UNIQUE_ID", null);

        // Only on the first run is a random 36-character UUID created; commit writes it
        // synchronously, so later calls read back the same string.
        if(uniqueString == null){
            uniqueString = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_UNIQUE_ID", uniqueString);
            editor.commit();
        }

        return uniqueString;
    }

    /***********************************************************************
     * use this method to change logo/warning light color on the home screen
     *************************************************************************/
    public static void setWarningStatus(WarningState a_warningState) {

        Logger.log("PorokelloService::setWarningStatus, " + a_warningState);

        //if there is no change in warning status, don't do 'unnecessary' UI refresh
        if (m_this != null && m_this.m_warningState == a_warningState) {
            // This early return only happens when the service exists; with no instance the call
            // falls through to updateUiWarningLight, which then stores and broadcasts nothing.
            Logger.log("No change");
            return;
        }

        updateUiWarningLight(a_warningState);
    }

    public static void updateUiWarningLight(WarningState a_warningState) {

        //Default: not initialized
        int viewActionValue = ViewActionBroadcast.UiAlertStatusInitializing;

        // Without a live service, or with NOT_INITIALIZED, the value stays
        // UiAlertStatusInitializing.
        if (m_this != null && a_warningState != WarningState.WARNING_STATE_NOT_INITIALIZED) {
            if (a_warningState == WarningState.WARNING_STATE_IDLE) {
                viewActionValue = ViewActionBroadcast.UiAlertStatusIdle;
            }
            else if (a_warningState == WarningState.WARNING_STATE_RISK_ROAD_WARNING_ON) {
                viewActionValue = ViewActionBroadcast.UiAlertStatusRiskAlert;
            }
            else if (a_warningState == WarningState.WARNING_STATE_WARNING_ON) {
                viewActionValue = ViewActionBroadcast.UiAlertStatusAlert;
            }
        }

        // The state is kept only on a live instance; without one the new state is not remembered.
        if (m_this != null) {
            m_this.m_warningState = a_warningState;
        }

        // The target carries the status constant and the value is always 0.
        viewAction(ViewActionBroadcast.UpdateView, viewActionValue, 0, null);


    }

    public static void sendToastToUi(String a_data) {
    }

    public static void updateTextToUi(int a_textViewIndicator, int a_textColor ,String a_newText) {
        Logger.log("PorokelloService::updateTextToUi");

    }

    public static void updateLogTextToUi(String a_newText, LogRow a_logRow) {

    }

    /**
     * Send send UiAction command/message.
     */
    private static void viewAction(int a_action, int a_target, int a_value, String a_newText){
        Logger.log("PorokelloService::viewAction");

        // execute only after the service is up
        if (m_this == null) return;
        // The action and category set below must match the receiver's intent filter, or the
        // broadcast is not delivered to it.
        Intent intent = new Intent();
        //Filter used by broadcast receiver
        intent.setAction(Defaults.INTENT_VIEW_ACTION);
        intent.addCategory(Defaults.INTENT_VIEW_ACTION_CATEGORY);
        //Parameters
        intent.putExtra(Defaults.INTENT_VIEW_ACTION_ACTION, a_action);
        intent.putExtra(Defaults.INTENT_VIEW_ACTION_TARGET, a_target);
        intent.putExtra(Defaults.INTENT_VIEW_ACTION_VALUE, a_value);
        // The text extra is added only when Utils.isEmpty reports non-empty text, so receivers
        // must handle it being absent.
        if (Utils.isEmpty(a_newText) == false) {
            intent.putExtra(Defaults.INTENT_VIEW_ACTION_TEXT, a_newText);
        }

        // broadcast to receivers holding the IPC permission
        PoroApplication.getContext().sendBroadcast(intent, Defaults.INTENT_PERMISSION);
    }

    /**
     * Store message to cache.
     */
    private void cacheMessage(int a_textViewIndicator, int a_color, String a_newText) {

        // put replaces any earlier entry for the same indicator, so only the latest text and color
        // per view are kept.
        m_textCache.put(a_textViewIndicator, a_newText);
        m_colorCache.put(a_textViewIndicator, a_color);
    }

    private void tryStartEngine() {

        boolean running = false;

        Logger.log("Try starting engine..");

        // Does nothing when the service has not been created.
        if (m_this == null) {
            return;
        }

        // When the engine already runs, nothing is repeated; the wake lock and notification are
        // set up only on an actual start.
        if (m_engine != null) {
            if (m_engine.isRunning()) {
                running = true;
            }
        }

        if (!running) {

            Logger.log("Create engine");

            // An existing engine that has stopped is restarted in place rather than replaced.
            if(m_engine == null)
                m_engine = new PorokelloEngine();

            Logger.log("Start engine");

            m_engine.startEngine();

            // The wake lock and foreground notification follow startEngine, so both are held only
            // once the engine has been started.
            setWakeLock();

            setSystemNotification();
        }
    }

    private void deleteEngine() {

        Logger.log("Delete engine, m_engine: " + m_engine);

        // cancel and then drop the reference, so later sendSighting and pushReceived calls become
        // no-ops and tryStartEngine would build a new engine.
        if (m_engine != null) {
            m_engine.cancel();
            m_engine = null;
        }
    }

    /**
     * sets up a service notification.
     * The notification is needed because the OS wont allow to run service in background without notification.
     */
    private void setSystemNotification(){
        // instantiateNotification also stores m_notifyBuilder, which the check below relies on;
        // the second notify re-posts under the same ID with the running text.
        startForeground(POROKELLO_ID,instantiateNotification());

        if(m_notifyBuilder != null && m_notificationManager != null){
            m_notifyBuilder.setContentText(PoroApplication.getContext().getText(R.string.service_notification_running));
            m_notificationManager.notify(POROKELLO_ID, m_notifyBuilder.build());
        }

    }

    private Notification instantiateNotification(){

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

            // Requires initialize to have set m_notificationImpl first, since its channel ID is
            // read here.
            m_notifyBuilder = new NotificationCompat.Builder(getApplicationContext(), m_notificationImpl.getChannelId())
            .setContentTitle(getText(R.string.app_name))
            .setContentText(getApplicationContext().getText(R.string.service_notification_running))
            .setSmallIcon(R.drawable.sb_pk_on)
            .setContentIntent(pendingIntent);


        return m_notifyBuilder.build();


    }


    /**
     * Hands a sighting tap to the engine; a tap before the engine exists is dropped.
     */
    public void sendSighting() {

        if (m_engine != null) {
            m_engine.sendSighting();
        }
    }

    /**
     * pushReceived
     * 
     * Push notification has arrived.
     * 
     */
    public void pushReceived() {

        Logger.log("Received updateAlert");

        // A push that arrives before the engine exists, or after deleteEngine, is ignored.
        if (m_engine != null) {
            m_engine.updateReqAlert();
        }
    }

    /**
     * setWakeLock
     *
     * Simply setting a wake lock with PowerManager.
     *
     */
    private void setWakeLock() {

        // Created lazily once, tagged with the class name; the isHeld check keeps it at a single
        // acquire, which has no timeout and lasts until releaseWakeLock.
        if (m_wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            m_wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }

        if (m_wakeLock.isHeld() == false) {
            m_wakeLock.acquire();
        }
    }

    /**
     * releaseWakeLock
     */
    private void releaseWakeLock() {

        // Also works when setWakeLock never ran or the lock is already released, so onDestroy can
        // call it unconditionally.
        if (m_wakeLock != null) {
            if (m_wakeLock.isHeld()) {
                m_wakeLock.release();
            }
        }
    }

    /**
     * LocalBinder
     *
     * U.I component uses this to get binder forservice
     */

    public class LocalBinder extends Binder {

        /**
         * Returns the outer service object itself, so a client bound in the same process calls its
         * methods directly.
         */
        public PorokelloService getServerInstance() {

            return PorokelloService.this;
        }
    }
}
