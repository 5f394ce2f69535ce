/*
 * Hands out notification builders for two fixed channels. getNotificationBuild picks the channel
 * by name, creates it on Android 8.0 and later, then returns a builder preset only with title and
 * text, leaving everything else to the caller. Below 8.0 channels do not exist, so a plain builder
 * is returned. The system NotificationManager is fetched lazily and cached in manager.
 */
package com.vallerex.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtils extends ContextWrapper {
    public NotificationManager manager;
    public static final String PRIMARY_CHANNEL = "channel_1";
    public static final String PRIMARY_NAME = "解码SDK运行";
    public static final String SECONDARY_CHANNEL = "chanel_2";
    public static final String SECONDARY_NAME = "消息通知";

    public NotificationUtils(Context base) {
        super(base);
    }
    /**
     * Both channels use high importance with vibration and sound off and lights on; the primary
     * channel carries the ongoing SDK status notice.
     */
    private void createPrimaryNotificationChannel(){
        NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL,PRIMARY_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setSound(null,null);
        getManager().createNotificationChannel(notificationChannel);
    }
    private void createSecondaryNotificationChannel(){
        NotificationChannel notificationChannel = new NotificationChannel(SECONDARY_CHANNEL,SECONDARY_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setSound(null,null);
        getManager().createNotificationChannel(notificationChannel);
    }
    /**
     * Cached on first use, so the channel creation repeated on every build call reuses one
     * manager.
     */
    private NotificationManager getManager() {
        if (manager == null){
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
    private NotificationCompat.Builder getNotification25(String title,String content){
        return new NotificationCompat.Builder(getApplicationContext()).
                setContentTitle(title).
                setContentText(content).setAutoCancel(true);
    }
    /**
     * Auto-cancel is off so that tapping does not dismiss the running notice; only the default
     * lights are requested, matching the silent channel.
     */
    private NotificationCompat.Builder getSDKRunningNotification(String title, String content){
        return new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL).
                setContentTitle(title).
                setContentText(content).setAutoCancel(false)
                .setChannelId(PRIMARY_CHANNEL)
                .setOnlyAlertOnce(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);
    }
    private NotificationCompat.Builder getSecondaryNotification(String title,String content){
        return new NotificationCompat.Builder(getApplicationContext(), SECONDARY_CHANNEL).
                setContentTitle(title).
                setContentText(content).setAutoCancel(true);
    }
    /**
     * The channel match ignores case, so "CHANNEL_1" selects the primary channel; any other value,
     * null included, falls to the secondary. The channel is created before the builder on every
     * call because on 8.0+ a notification for an unregistered channel is not shown. Below 8.0 the
     * argument is ignored.
     */
    public NotificationCompat.Builder getNotificationBuild(String title, String content, String channel){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (PRIMARY_CHANNEL.equalsIgnoreCase(channel)){
                createPrimaryNotificationChannel();
                return getSDKRunningNotification(title,content);
            }else {
                createSecondaryNotificationChannel();
                return getSecondaryNotification(title,content);
            }
        }else{
            return getNotification25(title,content);
        }
    }
}
