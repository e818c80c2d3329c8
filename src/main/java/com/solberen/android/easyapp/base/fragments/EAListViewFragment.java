package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.managers.RoundedImageView;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.overrides.EAListView;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
public abstract class EAListViewFragment extends EAUIFragment implements AdapterView.OnItemClickListener, EAWdgetDataJsonResponseCallback, EAOnBackOnHomeButtonListener {

    public enum ViewStatus {
        WEBVIEW, LISTVIEW, NONE
    }

    /**
     * Cache time to keep list data around (12 hrs as measured in milliseconds).
     */
    protected final static long CACHE_LIFESPAN_MILLISECONDS = 1000 * 60 * 60 * 12;

    /**
     * Thickness of ListView stroke (in pixels).
     */
    private static final int LISTVIEW_STROKE_SIZE = 2;

    /**
     * PARCEL_ALLOW_DEEPLINK is the String-key used to retrieve the Boolean indicating whether this
     * object should attempt to deeplink into a specific place in the data. This is needed as the 
     * screen may actually be rotating and restoring instance state (which will load all of the data)
     * which blasts past any deeplink handling in onStart.
     */
    private static final String PARCEL_ALLOW_DEEPLINK = "mAllowDeeplink";
    
    /**
     * PARCEL_ALWAYS_SHOW_HOME_ARROW is the String-key used to retrieve the Boolean indicating whether
     * the home-button arrow should always be shown if the view is the top level view.
     */
    private static final String PARCEL_ALWAYS_SHOW_HOME_ARROW = "mAlwaysShowHomeArrow";

    /**
     * PARCEL_DATA_OVERRIDE is the String-key used to retrieve the Boolean 
     * indicating whether data has already set in the current object.
     */
    private static final String PARCEL_DATA_OVERRIDE = "dataOverride";

    /**
     * PARCEL_DATA_TIMESTAMP is the String-key used to retrieve the long
     * indicating the timestamp when the data was received.
     */
    private static final String PARCEL_DATA_TIMESTAMP = "mDataRecvd";

    /**
     * PARCEL_LIST_INDEX_PATH is the String-key used to retrieve the String
     * concerning the list's current path.
     */
    private static final String PARCEL_LIST_INDEX_PATH = "mIndexPath";

    /**
     * PARCEL_LIST_ROOT is the String-key used to save/retrieve the boolean
     * indicating if the ListViewFragment is at the "root" of the data.
     */
    private static final String PARCEL_LIST_ROOT = "mRoot";

    /**
     * PARCEL_LIST_TOP is the String-key used to save/retrieve the object at
     * the top of the path (usually this is null unless the data starts at a
     * top-level object).
     */
    private static final String PARCEL_LIST_TOP = "mTop";

    /**
     * (Numeric constant) Color of ListView stroke.
     */
    private static final int LISTVIEW_STROKE_COLOR = Color.parseColor("#CCCCCC");

    /**
     * mIndexPath indicates the list's path in the data that this Fragment is looking at. This is a
     * specially parsed string (indices each followed by a period) and shouldn't be messed with directly.
     */
    private String mIndexPath = "";

    /**
     * mDisallowDeeplink indicates whether or not this EAListViewFragment should attempt to invoke
     * deeplinking when onStart is called. This is necessary as the screen potentially rotates, we do
     * not want onStart to trigger the deeplink. Rather, the ListView should resume in the right spot.
     */
    protected boolean mDisallowDeeplink = false;

    /**
     * mAlwaysShowHomeArrowOverride indicates whether the parent should always show the home-button
     * arrow (used when a ListViewFragment expressly shows another ListViewFragment allowing it to return
     * to the parent).
     */
    protected boolean mAlwaysShowHomeArrowOverride = false;

    /**
     * mDataReceivedTimestamp is the timestamp (as given from the Date object) of the last time the
     * data was received from networking.
     */
    protected long mDataReceivedTimestamp;

    /**
     * dataOverride indicates whether data has already been set in the current
     * object.
     */
    protected Boolean mDataOverride = false;

    /**
     * mListData stores the ArrayList of EAObjects whose children can be displayed on this
     * EAListViewFragment.
     */
    protected ArrayList<? extends EAObject> mListData;

    /**
     * mListAdapter stores the Adapter instance used to "loadData" into the
     * ListView.
     */
    protected EABaseAdapter mListAdapter;

    /**
     * mListView is the ListView used to display information.
     */
    protected EAListView mListView;

    /**
     * mWebView is the WebView used to display a single deeplinked item directly.
     */
    private WebView mWebView;

    /**
     * mProgressViewController is the View used to display the progress
     * indicator.
     */
    private EAProgressViewController mProgressViewController;

    /**
     * mTop stores a top-level object that the data should start at (null when the data
     * starts at mListData itself).
     */
    protected EAObject mTop;

    /**
     * getCurrentTraitTree gets the current "tree" of the data as indexed by the mIndexPath String. The
     * tree is returned as an ArrayList that can be iterated over in order to determine which branches
     * to travel down when looking for the leaf.
     * 
     * @return The current "tree" defined by mIndexPath.
     */
    protected ArrayList<? extends EAObject> getCurrentTraitTree() {
        // Returns the live list, not a copy; callers iterate it and must not mutate it.
        return retrieveChildrenFromIndexPath(mIndexPath);
    }

    /**
     * retrieveChildrenFromIndexPath will retrieve the children of the object at the given mIndexPath. In this way,
     * getCurrentTraitTree returns mListData when not using a top-level node.
     * 
     * @return The ArrayList of EAObjects that is a child of the object at the given mIndexPath.
     */
    private ArrayList<? extends EAObject> retrieveChildrenFromIndexPath(String indexPath) {
        // At the root a null mListData or null children are returned as null. Below it the path
        // is walked only while there is data: a failed fetch clears mListData, and the path then
        // gives the initial empty list.
        ArrayList<? extends EAObject> toReturn = new ArrayList<EAObject>();
        // An empty path means the root: mListData itself, or mTop's children when a top object was
        // deeplinked into.
        if (indexPath.equalsIgnoreCase("")) {
            if (mTop == null) { 
                toReturn = mListData; 
            } else {
                toReturn = mTop.getChildren();
            }
        } else if (mListData != null) {
            // A non-empty path is walked from mListData, so it must be built from indices that are
            // valid in the current data.
            EAObject dataObject = findDataObject(indexPath);
            toReturn = dataObject.getChildren();
        }

        return toReturn;
    }

    /*
     * (non-Javadoc)
     * @see com.solberen.android.easyapp.base.fragments.EAUIFragment#getLayoutId()
     */
    @Override
    public int getLayoutId() {
        return R.layout.list;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   

        // Check savedInstanceState to see if we should re-populate this EALisViewFragment's data
        if (savedInstanceState == null) {
            // use the arguments to look for the list data
            Bundle arguments = this.getArguments();
            // Only the "data" list is read from the arguments; the index path stays "" and mTop
            // stays null on a fresh start.
            this.mListData = arguments.<EAObject>getParcelableArrayList("data");

            // Check to see if we should always show the "home" arrow
            if (arguments.getBoolean(PARCEL_ALWAYS_SHOW_HOME_ARROW)) {
                mAlwaysShowHomeArrowOverride = true;
            }
        } else {
            // didn't include mLeaf - ListViewFragments are never supposed to be leaves
            this.mListData = savedInstanceState.<EAObject>getParcelableArrayList("data");
            this.mDataOverride = savedInstanceState.getBoolean(PARCEL_DATA_OVERRIDE);

            this.mIndexPath = savedInstanceState.getString(PARCEL_LIST_INDEX_PATH);
            // The key is named "allow" but it stores mDisallowDeeplink, and onSaveInstanceState
            // writes the same field under it, so the meaning round-trips.
            this.mDisallowDeeplink = savedInstanceState.getBoolean(PARCEL_ALLOW_DEEPLINK);
            this.mAlwaysShowHomeArrowOverride = savedInstanceState.getBoolean(PARCEL_ALWAYS_SHOW_HOME_ARROW);
            // An arguments request to always show the arrow wins over the restored value.
            if (this.getArguments().getBoolean(PARCEL_ALWAYS_SHOW_HOME_ARROW)) {
                mAlwaysShowHomeArrowOverride = true;
            }
            this.mDataReceivedTimestamp = savedInstanceState.getLong(PARCEL_DATA_TIMESTAMP);
            // A missing timestamp reads back as 0 and is reset to now, so restored data counts as
            // fresh for another 12 hours (43,200,000 ms).
            if (this.mDataReceivedTimestamp <= 0) {
                // set the timestamp to NOW if it's invalid
                this.mDataReceivedTimestamp = new Date().getTime();
            }

            // Re-retrieve the top object along with the index path/etc.
            mTop = savedInstanceState.<EAObject>getParcelable(PARCEL_LIST_TOP);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        /* 
         * Grab the handle to the ListView (where the data will be displayed) and tell it onItemClick should be fired when
         * a ListView item is clicked.
         */
        this.mListView = (EAListView) view.findViewById(R.id.fragment_list);
        this.mListView.setOnItemClickListener(this);

        /* setup look and feel of list view */
        EAVirtualApp currentVirtualApp = this.mParentActivity.getCurrentVirtualApp();
        String backgroundColorOfListView = currentVirtualApp.getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "EATableCellBackgroundColor");
        int backgroundColor = EAVirtualApp.getColorFromAppSetting(backgroundColorOfListView);
        // mutate() gives this list its own drawable state, so recoloring it does not change other
        // views that share the same background resource.
        GradientDrawable shape = (GradientDrawable) this.mListView.getBackground().mutate();
        shape.setColor(backgroundColor);
        shape.setStroke(LISTVIEW_STROKE_SIZE, LISTVIEW_STROKE_COLOR);
        shape.invalidateSelf();
        
        this.mListView.setDivider(new ColorDrawable(LISTVIEW_STROKE_COLOR));
        this.mListView.setDividerHeight(LISTVIEW_STROKE_SIZE);
        this.mListView.getDivider().invalidateSelf();

        /*
         * grab a handle to our WebView to allow it to be displayed
         */
        mWebView = (WebView) view.findViewById(R.id.fragment_list_webview);

        /*
         * create the ProgressViewController (except for one specific physical app).
         */
        if (!this.mParentActivity.getPhysicalAppID().equals("2669")) {
            this.mProgressViewController = new EAProgressViewController(this.getActivity());
        }
       
        // About App
        TextView appVersion = (TextView) view.findViewById(R.id.app_version);
        // Only module "14" shows the app version; other modules leave the TextView untouched.
        if (this.mModuleID.equals("14")) {
            try {
                PackageInfo pInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                appVersion.setText("App Version: " + version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ERROR", "Name not found");
            }
        }
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        
        String appID = this.mParentActivity.getCurrentVirtualApp().getModuleAppSetting(this.mViewControllerIdentifier, this.mModuleIdentifier, "EAAppID");
        String urlString = EAUtils.createUrl(this.getActivity().getApplicationContext(), appID, this.mModuleID);
        String dataClassName = "com.solberen.android.easyapp.modules.models." + this.mModuleClassName;

        // Check our data -- if it exists, use it and avoid the networking call.
        if (mDataOverride) {
            return;
        } else if (this.mListData == null || !this.mModuleNetworkCacheEnabled || cacheExpired()) {
            // mListData has not been set -- this is the typical case
            this.mParentActivity.getNetworkingManager().requestDataAsString(this.getActivity(), urlString, dataClassName, this, this.mModuleNetworkCacheEnabled, this.getUserVisibleHint());
        } else {
            Log.d("EA_LOGGING", "Used cached data.");
            
            // The deeplink is skipped once mTop is set, so a restored fragment resumes where it
            // was and is not pushed down one level again.
            if (!mDisallowDeeplink && mTop == null) {
                // attempt a deeplink if we are not disallowing it
                attemptDeeplink();
            }

            if (!this.dataIsAtRoot()) { // checks for a top object if that exists
                // and return button
                this.mParentActivity.homeButtonShowArrow();
            }
            
            // This runs after attemptDeeplink; a branch deeplink has already called loadData once
            // through pushBranchView.
            this.loadData();
        }
    }

    /**
     * onSaveInstanceState should put enough data in the Bundle to restore this EAListViewFragment to the same
     * state as when onSaveInstanceState is called. In the case of ListViews, this will include the list data
     * as well as our position in the data. Adapter data does not need to persist -- the adapter is
     * recreated when loadData is called.
     */
    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        if (mListData != null) {
            // The list is written only when present; on restore a missing key gives a null
            // mListData, which onStart then fetches again.
            inState.putParcelableArrayList("data", mListData);
        }
        inState.putBoolean(PARCEL_DATA_OVERRIDE, mDataOverride);
        inState.putString(PARCEL_LIST_INDEX_PATH, mIndexPath);
        inState.putBoolean(PARCEL_ALLOW_DEEPLINK, mDisallowDeeplink);
        inState.putBoolean(PARCEL_ALWAYS_SHOW_HOME_ARROW, mAlwaysShowHomeArrowOverride);
        if (mDataReceivedTimestamp > 0) {
            inState.putLong(PARCEL_DATA_TIMESTAMP, mDataReceivedTimestamp);
        }
        // Our saved top object (for root detection)
        inState.putParcelable(PARCEL_LIST_TOP, mTop);
    }

    /*
     * (non-Javadoc)
     * @see com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback#dataReceived(com.solberen.android.easyapp.base.models.EAWidget)
     */
    @Override
    public void dataReceived(EAWidget widget) {
        // A null widget, null children or an empty children list is handled as a failure and
        // clears mListData.
        if (widget != null && widget.getChildren() != null && widget.getChildren().size() > 0) {
            // Store the received data as mListData
            mListData = (ArrayList<? extends EAObject>) widget.getChildren();
            // The receive time starts a new cache period, and cacheExpired compares against it.
            this.mDataReceivedTimestamp = new Date().getTime();
            
            // As on the cached path in onStart, the deeplink is skipped once mTop is set, so
            // data fetched again keeps the level shown and is not pushed down one more.
            if (!mDisallowDeeplink && mTop == null) {
                // attempt a deeplink if we are not disallowing it
                attemptDeeplink();
            }

            // Update the ListView so that the data's children get displayed properly
            loadData();
        } else { // no usable data was received
            Log.i("EA_LOGGING", "User failed to receive data for " + this.getClass().getName());
            handleNetworkingException("Failed to retrieve data.");
        }
    }

    /**
     * dataIsAtRoot determines if the current index path corresponds to
     * the top of the data (taking a top-level object into account).
     * @return boolean indicating if the data is at the root or not.
     */
    public boolean dataIsAtRoot() {
        // An empty path is the root. "0." also counts as the root when mTop is set, because a
        // deeplink pushed index 0 under it.
        boolean toReturn = (mIndexPath.equalsIgnoreCase("") ? true : false);
        
        if (!toReturn) {
            toReturn = (mIndexPath.equalsIgnoreCase("0.") && this.mTop != null);
        }

        return toReturn;
    }

    /*
     * Each message id should have a corresponding traitObjectID that is used to retrieve the
     * associated object from this EAListViewFragment's list of data. The first id is removed from
     * the queue and its object pushed as a leaf view; an id that matches no object is dropped with
     * a message and loading goes on.
     */
    public void hasMessageTraitObjectIds(ArrayList<String> messageIds) {
        // Only the first message ID is matched, and only against top-level items of mListData, not
        // nested children.
        boolean couldNotFindTrait = true;

        // find the object for the current messageId
        for (EAObject dataItem : mListData) {
            if (dataItem.getWidgetTraitID().equals(messageIds.get(0))) {
                // The matched ID is removed from the caller's list, so the next call works on the
                // following message.
                messageIds.remove(0);
                pushLeafView(dataItem, true);
                couldNotFindTrait = false;
                break; // we found our match -- stop looking
            }
        }

        // handle situation where we could not find a trait on the current ListViewFragment
        if (couldNotFindTrait) {
            Toast.makeText(getActivity(), "The message could not be loaded.", Toast.LENGTH_LONG).show();
            // The unmatched ID is dropped too, so loading goes on with the next message or the list.
            messageIds.remove(0);
            loadData();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener#onBackButtonPressed()
     */
    @Override
    public boolean onBackButtonPressed() {
        boolean result = true;
        if (!dataIsAtRoot()) {
            // For example, "2.0." becomes "2."; mFragmentPath is trimmed by one "/segment" to keep
            // the two in step.
            mIndexPath = removeLastPath(mIndexPath);
            
            int lastIndexOf = mFragmentPath.lastIndexOf("/");
            // A value of 0 or -1 means no "/segment" follows the module title, so the path is left
            // as is.
            if (lastIndexOf > 0) {
                // make sure there is actually a module title to eliminate
                mFragmentPath = mFragmentPath.substring(0, lastIndexOf);
            }
            
            if (dataIsAtRoot()) {
                // if we are returning to root
                EAListViewFragment.this.mParentActivity.homeButtonHideArrow();
            } else {
                EAListViewFragment.this.mParentActivity.homeButtonShowArrow();
            }
        
            loadData();
        } else {
            // Returning false at the root lets the caller handle the back press itself.
            result = false;
        }
    
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener#onHomeButtonPressed()
     */
    @Override
    public boolean onHomeButtonPressed() {
        boolean result = false;
        
        if (!dataIsAtRoot()) {
            if (mTop == null) {
                mIndexPath = "";
            } else {
                // With a top object, the root is its child level "0.", so dataIsAtRoot stays true
                // there.
                mIndexPath = "0.";
            }
            
            int firstIndexOf = mFragmentPath.indexOf("/");
            // Keeps only the module title before the first "/".
            if (firstIndexOf > 0) {
                // make sure there is actually a module title to eliminate
                mFragmentPath = mFragmentPath.substring(0, firstIndexOf);
            }
            
            EAListViewFragment.this.mParentActivity.homeButtonHideArrow();

            this.loadData();
            result = true;
        }
        
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EAObject dataObject = mListAdapter.getItem(position);
        if (dataObject.getChildren() != null && !dataObject.getChildren().isEmpty()) {
            // Items with children open in place as a nested level; empty or null children open a
            // leaf fragment.
            pushBranchView(position, dataObject, true);
        } else {
            pushLeafView(dataObject, true);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.solberen.android.easyapp.base.fragments.EAUIFragment#onPageSelected()
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        
        if (mAlwaysShowHomeArrowOverride) {
            // if forced, always show the arrow
            this.mParentActivity.homeButtonShowArrow();
        } else if (this.dataIsAtRoot()) {
            // otherwise check our root status
            this.mParentActivity.homeButtonHideArrow();
        } else {
            this.mParentActivity.homeButtonShowArrow();
        }
    }

    /**
     * handleNetworkingException should handle an exception during data
     * retrieval, typically by clearing the current data and doing any other
     * necessary "clean up" tasks.
     */
    protected void handleNetworkingException() {
        if (this.mProgressViewController != null) {
            this.mProgressViewController.hide();
        }
        
        // Clearing the list makes the next onStart request the data again.
        mListData = null;
    }

    /**
     * handleNetworkingException should handle an exception during data
     * retrieval, typically by clearing the current data and doing any other
     * necessary "clean up" tasks.
     * 
     * This handleNeworkingException lets the programmer call the typical handling while displaying a error message to the user.
     */
    protected void handleNetworkingException(String displayMessage) {
        handleNetworkingException();
        
        if (getActivity() != null) {
            Toast.makeText(getActivity(), displayMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * findDataObject returns the object at the given indexPath.
     * 
     * Used in retrieveChildrenFromIndexPath.
     *
     * @return EAObject at the location represented by indexPath
     */
    private final EAObject findDataObject(String indexPath) {
        // For example, "1.3." splits to ["1","3"] (the trailing empty part is dropped) and
        // resolves to mListData[1].children[3]. A bad index throws.
        String[] splitIndexPaths = indexPath.split("\\.");

        EAObject currentDataObject = mListData.get(Integer.valueOf(splitIndexPaths[0]));
        for (int i = 1; i < splitIndexPaths.length; i++) {
            int listItemIndex = Integer.valueOf(splitIndexPaths[i]);
            currentDataObject = currentDataObject.getChildren().get(listItemIndex);
        }

        return currentDataObject;
    }

    /*
     * Progress indicator methods used by EAListViewDialogFragment.
     */
    protected void hideProgressIndicator() {
        if (this.mProgressViewController != null) {
            this.mProgressViewController.hide();
        }
    }

    protected void showProgressIndicator() {
        if (this.mProgressViewController != null) {
            this.mProgressViewController.show();
        }
    }

    protected void setProgressIndicatorText(String progressText) {
        if (this.mProgressViewController != null) {
            this.mProgressViewController.setText(progressText);
        }
    }

    /*
     * getAdapter creates the adapter used to display the list data.
     */
    public abstract EABaseAdapter getAdapter();

    /**
     * getRowDetailText retrieves the text to be displayed in the detail
     * ListView item of EAObject dataObject.
     * 
     * @param dataObject Object for row that needs detail.
     * @return Detail text.
     */
    public String getRowDetailText(EAObject dataObject) {
        return dataObject.getObjectDescription();
    }

    /**
     * getRowImage is called when loading the thumbnail image associated with the given dataObject.
     * Unlike getRowDetail/getRowText, which returns a String, the Image needs to be set via this
     * method: a thumbnail URL is downloaded, otherwise a placeholder image is shown.
     * 
     * @param dataObject The object for which the image is going to be displayed.
     * @param image The ImageView on which the image will be displayed.
     * @param rowInfo Position of the row in the list.
     */
    public void getRowImage(EAObject dataObject, ImageView image, RoundedImageView.RowPosition rowInfo) {
        if (dataObject.getImageThumbnailURL() == null || dataObject.getImageThumbnailURL().equals("")) {
            EABaseApplication application = (EABaseApplication) this.getActivity().getApplication();
            Bitmap loadedBitmap = null;
            try {
                loadedBitmap = application.getAssetManager().getImageFileAsBitmap(this.getActivity(), this.mParentActivity.getRootResourceDirectory(), "icons/noImage@2x.png", this.mParentActivity.getCurrentVirtualApp().getVirtualAppID());
                image.setImageBitmap(loadedBitmap);
            } catch (RuntimeException e) {
                // can't find the image so catch the exception here and return
            }
        } else {
            String imageUrl = dataObject.getImageThumbnailURL();
            this.mParentActivity.getNetworkingManager().requestDataAsImage(this.getActivity(), imageUrl, image, true, rowInfo);
        }
    }

    /**
     * getRowText retrieves the text to be displayed in the main (non detail)
     * ListView item of EAObject dataObject.
     * 
     * @param dataObject Row object that needs text.
     * @return Row text.
     */
    public String getRowText(EAObject dataObject) {
        return dataObject.getObjectName();
    }

    /**
     * toHTML returns the HTML String used to display dataObject in the WebView.
     * 
     * @param dataObject The object that the HTML is to be derived from.
     * @return The String version of this object in HTML.
     */
    public abstract String toHTML(EAObject dataObject);

    /**
     * getLeafClassName gets the name of the leaf class for the given
     * dataObject. This will allow fragments within a given ListViewFragments
     * leaf group to be defined arbitrarily. This function is here to afford
     * developers the ability to makes fragment leaf groups arbitrarily.
     * 
     * @param dataObject Object for which to determine the leaf class name.
     * @return Class name of the leaf object.
     */
    protected String getLeafClassName(EAObject dataObject) {
        return "com.solberen.android.easyapp.modules.fragments." + this.mModuleClassName + "WebViewFragment";
    }

    /**
     * getLeafArgsBundle is identical to getLeafClassName except that it is
     * responsible for getting the Bundle args when going to a leaf version of
     * this object. Once again, this is an advanced method that is only for
     * people who know what they are doing. The data should *probably* remain at
     * the "data" key.
     * 
     * @param dataObject Object for which the leaf is shown.
     * @param leafArgs Bundle of arguments prepared for the leaf.
     * @return Bundle of arguments to pass to the leaf.
     */
    protected Bundle getLeafArgsBundle(EAObject dataObject, Bundle leafArgs) {
        return leafArgs;
    }

    /**
     * getViewStatus allows the calling class to determine the current status of the view. Whether
     * we are currently looking at a WebView, the ListView, or it has not yet been set is made known
     * via this method.
     * 
     * @return ViewStatus indicating the WebView vs. ListView status.
     */
    protected ViewStatus getViewStatus() {
        if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
            return ViewStatus.WEBVIEW;
        } else if (mWebView != null && mWebView.getVisibility() == View.INVISIBLE) {
            return ViewStatus.LISTVIEW;
        } else {
            return ViewStatus.NONE;
        }
    }

    /**
     * attemptDeeplink makes a determination of whether to bypass this ListViewFragment's data
     * when it only contains a single object: a single branch object is pushed directly, and a
     * single leaf object is rendered directly in the WebView instead of the ListView.
     */
    private boolean attemptDeeplink() {
        boolean toReturn = false;

        // check to see if a branch object needs to be "deeplinked" into
        if (mListData.size() != 1) {
            toReturn = false;
        } else if (mListData.get(0).getChildren() != null && mListData.get(0).getChildren().size() != 0) {
            toReturn = true;
            mTop = mListData.get(0);
            // The index path becomes "0.", which dataIsAtRoot treats as the root because mTop is
            // now set.
            pushBranchView(0, mListData.get(0), false);
        } else {
            toReturn = true;

            // A leaf deeplink replaces the list with the WebView; mListView is hidden but still
            // takes up its layout space.
            mWebView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (mProgressViewController != null) {
                        mProgressViewController.hide();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (mProgressViewController != null) {
                        mProgressViewController.show();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // handle links to start native apps for tel:, mailto:, .pdf
                    // and .mp3 files
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(Intent.createChooser(intent, "Call"));
                    } else if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    } else if (url.endsWith(".pdf")) {
                        // PDFs are opened through the Google Docs viewer inside the same WebView.
                        mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                    } else if (url.endsWith(".mp3")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "audio/*");
                        startActivity(Intent.createChooser(intent, "Listen"));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }

                    // Every link is handled here, so the WebView itself never loads a followed
                    // URL.
                    return true;
                }
            });


            // setLayerType is called by reflection, and software rendering is used when it can be
            // called. Any failure leaves the default layer type.
            try {
                Method m = mWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
                m.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodException e) {
                // if fail, do nothing and continue without changing layer type
            } catch (IllegalArgumentException e) {
                // if fail, do nothing and continue without changing layer type
            } catch (IllegalAccessException e) {
                // if fail, do nothing and continue without changing layer type
            } catch (InvocationTargetException e) {
                // if fail, do nothing and continue without changing layer type
            }
            
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.performClick();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // Taps take focus so that fields in the page can receive keyboard
                            // input.
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    // Returning false lets the WebView still handle the touch itself.
                    return false;
                }
            });
            renderHTML();
        }

        return toReturn;
    }

    /**
     * cacheExpired determines whether the cache has expired (using the class
     * constant CACHE_LIFESPAN_MILLISECONDS) by checking if the time elapsed since
     * mDataReceivedTimestamp (as calculated by the Date object) exceeds the lifespan.
     * 
     * @return Boolean indicating if the cache has expired or not.
     */
    protected boolean cacheExpired() {
        // A timestamp of 0 (never received) gives a huge difference, so the cache counts as
        // expired.
        long timeDifference = new Date().getTime() - this.mDataReceivedTimestamp;
        if (timeDifference > CACHE_LIFESPAN_MILLISECONDS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * loadData shows pending notification messages for this module or otherwise
     * fills a new adapter with the children at the current index path.
     */
    protected void loadData() {
        // Check for notifications on this module
        ArrayList<String> messageIds = this.mParentActivity.getNotificationManager().getMessagesForModule(this.mModuleID);
        // Pending notifications take priority: the matching leaf is pushed instead of rebuilding
        // the list.
        if (messageIds != null && messageIds.size() > 0) {
            this.hasMessageTraitObjectIds(messageIds);
        } else {
            if (mListAdapter != null)
                mListAdapter.clear();

            // A new adapter is made on every load; the old one is cleared first so it drops its
            // references to the items.
            mListAdapter = getAdapter();

            /*
             * check to see if the adapter could not be set indicating an
             * unexpected error
             */
            if (mListAdapter == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error loading data. Re-enter this screen to retry.", Toast.LENGTH_LONG).show();
                }
                // Clearing the data makes the next onStart fetch again, as the message asks the
                // user to re-enter.
                mListData = null;
            } else {

                this.mListView.setAdapter(mListAdapter);
                // make layout wrap_content
                this.mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // this call fools ListViews into REALLY thinking the list has been fully updated
                this.mListView.setOldCount(0);
                this.mListView.invalidate();

                // This is null at the root when the data is missing, and the list is then left empty.
                ArrayList<? extends EAObject> alchildren = retrieveChildrenFromIndexPath(mIndexPath);

                /* check to see if the adapter was able to be instantiated */
                if (mListAdapter == null) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error loading data.", Toast.LENGTH_LONG).show();
                    }
                    Log.e("EA_LOGGING", "ListAdapter was null.");
                } else {
                    if (alchildren != null) {
                        for (EAObject currentChild : alchildren) {
                            mListAdapter.add(currentChild);
                        }
                    }

                    // A fragment no longer attached has no menu to rebuild.
                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }

                    this.mListView.getDivider().invalidateSelf();

                    // need to hide the progress view at the end of setting
                    // list view
                    this.hideProgressIndicator();
                }
            }
        }
    }

    /**
     * pushBranchView allows the calling class to cause the Fragment which is displayed when
     * this object is viewed to be another EAListViewFragment. This can be thought of as a nested
     * EAListViewFragment, where there is another, distinct list to push onto the stack.
     * 
     * @param position Integer representing to index to add to the path.
     * @param object EAObject corresponding to position.
     * @param placeInBackstack Boolean indicating whether object should be stored in back stack.
     */
    protected void pushBranchView(int position, EAObject object, boolean placeInBackstack) {
        // Path components always end in ".", for example "2." then "2.4.", which findDataObject
        // and removeLastPath rely on. placeInBackstack is not used.
        mIndexPath += position + ".";
        mFragmentPath += ("/" + object.getObjectName());

        this.mParentActivity.sendTrackerScreen(mFragmentPath);

        // Update the home arrow for the new position in the data
        if (!this.dataIsAtRoot()) {
            this.mParentActivity.homeButtonShowArrow();
        } else {
            this.mParentActivity.homeButtonHideArrow();
        }

        loadData();
    }

    /**
     * pushLeafView pushes the Fragment specified by EAListViewFragment's
     * "getLeafClassName" method onto the Fragment backstack. The given
     * object is passed in the Bundle under the "data" key, and will give the
     * Fragment enough information to work properly.
     * 
     * @param object Object to be shown in the leaf view.
     * @param placeInBackstack Boolean indicating whether object should be stored in back stack.
     */
    protected void pushLeafView(EAObject object, boolean placeInBackstack) {
        this.mParentActivity.homeButtonShowArrow();

        Bundle leafArgs = new Bundle();
        leafArgs.putParcelable("data", object);

        // The leaf's fragmentPath is set only when this fragment has one.
        if (mFragmentPath != null) {
            leafArgs.putString("fragmentPath", mFragmentPath + "/" + object.getObjectName());
        }

        leafArgs.putString("moduleClassName", mModuleClassName);
        leafArgs.putString("moduleIdentifier", mModuleIdentifier);
        leafArgs.putString("moduleID", mModuleID);
        leafArgs.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        leafArgs.putString("moduleTitle", mModuleTitle);

        String moduleLeafFragmentClassName = getLeafClassName(object);
        // Subclasses may replace the prepared bundle; the class name is resolved before the bundle
        // hook runs.
        leafArgs = getLeafArgsBundle(object, leafArgs);

        this.mParentActivity.loadFragment(this, moduleLeafFragmentClassName, null, leafArgs, 0, 0, true);
    }

    /**
     * renderHTML should be called to render the HTML of the first object in the data
     * and then load that String into the WebView (this is
     * considered proxied by this ListViewFragment even though it is construed as a leaf view).
     * It then sets the background color of the WebView to be transparent (0x0) so that the
     * standard list view background shines through.
     */
    protected void renderHTML() {
        // Renders only the first item; it is called when mListData holds exactly one leaf.
        String htmlResult = toHTML(mListData.get(0));
        StringBuffer finalOutput = new StringBuffer();

        finalOutput.append("<html><head>");
        // On page load the 'hidden' div is toggled from its default display to block, so the
        // content appears only after the script has run.
        finalOutput.append("<script language=\"javascript\" type=\"text/javascript\">function toggle(id) { var state = document.getElementById(id).style.display; if (state == 'block') { document.getElementById(id).style.display = 'none'; } else { document.getElementById(id).style.display = 'block' } }; window.onload = function WindowLoad(event) { toggle('hidden'); }</script>");
        finalOutput.append("<link href='" + EAAssetManager.getWebViewBaseURL(this.mParentActivity.getCurrentVirtualApp().getVirtualAppID()) + "style.css' ");
        finalOutput.append("rel='stylesheet' type='text/css' /></head><body>");
        finalOutput.append("<div class='" + this.mModuleClassName + "'><div class='" + this.mModuleClassName + "_" + this.mModuleID + "'>");
        finalOutput.append("<div id='hidden'>");

        finalOutput.append(htmlResult);

        finalOutput.append("</div></div></div></body></html>");

        // The base URL lets the relative style.css and assets resolve against the virtual app's
        // web folder.
        mWebView.loadDataWithBaseURL(EAAssetManager.getWebViewBaseURL(this.mParentActivity.getCurrentVirtualApp().getVirtualAppID()), finalOutput.toString(), "text/html", "UTF-8", null);
        
        // A fully transparent background lets the list background show through the page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * removeLastPath simply removes the last element of indexPath (characterized by
     * two periods that are the closest period-set together) and returns the new value as a
     * String.
     * 
     * @param indexPath String specifying "indexPaths" in a controlled manner.
     * @return Last path removed String version of indexPath (used to keep track of Fragment
     * "location" in this "virtual tree structure").
     */
    private String removeLastPath(String indexPath) {
        // For example, "2.4." has its last period at index 3 and the one before it at index 1, so
        // the result is "2.".
        int lastIndexOfPeriodString = indexPath.lastIndexOf(".");
        // Find the 2nd to last period, which is "sandwiching" the component that is being removed.
        if (lastIndexOfPeriodString > 0) {
            // If 2nd to last period exists...
            int nextIndexOfPeriodString = indexPath.lastIndexOf(".", lastIndexOfPeriodString - 1);
            if (nextIndexOfPeriodString > -1) {
                // Period exists, so return the String from indexPath MINUS the last component.
                return indexPath.substring(0, nextIndexOfPeriodString + 1);
            } else {
                // Unable to find a 2nd to last period, so we must be at a root index!
                return "";
            }
        } else {
            // Should never happen as indexPath should always have trailing periods, but cover at base
            // just in case.
            return "";
        }
    }
}
