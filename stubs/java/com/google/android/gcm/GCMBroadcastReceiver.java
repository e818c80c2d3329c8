// Stand-in for the Google Cloud Messaging client library, written for this project: receives what
// GCM delivers to the app (registrations and messages) and hands it to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's GCMIntentService, named <package>.GCMIntentService, with each intent GCM
 * delivers.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(service);
        setResult(android.app.Activity.RESULT_OK, null, null);
    }
}
