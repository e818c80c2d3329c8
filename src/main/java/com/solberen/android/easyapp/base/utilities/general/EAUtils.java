package com.solberen.android.easyapp.base.utilities.general;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;

/**
 * Static helpers shared by the screens and managers.
 */
public final class EAUtils {

    /** Preference holding the app version the push registration was made with. */
    public static final String PREF_REGISTERED_APP_VERSION = "registeredAppVersion";

    private EAUtils() {
    }

    /**
     * The API proxy's base URL, without a trailing slash, from the string resource
     * api_proxy_base_url.
     */
    public static String getBaseAPIProxyUrl(Context context) throws FailedToResolveSolberenUrlException {
        String url = context.getString(R.string.api_proxy_base_url);
        if (url == null || url.isEmpty()) {
            throw new FailedToResolveSolberenUrlException("The API proxy URL is not configured");
        }
        // Only one trailing slash is removed, so the paths appended after it start with exactly
        // one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The URL of one module's widget data: <base>/2/app/<appID>/module/<moduleID>. The networking
     * manager keys its cache on the part after "module".
     */
    public static String createUrl(Context context, String appID, String moduleID) {
        try {
            return getBaseAPIProxyUrl(context) + "/2/app/" + appID + "/module/" + moduleID;
        } catch (FailedToResolveSolberenUrlException e) {
            // A missing proxy URL cannot be recovered from while building a module URL, so it
            // surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Perceived brightness of a colour on a 0-255 scale (ITU-R BT.601 weights).
     */
    public static double calculateLuminanceOfAColor(int color) {
        // The weights sum to 1.0, so white gives 255 and black 0.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    }

    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null version is returned instead of an exception. Callers must allow for it.
            return null;
        }
    }

    /**
     * The app version the device registered for push messages with, or null before any
     * registration.
     */
    public static String getRegisteredAppVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REGISTERED_APP_VERSION, null);
    }

    public static boolean deviceHasInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isIntentAvailable(Context context, String action) {
        // MATCH_DEFAULT_ONLY counts only activities that startActivity with this implicit intent
        // could open.
        return !context.getPackageManager().queryIntentActivities(new Intent(action),
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isGoogleMapsInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.apps.maps");
    }

    public static boolean isGooglePlayServicesInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.gms");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * POSTs a JSON body and returns the answer's body, line by line; a refusal's body is read from
     * the error stream. Call it off the main thread.
     */
    public static String postJson(String url, String body) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            try (OutputStream os = urlConnection.getOutputStream()) {
                // The body is sent as UTF-8 to match the charset named in the Content-Type header.
                os.write(body.getBytes("UTF-8"));
            }
            // getResponseCode sends the request, so it must come after the body is written. Only
            // 200 counts as success here.
            InputStream in = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            StringBuilder sb = new StringBuilder();
            // The reader uses the platform charset, which is UTF-8 on Android.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so "\r\n" comes back as '\n' and the result
                    // always ends with a newline.
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } finally {
            // The connection is released even when writing or reading throws.
            urlConnection.disconnect();
        }
    }
}
