package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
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

/**
 * This fragment sets up a ListView backed by a ListAdapter.
 */

@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
public abstract class EAListViewDialogFragment extends EAUIDialogFragment
        implements AdapterView.OnItemClickListener, EAWdgetDataJsonResponseCallback, EAOnBackOnHomeButtonListener {

    // CONSTANTS
    private static final String PARCEL_LIST_ROOT = "mRoot";
    private static final String PARCEL_LIST_INDEX_PATH = "mIndexPath";
    private static final String PARCEL_LIST_TOP = "mTop";
    private static final String PARCEL_DATA_OVERRIDE = "dataOverride";
    private static final String PARCEL_DATA_TIMESTAMP = "mDataRecvd";
    private static final String PARCEL_ALLOW_DEEPLINK = "mAllowDeeplink";
    private static final String PARCEL_ALWAYS_SHOW_HOME_ARROW = "mAlwaysShowHomeArrow";
    private static final int LISTVIEW_STROKE_SIZE = 2;
    private static final int LISTVIEW_STROKE_COLOR = Color.parseColor("#CCCCCC");
    protected static final long CACHE_LIFESPAN_MILLISECONDS = 43200000L;

    // MEMBER VARIABLES
    private String mIndexPath = "";
    private EAProgressViewController mProgressViewController;
    protected EABaseAdapter mListAdapter;
    protected Boolean mDataOverride = false;
    protected boolean mDisallowDeeplink = false;
    protected EAListView mListView;
    protected EAObject mTop;
    protected boolean mAlwaysShowHomeArrowOverride = false;
    protected long mDataReceivedTimestamp;
    protected ArrayList<? extends EAObject> mListData;
    private WebView mWebView;

    public static enum ViewStatus {
        WEBVIEW, LISTVIEW, NONE
    }

    /**
     * This will retrieve the objects for the ListView based on the current trait index path, or the top level of the module if the index path is home.
     * 
     * @return The objects for the current trait tree (branch).
     */
    protected ArrayList<? extends EAObject> getCurrentTraitTree() {
        return retrieveChildrenFromIndexPath(mIndexPath);
    }

    /**
     * This will retrieve the objects underneath the passed index path.
     * 
     * @param indexPath
     *            An index of objects (e.g. 3.1.2.3.).
     * @return The objects for the passed trait tree (branch).
     */
    private ArrayList<? extends EAObject> retrieveChildrenFromIndexPath(String indexPath) {
        // For a non-empty path this returns the children of the object the path points to. For an
        // empty path it returns mListData, or mTop's children once a deeplink has set mTop. The
        // result may be null when mListData or those children are null at the root; below it a
        // missing mListData (a failed fetch clears it) gives the initial empty list.
        ArrayList<? extends EAObject> objectList = new ArrayList<EAObject>();
        if (indexPath.equalsIgnoreCase("")) {
            // Path is at root, uses mListData or the children of mTop.
            if (mTop == null) {
                objectList = mListData;
            } else {
                objectList = mTop.getChildren();
            }
        } else if (mListData != null) {
            // Find the object at the index path and use its children.
            EAObject dataObject = findDataObject(indexPath);
            objectList = dataObject.getChildren();
        }
        return objectList;
    }

    @Override
    public int getLayoutId() {
        return R.layout.list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            mListData = args.getParcelableArrayList("data");
            if (args.getBoolean("mAlwaysShowHomeArrow")) {
                mAlwaysShowHomeArrowOverride = true;
            }
        } else {
            mListData = savedInstanceState.getParcelableArrayList("data");
            mDataOverride = savedInstanceState.getBoolean(PARCEL_DATA_OVERRIDE);
            mIndexPath = savedInstanceState.getString(PARCEL_LIST_INDEX_PATH);
            mDisallowDeeplink = savedInstanceState.getBoolean(PARCEL_ALLOW_DEEPLINK);
            mAlwaysShowHomeArrowOverride = savedInstanceState.getBoolean(PARCEL_ALWAYS_SHOW_HOME_ARROW);
            // The argument flag can only turn the override on; it is checked after the saved value
            // so it is never lost across a restore.
            if (getArguments().getBoolean("mAlwaysShowHomeArrow")) {
                mAlwaysShowHomeArrowOverride = true;
            }
            mDataReceivedTimestamp = savedInstanceState.getLong(PARCEL_DATA_TIMESTAMP);
            // A missing or zero saved timestamp is replaced with the current time, so data
            // restored that way is treated as fresh for the full cache lifespan.
            if (mDataReceivedTimestamp <= 0) {
                mDataReceivedTimestamp = new Date().getTime();
            }
            mTop = savedInstanceState.getParcelable(PARCEL_LIST_TOP);
        }
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (EAListView) view.findViewById(R.id.fragment_list);
        mListView.setOnItemClickListener(this);

        // Retrieve the color for the module.
        int lvBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier,
                "EATableCellBackgroundColor"));

        // mListView's GradientDrawable.
        GradientDrawable background = (GradientDrawable) mListView.getBackground().mutate();
        background.setColor(lvBackgroundColor);
        background.setStroke(LISTVIEW_STROKE_SIZE, LISTVIEW_STROKE_COLOR);
        background.invalidateSelf();

        // mListView's divider.
        mListView.setDivider(new ColorDrawable(LISTVIEW_STROKE_COLOR));
        mListView.setDividerHeight(LISTVIEW_STROKE_SIZE);
        mListView.getDivider().invalidateSelf();

        // Webview
        mWebView = (WebView) view.findViewById(R.id.fragment_list_webview);

        // Progress circle.
        if (!mParentActivity.getPhysicalAppID().equals("2669")) {
            mProgressViewController = new EAProgressViewController(getActivity());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        String appID = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAAppID");
        String urlString = EAUtils.createUrl(this.getActivity().getApplicationContext(), appID, this.mModuleID);
        String moduleDataObjectName = "com.solberen.android.easyapp.modules.models." + mModuleClassName;
        // When mDataOverride is true this fragment neither fetches nor loads data in onStart.
        if (!mDataOverride) {
            // Data is fetched again when there is none, when caching is off, or when the cached
            // copy has expired; otherwise the saved data is reused without a request.
            if (mListData == null || !mModuleNetworkCacheEnabled || cacheExpired()) {
                mParentActivity.getNetworkingManager().requestDataAsString(getActivity(), urlString, moduleDataObjectName, EAListViewDialogFragment.this,
                        mModuleNetworkCacheEnabled, getUserVisibleHint());
            } else {
                Log.d("EA_LOGGING", "Used cached data.");

                // Choose either deeplinking or showing the rootNode based on the data size.
                if (!mDisallowDeeplink && mTop == null) {
                    attemptDeeplink();
                }

                if (!dataIsAtRoot()) {
                }

                // Load the data into the adapter for display.
                loadData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListData != null) {
            outState.putParcelableArrayList("data", mListData);
        }
        outState.putBoolean(PARCEL_DATA_OVERRIDE, mDataOverride);
        outState.putString(PARCEL_LIST_INDEX_PATH, mIndexPath);
        outState.putBoolean(PARCEL_ALLOW_DEEPLINK, mDisallowDeeplink);
        outState.putBoolean(PARCEL_ALWAYS_SHOW_HOME_ARROW, mAlwaysShowHomeArrowOverride);
        // The timestamp is written only when it is positive, and onCreate then falls back to the
        // current time.
        if (mDataReceivedTimestamp > 0) {
            outState.putLong(PARCEL_DATA_TIMESTAMP, mDataReceivedTimestamp);
        }
        outState.putParcelable(PARCEL_LIST_TOP, mTop);
    }

    @Override
    public void dataReceived(EAWidget dataObject) {
        if (dataObject != null) {
            // A widget with no children is handled the same way as a failed request, which clears
            // mListData.
            if (dataObject.getChildren() == null || dataObject.getChildren().size() <= 0) {
                Log.i("EA_LOGGING", "User failed to receive data for " + getClass().getName());
                handleNetworkingException("Failed to retrieve data.");
            } else {
                // The receive time is stored with the data so that cacheExpired can judge it
                // later.
                mListData = (ArrayList<? extends EAObject>) dataObject.getChildren();
                mDataReceivedTimestamp = new Date().getTime();
                // As on the cached path in onStart, a top object already set keeps its level.
                if (!mDisallowDeeplink && mTop == null) {
                    attemptDeeplink();
                }
                loadData();
            }
        } else {
            Log.i("EA_LOGGING", "User failed to receive data for " + getClass().getName());
            handleNetworkingException("Failed to retrieve data.");
        }
    }

    /**
     * Returns true if the data from the server (handled directly by this fragment) is at the root level. This could be either mListData or mTop.
     * 
     * @return Boolean reflecting whether or not data is at the root.
     */
    public boolean dataIsAtRoot() {
        // Root is either the empty path (showing mListData) or "0." when mTop was set by a
        // deeplink, because attemptDeeplink pushes index 0 and that level then shows mTop's
        // children.
        return (mIndexPath.equalsIgnoreCase("") || (mIndexPath.equalsIgnoreCase("0.") && mTop != null));
    }

    // Consumes the first id from the list and opens the top-level object whose trait id matches
    // it, or drops it with a message when none does. The remaining ids stay in the passed list for
    // the leaf fragment to drill further. An empty list makes get(0) throw, and a null mListData
    // fails in the loop.
    public void hasMessageTraitObjectIds(ArrayList<String> messageTraitObjectIds) {
        boolean success = false;

        for (EAObject object : mListData) {
            if (object.getWidgetTraitID().equals(messageTraitObjectIds.get(0))) {
                messageTraitObjectIds.remove(0);

                // Remaining items in messageTraitIds to be used to drill down in EAListViewFragment
                pushLeafView(object, true);
                success = true;
                break;
            }
        }

        if (!success) {
            Toast.makeText(getActivity(), "The message could not be loaded.", Toast.LENGTH_LONG).show();
            // The unmatched id is dropped too, so loading goes on with the next message or the list.
            messageTraitObjectIds.remove(0);
            loadData();
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        boolean onBackHandled = true;
        if (!dataIsAtRoot()) {
            // Remove the last path from the index if it isn't being shown from root.
            mIndexPath = removeLastPath(mIndexPath);

            // Remove the last path from the fragmentPath.
            int lastPathOrdinal = mFragmentPath.lastIndexOf("/");
            if (lastPathOrdinal > 0) {
                mFragmentPath = mFragmentPath.substring(0, lastPathOrdinal);
            }

            // Hide the back arrow if it reached home.
            if (dataIsAtRoot()) {
                mParentActivity.homeButtonHideArrow();
            }

            // Display the data at the new trait tree.
            loadData();
        } else {
            onBackHandled = false;
        }
        return onBackHandled;
    }

    @Override
    public boolean onHomeButtonPressed() {
        boolean onHomeHandled = false;
        if (!dataIsAtRoot()) {
            // Get the rootNode's children.
            if (mTop == null) {
                mIndexPath = "";
            } else {
                // When a deeplink set mTop, home is "0." rather than "", so the one-item wrapper
                // level is never shown.
                mIndexPath = "0.";
            }

            // Get rid of all paths beyond the fragment tag.
            int lastPathOrdinal = mFragmentPath.indexOf("/");
            if (lastPathOrdinal > 0) {
                mFragmentPath = mFragmentPath.substring(0, lastPathOrdinal);
            }

            mParentActivity.homeButtonHideArrow();
            loadData();
            onHomeHandled = true;
        }
        return onHomeHandled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EAObject data = mListAdapter.getItem(position);
        if (data.getChildren() != null && !data.getChildren().isEmpty()) {
            // This data has children. Move down a level.
            pushBranchView(position, data, true);
        } else {
            // This is a leaf node. Push a fragment to display the required info.
            pushLeafView(data, true);
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        if (!mAlwaysShowHomeArrowOverride) {
            if (dataIsAtRoot()) {
                mParentActivity.homeButtonHideArrow();
            }
        }
    }

    /**
     * Default exception handling behavior.
     */
    protected void handleNetworkingException() {
        if (mProgressViewController != null) {
            mProgressViewController.hide();
        }
        mListData = null;
    }

    /**
     * Default exception handling behavior.
     * 
     * @param customMessage
     *            A custom message to display in the toast.
     */
    protected void handleNetworkingException(String customMessage) {
        handleNetworkingException();
        if (this.getActivity() != null) {
            Toast.makeText(this.getActivity(), customMessage, Toast.LENGTH_LONG).show();
        }
    }

    abstract public EABaseAdapter getAdapter();

    abstract public String toHTML(EAObject dataObject);

    /**
     * Drill down through the indexed tree of GenericData to retrieve the required object.
     * 
     * @param indexPath
     *            The index tree.
     * @return The object of interest.
     */
    private final EAObject findDataObject(String indexPath) {
        String[] sectionNumber = indexPath.split("\\.");

        EAObject dataReference = mListData.get(Integer.valueOf(sectionNumber[0]));
        // traverse through indexPath and find child
        for (int i = 1; i < sectionNumber.length; i++) {
            int pos = Integer.valueOf(sectionNumber[i]);
            dataReference = dataReference.getChildren().get(pos);
        }

        return dataReference;
    }

    // Stop progress indicator.
    protected void hideProgressIndicator() {
        if (mProgressViewController != null) {
            mProgressViewController.hide();
        }
    }

    // Start progress indicator.
    protected void showProgressIndicator() {
        if (mProgressViewController != null) {
            mProgressViewController.show();
        }
    }

    /**
     * Set the progress indicator text.
     * 
     * @param text
     *            Text to show.
     */
    protected void setProgressIndicatorText(String text) {
        if (mProgressViewController != null) {
            mProgressViewController.setText(text);
        }
    }
    
    public String getRowDetailText(EAObject dataObject) {
        return dataObject.getObjectDescription();
    }
    
    public void getRowImage(EAObject dataObject, ImageView imgView, RoundedImageView.RowPosition rowPos) {
        if (dataObject.getImageThumbnailURL() != null && !dataObject.getImageThumbnailURL().equals(""))   {
            String imgURL = dataObject.getImageThumbnailURL();
            mParentActivity.getNetworkingManager().requestDataAsImage(getActivity(), imgURL, imgView, true, rowPos);
        }
        else {
            // If the row has no thumbnail URL, a bundled placeholder icon is loaded; if that load
            // throws a RuntimeException, the image view is left unchanged.
            EABaseApplication baseApp = (EABaseApplication) getActivity().getApplication();
            try {
                imgView.setImageBitmap(baseApp.getAssetManager().getImageFileAsBitmap(this.getActivity(),
                        mParentActivity.getRootResourceDirectory(), "icons/noImage@2x.png", mParentActivity.getCurrentVirtualApp().getVirtualAppID()));
            }
            catch (RuntimeException e) {
                // DO NOTHING.
            }
        }
    }
    
    public String getRowText(EAObject dataObject) {
        return dataObject.getObjectName();
    }
    
    protected String getLeafClassName(EAObject dataObject) {
        return "com.solberen.android.easyapp.modules.fragments." + mModuleClassName + "WebViewFragment";
    }

    /**
     * Subclasses can use this to customize what is passed to the new leaf fragment.
     * 
     * @param dataObject
     *            The tapped data object.
     * @param args
     *            The main bundle to be added to.
     * @return The newly formed leaf fragment args.
     */
    protected Bundle getLeafArgsBundle(EAObject dataObject, Bundle args) {
        return args;
    }

    /**
     * A method that subclasses that are using this can use to determine which view is visible (WebView or ListView, or none).
     * 
     * @return The view status.
     */
    protected EAListViewFragment.ViewStatus getViewStatus() {
        // INVISIBLE is read as list mode because attemptDeeplink is the only place here that
        // changes visibility, and it sets the WebView VISIBLE and the list INVISIBLE.
        if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
            return EAListViewFragment.ViewStatus.WEBVIEW;
        } else if (mWebView != null && mWebView.getVisibility() == View.INVISIBLE) {
            return EAListViewFragment.ViewStatus.LISTVIEW;
        } else {
            return EAListViewFragment.ViewStatus.NONE;
        }
    }

    // Only acts when mListData holds exactly one object. A childless object is rendered into the
    // WebView in place of the list, while an object with children becomes mTop and is pushed as a
    // branch, so the path becomes "0.". Any other size leaves the list as it is and returns false.
    private boolean attemptDeeplink() {
        boolean success = false;

        if (mListData.size() == 1) {
            if (mListData.get(0).getChildren() == null || mListData.get(0).getChildren().size() == 0) {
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

                    // Every URL is handled here, and returning true stops the WebView from loading
                    // any of them itself. Telephone and email links open a chooser, audio files
                    // open a player chooser, PDFs are reloaded through the Google Docs viewer, and
                    // all other URLs go to an external view intent.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(Intent.createChooser(intent, "Call"));
                        } else if (url.startsWith("mailto:")) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            startActivity(Intent.createChooser(intent, "Send Email"));
                        } else if (url.endsWith(".pdf")) {
                            // Open the PDF with Google Docs.
                            mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                        } else if (url.endsWith(".mp3")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "audio/*");
                            startActivity(Intent.createChooser(intent, "Listen"));
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                        return true;
                    }
                });

                // Use a software layer if setLayerType is available.
                try {
                    Method setLayerTypeMethod = mWebView.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class);
                    setLayerTypeMethod.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, null);
                } catch (NoSuchMethodException e1) {
                    // Could not set the layer type, ignoring.
                } catch (IllegalArgumentException e2) {
                    // Could not set the layer type, ignoring.
                } catch (IllegalAccessException e3) {
                    // Could not set the layer type, ignoring.
                } catch (InvocationTargetException e4) {
                    // Could not set the layer type, ignoring.
                }

                mWebView.getSettings().setSupportZoom(false);
                mWebView.getSettings().setBuiltInZoomControls(false);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.requestFocus(View.FOCUS_DOWN);

                // Touch events still reach the WebView because onTouch returns false. Requesting
                // focus on down and up lets fields inside the page take input.
                mWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.performClick();
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_DOWN:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                        }
                        return false;
                    }
                });

                renderHTML();
                success = true;
            } else {
                // Setting mTop before pushBranchView makes dataIsAtRoot treat "0." as root, so
                // back and home stop at this level and never reach the one-item wrapper above it.
                mTop = mListData.get(0);
                pushBranchView(0, mListData.get(0), false);
                success = true;
            }
        }

        return success;
    }

    // The data counts as stale once more than CACHE_LIFESPAN_MILLISECONDS (43200000 ms, which is
    // 12 hours) has passed since it was received. A timestamp of 0 therefore always counts as
    // expired.
    protected boolean cacheExpired() {
        return ((new Date()).getTime() - mDataReceivedTimestamp) > CACHE_LIFESPAN_MILLISECONDS;
    }

    protected void loadData() {
        // App is relaunching from a notification.
        // This checks if the notification manager has stored messages for this module and displays them if so.
        ArrayList<String> messageTraitObjectIds = mParentActivity.getNotificationManager().getMessagesForModule(mModuleID);
        // Pending notification messages for this module take priority over showing the list;
        // loading them drills straight into the matching leaf instead.
        if (messageTraitObjectIds != null && messageTraitObjectIds.size() > 0) {
            hasMessageTraitObjectIds(messageTraitObjectIds);
        } else {
            if (mListAdapter != null) {
                mListAdapter.clear();
            }

            mListAdapter = getAdapter();

            if (mListAdapter == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error loading data. Re-enter this screen to retry.", Toast.LENGTH_LONG).show();
                }
                mListData = null;
            } else {
                mListView.setAdapter(mListAdapter);
                mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mListView.setOldCount(0);
                mListView.invalidate();

                if (mListAdapter == null) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error loading data.", Toast.LENGTH_LONG).show();
                    }
                    Log.e("EA_LOGGING", "ListAdapter was null.");
                } else {
                    // Refills the adapter from the current index path after it was replaced, so
                    // the list always shows the branch that mIndexPath points to; with no data at
                    // the root the list is left empty.
                    ArrayList<? extends EAObject> children = retrieveChildrenFromIndexPath(mIndexPath);
                    if (children != null) {
                        for (EAObject object : children) {
                            mListAdapter.add(object);
                        }
                    }

                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    mListView.getDivider().invalidateSelf();
                    hideProgressIndicator();
                }
            }
        }
    }

    protected void pushBranchView(int position, EAObject newData, boolean replace) {
        // Add the next trait index path to the end of the current one.
        mIndexPath += position + ".";

        // FragmentPath variables.
        mFragmentPath += "/" + newData.getObjectName();
        mParentActivity.sendTrackerScreen(mFragmentPath);

        // Home shouldn't show arrow if the index path is at home.
        if (dataIsAtRoot()) {
            mParentActivity.homeButtonHideArrow();
        }

        // Load data with the new path.
        loadData();
    }

    protected void pushLeafView(EAObject dataObject, boolean replace) {
        // Send the tapped row's object to the WebView or another ListView to populate it.
        Bundle args = new Bundle();
        args.putParcelable("data", dataObject);
        if (mFragmentPath != null) {
            args.putString("fragmentPath", mFragmentPath + "/" + dataObject.getObjectName());
        }
        args.putString("moduleClassName", mModuleClassName);
        args.putString("moduleIdentifier", mModuleIdentifier);
        args.putString("moduleID", mModuleID);
        args.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        args.putString("moduleTitle", mModuleTitle);

        // Get the leaf fragment name.
        String moduleLeafFragmentClassName = getLeafClassName(dataObject);

        Bundle childArgs = getLeafArgsBundle(dataObject, args);

        // Set or add this Leaf node dialog fragment.
        mParentActivity.loadDialogFragment(this, moduleLeafFragmentClassName, null, childArgs, 0, 0, true);
    }

    /**
     * Renders the first object of mListData into the WebView.
     */
    protected void renderHTML() {
        String webViewHTML = toHTML(mListData.get(0));

        // Append the generic HTML stuff.
        StringBuffer htmlBuffer = new StringBuffer();
        htmlBuffer.append("<html><head>");

        // Insert the javascript function toggle() for expanding/collapsing nodes
        htmlBuffer
                .append("<script language=\"javascript\" type=\"text/javascript\">function toggle(id) { var state = document.getElementById(id).style.display; ");
        htmlBuffer
                .append("if (state == 'block') { document.getElementById(id).style.display = 'none'; } else { document.getElementById(id).style.display = 'block' } }; ");
        // On load, toggle('hidden') flips the wrapper div's display; since its inline display is
        // not 'block', it becomes visible.
        htmlBuffer.append("window.onload = function WindowLoad(event) { toggle('hidden'); }");
        htmlBuffer.append("</script>");

        htmlBuffer.append("<link href='" + EAAssetManager.getWebViewBaseURL(mParentActivity.getCurrentVirtualApp().getVirtualAppID()) + "style.css' ");
        htmlBuffer.append("rel='stylesheet' type='text/css' /></head><body>");

        // Append the recursive string.
        htmlBuffer.append("<div class='" + mModuleClassName + "'><div class='" + mModuleClassName + "_" + mModuleID + "'>");
        htmlBuffer.append("<div id='hidden'>");
        htmlBuffer.append(webViewHTML);
        htmlBuffer.append("</div></div></div></body></html>");

        mWebView.loadDataWithBaseURL(EAAssetManager.getWebViewBaseURL(mParentActivity.getCurrentVirtualApp().getVirtualAppID()), htmlBuffer.toString(), "text/html", "UTF-8", null);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    // Drops the last segment of a dotted index path. For "3.1.2." the last period is at 5 and the
    // one before it at 3, giving "3.1.". A single-segment path such as "3." has no earlier period
    // and returns "", and "" itself also returns "".
    private String removeLastPath(String indexPath) {
        String newIndexPath = "";

        // Get the last period and make sure there are more.
        int lastPathOrdinal = indexPath.lastIndexOf(".");
        if (lastPathOrdinal > 0) {
            int secondFromLastPathOrdinal = indexPath.lastIndexOf(".", lastPathOrdinal - 1);

            // Get the index value of the second to last period (beginning of last index path).
            if (secondFromLastPathOrdinal > -1) {
                newIndexPath = indexPath.substring(0, secondFromLastPathOrdinal + 1);
            }
        }

        return newIndexPath;
    }
}
