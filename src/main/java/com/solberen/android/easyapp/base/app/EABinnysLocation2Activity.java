/*
 * Lets the user pick a home store from nearby locations returned by a server, then opens
 * EABaseMain. onCreate builds the virtual app list with bootStrap, takes the search origin (an
 * address or coordinates) and the app bundle from the intent or saved state, colors the header
 * from app settings and wires the search field. Each onResume starts a GetNearbyLocations task
 * whose JSON reply goes to configureLocations, which refills the shared locations list, rebinds
 * LocationsAdapter and sizes the list. Tapping a row saves that store in default SharedPreferences
 * and calls loadEABaseMain. Search, footer and resume tasks all read the hasAddress, address,
 * latitude and longitude fields when they run.
 */
package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EABinnysLocation2Activity extends Activity {

    /**
     * Read from the incoming bundle or saved state and written back on save; loadEABaseMain passes
     * false to EABaseMain rather than this value.
     */
    public boolean mShouldAllowBackWithShake = false;

    private EAVirtualApp mVirtualApp;

    /**
     * Keys for the action bar color and logo path that onSaveInstanceState writes; onCreate does
     * not read them back.
     */
    private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
    private static final String PARCEL_ABS_LOGO = "absLogo";

    private ArrayList<String> mVirtualAppDisplayIDs;

    /**
     * Set only from the intent's virtualAppBundle path. It drives asset lookup in onCreate and
     * bootStrap and is passed on by loadEABaseMain, while mRootResourceDirectory holds the same
     * key from the bundle or saved state and is only saved.
     */
    private String rootResourceDirectory = null;
    private String mRootResourceDirectory;

    /**
     * Cleared by bootStrap when bootstrap.json says the layout is "virtual"; it decides whether
     * the parent app ID joins mVirtualAppDisplayIDs.
     */
    private boolean mLayoutStylePhysical = true;
    private String mParentAppID;
    private String mParentAppName;

    private ArrayList<EAVirtualApp> mVirtualAppList;

    private int mActionBarBackgroundColor = 0;
    private String mActionBarLogoFilepath;

    private EAProgressViewController mProgressViewController;

    /**
     * Search origin sent with each request: when hasAddress is true the address is posted,
     * otherwise latitude and longitude.
     */
    private boolean hasAddress = false;
    private String address;
    private double latitude;
    private double longitude;
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * One list object shared by every response and each adapter; configureLocations clears and
     * refills it in place.
     */
    private ArrayList<HashMap<String, String>> locations = new ArrayList<HashMap<String, String>>();
    private LocationsAdapter adapter;
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binnys_input_location_2);

        // Bitwise test of the launch flags, so other flags set on the same intent do not matter.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // If this activity is brought to front again (e.g. from the recents stack), just finish it.
            finish();
        } else {

            //Initializing class variables from saved values or intent
            Intent intent = getIntent();
            if(intent != null) {
                // A path of length zero is treated like no path, leaving the field null.
                String path = intent.hasExtra("virtualAppBundle") ? intent.getBundleExtra("virtualAppBundle").getString("rootDirectoryPath") : null;
                if(path != null && path.length() > 0) {
                    rootResourceDirectory = path;
                }
            }

            // With no root directory the app folders are listed from the packaged "apps" assets;
            // otherwise "apps" is appended directly to the root path, so that path must already
            // end with a separator to name a subfolder.
            String[] vArray = null;
            if (rootResourceDirectory == null) {
                try {
                    vArray = getBaseContext().getAssets().list("apps");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                vArray = new File(rootResourceDirectory + "apps").list();
            }

            // Must exist before bootStrap runs, because bootStrap adds IDs to it.
            mVirtualAppDisplayIDs = new ArrayList<String>();

            try {
                // Besides building the list, bootStrap sets mParentAppID and mParentAppName; the
                // bundle or saved state read below then overwrites both. If bootStrap throws,
                // mVirtualAppList stays null.
                mVirtualAppList = bootStrap(vArray);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On a fresh start the extras must be present, because there is no null check before
            // containsKey. An address, when present, takes priority over latitude and longitude.
            // A restore reads them back from what onSaveInstanceState wrote.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();

                if (extras.containsKey("address")) {
                    hasAddress = true;
                    address = extras.getString("address");
                } else {
                    latitude = extras.getDouble("latitude");
                    longitude = extras.getDouble("longitude");
                }

                // Without this bundle the fatal error handler runs and onCreate returns before any
                // view is set up.
                Bundle vABundle = extras.getBundle("virtualAppBundle");
                if (vABundle == null) {
                    try {
                        throw new EAFatalErrorException("VirtualAppBundle was missing");
                    } catch (EAFatalErrorException e) {
                        EAExceptionHandler.handleEaException(EABinnysLocation2Activity.this, e);
                        return;
                    }
                }

                mVirtualApp = vABundle.getParcelable("mVirtualApp");
                mShouldAllowBackWithShake = vABundle.getBoolean("mAllowBack");
                mParentAppID = vABundle.getString("mParentAppID");
                mParentAppName = vABundle.getString("mParentAppName");
                mRootResourceDirectory = vABundle.getString("rootDirectoryPath");

            } else {
                mShouldAllowBackWithShake = savedInstanceState.getBoolean("mAllowBack");
                mVirtualApp = savedInstanceState.getParcelable("mVirtualApp");
                mParentAppID = savedInstanceState.getString("mParentAppID");
                mParentAppName = savedInstanceState.getString("mParentAppName");
                mRootResourceDirectory = savedInstanceState.getString("rootDirectoryPath");
                hasAddress = savedInstanceState.getBoolean("hasAddress");
                address = savedInstanceState.getString("address");
                latitude = savedInstanceState.getDouble("latitude");
                longitude = savedInstanceState.getDouble("longitude");
            }

            // All three values are needed to style and wire the screen; if any is missing the
            // fatal error path below runs instead.
            if (mVirtualApp != null && mParentAppID != null && mParentAppName != null) {
                // The theme follows the luminance of the navigation bar tint: above 130 picks the
                // light theme, 130 or below the dark one.
                int color = EAVirtualApp.getColorFromAppSetting(
                        mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor")
                );
                double lum = EAUtils.calculateLuminanceOfAColor(color);
                if (lum > 130) { //if lighter
                    Toast.makeText(this, "Theme: Light", Toast.LENGTH_SHORT);
                    setTheme(R.style.EATheme_Light);
                } else { //if darker
                    setTheme(R.style.EATheme_Dark);
                    Toast.makeText(this, "Theme: Dark", Toast.LENGTH_SHORT);
                }
                Log.v("EA_LOGGING", "Luminence: " + Double.toString(lum));

                // These colors come from the virtual app's module settings via
                // getColorFromAppSetting; the tint is applied to the header and search bar below.
                navbarButtonColor = EAVirtualApp.getColorFromAppSetting(
                        mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
                navbarTintColor = EAVirtualApp.getColorFromAppSetting(
                        mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
                tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(
                        mVirtualApp.getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

                // Kept in a field because configureLocations finds the list through it and the
                // editor listener hides the keyboard with its window token.
                view = findViewById(android.R.id.content);

                RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.fixed_top_part);
                rl.setBackgroundColor(navbarTintColor);

                LinearLayout searchContainer = (LinearLayout) view.findViewById(R.id.binnys_search_image_container);
                final TextInputEditText searchEditText = (TextInputEditText) view.findViewById(R.id.binnys_location_search);
                LinearLayout searchRight = (LinearLayout) view.findViewById(R.id.binnys_search_barcode_container);
                searchContainer.setBackgroundColor(navbarTintColor);
                searchEditText.setBackgroundColor(navbarTintColor);
                searchRight.setBackgroundColor(navbarTintColor);

                // Prefills the field with the incoming or restored address; with a coordinate
                // origin the address is null.
                searchEditText.setText(address);

                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Search, Done, or a hardware Enter key-down all trigger a search. When an
                        // IME action fires, event may be null, so other actions are ignored.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            //Do search
                            String searchTerms = v.getText().toString();
                            // Empty text starts no search, though the keyboard is still hidden
                            // below.
                            if(searchTerms.length() > 0) {
                                // The fields are updated before the task starts because
                                // doInBackground reads them on its worker thread to build the
                                // request body.
                                address = searchTerms;
                                hasAddress = true;
                                // "false" asks for the short list: at most seven stores plus the
                                // "show all" footer.
                                new GetNearbyLocations().executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{getString(R.string.store_server_base_url) + "/locations/getNearbyLocations", "false"});
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // Returning false leaves the editor's default action handling in place.
                        return false;
                    }
                });

                searchRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears only the visible text; the address field keeps the last search,
                        // so the next resume fetch still uses it.
                        searchEditText.setText("");
                        searchEditText.clearFocus();
                    }
                });

            } else {
                try {
                    throw new EAFatalErrorException("Vital data missing from EABaseMain bundle.");
                } catch (EAFatalErrorException e) {
                    EAExceptionHandler.handleEaException(EABinnysLocation2Activity.this, e);
                }
            }

        }
    }

    /**
     * A fetch starts on every resume, not only the first time. Each run creates a new progress
     * controller, which the task's onPostExecute later hides.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A new controller is made on each resume; the field always points to the newest one,
        // which the task hides when it ends.
        mProgressViewController = new EAProgressViewController(EABinnysLocation2Activity.this);
        mProgressViewController.setText("Loading...");
        mProgressViewController.show();
        // Uses whatever origin the fields hold at this moment, so after a search and a pause the
        // last searched address is fetched again.
        new GetNearbyLocations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{getString(R.string.store_server_base_url) + "/locations/getNearbyLocations", "false"});
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match those onCreate reads on restore, so the search origin and bundle values
        // survive recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);
        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
        outState.putBoolean("hasAddress", hasAddress);
        outState.putString("address", address);
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
    }

    /**
     * Reads bootstrap.json to set mParentAppID and the layout style, then parses each listed app's
     * config.json into an EAVirtualApp, keeping listing order. Errors while parsing bootstrap.json
     * are logged and leave the defaults; an IOException from reading a file outside that try
     * reaches onCreate.
     */
    private ArrayList<EAVirtualApp> bootStrap(String[] vAppList) throws IOException {

        String bootstrapStr = EAAssetManager.getTextAsString(EABinnysLocation2Activity.this, rootResourceDirectory, "bootstrap.json");
        ObjectMapper bootstrapMapper = new ObjectMapper();

        try {
            // Parsed as a plain map, so only the "physicalAppId" and "appLayout" keys are used and
            // any others are ignored.
            Map<String, Object> bootstrapInfo = bootstrapMapper.readValue(bootstrapStr, Map.class);
            mParentAppID = (String) bootstrapInfo.get("physicalAppId");

            // A missing "appLayout" key keeps the physical layout.
            if ("virtual".equals(bootstrapInfo.get("appLayout"))) {
                mLayoutStylePhysical = false;
            }

        } catch (JsonParseException e) {
            Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
        } catch (JsonMappingException e) {
            Log.e("EA_LOGGING", "Error mapping bootstrap.json");
        } catch (IOException e) {
            Log.e("EA_LOGGING", "Error reading data from bootstrap.json. Check to make sure it exists");
        }

        ArrayList<EAVirtualApp> virtualAppList = new ArrayList<EAVirtualApp>();

        for (String vAppFilepath : vAppList) {
            //Parse each App
            EAVirtualApp vApp = new EAVirtualApp(
                    EAAssetManager.getTextAsString(EABinnysLocation2Activity.this, rootResourceDirectory, "apps/" + vAppFilepath + "/config.json"));
            virtualAppList.add(vApp);

            //Check for parent name while we're here.
            if (vApp.getVirtualAppID().equals(mParentAppID)) {
                mParentAppName = vApp.getVirtualAppName();
            }

            // Physical layout lists every app; virtual layout lists all apps except the parent,
            // for example apps A, B and parent P give A, B, P or just A, B.
            if (mLayoutStylePhysical) {
                mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
            } else {
                if (!vApp.getVirtualAppID().equals(mParentAppID)) {
                    mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
                }
            }
        }

        return virtualAppList;
    }

    /**
     * Posts the search origin to the given URL off the main thread and hands the reply text to
     * configureLocations on the main thread.
     */
    private class GetNearbyLocations extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground from the second parameter and kept for onPostExecute, which passes
         * it to configureLocations.
         */
        private boolean showAll = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // params comes from the execute() call: params[0] is the url, params[1] the showAll flag.
            String response = null;
            try {
                URL url = new URL(params[0]);
                // Any text other than "true", ignoring case, parses as false, which gives the
                // short list.
                showAll = Boolean.parseBoolean(params[1]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonObject = new JSONObject();
                // The body is {"address": text} when an address is set, otherwise {"lat": n,
                // "lon": n}; the two forms are never mixed.
                if (hasAddress) {
                    jsonObject.put("address", address);
                } else {
                    jsonObject.put("lat", latitude);
                    jsonObject.put("lon", longitude);
                }

                // Getting the output stream opens the connection, so the body is fully written and
                // closed before connect is called.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                urlConnection.connect();
                try {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    StringBuilder total = new StringBuilder();
                    String line;
                    // readLine drops line endings, so each line gets '\n' back; the trailing
                    // newline does not affect JSON parsing.
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                    r.close();
                    in.close();
                    response = total.toString(); // response data
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, including an error HTTP status that makes getInputStream throw,
                // ends in null, which onPostExecute treats as an error.
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return response;
        }

        /**
         * A null or unparsable response keeps the current list; the progress view is hidden
         * either way.
         */
        @Override
        protected void onPostExecute(String response) {
            // A null or unparsable response still leaves the current rows as they are; only
            // configureLocations clears the list.
            if (response == null) {
                Log.i("INFO", "THERE WAS AN ERROR");
            } else {
                Log.i("INFO", response);
                try {
                    JSONObject resp = new JSONObject(response);
                    configureLocations(resp, showAll);
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
            mProgressViewController.hide();
        }
    }

    /**
     * Rebuilds the rows from the "stores" array: with 12 stores and showAll false, length is
     * min(7, 12) = 7; with showAll true it is 12. Each store must carry every address key read
     * below, or a JSONException skips the rest, including the adapter, footer and height steps.
     */
    private void configureLocations(JSONObject resp, boolean showAll) {
        locations.clear();
        try {
            JSONArray stores = resp.getJSONArray("stores");
            // Seven is the cap for the short list, whatever the server returns.
            int length = Math.min(7, stores.length());
            if (showAll) {
                length = stores.length();
            }
            for (int i = 0; i < length; i++) {
                JSONObject store = stores.getJSONObject(i);
                JSONObject address = store.getJSONObject("address");
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("name", address.getString("name"));
                // street1 and street2 are trimmed and joined with one space, so an empty street2
                // leaves a trailing space.
                hm.put("address", address.getString("street1").trim() + " " +
                        address.getString("street2").trim());
                hm.put("city", address.getString("city").trim());
                hm.put("state", address.getString("state").trim());
                hm.put("postalcode", address.getString("postalCode").trim());
                // Keeps at most one decimal digit: 3.46 shows as "3.5" and 2.0 as "2".
                DecimalFormat df = new DecimalFormat("#.#");
                hm.put("distance", df.format(store.getDouble("distance")));
                // Kept as a string here; the row tap parses it as an int, so it must be numeric.
                String id = store.getString("id");
                hm.put("id", id);
                hm.put("phone", address.getString("phoneNumber"));
                locations.add(hm);
            }

            final ListView lv = (ListView) view.findViewById(R.id.locations_list_view);
            // A new adapter is set on each response over the same list object; the layout argument
            // is not used by the constructor.
            adapter = new LocationsAdapter(getApplicationContext(), R.layout.binnys_location2_locations_item, locations);
            lv.setAdapter(adapter);

            // The list keeps a footer from an earlier response, so only the first one is added.
            if (!showAll && lv.getFooterViewsCount() == 0) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate the footer
                final View footerView = inflater.inflate(R.layout.binnys_locations2_footer, null, false);

                // Add footer to ListView
                lv.addFooterView(footerView);
                // A press counts as a tap only if released within MAX_CLICK_DURATION of going
                // down; a tap fetches the full list and removes the footer so it does not come
                // back.
                footerView.setOnTouchListener(new View.OnTouchListener() {
                    private long startClickTime;
                    private final static int MAX_CLICK_DURATION = 1000;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                break;

                            case MotionEvent.ACTION_UP:
                                // Example: down at 5000 ms and up at 5400 ms gives 400, under
                                // 1000, so the full list is requested.
                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                if (clickDuration < MAX_CLICK_DURATION) {
                                    new GetNearbyLocations().executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            new String[]{getString(R.string.store_server_base_url) + "/locations/getNearbyLocations", "true"});
                                    lv.removeFooterView(footerView);
                                }
                        }

                        // Returning true consumes every touch event, so the ListView does not also
                        // handle the footer as a click.
                        return true;
                    }
                });
            }

            //Adjust height of ListView based on number of items
            int totalHeight = 0;
            // Each row is measured unconstrained and the heights summed, so the list is sized to
            // show every row without its own scrolling.
            for (int k = 0; k < adapter.getCount(); k++) {
                View listItem = adapter.getView(k, null, lv);
                listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams pars = lv.getLayoutParams();
            // n rows have n - 1 dividers between them: seven rows of 120 px with a 2 px divider
            // give 840 + 12 = 852.
            pars.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount() - 1));
            lv.setLayoutParams(pars);
            lv.requestLayout();

            mProgressViewController.hide();

        } catch (JSONException e1) {
            Log.e("ERROR", e1.getMessage());
        }
    }

    /**
     * Binds a store map to a row, colors the row by position and makes a quick tap choose that
     * store as home.
     */
    private class LocationsAdapter extends ArrayAdapter<HashMap<String, String>> {

        public LocationsAdapter(Context context, int resource, List<HashMap<String, String>> items) {
            // The resource is passed as 0 because getView inflates the row layout itself.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows may be recycled, so the color, text and touch listener are all set again on
            // each bind and never carry over.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.binnys_location2_locations_item, null);
            }

            //Set styling for cell container
            final HashMap<String, String> hm = getItem(position);
            // Positions 0 to 4 each get their own background; every row from position 5 onward
            // shares one color.
            if (position == 0) {
                view.setBackgroundColor(Color.parseColor("#ca3334"));
            } else if (position == 1) {
                view.setBackgroundColor(Color.parseColor("#cf4748"));
            } else if (position == 2) {
                view.setBackgroundColor(Color.parseColor("#d45b5c"));
            } else if (position == 3) {
                view.setBackgroundColor(Color.parseColor("#d97070"));
            } else if (position == 4) {
                view.setBackgroundColor(Color.parseColor("#df8485"));
            } else if (position >= 5) {
                view.setBackgroundColor(Color.parseColor("#e9adad"));
            }
            final TextView storeName = (TextView) view.findViewById(R.id.store_name);
            final TextView storeAddress = (TextView) view.findViewById(R.id.store_address);
            final TextView storeCityStateZip = (TextView) view.findViewById(R.id.store_citystatezip);
            final TextView storeDistance = (TextView) view.findViewById(R.id.store_distance);

            //Add data
            storeName.setText(hm.get("name"));
            storeAddress.setText(hm.get("address"));
            storeCityStateZip.setText(hm.get("city") + ", " + hm.get("state") + " " + hm.get("postalcode"));
            storeDistance.setText(hm.get("distance") + " miles");

            // A release within 200 ms of the press counts as a tap; longer presses do nothing, and
            // returning true consumes the events.
            view.setOnTouchListener(new View.OnTouchListener() {
                private long startClickTime;
                private final static int MAX_CLICK_DURATION = 200;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startClickTime = Calendar.getInstance().getTimeInMillis();
                            break;

                        case MotionEvent.ACTION_UP:
                            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                            if (clickDuration < MAX_CLICK_DURATION) {
                                // Store the newly desired home location to be used by subsequent loadings by setting a Shared Preference.
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sp.edit();
                                // parseInt fails with NumberFormatException if the id is not
                                // numeric. apply saves the preferences in the background and does
                                // not wait.
                                editor.putInt("binnysHomeStoreId", Integer.parseInt(hm.get("id")));
                                editor.putString("binnysHomeStoreName", hm.get("name"));
                                editor.putString("binnysHomeStorePhone", hm.get("phone"));
                                editor.putString("binnysHomeStoreZip", hm.get("postalcode"));
                                editor.apply();
                                // Leaves this screen once the chosen store has been saved.
                                loadEABaseMain();
                            }
                    }

                    return true;
                }
            });

            return view;
        }

    }

    /**
     * Opens EABaseMain with the first app in mVirtualAppList, which is the first folder in listing
     * order, and finishes this activity so Back does not return here. It passes
     * rootResourceDirectory from the intent, not mRootResourceDirectory, and always sets
     * mAllowBack to false.
     */
    private void loadEABaseMain() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, EABaseMain.class);
        EAVirtualApp vApp = mVirtualAppList.get(0);

        Bundle vABundle = new Bundle();
        vABundle.putBoolean("mAllowBack", false);
        vABundle.putParcelable("mVirtualApp", vApp);
        vABundle.putString("mParentAppID", mParentAppID);
        vABundle.putString("mParentAppName", mParentAppName);
        vABundle.putString("rootDirectoryPath", rootResourceDirectory);

        bundle.putBundle("virtualAppBundle", vABundle);
        // replaceExtras swaps the intent's extras for exactly this bundle, so EABaseMain gets only
        // the virtualAppBundle entry.
        intent.replaceExtras(bundle);


        startActivity(intent);
        finish();
    }

}
