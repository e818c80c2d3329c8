package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.solberen.android.easyapp.EAConstants;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the push messages that are waiting to be shown, by module, and the device's push
 * registration with the API proxy.
 */
public class EANotificationManager {

    private final HashMap<String, ArrayList<String>> mMessages = new HashMap<>();

    /**
     * The context is not kept. Every method that needs one takes it as a parameter.
     */
    public EANotificationManager(Context context) {
    }

    /**
     * Queues a message for its module: widgetTypeId is the module's id, widgetId the id of the
     * item to open.
     */
    public void putMessage(String widgetTypeId, String widgetId) {
        getMessagesForModule(widgetTypeId).add(widgetId);
    }

    /**
     * The live queue of the module's waiting message ids; the list screens remove what they open.
     */
    public ArrayList<String> getMessagesForModule(String moduleID) {
        // Even a plain lookup stores an empty list for an unknown module. The list returned is
        // always the one kept in the map.
        ArrayList<String> messages = mMessages.get(moduleID);
        if (messages == null) {
            messages = new ArrayList<>();
            mMessages.put(moduleID, messages);
        }
        return messages;
    }

    /**
     * Whether the device is registered for push messages.
     */
    public boolean getRegistered(Context context) {
        // GCMRegistrar returns an empty string, not null, when there is no registration id.
        return GCMRegistrar.getRegistrationId(context).length() > 0;
    }

    /**
     * Tells the API proxy the device's registration id, and remembers the app version it was
     * registered with.
     */
    public static void registerWithSolberenServer(final Context context, String regId) {
        // Only the application context is held by the callback, so a pending request does not keep
        // an Activity alive.
        final Context appContext = context.getApplicationContext();
        try {
            // The registration id and version are URL-encoded so that characters such as '+' or
            // '/' reach the server intact.
            String url = EAUtils.getBaseAPIProxyUrl(context) + "/2/device/register?platform=android&deviceId="
                    + Uri.encode(regId) + "&appVersion=" + Uri.encode(EAUtils.getCurrentAppVersion(context));
            EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
                @Override
                public void receivedPostResponseAsString(String response) {
                    // The server flag and the saved version are only written once the proxy has
                    // answered. A failed request leaves both as they were.
                    GCMRegistrar.setRegisteredOnServer(appContext, true);
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putString(EAUtils.PREF_REGISTERED_APP_VERSION, EAUtils.getCurrentAppVersion(appContext))
                            .apply();
                }
            }, url);
        } catch (FailedToResolveSolberenUrlException e) {
            // Without a configured proxy URL the device stays unregistered on the server. Only the
            // log shows it.
            Log.e(EAConstants.EA_LOG_TAG, "Device not registered", e);
        }
    }
}
