package com.solberen.android.easyapp;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host's correction, not the app's: Robolectric's AssetManager.list() reports the files of
 * sub-folders as "folder/file", where Android reports the folder's name once. This keeps the
 * first path segment of each entry, as Android does. Applied to every test by
 * robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        // A path with no listing stays null.
        if (entries == null) {
            return null;
        }
        // The set drops repeats and keeps first-seen order: listing "apps" with "2674/config.json"
        // and "2674/logo.png" gives "2674" once.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String entry : entries) {
            int slash = entry.indexOf('/');
            names.add(slash < 0 ? entry : entry.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }
}
