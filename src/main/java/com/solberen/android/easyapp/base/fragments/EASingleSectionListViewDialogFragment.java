/*
 * Builds the list adapter for a single-section list dialog. When the fragment is attached,
 * getAdapter reads the module's table-cell settings from the current virtual app, loads the
 * regular typeface from the root resource directory, and hands all of these, with this fragment,
 * to EASingleListViewDialogAdapter.
 */
package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.widget.AdapterView;

import com.solberen.android.easyapp.base.adapters.EASingleListViewDialogAdapter;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

@SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
public abstract class EASingleSectionListViewDialogFragment extends EAListViewDialogFragment implements AdapterView.OnItemClickListener, EAWdgetDataJsonResponseCallback, EAOnBackOnHomeButtonListener {
    
    /*
     * Creates the single-section adapter from the module's table cell settings
     * (null when the fragment is not attached to an activity).
     */
    @Override
    public EABaseAdapter getAdapter() {
        EABaseAdapter mListAdapter = null;

        if (getActivity() != null) {
            // Each visibility flag is true only when its setting reads "true" in any letter case,
            // so "TRUE" counts as true and any other text gives false.
            boolean mShowSubtitle = this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellSubtitleVisible")
                    .equalsIgnoreCase("true");
            boolean mShowImage = this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                    this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellImageVisible")
                    .equalsIgnoreCase("true");

            int mTextColor = EAVirtualApp.getColorFromAppSetting(this.mParentActivity.getCurrentVirtualApp()
                    .getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellTextColor"));

            Typeface regularFont = EAAssetManager.getRegularTypeface(this.mParentActivity.getRootResourceDirectory());

            // The line-count setting is parsed as a decimal integer, so "3" gives 3 lines; text
            // that is not a whole number makes Integer.valueOf throw NumberFormatException.
            final int numberOfLines = Integer.valueOf(this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellNumberLines"));

            // The fragment itself goes to the adapter along with the settings read above.
            mListAdapter = new EASingleListViewDialogAdapter(getActivity(), this, mShowSubtitle, mShowImage, mTextColor, regularFont, numberOfLines);
        }

        return mListAdapter;
    }
}
