package com.solberen.android.easyapp.base.interfaces;

/**
 * A screen that handles the back key or the toolbar's home button itself; each returns true when
 * it consumed the press.
 */
public interface EAOnBackOnHomeButtonListener {
    /**
     * Returning false leaves the back press to the activity's default handling.
     */
    boolean onBackButtonPressed();

    /**
     * Returning false leaves the home press to the activity's default handling.
     */
    boolean onHomeButtonPressed();
}
