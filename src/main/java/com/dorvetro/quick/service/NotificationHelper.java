/*
 * Builds the ongoing notification for the foreground service, creating its low-importance channel
 * first on Android O and later. The channel id is fixed, so repeated calls reuse the one channel
 * while each call returns a new Notification.
 */
package com.dorvetro.quick.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorvetro.quick.R;

/**
 * Builds the notification that keeps ScreenCaptureService in the foreground.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "Quick foreground chanel";

    public Notification notification(Context context) {
        // From Android O a notification needs a channel; creating an existing one changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's user-visible name is the app name; the id constant identifies it only
            // internally.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // setOngoing keeps the user from swiping the notification away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.title))
                .setSmallIcon(R.drawable.ic_remove_red_eye_white_24dp)
                .setOngoing(true)
                .build();
    }
}
