package com.dorrovio.porokello.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.dorrovio.porokello.PoroApplication;

/**
 * This class handles the creation of notification channels
 * Note that channels should not be modified afterwards
 * To change name / sound etc a new channel should be created and the old one should be deleted
 */
public class NotificationImpl
{
    private String m_channelId = "";
    private int m_nameId = 0;
    private int m_descriptionId = 0;
    private int m_importance = NotificationManager.IMPORTANCE_HIGH;
    private int m_soundId = 0;

    /**
     * The constructor
     * @param soundId -> raw resource for the sound
     * @param channelId -> channelId
     * @param nameId -> string resource id
     * @param descId -> string resource id
     * @param importance -> one of the IMPORTANCE values
     */
    public NotificationImpl(String channelId,
                            int soundId,
                            int nameId,
                            int descId,
                            int importance)
    {
        // importance is one of the NotificationManager IMPORTANCE values, and a soundId of 0 means
        // the channel has no sound.
        this.m_channelId = channelId;
        this.m_soundId = soundId;
        this.m_nameId = nameId;
        this.m_descriptionId = descId;
        this.m_importance = importance;
    }

    /**
     * Creates a notification channel
     */
    public void createNotificationChannel()
    {
        // Notification channels exist only from API 26, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Context context = PoroApplication.getContext();
            CharSequence name = context.getString(this.m_nameId);
            String description = context.getString(this.m_descriptionId);
            NotificationChannel nc = new NotificationChannel(this.m_channelId, name, this.m_importance);
            nc.setDescription(description);

            // With soundId 0 the channel is made explicitly silent instead of falling back to the
            // default notification sound.
            if(this.m_soundId != 0)
            {
                String uri = ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" +
                        context.getPackageName() +
                        "/" +
                        this.m_soundId;

                // The sonification and notification usage attributes make the sound play as a
                // notification.
                AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                nc.setSound(Uri.parse(uri), audioAttributes.build());
            }
            else
            {
                nc.setSound(null, null);
            }

            // Do not show # of unread notifications
            nc.setShowBadge(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(nc);
        }
    }

    public String getChannelId()
    {
        return this.m_channelId;
    }
}
