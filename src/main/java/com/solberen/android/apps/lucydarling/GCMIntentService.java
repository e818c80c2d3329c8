/*
 * Turns GCM callbacks into app actions. A push message becomes a notification whose tap starts the
 * splash activity, with the message's module type and id packed in a bundle. Registration sends
 * the new id to the server through the notification manager and then broadcasts an event.
 * Unregistration only broadcasts, and errors are only logged.
 */
package com.solberen.android.apps.lucydarling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solberen.android.easyapp.EAConstants;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EASplashActivity;
import com.solberen.android.easyapp.base.gcm.LauncherUtils;
import com.solberen.android.easyapp.base.managers.EANotificationManager;

/**
 * Handles what GCM delivers: a push message becomes a notification that starts the app on the
 * message's module ("msg_widgettype") and item ("msg_widgetid"); registration changes are sent to
 * the API proxy and broadcast to the Settings screen.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        EANotificationManager.registerWithSolberenServer(context, registrationId);
        // setPackage limits the broadcast to receivers inside this app, and the server call is
        // made before it.
        context.sendBroadcast(new Intent("EA_GCM_REGISTER_EVENT").setPackage(context.getPackageName()));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        context.sendBroadcast(new Intent("EA_GCM_UNREGISTER_EVENT").setPackage(context.getPackageName()));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Only these two keys are copied into the bundle, so the push's other extras do not reach
        // the activity.
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString("msg_widgettype", intent.getStringExtra("msg_widgettype"));
        notificationBundle.putString("msg_widgetid", intent.getStringExtra("msg_widgetid"));

        Intent start = new Intent(context, EASplashActivity.class);
        start.putExtra("notification_bundle", notificationBundle);
        // NEW_TASK is needed because a service, not an activity, starts the splash screen;
        // CLEAR_TOP removes activities that sit above an existing splash instance.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the current time as the request code makes each message's PendingIntent distinct,
        // so FLAG_UPDATE_CURRENT does not replace an earlier notification's bundle; the long is
        // cut to its low 32 bits.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                start, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A push without a title falls back to the app's name.
        String title = intent.getStringExtra(EXTRA_TITLE);
        LauncherUtils.generateNotification(context, intent.getStringExtra(EXTRA_MESSAGE),
                title != null ? title : context.getString(R.string.app_name), contentIntent);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(EAConstants.EA_LOG_TAG, "GCM error: " + errorId);
    }
}
