/*
 * Supplies the adapter for list screens with a single section. getAdapter reads the module's table
 * cell settings from the current virtual app and turns them into two flags, a text color, a font
 * and a line count. It hands these, together with this fragment, to an EASingleListViewAdapter,
 * which calls back for each row's text, detail text and image.
 */
package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.widget.AdapterView;

import com.solberen.android.easyapp.base.adapters.EASingleListViewAdapter;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

@SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
/**
 * A list screen with one section of rows, styled by the module's table cell settings.
 */
public abstract class EASingleSectionListViewFragment extends EAListViewFragment implements AdapterView.OnItemClickListener, EAWdgetDataJsonResponseCallback, EAOnBackOnHomeButtonListener {
    
    /*
     * Creates the single-section adapter from the module's table cell settings
     * (null when the fragment is not attached to an activity).
     */
    @Override
    public EABaseAdapter getAdapter() {
        EABaseAdapter mListAdapter = null;

        // Without an activity there is no context for the adapter, so null is returned.
        if (getActivity() != null) {
            // Only the text "true", in any letter case, turns a flag on; any other value leaves it
            // off.
            boolean mShowSubtitle = this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellSubtitleVisible")
                    .equalsIgnoreCase("true");
            boolean mShowImage = this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellImageVisible")
                    .equalsIgnoreCase("true");

            int mTextColor = EAVirtualApp.getColorFromAppSetting(this.mParentActivity.getCurrentVirtualApp()
                    .getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellTextColor"));

            Typeface regularFont = EAAssetManager.getRegularTypeface(this.mParentActivity.getRootResourceDirectory());

            // The setting must be a whole number; otherwise Integer.valueOf throws
            // NumberFormatException.
            final int numberOfLines = Integer.valueOf(this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellNumberLines"));

            mListAdapter = new EASingleListViewAdapter(getActivity(), this, mShowSubtitle, mShowImage, mTextColor, regularFont, numberOfLines);
        }

        return mListAdapter;
    }
}
