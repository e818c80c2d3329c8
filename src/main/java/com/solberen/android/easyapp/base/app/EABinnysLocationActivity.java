/*
 * Shows a search screen where the user either types an address or waits for the device location,
 * then passes the result on to EABinnysLocation2Activity. onCreate finds the resource root from
 * the intent, loads bootstrap.json and each app's config.json through bootStrap, restores app data
 * from the intent bundle or the saved state, colours the search views from app settings, and
 * connects a Google Play services location client. A location can arrive through onConnected,
 * onRequestPermissionsResult or onLocationChanged. The first usable fix, or a non-empty search
 * term, calls goToNextActivity, which disconnects the client, starts the next activity and
 * finishes this one. A value of -1.0 from getUserLatitude or getUserLongitude means there is no
 * location.
 */
package com.solberen.android.easyapp.base.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The activity itself receives the client's connection callbacks and the fused location updates,
 * so all location handling shares mGoogleApiClient and mLocation.
 */
public class EABinnysLocationActivity extends Activity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Copied in and out under the "mAllowBack" key, but the next activity is always sent false.
     */
    public boolean mShouldAllowBackWithShake = false;
    private String mParentAppID;
    private String mParentAppName;
    private String mActionBarLogoFilepath;
    /**
     * Set only from the intent's "rootDirectoryPath" before bootStrap runs. Null means the apps
     * list comes from packaged assets; otherwise it is the base path used for reads and is passed
     * on to the next activity.
     */
    private String rootResourceDirectory = null;
    /**
     * Restored from the bundle or saved state and written back on save; the file reads use
     * rootResourceDirectory instead.
     */
    private String mRootResourceDirectory;
    private EAVirtualApp mVirtualApp;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLocation;
    /**
     * Filled by bootStrap in listing order; goToNextActivity forwards only element 0.
     */
    private ArrayList<EAVirtualApp> mVirtualAppList;
    private int mActionBarBackgroundColor = 0;

    /**
     * Must exist before bootStrap runs, because bootStrap appends to it.
     */
    private ArrayList<String> mVirtualAppDisplayIDs;
    /**
     * Stays true unless bootstrap.json sets "appLayout" to "virtual"; when false, the parent app's
     * ID is left out of mVirtualAppDisplayIDs.
     */
    private boolean mLayoutStylePhysical = true;

    /**
     * Saved-state keys for the two action bar values written in onSaveInstanceState.
     */
    private final static String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
    private final static String PARCEL_ABS_LOGO = "absLogo";
    /**
     * Passed to requestPermissions in onConnected and matched again in onRequestPermissionsResult,
     * so both places must use this same constant.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private LocationManager locationManager;

    /**
     * These colours are read from app settings in onCreate and stay 0 until then.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * Kept as a field so the search listener can get a window token to hide the keyboard.
     */
    private View view;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binnys_input_location);

        // If the intent only brought an existing instance to the front, this new instance ends at
        // once. Android then skips onStart and onStop for it, so the client that is never built
        // here is not used.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // An empty path is treated the same as a missing one, so reads fall back to packaged
            // assets.
            String mainDirectory = intent.hasExtra("virtualAppBundle") ? intent
                    .getBundleExtra("virtualAppBundle").getString("rootDirectoryPath") : null;
            if (mainDirectory != null && mainDirectory.length() > 0) {
                rootResourceDirectory = mainDirectory;
            }
        }

        // Holds app folder names; an IOException from the asset listing leaves it null.
        String[] virtualAppList = null;
        if (rootResourceDirectory == null) {
            try {
                virtualAppList = getBaseContext().getAssets().list("apps");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Joined without a separator, so the root must end with one: "/data/x/" plus "apps"
            // gives "/data/x/apps".
            File file = new File(rootResourceDirectory + "apps");
            // File.list returns null when the path is missing or not a directory; bootStrap then
            // fails with an IOException.
            virtualAppList = file.list();
        }

        mVirtualAppDisplayIDs = new ArrayList<>();
        try {
            // Without the apps there is no screen to go on to, so a failed bootStrap is fatal.
            mVirtualAppList = bootStrap(virtualAppList);
        } catch (IOException e) {
            e.printStackTrace();
            EAExceptionHandler.handleEaException(this, new EAFatalErrorException("The apps could not be read."));
            return;
        }

        // A fresh start reads the intent bundle, and a recreation reads the keys written by
        // onSaveInstanceState. Either way this overwrites the mParentAppID and mParentAppName that
        // bootStrap set just before.
        if (savedInstanceState == null) {
            // Assumes the intent has extras; getExtras returns null when it has none.
            Bundle virtualAppBundle = this.getIntent().getExtras()
                    .getBundle("virtualAppBundle");

            if (virtualAppBundle == null) {
                try {
                    // Thrown and caught here only to hand a typed exception to the shared handler.
                    throw new EAFatalErrorException(
                            "VirtualAppBundle was missing");
                } catch (EAFatalErrorException e) {
                    EAExceptionHandler.handleEaException(this, e);
                    return;
                }
            }

            // Save all our data from our virtual app object
            mVirtualApp = virtualAppBundle.getParcelable("mVirtualApp");
            mShouldAllowBackWithShake = virtualAppBundle
                    .getBoolean("mAllowBack");
            mParentAppID = virtualAppBundle.getString("mParentAppID");
            mParentAppName = virtualAppBundle.getString("mParentAppName");
            mRootResourceDirectory = virtualAppBundle
                    .getString("rootDirectoryPath");
        } else {
            mShouldAllowBackWithShake = savedInstanceState
                    .getBoolean("mAllowBack");
            mVirtualApp = savedInstanceState.getParcelable("mVirtualApp");
            mParentAppID = savedInstanceState.getString("mParentAppID");
            mParentAppName = savedInstanceState.getString("mParentAppName");
            mRootResourceDirectory = savedInstanceState
                    .getString("rootDirectoryPath");
        }

        // Each of these three values is needed later. Returning here skips the view setup and the
        // creation of the location client.
        if (mVirtualApp == null || mParentAppID == null
                || mParentAppName == null) {
            try {
                throw new EAFatalErrorException(
                        "Vital data missing from EABaseMain bundle.");
            } catch (EAFatalErrorException e) {
                EAExceptionHandler.handleEaException(this, e);
            }
            return;
        }

        // read tint color of the navbar
        int tintColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp
                .getModuleAppSetting(null, null, "EANavigationBarTintColor"));

        // set theme based on the navbar tint color
        double luminance = EAUtils.calculateLuminanceOfAColor(tintColor);
        // A tint luminance above 130 picks the light theme; 130 or below picks the dark one.
        if (luminance > 130){
            Toast.makeText(this, "Theme: Light", Toast.LENGTH_SHORT);
            this.setTheme(R.style.EATheme_Light);
        } else {
            this.setTheme(R.style.EATheme_Dark);
            Toast.makeText(this, "Theme: Dark", Toast.LENGTH_SHORT);
        }
        Log.v("EA_LOGGING", "Luminence: "+luminance);

        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        // Reads the same setting as tintColor above; this copy is the one used to colour the top
        // band.
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null, null, "EATableCellBackgroundColor"));


        view = findViewById(android.R.id.content);

        LinearLayout redPart = (LinearLayout) view.findViewById(R.id.red_part);
        redPart.setBackgroundColor(navbarTintColor);

        LinearLayout searchLeft = (LinearLayout) view.findViewById(R.id.binnys_search_image_container);
        TextInputEditText searchField = (TextInputEditText) view.findViewById(R.id.binnys_location_search);
        // Shows a search key on the keyboard, which the listener below accepts as a submit.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout searchRight = (LinearLayout) view.findViewById(R.id.binnys_search_barcode_container);

        searchLeft.setBackgroundColor(tableCellBackgroundColor);
        searchField.setBackgroundColor(tableCellBackgroundColor);
        searchRight.setBackgroundColor(tableCellBackgroundColor);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search and done actions are matched by id alone. The enter-key branch needs
                // an event, which is null for other IME actions; && binds tighter than || here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // An empty term only hides the keyboard. A non-empty one is sent as an
                    // address, so the zero coordinates passed with it are ignored.
                    final String searchTerms = v.getText().toString();
                    System.out.println("Search terms are " + searchTerms);
                    if (searchTerms.length() > 0)
                        goToNextActivity(searchTerms, 0, 0);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                // Returning false leaves the editor's default action handling in place.
                return false;
            }
        });


        // The client reports to this activity for connection, failure and, through
        // LocationServices, location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );


        // Connecting is asynchronous; the result comes back in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reconnects after onStop, so location handling resumes when the activity returns from
        // the background; a client already connected or connecting ignores the call.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Pairs with the connect in onStart, so the client is connected only while the activity is
        // visible.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads when savedInstanceState is not null.
        outState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);

        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
    }

    /**
     * Reads bootstrap.json for "physicalAppId" and "appLayout", then builds one EAVirtualApp per
     * folder from its config.json. JSON errors are only logged, so mParentAppID can stay null; an
     * IOException from loading the text itself, or a null folder list, reaches the caller.
     * Example: folders "a" and "b", physicalAppId "a" and layout "virtual" give the name of "a" as
     * mParentAppName and display IDs ["b"]; with the physical layout they give ["a","b"].
     */
    @SuppressWarnings("unchecked")
    private ArrayList<EAVirtualApp> bootStrap(String[] virtualAppList)
            throws IOException {
        String jsonString = EAAssetManager.getTextAsString(this,
                rootResourceDirectory, "bootstrap.json");
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, Object> userData = mapper.readValue(jsonString,
                    Map.class);
            this.mParentAppID = (String) userData.get("physicalAppId");

            // A missing "appLayout" key keeps the physical layout.
            String appLayout = (String) userData.get("appLayout");
            if ("virtual".equals(appLayout)) {
                mLayoutStylePhysical = false;
            }

        } catch (JsonParseException e) {
            Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
        } catch (JsonMappingException e) {
            Log.e("EA_LOGGING", "Error mapping bootstrap.json");
        } catch (IOException e) {
            // This catches only failures from readValue; an error loading bootstrap.json happens
            // above, outside the try.
            Log.e("EA_LOGGING",
                    "Error reading data from bootstrap.json. Check to make sure it exists");
        }

        ArrayList<EAVirtualApp> virtualApps = new ArrayList<EAVirtualApp>();

        // Now that we have those, create an EAVirtualApp for each app in our
        // apps folder
        // and add them all to an array.
        if (virtualAppList == null) {
            throw new IOException("No apps folder found");
        }
        // File.list gives no guaranteed order, so which app ends up at index 0 depends on what the
        // listing returns first.
        for (String vAppFilepath : virtualAppList) {
            String config = EAAssetManager.getTextAsString(this,
                    rootResourceDirectory,
                    "apps/" + vAppFilepath + "/config.json");
            EAVirtualApp vApp = new EAVirtualApp(config);
            virtualApps.add(vApp);

            // With a null mParentAppID this never matches, and the name stays as it was.
            if (vApp.getVirtualAppID().equals(mParentAppID)) {
                this.mParentAppName = vApp.getVirtualAppName();
            }

            if (!mLayoutStylePhysical
                    && vApp.getVirtualAppID().equals(mParentAppID)) {
                // dont show the home ja
            } else {
                mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
            }
        }

        return virtualApps;
    }

    /**
     * A non-null address takes precedence: only "address" is stored and the coordinates are
     * dropped. Otherwise only "latitude" and "longitude" are stored. Disconnecting first stops
     * further location callbacks from calling this again before the activity finishes.
     */
    private void goToNextActivity(String addressInput, double latitude, double longitude){
        mGoogleApiClient.disconnect();
        Bundle wrapperBundle = new Bundle();
        if (addressInput != null)
            wrapperBundle.putString("address", addressInput);
        else {
            wrapperBundle.putDouble("latitude", latitude);
            wrapperBundle.putDouble("longitude", longitude);
        }

        Intent myIntent = new Intent(this, EABinnysLocation2Activity.class);

        Bundle bundle = new Bundle();

        EAVirtualApp vApp = mVirtualAppList.get(0);

        bundle.putBoolean("mAllowBack", false);
        bundle.putParcelable("mVirtualApp", vApp);

        bundle.putString("mParentAppID", mParentAppID);
        bundle.putString("mParentAppName", mParentAppName);

        // Forwards the directory read from the intent, not the restored mRootResourceDirectory.
        bundle.putString("rootDirectoryPath", rootResourceDirectory);

        wrapperBundle.putBundle("virtualAppBundle", bundle);

        myIntent.replaceExtras(wrapperBundle);
        startActivity(myIntent);
        this.finish();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mGoogleApiClient.isConnected()) {
            System.out.println("it is connected");
        } else {
            System.out.println("it is NOT connected");
        }

        // Without the permission, a request is made and the flow continues in
        // onRequestPermissionsResult under code 99.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else{
            // Updates are requested before the last location is read, so a later fix can still
            // arrive through onLocationChanged.
            startLocationUpdates();

            mLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);

            if (mLocation == null){
                // Registers again with the same listener; the fused API replaces the earlier
                // request for that listener.
                startLocationUpdates();
            }

            if (mLocation != null) {
                double latitude = getUserLatitude();
                double longitude = getUserLongitude();

                // A fix whose latitude or longitude is exactly -1.0 is treated the same as having
                // no fix.
                if (latitude != -1.0 && longitude != -1.0) {
                    goToNextActivity(null, latitude, longitude);
                }
            }

        }
    }

    /**
     * Low-power updates every 180000 ms (3 * 60 * 1000), and never faster than 60000 ms. The
     * permission check guards requestLocationUpdates, which needs location permission to run.
     */
    protected void startLocationUpdates() {
        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setFastestInterval(1 * 60 * 1000)
                .setInterval(3 * 60 * 1000);
        // Request location updates
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("EA_LOGGING", "Connection Suspended");
        // Asks for a new connection, and onConnected then runs the location lookup again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged; typing a search term still works.
        Log.i("EA_LOGGING", "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update hands off at once with a usable fix, and goToNextActivity's disconnect ends
        // later updates.
        mLocation = location;
        double latitude = getUserLatitude();
        double longitude = getUserLongitude();

        if (latitude != -1.0 && longitude != -1.0) {
            goToNextActivity(null, latitude, longitude);
        }
    }

    /**
     * Both getters fall back to -1.0 while mLocation is null.
     */
    public double getUserLatitude() {
        return mLocation != null ? mLocation.getLatitude() : -1.0;
    }

    public double getUserLongitude() {
        return mLocation != null ? mLocation.getLongitude() : -1.0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Other request codes are ignored. The granted branch repeats onConnected's lookup: start
        // updates, read the last location, and hand off if it is usable.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start looking up the location
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        startLocationUpdates();
                        mLocation = LocationServices.FusedLocationApi.getLastLocation(
                                mGoogleApiClient);

                        if (mLocation == null){
                            startLocationUpdates();
                        }

                        if (mLocation != null) {
                            double latitude = getUserLatitude();
                            double longitude = getUserLongitude();

                            if (latitude != -1.0 && longitude != -1.0) {
                                goToNextActivity(null, latitude, longitude);
                            }
                        }
                    }

                }
                break;
            }
        }
    }
}
