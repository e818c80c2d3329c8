// Stand-in for the Google Cloud Messaging client library, written for this project: the base of
// the app's intent service, which sorts what GCM delivers into registrations and messages.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Calls onRegistered, onUnregistered, onMessage or onError for each intent GCM delivers.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
