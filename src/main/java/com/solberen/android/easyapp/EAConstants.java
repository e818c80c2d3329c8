/*
 * Holds shared string keys and labels, plus a static onEmulator flag that starts false and is set
 * from a launching intent by setOnEmulator, so callers reading the flag see false until that
 * method runs.
 */
package com.solberen.android.easyapp;

import android.content.Intent;

public final class EAConstants {
	public static final String EA_LOG_TAG = "EA_LOGGING";
	public static final String EA_SCREENSHOT_TAG = "EA_SCREENSHOT";
	public static final String EA_STORE = "storeApiStuff";
	public static final String EA_CONNECT_BASE_URL = "EAConnectBaseUrl";
	public static final String EA_CONVERTER_BASE_URL = "EALbtokiloBaseUrl";
	public static final String EA_SPECIALS_BASE_URL = "EASpecialsBaseUrl";
	public static final String EA_ORDER_TRACKING_PROCESSORS = "EAOrderTrackingProcessors";
	public static final String EA_TRANSACTION_AMOUNT = "transAmount";
	public static final String EA_ECOMMERCE_TRANSACTION_AFFILIATION =
        "Android app";
	public static final String PERIOD = ".";
	public static final String IOS_STRING_FORMAT_CARD = "%@";
	public static final String CUSTOM_USER_AGENT = "; Solberen";
    public static String ON_EMULATOR = "onEmulator";
	public static boolean onEmulator = false;
	
	/**
	 * Only the presence of the ON_EMULATOR extra counts, not its value; a null intent or a missing
	 * extra sets the flag back to false.
	 */
	public static void setOnEmulator(Intent intent) {
		if (intent != null && intent.hasExtra(ON_EMULATOR)) {
			onEmulator = true;
		}
		else {
			onEmulator = false;
		}
	}

}
