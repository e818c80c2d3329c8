package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.solberen.android.easyapp.base.utilities.general.EAUtils;

/**
 * A menu icon in a dark and a light version; the one that shows against the toolbar's colour is
 * picked.
 */
public class EAOptionsMenuItemIcon {

    /** Backgrounds brighter than this get the dark icon. */
    private static final double LUMINANCE_THRESHOLD = 130;

    private final Context mContext;
    private final int mDarkIcon;
    private final int mLightIcon;

    public EAOptionsMenuItemIcon(Context context, int darkIcon, int lightIcon) {
        mContext = context;
        mDarkIcon = darkIcon;
        mLightIcon = lightIcon;
    }

    /**
     * The icon to draw on a toolbar of the given colour.
     */
    public Drawable getIconAgainstIcon(int backgroundColor) {
        // The test is strictly greater than 130, so 130 itself counts as dark. Pure red (255,0,0)
        // gives 76.2 and gets the light icon; white gives 255 and gets the dark one.
        boolean lightBackground = EAUtils.calculateLuminanceOfAColor(backgroundColor) > LUMINANCE_THRESHOLD;
        return ContextCompat.getDrawable(mContext, lightBackground ? mDarkIcon : mLightIcon);
    }
}
