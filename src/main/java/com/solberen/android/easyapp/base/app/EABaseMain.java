/*
 * Hosts one virtual app as a single screen: a toolbar, an optional navigation drawer and a
 * main_content container where a home fragment and module fragments are swapped in and out.
 * onCreate reads the virtual app, parent app ID and name, and resource path from the intent's
 * "virtualAppBundle" or from saved state, picks a light or dark theme from the navigation bar
 * tint, and then shows either the module that a tapped push notification names or the home
 * fragment. Fragments drive navigation, toolbar styling and analytics hits through the
 * EABaseActivityInterface methods. Back-stack entries are named after fragment class names, and
 * the back-key and home-button handlers read those names to decide how far to pop. Parent app ID
 * "2669" switches on the drawer, a different home fragment and a Google API location client that
 * connects and disconnects with the activity lifecycle. The GCM broadcast receiver and the shake
 * listener are registered in onResume and released in onPause.
 */
package com.solberen.android.easyapp.base.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EANotificationManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeCheckoutSummaryModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeCreditCardModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeProductModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeReceiptModuleFragment;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * EABaseMain represents the main view controller of any EasyApp. This is where all trait
 * modules will be represented by some sort of Android UI Fragment and where the Action Bar
 * functionality of the parent app is handled.
 * </P>
 * 
 * 
 */
@SuppressLint("DefaultLocale")
public class EABaseMain extends AppCompatActivity implements SensorEventListener,
        EABaseActivityInterface, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /** The tag used for preserving a reference to the settings fragment */
    private static final String EA_SETTINGS_FRAGMENT_TAG = "Settings";

    /** Bundle tag for saving EABaseMain reference to absBackgroundColor */
    private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";

    /** Bundle tag for saving EABaseMain reference to mActionBarLogoFilepath */
    private static final String PARCEL_ABS_LOGO = "absLogo";

    /** Constant for mSensor's shake threshold */
    private static final int SHAKE_THRESHOLD = 25;

    /** Constant defining the period between dispatches in seconds */
    private static final int sDispatchPeriod = 60;

    /** The stored user GTM ID */
    private static String sClientAnalyticsID = null;

    /** the currently selected {@link EAVirtualApp} */
    private EAVirtualApp mVirtualApp;

    /** the ID of the user's physical app */
    private String mParentAppID;

    /** the name of the parent app */
    private String mParentAppName;

    /** path to the resources directory **/
    private String mRootResourceDirectory;

    /** the {@link SensorManager} used to listen for shake gestures */
    private SensorManager mSensorManager;

    /**
     * Navigation drawer view, looked up only for parent app "2669"; null for every other app.
     */
    private NavigationView nvDrawer;

    /** the {@link Sensor} used to listen for shake gestures */
    private Sensor mSensor;

    /** saves the last recorded x acceleration */
    private float mSensor_LastX = 0;

    /** saves the last recorded y acceleration */
    private float mSensor_LastY = 0;

    /** saves the last recorded z acceleration */
    private float mSensor_LastZ = 0;

    /** should shake gesture trigger a back event */
    public boolean mShouldAllowBackWithShake = false;

    /** handles push notification messages */
    private EANotificationManager mEANotificationManager;

    /** current action bar background color */
    private int mActionBarBackgroundColor = 0;

    /** local reference to name of image currently set as logo */
    private String mActionBarLogoFilepath;

    /**
     * Found for every app, but only "2669" uses it as a drawer; other apps lock it closed in
     * onCreate.
     */
    private DrawerLayout mDrawer;
    /**
     * Created only for parent app "2669". Every method that touches it either checks that ID first
     * or is one of the drawer methods that only that app triggers.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Toolbar from the lo_main layout, installed as the support action bar, so
     * getSupportActionBar() calls here act on it.
     */
    Toolbar toolbar;
    /**
     * Shown by setToolbarLogo and hidden by setToolbarTitle, so the toolbar shows either a logo or
     * a title, not both.
     */
    ImageView toolbarLogo;
    /**
     * Custom title view used instead of the action bar's built-in title, which setToolbarLogo
     * turns off.
     */
    TextView toolbarTitle;
    /**
     * Set only in onConfigurationChanged, from the display height in landscape and the width in
     * portrait.
     */
    int actionBarWidth;

    /**
     * Request code for camera permission. onRequestPermissionsResult passes results with this code
     * on to the fragments.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 98;
    /**
     * Request code that onConnected uses when it asks for coarse location permission.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /** used to receive {@link GCMRegistrar} callbacks */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Registered in onResume for the two GCM actions only, so every intent that reaches here
        // is either a register or an unregister event.
        @Override
        public void onReceive(Context context, Intent intent) {

            // loadSettingsFragment adds the settings fragment under this tag. When that screen is
            // not showing, the lookup returns null and the event is dropped.
            EASettingsModuleFragment settingsFrag = (EASettingsModuleFragment) getSupportFragmentManager()
                    .findFragmentByTag(EA_SETTINGS_FRAGMENT_TAG);
            if (settingsFrag != null) {
                // Any action other than the register event can only be the unregister event,
                // because of the filter set up in onResume.
                if (intent.getAction().equals("EA_GCM_REGISTER_EVENT"))
                    settingsFrag.didRegister();
                else
                    settingsFrag.didUnregister();
            }
        }
    };

    /**
     * Sent as custom dimension 2 on every hit, with the parent app ID as custom dimension 1.
     */
    private static final String CUSTOM_DIMENSION_INDEX_1_VALUE = "nativeAndroid";
    /**
     * Tracker for the client's own analytics ID. It can be null when no ID is known, so each send
     * checks it first.
     */
    private Tracker mClientTracker;

    /**
     * Category, action and label format for the event sendPushEvent logs when a notification is
     * opened.
     */
    private static final String PUSH_EVENT_CATEGORY = "Push Notification";
    private static final String PUSH_EVENT_ACTION = "Notification read";
    private static final String PUSH_EVENT_LABEL_FORMAT = "Viewed %s with id %s";

    /**
     * Second tracker, fetched with an empty ID. The send methods use it without a null check.
     */
    private Tracker mGoogleTracker;

    /** Has the toolbar navigation listner been registered */
    private boolean mToolBarNavigationListenerIsRegistered = false;

    /**
     * Gets the client's Google Tag Manager analytics ID. It will return <code>null</code> if no ID
     * was given to the
     * app. If the ID was not loaded into memory, this will first attempt to fetch the GTM ID from a
     * network
     * request and save it locally and then return it.
     * 
     * @return <code>GTM ID</code>
     */
    public String getClientAnalyticsID() {
        // The ID is cached in a static field, so one successful fetch serves every later call and
        // every instance of this activity.
        if (sClientAnalyticsID == null) {
            try {
                // Request URL: the API proxy base, then "/2/app/", then the parent app ID.
                // Building the base can throw, which the catch below handles.
                String apiProxyAppUrl = EAUtils.getBaseAPIProxyUrl(this) + "/2/app/"
                        + getPhysicalAppID();

                EANetworkingManagerPostCallback callback = new EANetworkingManagerPostCallback() {

                    @Override
                    public void receivedPostResponseAsString(String responseString) {
                        // Parses the whole response as an untyped JSON map and reads just the one
                        // key.
                        ObjectMapper mapper = new ObjectMapper();

                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> jsonMap = mapper.readValue(responseString,
                                    Map.class);

                            // When the key is missing, this stores null, so the next call sends
                            // the request again.
                            sClientAnalyticsID = (String) jsonMap.get("EAAppGoogleAnalyticsID");
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Whatever the cache holds when submitRequest returns is what this call gives
                // back. The callback, whenever it runs, fills the cache for later calls.
                EANetworkingManager.submitRequest(callback, apiProxyAppUrl);

            } catch (FailedToResolveSolberenUrlException e) {

                // When the URL cannot be built, no request is sent and the current cached value,
                // possibly null, is returned.
                Log.w("EA_LOGGING", "Failed to build ApiProxy URL for Analytics ID request.");
            }

        }
        // May be null. getTracker then receives null as the client ID.
        return sClientAnalyticsID;
    }

    /**
     * Called when the activity is starting. First, this takes the values received from the parent
     * bundle and sets member variables using values from the bundle. Next, it creates a new
     * {@link EANotificationManager} for handling push notifications, sets up the {@link SensorEvent}
     * listener for shake gestures, checks if a push notification was tapped for this parent app and
     * loads the EAFragment menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting is started before anything below can throw, so failures during setup are
        // reported too.
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // On a fresh launch the values come from the launching intent; after recreation they come
        // from onSaveInstanceState, under the same keys.
        if (savedInstanceState == null) {

            // get bundle arguments
            Bundle activityBundle = getIntent().getExtras();

            // Assumes the intent has extras. Without "virtualAppBundle" the activity reports a
            // fatal error and stops setting up.
            Bundle virtualAppBundle = activityBundle.getBundle("virtualAppBundle");

            if (virtualAppBundle == null) {
                try {
                    // Thrown and caught at once, so the failure goes through the shared exception
                    // handler like other fatal errors.
                    throw new EAFatalErrorException("VirtualAppBundle was missing");
                } catch (EAFatalErrorException e) {
                    EAExceptionHandler.handleEaException(this, e);
                    return;
                }
            }

            // Key names match those written in onSaveInstanceState, so both branches fill the same
            // five fields.
            mVirtualApp = (EAVirtualApp) virtualAppBundle.getParcelable("mVirtualApp");
            mShouldAllowBackWithShake = virtualAppBundle.getBoolean("mAllowBack");
            mParentAppID = virtualAppBundle.getString("mParentAppID");
            mParentAppName = virtualAppBundle.getString("mParentAppName");
            mRootResourceDirectory = virtualAppBundle.getString("rootDirectoryPath");
        } else { // retrieve bundle from saved instance bundle
            mShouldAllowBackWithShake = savedInstanceState.getBoolean("mAllowBack");
            mVirtualApp = (EAVirtualApp) savedInstanceState.getParcelable("mVirtualApp");
            mParentAppID = savedInstanceState.getString("mParentAppID");
            mParentAppName = savedInstanceState.getString("mParentAppName");
            mRootResourceDirectory = savedInstanceState.getString("rootDirectoryPath");
        }

        // All three values are needed by the code below. If any is missing, the else branch at the
        // end reports a fatal error and no layout is inflated.
        if (mVirtualApp != null && mParentAppID != null && mParentAppName != null) {
            // The theme follows the navigation bar tint setting read from the virtual app.
            int rgbColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null, null,
                    "EANavigationBarTintColor"));
            double lum = EAUtils.calculateLuminanceOfAColor(rgbColor);
            // A luminance above 130 counts as a light bar. For example, 200 selects EATheme_Light,
            // while exactly 130 selects EATheme_Dark.
            if (lum > 130) {
                Toast.makeText(this, "Theme: Light", Toast.LENGTH_SHORT);
                // setTheme must run before setContentView, or the layout would inflate with the
                // old theme.
                setTheme(R.style.EATheme_Light);
            } else {
                setTheme(R.style.EATheme_Dark);
                Toast.makeText(this, "Theme: Dark", Toast.LENGTH_SHORT);
            }

            Log.v("EA_LOGGING", "Luminence: " + lum);

            // The layout supplies main_content, the toolbar, the drawer layout and the navigation
            // view looked up below.
            setContentView(R.layout.lo_main);

            FrameLayout mainContent = (FrameLayout) findViewById(R.id.main_content);
            if (mainContent != null) {
                // The foreground starts fully transparent. The layout must give main_content a
                // foreground drawable, or getForeground() returns null here.
                mainContent.getForeground().setAlpha(0);
            }

            // Initializing Toolbar and setting it as the actionbar
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbarLogo = (ImageView) findViewById(R.id.toolbar_logo);
            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            // From here on, action bar calls act on this toolbar, which holds the custom logo and
            // title views.
            setSupportActionBar(toolbar);

            // Only parent app "2669" gets a working drawer. All other apps lock the same
            // DrawerLayout closed so it cannot be swiped open.
            if (mParentAppID.equals("2669")) {
                // Initializing NavigationView
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                nvDrawer = (NavigationView) findViewById(R.id.nvView);
                if (nvDrawer != null) {
                    // A null tint list makes menu icons show their own colours instead of a shared
                    // tint.
                    nvDrawer.setItemIconTintList(null);
                    nvDrawer.setBackgroundColor(EAVirtualApp.getColorFromAppSetting(
                            mVirtualApp.getModuleAppSetting(null,
                            null, "EANavigationBarTintColor")));
                    nvDrawer.setItemTextColor(ColorStateList.valueOf(Color.WHITE));
                    // The header and the drawer body both take the navigation bar tint, so they
                    // read as one block under white item text.
                    View headerLayout = nvDrawer.getHeaderView(0);

                    headerLayout.setBackgroundColor(EAVirtualApp.getColorFromAppSetting(
                                                            mVirtualApp.getModuleAppSetting(null,
                                                            null, "EANavigationBarTintColor")));
                    // Drawer item taps are routed to selectDrawerItem.
                    setupDrawerContent(nvDrawer);
                }
                // The toggle needs both mDrawer and the toolbar, so it has to be built after both
                // lookups above.
                drawerToggle = setupDrawerToggle();


                // Setting the actionbarToggle to drawer layout
                mDrawer.addDrawerListener(drawerToggle);

                // calling sync state is necessary or else your hamburger icon wont show up
                drawerToggle.syncState();
            } else {
                // The drawer view is still fetched here because getDrawerLayout returns mDrawer
                // for every app.
                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (mDrawer != null) {
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

            // Synchronise EANotificationManager, must be initialized before EABaseFragment,
            // which calls notifyDataSetChanged
            mEANotificationManager = new EANotificationManager(this);

            // Never true inside the fresh-launch path, so the saved colour and logo are only
            // restored after recreation. The colour is set before the logo because
            // setActionBarLogo picks its up arrow from the stored colour.
            if (savedInstanceState != null) {
                setActionBarBackgroundColor(savedInstanceState.getInt(PARCEL_ABS_BACKGROUND_COLOR));
                setActionBarLogo(savedInstanceState.getString(PARCEL_ABS_LOGO));
            }

            // scan for notification payload in bundle, returned from notification
            Bundle activityBundle = getIntent().getExtras();

            // The notification payload travels as a nested bundle in the same intent extras.
            Bundle notificationBundle = activityBundle.getBundle("notification_bundle");

            // we received notification payload from notification, display the matching fragment
            if (notificationBundle != null) {

                // remove notification payload from bundle
                getIntent().removeExtra("notification_bundle");

                // The message's widget type ID is matched against each module's "moduleID" below.
                // The widget ID is only stored and logged.
                String messageWidgetTypeId = notificationBundle.getString("msg_widgettype");
                String messageWidgetTraitId = notificationBundle.getString("msg_widgetid");

                // save message data with providing widget ID
                mEANotificationManager.putMessage(messageWidgetTypeId, messageWidgetTraitId);

                // log push event with analytics
                sendPushEvent(messageWidgetTypeId, messageWidgetTraitId);

                // Takes the first module whose "moduleID" equals the message's widget type. Later
                // modules with the same ID are never reached.
                for (int i = 0; i < mVirtualApp.getBundleArray().size(); i++) {

                    // Each module bundle also becomes the argument bundle of the fragment built
                    // from it.
                    Bundle fragment = mVirtualApp.getBundleArray().get(i);
                    String moduleId = fragment.getString("moduleID");

                    if (moduleId.equals(messageWidgetTypeId)) {

                        // clear sharedIntent data
                        activityBundle.clear();
                        // The intent's extras are replaced with the now-empty bundle, so a
                        // recreated activity finds no payload and does not open the module again.
                        getIntent().replaceExtras(activityBundle);

                        // provide "updateActionBarStyle" as true to fragment
                        fragment.putBoolean("mShouldUpdateAbsStyle", true);

                        // execute fragment
                        FragmentTransaction ft = getSupportFragmentManager()
                                .beginTransaction();
                        // Each module bundle carries the short class name of its fragment under
                        // "moduleClassName".
                        String moduleClassName = fragment.getString("moduleClassName");
                        // The module class name is turned into a fully qualified fragment class. A
                        // name of "Foo" becomes
                        // "com.solberen.android.easyapp.modules.fragments.FooFragment".
                        moduleClassName = "com.solberen.android.easyapp.modules.fragments."
                                + moduleClassName + "Fragment";
                        // Instantiation is by name through reflection. A name with no matching
                        // class fails at runtime, not at compile time.
                        Fragment frag = Fragment.instantiate(this,
                                moduleClassName,
                                fragment);

                        // Replaces without a back-stack entry, so the module becomes the root
                        // screen.
                        ft.replace(R.id.main_content, frag);
                        ft.commit();

                        // This early return skips the home fragment, GCM registration, the shake
                        // listener and the location client setup that follow.
                        return;

                    }
                }

                // Reached only when no module matched the notification. Trackers are fetched, a
                // toast is shown, and setup continues to the home fragment.
                EABaseApplication app = (EABaseApplication) getApplication();

                mClientTracker = app.getTracker(EABaseApplication.TrackerName.CLIENT_TRACKER,
                        getClientAnalyticsID());
                mGoogleTracker = app.getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER, "");

                Toast.makeText(getApplicationContext(),
                        "Malformed message notification received. Remaining in previous tab",
                        Toast.LENGTH_LONG).show();
            }

            // Only on a fresh launch. After recreation, the fragment manager restores whatever
            // fragment was showing.
            if (savedInstanceState == null) {

                // run base fragment
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The default home fragment. Parent app "2669" swaps it for its own home fragment
                // on the next line.
                Fragment frag = Fragment
                        .instantiate(this, "com.solberen.android.easyapp.base.app.EABaseFragment");
                if (mParentAppID.equals("2669"))
                    frag = Fragment
                            .instantiate(this, "com.solberen.android.easyapp.base.app.EABinnysFragment");
                // No tag and no back-stack entry, so back from the home screen falls through to
                // the activity itself.
                ft.replace(R.id.main_content, frag, null);

                ft.commit();

            }

            // kick off GCM registration
            if (savedInstanceState == null) {
                // checkDevice and checkManifest throw the two exceptions caught below, which end
                // registration without crashing the activity.
                try {
                    // Make sure the device has the proper dependencies.
                    GCMRegistrar.checkDevice(this);
                    // Make sure the manifest was properly set - comment out the following line
                    // while debugging the app.
                    GCMRegistrar.checkManifest(this);

                    // get current registered version
                    String registeredVersion = EAUtils.getRegisteredAppVersion(this);
                    // if registered version != current version, force unregister aka update GCM key
                    if (registeredVersion != null
                            && !registeredVersion.equalsIgnoreCase(EAUtils
                                    .getCurrentAppVersion(this))) {
                        // A stored registration from an older app version is dropped first, so
                        // getRegistrationId below returns empty and a fresh registration follows.
                        Log.i("EA_LOGGING", "Forced update of registration id because registered "
                                + "version != current version.");

                        // After this, getRegistrationId returns an empty string, so the register
                        // branch runs.
                        GCMRegistrar.unregister(this);
                    }

                    // Get GCM registration id
                    final String regId = GCMRegistrar.getRegistrationId(this);

                    // Check if regid already presents
                    if (regId.equals("")) {
                        // Register with GCM
                        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                    } else {
                        // With an ID already held, it is sent to the backend again on each fresh
                        // launch; GCM is not asked again.
                        Log.v("EA_LOGGING", "Already registered with GCM");

                        // register with solbeRen server
                        EANotificationManager.registerWithSolberenServer(this, regId);

                    }
                } catch (UnsupportedOperationException e) {

                    // Logged only; the app runs on without push notifications.
                    Log.v("EA_LOGGING", "GCM not setup properly in the manifest.");

                } catch (IllegalStateException e) {

                    // Same as above: no push support, but no crash.
                    Log.v("EA_LOGGING", "Device does not contain GCM dependencies.");

                }
            }

            // initialize sensor manager
            if (mShouldAllowBackWithShake) {
                // Only when shake-to-close is allowed. For other apps mSensorManager stays null,
                // which onResume checks and onPause's catch absorbs.
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mSensor = mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSensorManager.registerListener(this, mSensor,
                        SensorManager.SENSOR_DELAY_UI);
            }

            if (savedInstanceState != null) {
                // After recreation the up arrow is not saved, so it is derived from the fragment
                // that was restored.
                Fragment frag = getSupportFragmentManager().findFragmentById(
                        R.id.main_content);
                // Any restored fragment other than this app's home fragment gets an up arrow. For
                // app "2669" the home fragment is its own home type; for all others it is
                // EABaseFragment.
                if (
                    ((!mParentAppID.equals("2669") && !(frag instanceof EABaseFragment)) ||
                           (mParentAppID.equals("2669") && !(frag instanceof EABinnysFragment)))) {
                    homeButtonShowArrow();
                }
            }

            // Only this app builds the client. For every other app mGoogleApiClient stays null,
            // which onStart, onResume, onStop and onPause all check.
            if (mParentAppID.equals("2669")) {
                // Location services are only built for the "2669" app. The client connects in
                // onStart and onResume and disconnects in onStop and onPause.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

                // Stored only for parent app "2669" and not read anywhere in this class.
                locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
            }
        } else {
            // Reached when the virtual app, parent ID or parent name is missing. No layout,
            // toolbar or fragment is set up, and the shared handler deals with the error.
            try {
                throw new EAFatalErrorException("Vital data missing from EABaseMain bundle.");
            } catch (EAFatalErrorException e) {
                EAExceptionHandler.handleEaException(this, e);
            }
        }
    }

    // Google API client used for location updates
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built by startLocationUpdates: low-power priority, updates every 6 minutes, none faster than
     * once a minute.
     */
    private LocationRequest mLocationRequest;
    /**
     * Latest known location, from getLastLocation or from update callbacks. The latitude and
     * longitude getters report -1 while it is null.
     */
    private Location mLocation;


    /**
     * Launched when the parent activity is being resumed from a stopped or paused state. This
     * resumes functionality that relies on external elements or elements of the device.
     */
    @Override
    protected void onResume() {
        // The receiver and shake listener registered here are released in onPause, keeping the
        // pair balanced across each pause and resume.
        super.onResume();

        // register Broadcast receiver with GCM status
        IntentFilter filter = new IntentFilter();
        // Only these two actions reach mReceiver, which is why its else branch can treat every
        // other action as an unregister.
        filter.addAction("EA_GCM_REGISTER_EVENT");
        filter.addAction("EA_GCM_UNREGISTER_EVENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mReceiver, filter);

        // re-register the shake listener
        if (mShouldAllowBackWithShake && (mSensorManager != null)) {
            // Registers again because onPause, or a detected shake, unregistered this activity
            // from the sensor manager.
            mSensorManager.registerListener(this, mSensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

        // reconnect the location client, which onPause disconnects also when no onStart follows
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            // onPause disconnects the client, and the activity can resume without passing through
            // onStart, so the client is reconnected here as well.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Assumes mParentAppID is set; onCreate's fatal-error branch leaves it null.
        if (mParentAppID.equals("2669") && mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Matches the connect in onStart. onPause may already have disconnected the client.
        if (mParentAppID.equals("2669") && mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Re-syncs the hamburger icon with the drawer's state once the activity has restored it;
        // only app "2669" has a toggle.
        if (mParentAppID.equals("2669"))
            drawerToggle.syncState();
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // Returned for every app, but other apps' drawers are locked closed.
        return mDrawer;
    }

    /**
     * Launched when the parent activity is no longer in focus. This pauses certain functionality
     * that relies on external elements or elements of the device.
     */
    @Override
    public void onPause() {
        // Runs on every pause, so a receiver registered in onResume is never held while the
        // activity is in the background.
        super.onPause();

        // unregister Broadcast receiver
        try {
            // The receiver is unregistered before the sensor line, so it is still released when
            // that line throws.
            unregisterReceiver(mReceiver);
            // When shake-to-close is off, mSensorManager is null and this line throws; the catch
            // below absorbs the exception.
            mSensorManager.unregisterListener(this);
        } catch (Exception e) {
            // In case the receiver has already been unregistered
        }

        // Only disconnects a connected client. onResume reconnects it when the activity comes
        // back.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Saves member variable values into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate's saved-state branch. The colour and logo are also
        // saved, so the action bar looks the same after recreation.
        outState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);
        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
    }

    /**
     * Returning true marks the tapped item as handled, after selectDrawerItem has acted on it.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }


    /**
     * Opening and closing the drawer from the toolbar's navigation icon. The two strings are the
     * accessibility descriptions for the open and closed states.
     */
    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * True swaps the hamburger for a white back caret that calls onBackPressed; false restores the
     * hamburger. Only valid when drawerToggle exists, that is for app "2669".
     */
    @Override
    public void removeHamburgerMenuItem(boolean showCaretAndDisableDrawer) {
        // Turning off the drawer indicator lets the toolbar's navigation icon show the home-as-up
        // caret instead.
        if (showCaretAndDisableDrawer) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_ffffff_24);
            // The flag prevents a new click listener being set each time the caret is requested.
            // The false branch clears both the listener and the flag.
            if (!mToolBarNavigationListenerIsRegistered) {
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handle navigation icon press
                        onBackPressed();
                    }
                });
                mToolBarNavigationListenerIsRegistered = true;
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
            mToolBarNavigationListenerIsRegistered = false;
        }
    }

    /**
     * Store locations, scan barcode, messages and privacy items only close the drawer here. The
     * other items switch a page or start a dial or email intent.
     */
    @Override
    public void selectDrawerItem(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.nav_store_locations) {
            mDrawer.closeDrawers();
        } else if (menuItem.getItemId() == R.id.nav_scan_barcode) {
            mDrawer.closeDrawers();
        } else if (menuItem.getItemId() == R.id.nav_messages) {
            mDrawer.closeDrawers();
        } else if (menuItem.getItemId() == R.id.nav_privacy) {
            mDrawer.closeDrawers();
        } else if (menuItem.getItemId() == R.id.nav_order_history) {
            mDrawer.closeDrawers();

            // The pager must be in the current layout; otherwise vp is null when the page is set
            // below.
            NonSwipeableViewPager vp = (NonSwipeableViewPager) findViewById(R.id.tablayout_viewpager);

            // sharedprefs syncing here
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            // The flag is written before the page switch. apply updates the in-memory preferences
            // at once, so the page sees "openOrderHistory" when it is read.
            editor.putBoolean("openOrderHistory", true);
            editor.apply();

            // Switches the pager to the page at index 4.
            vp.setCurrentItem(4);
        } else if (menuItem.getItemId() == R.id.nav_whiskey_hotline) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:5550100001"));
            startActivity(callIntent);
        } else if (menuItem.getItemId() == R.id.nav_wine_sommelier) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:5550100002"));
            startActivity(callIntent);
        } else if (menuItem.getItemId() == R.id.nav_party_planning) {
            // Starts a plain-text send with the recipient filled in; the system picks the handling
            // app.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"party@store.example"});
            startActivity(emailIntent);
        } else if (menuItem.getItemId() == R.id.nav_leave_feedback) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"comments@store.example"});
            startActivity(emailIntent);
        }
    }

    /********************************************************************************************/
    /** Public methods **/
    /********************************************************************************************/

    @Override
    public EAVirtualApp getCurrentVirtualApp() {
        // Null only when onCreate's setup failed; getModuleBundles and the setting getters assume
        // it is set.
        return mVirtualApp;
    }

    @Override
    public ArrayList<Bundle> getModuleBundles() {
        // Module bundles in menu order. The notification lookup in onCreate walks the same list.
        return mVirtualApp.getBundleArray();
    }

    /**
     * Delegates to the virtual app, which looks up a font per module identifier and key.
     */
    public EAVirtualApp.UITextFont getModuleFontSetting(String moduleIdentifier, String key) {
        return mVirtualApp.getModuleFontSetting(moduleIdentifier, key);
    }

    /**
     * Delegates to the virtual app. onCreate passes null for both identifiers to read app-wide
     * settings such as "EANavigationBarTintColor".
     */
    public String getModuleSetting(String viewControllerIdentifier, String moduleIdentifier, String key) {
        return mVirtualApp.getModuleAppSetting(viewControllerIdentifier, moduleIdentifier, key);
    }

    @Override
    public EAAssetManager getAssetManager() {
        // The application class must be EABaseApplication, or this cast throws. The asset and
        // networking managers are therefore shared by the whole app, not owned per activity.
        EABaseApplication app = (EABaseApplication) getApplication();
        return app.getAssetManager();
    }

    @Override
    public EANetworkingManager getNetworkingManager() {
        EABaseApplication app = (EABaseApplication) getApplication();
        return app.getNetworkingManager();
    }

    @Override
    public EANotificationManager getNotificationManager() {
        // Created in onCreate before any fragment is added, so fragments that ask for it during
        // their own creation get a non-null manager.
        return mEANotificationManager;
    }

    @Override
    public String getPhysicalAppID() {

        // The same ID is sent as custom dimension 1 with each analytics hit and picks the "2669"
        // behaviour throughout.
        return mParentAppID;
    }

    @Override
    public String getRootResourceDirectory() {
        return mRootResourceDirectory;
    }

    public String getVirtualAppIDAsString() {

        // Throws when no virtual app was loaded.
        return mVirtualApp.getVirtualAppID();
    }

    @Override
    public void homeButtonHideArrow() {
        // Hides the up arrow; onOptionsItemSelected calls this when the home button is pressed for
        // apps without the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void homeButtonShowArrow() {
        // Called before every fragment load, so any screen pushed over the home screen shows an up
        // arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }



    /**
     * Puts the named fragment into main_content. The up arrow is shown even when the class lookup
     * fails and nothing is loaded.
     */
    @Override
    public void loadFragment(EAUIFragment sender, String fragmentClassName,
            String toCloseFragmentClassName, Bundle args, int enter, int exit,
            boolean addToBackStack) {

        homeButtonShowArrow();

        try {
            // Checks that the class exists first; ClassNotFoundException skips the whole
            // transaction and only prints a stack trace.
            Class.forName(fragmentClassName);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment frag = fm.findFragmentByTag(fragmentClassName);

            // An existing fragment stored under the class-name tag is removed in the same
            // transaction that adds the new one.
            if (frag != null) {
                ft.remove(frag);
            }

            // Enter and exit animations apply only when a fragment to close is named; otherwise
            // the standard open transition alone is used.
            if (toCloseFragmentClassName != null)
                ft.setCustomAnimations(enter, exit);

            // args must not be null. Its "fragmentPath" becomes the analytics screen name.
            sendTrackerScreen(args.getString("fragmentPath"));

            frag = Fragment.instantiate(this, fragmentClassName, args);
            ft.replace(R.id.main_content, frag);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // With no fragment to close, an unnamed back entry is always added. With one named, an
            // entry named after it is added only when addToBackStack is true. onKeyDown and
            // removeFragment look up entries by these names.
            if (toCloseFragmentClassName == null) {
                ft.addToBackStack(null);
            } else if (addToBackStack) {
                ft.addToBackStack(toCloseFragmentClassName);
            }
            // Allows committing after the activity state was saved, accepting that this change can
            // be lost if the activity is recreated.
            ft.commitAllowingStateLoss();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as loadFragment. The dialog fragment is placed into main_content with replace and
     * not shown as a separate dialog.
     */
    @Override
    public void loadDialogFragment(EAUIDialogFragment sender, String fragmentClassName,
            String toCloseFragmentClassName, Bundle args, int enter, int exit,
            boolean addToBackStack) {

        homeButtonShowArrow();

        try {

            // An unknown class name ends the method here, after the up arrow is already shown.
            Class.forName(fragmentClassName);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment frag = fm.findFragmentByTag(fragmentClassName);

            if (frag != null) {
                ft.remove(frag);
            }

            if (toCloseFragmentClassName != null) {
                ft.setCustomAnimations(enter, exit);
            }

            sendTrackerScreen(args.getString("fragmentPath"));

            frag = Fragment.instantiate(this, fragmentClassName, args);
            ft.replace(R.id.main_content, frag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Same back-stack rule as loadFragment: an unnamed entry when nothing is closed,
            // otherwise one named after the closed fragment if requested.
            if (toCloseFragmentClassName == null) {
                ft.addToBackStack(null);
            } else if (addToBackStack) {
                ft.addToBackStack(toCloseFragmentClassName);
            }

            ft.commitAllowingStateLoss();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the fragment under the given tag. For any name other than the checkout summary, it
     * also pops the back stack down through the credit card entry.
     */
    @Override
    public void removeFragment(String removeFragmentName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag(removeFragmentName);

        // For any fragment other than the checkout summary, this also pops everything back to and
        // including the credit card entry. Either way a fragment not found under the tag is left
        // alone.
        if (!removeFragmentName.equals(EAShopifyStoreNativeCheckoutSummaryModuleFragment.class
                .getName())) {
            if (frag != null)
                ft.remove(frag).commit();
            // Pops every entry down to, and including, the most recent entry named after the
            // credit card fragment class; loadFragment names entries that way when asked. If no
            // such entry exists, nothing is popped.
            fm.popBackStack(EAShopifyStoreNativeCreditCardModuleFragment.class
                    .getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (frag != null) {
            ft.remove(frag).commit();
        }
    }

    /**
     * Always adds a back-stack entry, so back returns to the screen the settings were opened from.
     */
    @Override
    public void loadSettingsFragment(Bundle args) {

        homeButtonShowArrow();

        String fragmentClassName = "com.solberen.android.easyapp.modules"
                + ".fragments.EASettingsModuleFragment";

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The lookup uses the class name, while the fragment is added under "Settings", the tag
        // that mReceiver uses to find it.
        Fragment frag = fm.findFragmentByTag(fragmentClassName);
        if (frag != null) {
            ft.remove(frag);
        }

        frag = Fragment.instantiate(this, fragmentClassName, args);
        // Bundle frag AND tag
        ft.replace(R.id.main_content, frag, EA_SETTINGS_FRAGMENT_TAG);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pops the first back-stack entry and every entry above it, emptying the stack. The back stack
     * must hold at least one entry, or getBackStackEntryAt(0) throws.
     */
    @Override
    public void goToReceipt() {
        FragmentManager fm = getSupportFragmentManager();
        // Entry 0 is the oldest. Popping it inclusively clears the whole stack and leaves the root
        // fragment showing.
        FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
        fm.popBackStack(first.getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Empties the back stack in the same way as goToReceipt, returning to the root fragment. At
     * least one entry is required.
     */
    @Override
    public void goHomeFromReceipt() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
        fm.popBackStack(first.getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /********************************************************************************************/
    /** Interface methods **/
    /********************************************************************************************/

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not needed
    }

    /**
     * Override the back button pressed method.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // notify the NavigationCallbackListener of a onBackPressed()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on the receipt screen returns false without calling super, so the activity's
            // default back handling is skipped and the user stays on the receipt.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(
                    R.id.main_content);

            // if the back stack is the receipt, return without handling
            if (currentFragment instanceof EAShopifyStoreNativeReceiptModuleFragment) {
                return false;
            }

            // An empty back stack leaves str empty, which skips the product check below.
            String str = "";
            // Only the newest back entry is inspected. loadFragment names entries after the
            // fragment they close.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(
                        getSupportFragmentManager().getBackStackEntryCount() - 1);
                str = backEntry.getName();
            }

            // When the newest entry is named after the product fragment class, that entry is
            // popped first. The method still falls through to super.onKeyDown at the end.
            if (str != null && str.length() > 0
                    && str.equals(EAShopifyStoreNativeProductModuleFragment.class.getName())) {
                getSupportFragmentManager().popBackStack();
            } else if (currentFragment instanceof EAOnBackOnHomeButtonListener) {
                boolean result = ((EAOnBackOnHomeButtonListener) currentFragment)
                        .onBackButtonPressed();
                return !result ? super.onKeyDown(keyCode, event) : result;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key gets the default handling, the same as any other key at the end of the
            // method.
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The menu is rebuilt each time it is prepared: the home fragment adds its own items, and
     * other UI fragments add items tinted with the navigation bar colour.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first drops items left by the previous fragment, which would otherwise pile up
        // across screens.
        menu.clear();

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_content);

        if ((!mParentAppID.equals("2669") && (frag instanceof EABaseFragment)) ||
                (mParentAppID.equals("2669") && (frag instanceof EABinnysFragment))) {
            // The home fragment type differs by app, so the check repeats the "2669" test used in
            // onCreate.
            frag.onPrepareOptionsMenu(menu);
        } else if (frag instanceof EAUIFragment) {
            ((EAUIFragment) frag).addOptionsMenuItems(menu,
                    EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null,
                            null, "EANavigationBarTintColor")));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true unless the home branch below asks a fragment or super for the result.
        boolean returnFlag = true;

        // Activate the navigation drawer toggle
        if (mParentAppID.equals("2669"))
            if (drawerToggle.onOptionsItemSelected(item)) {
                // For app "2669" the drawer toggle handles its own icon first and consumes the
                // tap.
                return true;
            }

        switch (item.getItemId()) {
            // android.R.id.home is the toolbar's up or hamburger button.
            case android.R.id.home:

                if (mParentAppID.equals("2669") ) {
                    // With the drawer, the home button only opens it and pops nothing.
                    mDrawer.openDrawer(GravityCompat.START);

                } else {
                    // Without the drawer, home hides the arrow and pops one level, or two when the
                    // top entry is a product screen.
                    homeButtonHideArrow();

                    // clear shopify products from backstack
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(
                                getSupportFragmentManager().getBackStackEntryCount() - 1);
                        String str = backEntry.getName();

                        if (str != null
                                && str.equals(EAShopifyStoreNativeProductModuleFragment.class
                                        .getName())) {
                            // The product entry is popped first, so the pop below also removes the
                            // screen under it.
                            getSupportFragmentManager().popBackStack();
                        }

                        // pop 1 stack below
                        getSupportFragmentManager().popBackStack();
                    }

                    // popBackStack is asynchronous, so this still finds the fragment that was
                    // showing before the pops above.
                    Fragment frag = getSupportFragmentManager().findFragmentById(
                            R.id.main_content);
                    // The fragment's answer becomes the return value; otherwise the activity's
                    // default handling decides.
                    if (frag instanceof EAOnBackOnHomeButtonListener) {
                        EAOnBackOnHomeButtonListener receiver = (EAOnBackOnHomeButtonListener) frag;
                        returnFlag = receiver.onHomeButtonPressed();
                    } else {
                        returnFlag = super.onOptionsItemSelected(item);
                    }
                }
                break;
            default:
                // Other menu items are passed on only to the home fragment; any other fragment's
                // items get no handling here.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
                if ((!mParentAppID.equals("2669") && (fragment instanceof EABaseFragment)) ||
                        (mParentAppID.equals("2669") && (fragment instanceof EABinnysFragment))) {

                    if (mParentAppID.equals("2669")) {
                        ((EABinnysFragment) fragment).onOptionsItemSelected(item);
                    } else {
                        ((EABaseFragment) fragment).onOptionsItemSelected(item);
                    }
                }
                break;
        }

        // True, unless the home branch replaced it with the fragment's or super's result.
        return returnFlag;
    }

    /**
     * Closes the activity on a shake. A shake is a change in the summed acceleration of more than
     * 25 between two readings.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only readings from the accelerometer registered in onCreate or onResume count.
        if (event.sensor == mSensor) {

            // Changes since the previous reading. The stored values start at 0, so the first
            // reading compares against zero.
            float x = event.values[0] - mSensor_LastX;
            float y = event.values[1] - mSensor_LastY;
            float z = event.values[2] - mSensor_LastZ;

            // Uses the absolute value of the summed changes, so changes with opposite signs
            // cancel. From (0, 0, 9.8) to (16, 10, 9.8), the sum is 26, which is above 25 and
            // counts as a shake; a change of +20 on x and -20 on y sums to 0 and does not.
            float speed = Math.abs(x + y + z);

            // Stored before the threshold check, so every reading becomes the baseline for the
            // next one.
            mSensor_LastX = event.values[0];
            mSensor_LastY = event.values[1];
            mSensor_LastZ = event.values[2];

            // handle shake details here
            if (speed > SHAKE_THRESHOLD) {

                // stop listening for a shake
                mSensorManager.unregisterListener(this);

                // The listener is removed just before this, so readings that arrive while the
                // activity is closing cannot call finish again.
                this.finish(); // finish activity on shake
            }
        }
    }

    /**
     * Sends a screen view to the client tracker, when one exists, and to the second tracker, with
     * dimensions 1 and 2 set. Nothing is sent when there is no connected network.
     */
    @Override
    public void sendTrackerScreen(String screenText) {
        // The connectivity check is done on every call; when offline, the screen is only logged
        // and not queued.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable()
                && networkInfo.isConnected()) {
            EABaseApplication app = (EABaseApplication) getApplication();

            // Both trackers are fetched again on every call, so a client ID that arrived since the
            // last call is picked up here.
            mClientTracker = app.getTracker(EABaseApplication.TrackerName.CLIENT_TRACKER,
                    getClientAnalyticsID());
            mGoogleTracker = app.getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER, "");

            // The client tracker can be null when no client analytics ID is known, so it is
            // skipped; the second tracker is still sent.
            if (mClientTracker != null) {
                mClientTracker.setScreenName(screenText);

                mClientTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, mParentAppID)
                    .setCustomDimension(2, CUSTOM_DIMENSION_INDEX_1_VALUE)
                    .build());
            }

            mGoogleTracker.setScreenName(screenText);
            // Send a screen view.
            mGoogleTracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, mParentAppID)
                .setCustomDimension(2, CUSTOM_DIMENSION_INDEX_1_VALUE)
                .build());

            Log.i("EA_LOGGING", "Sent tracking screen: " + screenText);

        } else {
            Log.i("EA_LOGGING", "Could not send tracking screen: " +
                screenText + "; could not connect");
        }
    }

    /**
     * Builds an ID from the device's ANDROID_ID and the current time in whole seconds. For
     * example, "abc" at 1234567 ms gives "abc+1234".
     */
    private String generateTransactionIdentifier() {

        String guid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        long timestamp = System.currentTimeMillis() / 1000;

        return guid + "+" + timestamp;
    }

    /**
     * Sends one screen view named "transaction" that lists every given product. It is sent to both
     * trackers when online.
     */
    @Override
    public void sendDetailedEcommerceTrackingEvent (ArrayList<Product> products) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.isConnected()) {
                EABaseApplication app = (EABaseApplication) getApplication();

                // Unlike sendTrackerScreen, trackers are fetched only when not yet set, so an
                // earlier null client tracker is fetched again here.
                if (mClientTracker == null) {
                    mClientTracker = app.getTracker(EABaseApplication.TrackerName.CLIENT_TRACKER,
                            getClientAnalyticsID());
                }

                if (mGoogleTracker == null) {
                    mGoogleTracker = app.getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER,
                            "");
                }

                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                // All products go on one builder, so a single hit carries the whole list.
                for (Product product : products) {
                    builder.addProduct(product);

                    System.out.println("Product is " + product.toString());
                }

                // The same builder is built once for each tracker, so both receive identical hits.
                mGoogleTracker.setScreenName("transaction");
                // Send a screen view.
                mGoogleTracker.send(builder.build());

                if (mClientTracker != null) {

                    mClientTracker.setScreenName("transaction");
                    // Send a screen view.
                    mClientTracker.send(builder.build());
                }
            }
        }
    }

    /**
     * Turns a formatted price string into a number and sends it as a purchase to both trackers
     * when online.
     */
    @Override
    public void sendECommerceTrackingEvent(String transactionAmount, EAStore store) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {

            NetworkInfo networkInfo =
                    connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.isConnected()) {

                // Example with thousands separator ",", decimal mark "." and symbol "$":
                // "$1,234.50" becomes "$1234.50", then "1234.50", then 1234.5. With "." as
                // separator and "," as mark, "1.234,50 €" becomes "1234,50 €", then "1234.50 €",
                // then "1234.50". Separators must be removed before the mark is normalised, or the
                // new "." would be stripped too.
                try {

                    // remove thousands_separators and use decimals
                    transactionAmount = transactionAmount.replace(store.getThousands_seperator(), "");

                    // normalise the decimal mark to "."
                    if (!store.getDecimal_mark().equals(".")) {
                        // Only swapped when the store's mark is not already ".", which
                        // Double.parseDouble requires.
                        transactionAmount = transactionAmount.replace(store.getDecimal_mark(), ".");
                    }

                    // remove currency symbol and trim any leading whitespace
                    // to prevent parsing failure
                    transactionAmount = transactionAmount
                            .replace(store.getCurrency().getSymbol(), "");
                    // Trims the spaces left around the number once the symbol is gone; leftover
                    // text makes parsing throw and lands in the NumberFormatException catch.
                    transactionAmount = transactionAmount.trim();

                    // the amount in currency units, as the revenue and price fields take it
                    Double amount = Double.parseDouble(transactionAmount);

                    EABaseApplication app = (EABaseApplication) getApplication();

                    if (mClientTracker == null) {
                        mClientTracker = app.getTracker(EABaseApplication.TrackerName.CLIENT_TRACKER,
                                getClientAnalyticsID());
                    }

                    if (mGoogleTracker == null) {
                        mGoogleTracker = app.getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER,
                            "");
                    }

                    // Tax and shipping are sent as zero, so the whole amount is reported as
                    // revenue.
                    ProductAction productAction = new ProductAction(
                            ProductAction.ACTION_PURCHASE)
                            .setTransactionAffiliation("Android app")
                            .setTransactionRevenue(amount)
                            .setTransactionTax(0.0)
                            .setTransactionShipping(0.0);

                    // The product price uses the same amount as the revenue.
                    Product product = new Product().setPrice(amount);
                    // The product and the purchase action go in one screen-view hit.
                    HitBuilders.ScreenViewBuilder builder =
                            new HitBuilders.ScreenViewBuilder()
                            .addProduct(product)
                            .setProductAction(productAction);

                    mGoogleTracker.setScreenName("transaction");
                    // Send a screen view.
                    mGoogleTracker.send(builder.build());

                    if (mClientTracker != null) {

                        mClientTracker.setScreenName("transaction");
                        // Send a screen view.
                        mClientTracker.send(builder.build());
                    }

                    Log.i("EA_LOGGING", "Sent eCommerce event with "
                            + amount
                            + " and currency code "
                            + store.getCurrency().getDesignator());

                } catch (NumberFormatException e) {

                    // Logs the string as far as it was normalised when parsing failed, and nothing
                    // is sent.
                    Log.w("EA_LOGGING", "Failed to parse "
                            + transactionAmount + " for eCommerce event");

                } catch (Exception e) {

                    // Any other failure, including a null store field, is logged and the event is
                    // dropped.
                    Log.w("EA_LOGGING", "Failed to send eCommerce event.");
                }
            }
        }
    }

    /**
     * Logs a push-open event, with the widget and message IDs in the label, to the second tracker
     * only, and only when online.
     */
    public void sendPushEvent(String widgetId, String messageTraitId) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            NetworkInfo networkInfo =
                    connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.isConnected()) {

                // For example, widget "A" and ID "7" give the label "Viewed A with id 7".
                String label = String.format(PUSH_EVENT_LABEL_FORMAT, widgetId, messageTraitId);

                Log.i("EA_LOGGING", "Tracked push event - " + label);

                EABaseApplication app = (EABaseApplication) getApplication();
                // onCreate calls this before any tracker is set, so the tracker is fetched here
                // when missing.
                if (mGoogleTracker == null) {
                    mGoogleTracker = app.getTracker(
                            EABaseApplication.TrackerName.EASYAPP_TRACKER,
                            "");
                }

                // create proper dispatch string
                mGoogleTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, mParentAppID)
                        .setCustomDimension(2, CUSTOM_DIMENSION_INDEX_1_VALUE)
                        .setCategory(PUSH_EVENT_CATEGORY)
                        .setAction(PUSH_EVENT_ACTION)
                        .setLabel(label)
                        .setValue(0)
                        .build());
            }
        }
    }



    /**
     * Skips the call when the colour equals the stored one. Because the field starts at 0, a
     * request for colour 0 before any other colour does not change the bar.
     */
    @Override
    public void setActionBarBackgroundColor(int color) {

        // do not continue if there is no representable color difference
        if (color != mActionBarBackgroundColor) {
            // The stored colour is read again by setActionBarLogo to pick the up arrow, so it must
            // match what the bar shows.
            Drawable drawable = new ColorDrawable(color);
            getSupportActionBar().setBackgroundDrawable(drawable);

            // save color
            mActionBarBackgroundColor = color;
        }
    }

    @Override
    public void setActionBarTitleFont(String font) {
    }

    /**
     * Colours the custom title view, not the action bar's built-in title, which setToolbarLogo
     * turns off.
     */
    @Override
    public void setActionBarTitleColor(int color) {
        toolbarTitle.setTextColor(color);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handle screen resizing
        // varying set size of the drawer based on the orientation change
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape stores the display height and portrait the width.
            actionBarWidth = getResources().getDisplayMetrics().heightPixels;
            Toast.makeText(this,"landscape",Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            actionBarWidth = getResources().getDisplayMetrics().widthPixels;
            Toast.makeText(this,"portrait",Toast.LENGTH_SHORT).show();
        }
        // Pass any configuration change to the drawer toggles
        if (mParentAppID.equals("2669"))
            drawerToggle.onConfigurationChanged(newConfig);
        // Called after the drawer toggle is updated. The activity must declare these configuration
        // changes in its manifest, or it is recreated instead and this method is not called.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the image from the virtual app's resource directory, shows it as the toolbar logo and
     * picks a black or white up arrow from the stored bar colour. The path is saved first, so
     * onSaveInstanceState keeps it even if loading fails.
     */
    @Override
    public void setActionBarLogo(final String logoFilepath) {

        // save image path locally
        mActionBarLogoFilepath = logoFilepath;

        // get image bitmap
        Bitmap titleBgBitmap = getAssetManager().getImageFileAsBitmap(this,
                getRootResourceDirectory(),
                logoFilepath,
                getCurrentVirtualApp().getVirtualAppID());

        // Wraps the loaded bitmap for the logo view.
        BitmapDrawable titleBackgroundDrawable = new BitmapDrawable(titleBgBitmap);

        // apply image
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Also hides the title view, so the logo takes its place.
        setToolbarLogo(titleBackgroundDrawable);

        // Keeps the logo's aspect ratio when the view is sized.
        toolbarLogo.setAdjustViewBounds(true);

        // size imageView
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // pick a dark up indicator on light action bars (luminance above 130), a light one otherwise
        if (EAUtils.calculateLuminanceOfAColor(mActionBarBackgroundColor) > 130)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_000000_24);
        else if (EAUtils.calculateLuminanceOfAColor(mActionBarBackgroundColor) <= 130)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_ffffff_24);
    }

    @Override
    public void setToolbarLogo(Drawable drawable) {
        // The title is hidden and the logo shown, so the toolbar holds one of the two at a time.
        toolbarTitle.setVisibility(View.GONE);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayUseLogoEnabled(true);
        toolbarLogo.setVisibility(View.VISIBLE);
        toolbarLogo.setImageDrawable(drawable);
    }

    @Override
    public void setToolbarTitle(String title) {
        // The reverse of setToolbarLogo: the logo is hidden and the title shown.
        toolbarLogo.setVisibility(View.GONE);

        getSupportActionBar().setDisplayUseLogoEnabled(false);

        toolbarTitle.setText(title);
        toolbarTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setBinnysToolbarTitle(String title) {
        // Like setToolbarTitle, but it forces a white, normal-weight title.
        toolbarLogo.setVisibility(View.GONE);

        getSupportActionBar().setDisplayUseLogoEnabled(false);

        toolbarTitle.setText(title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setTextColor(Color.WHITE);
        toolbarTitle.setTypeface(null, Typeface.NORMAL);

        // Also reveals an arrow image. That view must be in the current layout or this line
        // throws.
        ImageView binnysArrow = (ImageView) findViewById(R.id.binnys_arrow);
        binnysArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbarLogo() {
        // Hides only the logo; it does not show the title in its place.
        toolbarLogo.setVisibility(View.GONE);
    }

    @Override
    public void hideToolbarTitle() {
        // Hides only the title view.
        toolbarTitle.setVisibility(View.GONE);
    }

    /**
     * Assigned in onCreate for app "2669"; no method here reads it.
     */
    private LocationManager locationManager;

    /**
     * Runs once the client connects. Without coarse location permission it asks for it, and
     * onRequestPermissionsResult later starts updates; with it, updates start and the last known
     * fix is read.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult with request code
            // MY_PERMISSIONS_REQUEST_LOCATION.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            // Updates are requested before reading the last location, so mLocation is refreshed
            // later even when no earlier fix exists.
            startLocationUpdates();
            // getLastLocation returns null when no fix is cached, and the latitude and longitude
            // getters then report -1.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation == null) {
                startLocationUpdates();
            }
            if (mLocation != null) {
                mLocation.getLatitude();
                mLocation.getLongitude();
            }
        }
    }
    /**
     * Called for each update from the fused provider; it only stores the newest fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }
    /**
     * Builds a new request on each call; updates are requested only when coarse location
     * permission is granted.
     */
    protected void startLocationUpdates() {
        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setFastestInterval(60000)
                .setInterval(360000);
        // Request location updates
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // This activity is the listener, so updates arrive in onLocationChanged while the
            // client is connected.
            LocationServices.FusedLocationApi.
                    requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }
    /**
     * Reconnects straight away when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i("EA_LOGGING", "Connection Suspended");
        mGoogleApiClient.connect();
    }

    /**
     * Only logged. Location stays unknown, so the latitude and longitude getters keep returning
     * -1.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("EA_LOGGING", "Connection failed. Error: " + connectionResult.getErrorCode());
    }
    /**
     * Returns -1 until a location has been received.
     */
    @Override
    public double getUserLatitude() {
        return mLocation != null ? mLocation.getLatitude() : -1;
    }

    /**
     * Returns -1 until a location has been received.
     */
    @Override
    public double getUserLongitude() {
        return mLocation != null ? mLocation.getLongitude() : -1;
    }

    /**
     * Location results start updates when granted; camera results are passed on to the fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // An empty results array means the request was cancelled, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Updates need a connected client. When not connected, they start the next
                        // time onConnected runs.
                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                            // builds the location request, which does not exist yet when the
                            // permission was only just granted
                            startLocationUpdates();
                        }
                    }
                } else {
                    // The user is only told; location stays unknown.
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                break;

            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Every fragment the manager holds gets the camera result, so each must check the
                // request code itself.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
                break;
        }
    }
}
