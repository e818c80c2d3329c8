// Stand-in for Crashlytics, written for this project: crash reporting has no server here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash reporting kit.
 */
public class Crashlytics extends Kit {
}
