// Stand-in for Fabric, written for this project: kits are kept, nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the kits an app uses.
 */
public final class Fabric {

    private static final List<Kit> sKits = new ArrayList<>();

    /**
     * Returns nothing and never initializes the kits, unlike Fabric, whose with starts each kit
     * and returns the Fabric instance.
     */
    public static synchronized void with(Context context, Kit... kits) {
        sKits.addAll(Arrays.asList(kits));
    }
}
