/*
 * Posts a status-bar notification for a pushed message and plays the default notification sound,
 * each gated by its own preference, which counts as on when unset. generateNotification checks
 * "pushalert", then posts the notification under an ID kept in a private preferences file and
 * calls playNotificationSound. That method checks "pushsound" separately, so with alerts off only
 * the sound can still play.
 */
package com.solberen.android.easyapp.base.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.solberen.android.easyapp.R;

public class LauncherUtils {

    public static void generateNotification(Context context, String message, String contentTitle, PendingIntent contentIntent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showPushAlerts = prefs.getBoolean("pushalert", true);

        if (showPushAlerts) {

            int icon = R.drawable.status_icon;
            long when = System.currentTimeMillis();

            //initialize new Notification object with our params
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
            notBuilder.setSmallIcon(icon);
            notBuilder.setContentTitle(contentTitle);
            notBuilder.setWhen(when);
            notBuilder.setContentText(message);
            notBuilder.setContentIntent(contentIntent);
            // Auto-cancel removes the notification once the user taps it and contentIntent fires.
            notBuilder.setAutoCancel(true);

            //get index of current notification
            SharedPreferences gcmPrefs = context.getSharedPreferences("SOLBEREN_gcm_prefs", Context.MODE_PRIVATE);
            // The stored ID starts at 0. A notification posted under an ID that is still shown
            // replaces it.
            int ID = gcmPrefs.getInt("notificationID", 0);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(ID, notBuilder.build());

            playNotificationSound(context);

            //update index for the next notification
            SharedPreferences.Editor gcmEditor = gcmPrefs.edit();
            // IDs wrap modulo 32, so after ID 31 the next stored value is 0, and the 33rd
            // notification replaces the first if it is still shown.
            gcmEditor.putInt("notificationID", (ID + 1) % 32);
            gcmEditor.commit();

        } else {

            // With push alerts off, the sound still plays, subject only to the pushsound setting.
            playNotificationSound(context);
        }
    }

    public static void playNotificationSound(Context context){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = settings.getBoolean("pushsound", true);

        if (enabled) {

            // plays default notification ring tone if push sound is enabled
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Both the URI and the ringtone are null-checked, so nothing plays rather than
            // failing.
            if(notification != null) {
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                if(r != null) {
                    r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    r.play();
                }
            }
        }
    }
}
