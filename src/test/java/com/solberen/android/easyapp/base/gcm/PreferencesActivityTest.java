/*
 * Checks that clicking the second row of the preferences list, with the activity started from an
 * intent carrying the extra "mParentAppID", turns push sound off in the default shared preferences
 * and leaves push alerts on.
 */
package com.solberen.android.easyapp.base.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void tappingTheSoundRowTurnsOffTheSoundLauncherUtilsReads() {
        Intent intent = new Intent().putExtra("mParentAppID", "mParentAppName");
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ListView list = activity.getListView();

        shadowOf(list).performItemClick(1);

        assertFalse(prefs.getBoolean("pushsound", true));
        // Both reads default to true, so an absent key also passes; this only rules out the same
        // click having set pushalert to false.
        assertTrue(prefs.getBoolean("pushalert", true));
    }
}
