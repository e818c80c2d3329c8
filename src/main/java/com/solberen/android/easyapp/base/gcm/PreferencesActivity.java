package com.solberen.android.easyapp.base.gcm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solberen.android.easyapp.R;

/**
 * The push notification preferences opened from Settings: "pushalert" (show the notification)
 * and "pushsound" (play its sound), both on by default, as LauncherUtils reads them from the
 * default shared preferences. The "mParentAppID" extra Settings passes is not needed: the
 * preferences are the same for every app.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences inflated this way are stored in the default shared preferences. The keys in
        // this XML must stay "pushalert" and "pushsound" for them to be read back.
        addPreferencesFromResource(R.xml.push_preferences);
    }
}
