/*
 * Handles proximity-alert broadcasts and tracks the alert IDs currently entered, so one alert
 * notification stays up while any of them is active. An entering intent posts the notification
 * only when the set was empty, adds the ID and sets the service's lamp to WARNING_ON. An exit
 * removes the ID, and once the set is empty it cancels the notification and returns the lamp to
 * IDLE. Every call also bumps the entry or exit counter and sends a summary to the upper log row;
 * the set and counters live in this receiver object.
 */
package com.dorrovio.porokello.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.dorrovio.porokello.AlarmBell;
import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.R;
import com.dorrovio.porokello.activity.MainActivity;
import com.dorrovio.porokello.activity.broadcast.ViewActionBroadcast;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ProximityAlertReceiver extends BroadcastReceiver {

    private int m_alertCountEntering;
    private int m_alertCountExiting;

    private static final String m_enteringKey = "entering";

    /**
     * IDs entered and not yet exited; a repeated enter for the same ID is stored once.
     */
    private final Set<Integer> m_uniqueIds = new HashSet<>();

    private static final int NOTIFICATION_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as an exit, and a missing ID reads as 0.
        boolean entering = intent.getBooleanExtra(m_enteringKey, false);

        Integer uniqueId = intent.getIntExtra(Defaults.INTENT_UNIQUE_ID, 0);

        String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(entering) {
            // Example: enter 5 posts the notification, enter 7 adds without posting, exit 5 leaves
            // {7} and only logs, and exit 7 empties the set, cancels the notification and sets
            // IDLE.
            if(m_uniqueIds.isEmpty()){
                notificationManager.notify(NOTIFICATION_ID, instantiateNotification(context));
            }
            m_uniqueIds.add(uniqueId);
            String enterTime = context.getText(R.string.info_text_notification_active) + currentTime;
            PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_WARNING_ON);

            //text view 100, highlight color
            PorokelloService.updateTextToUi(ViewActionBroadcast.UpdateWarning, Color.parseColor("#E61876"), enterTime);
        }else {
            // An exit for an ID never entered still cancels the notification and sets IDLE if the
            // set is empty.
            m_uniqueIds.remove(uniqueId);
            if(m_uniqueIds.isEmpty()){
                notificationManager.cancel(NOTIFICATION_ID);
                String exitTime = context.getText(R.string.info_text_notification_inactive) + currentTime;
                PorokelloService.setWarningStatus(PorokelloService.WarningState.WARNING_STATE_IDLE);
                PorokelloService.updateTextToUi(ViewActionBroadcast.UpdateWarning, Color.BLACK,exitTime);
            } else {
                Logger.log("Alert id: " + uniqueId + " exited");
            }
        }


        if (entering) {
            // The counters count every intent, repeats included, while Active is the set size
            // after this update.
            m_alertCountEntering++;
            Logger.log("PROX. ALERT RECEIVED: entering alert! ID = " + uniqueId);

            PorokelloService.updateLogTextToUi("ENTER prox.alert" + " Enter:" + m_alertCountEntering + " Exit:" +
                    m_alertCountExiting + " Active:" + m_uniqueIds.size(), PorokelloService.LogRow.UPPER_ROW);
        } else {
            m_alertCountExiting++;
            Logger.log("PROX. ALERT RECEIVED: exiting alert! ID = " + uniqueId );
            PorokelloService.updateLogTextToUi("EXIT prox.alert" + " Enter:" + m_alertCountEntering + " Exit:" +
                    m_alertCountExiting + " Active:" + m_uniqueIds.size(), PorokelloService.LogRow.UPPER_ROW);
        }
    }

    /**Cancels the notification and clears the Set**/
    public void cancel(Context context){
        // Only the set and the notification are reset; the counters and the service's warning
        // state are left unchanged.
        m_uniqueIds.clear();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private Notification instantiateNotification(Context context){

        String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // A space plus the HH:mm time, appended to the active text, for example " 14:05".
        String notificationText = " " + currentTime;
        Intent resultIntent = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        // The integer from AlarmBell is placed as the path segment of an android.resource URI
        // under this package.
        int userSetting = AlarmBell.getUserSetting();

        String pkg = context.getPackageName();

        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + pkg + "/" + userSetting);

        // setAutoCancel dismisses the notification on tap; cancelling it later on exit then has
        // nothing to remove.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PoroApplication.getContext())
                .setContentTitle(context.getText(R.string.info_text_notification_warning))
                .setContentText(context.getText(R.string.info_text_notification_active) + notificationText)
                .setSmallIcon(R.drawable.sb_pk_alert)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSound(sound)
                .setLights(Color.WHITE, 1000, 1000)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        return mBuilder.getNotification();
    }

}
