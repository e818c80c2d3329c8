/*
 * Shows a full-screen dialog of stores near the user, fetched by POSTing JSON to the module's API
 * URL, and lets the user make a store the home or current store, call it, open it in a maps app,
 * or expand its events. When the superclass hands module data to dataReceived, a
 * LocationGetNearbyLocations task posts GPS coordinates or a saved zip code, and its reply flows
 * through configureLocations into LocationsAdapter rows; the search box and the list footer
 * reissue the same request for the full list. Expanding a row's events runs GetStoreEvents, whose
 * reply parseEvents caches in eventsMap before addEventsToStore draws it. Store choices are
 * written to default SharedPreferences and pushed to the target fragment and the activity's view
 * pager, then the dialog dismisses itself. A single progress controller field and a single
 * debounce timestamp are shared by all of these paths.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.fragments.helpers.URLImageParser;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreLocationModule;

import java.io.BufferedReader;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that lists nearby stores. It allows the user to set a store as their 'Home Store' or their
 * 'Current Store', and to view each store's events.
 */
public class EABinnysStoreLocationModuleDialogFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Root view inflated in onCreateView; setupToolbar and configureLocations look up their
     * widgets inside it, so both depend on onCreateView having assigned it first.
     */
    private View view;
    /**
     * One progress overlay shared by store loads and event loads; each new request replaces it
     * with a fresh instance, and whichever callback finishes next hides and dismisses the instance
     * the field holds at that moment.
     */
    private EAProgressViewController mProgressViewController;
    /**
     * These three colors stay 0 until onCreateView resolves them from the app settings;
     * tableCellBackgroundColor also serves as the accent for the search text, event dates and the
     * view-events label.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * Mirrors the current store name preference: setupToolbar loads it and the row handlers
     * overwrite it when the user picks a store.
     */
    private String currentStoreName = "";
    /**
     * Home store id, re-read from preferences in every getView call; -1 means none is saved and
     * matches no parsed id unless the server itself sends -1.
     */
    private int homeStoreId = -1;
    /**
     * Current store id and phone, updated together with currentStoreName whenever a row or its
     * home icon is chosen.
     */
    private int currentStoreId = -1;
    private String currentStorePhone = "";
    /**
     * Base URL from the module widget; the location and event paths are appended to it, so
     * requests made before dataReceived runs would start with "null".
     */
    private String apiUrl;
    /**
     * Zip code of the saved home store, used when GPS coordinates are not available; it is null
     * until a home store has been chosen once.
     */
    private String fallbackZip;
    /**
     * One map per store with string keys name, address, city, state, postalcode, phoneNumber,
     * latitude, longitude, distance and id; the same list object is handed to each new
     * LocationsAdapter.
     */
    private ArrayList<HashMap<String, String>> locations = new ArrayList<>();
    /**
     * Events per store id: a null value means not fetched yet, an empty list means fetched with no
     * events, so the expand handlers use null to decide whether to call the server.
     */
    private HashMap<Integer, ArrayList<HashMap<String, String>>> eventsMap = new HashMap<>();
    /**
     * Debounce time shared by every guarded button, so a tap is dropped if any guarded tap was
     * accepted within the window; for example after an accepted tap at 10000 ms, a tap at 10400 ms
     * is dropped by all guards, and one at 10600 ms passes the 500 ms guards but not the 1000 ms
     * ones.
     */
    private long mLastClickTime;

    @Override
    public int getLayoutId() {
        return R.layout.binnys_locations;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        // Colors are resolved before setupToolbar and the search box styling below, both of which
        // read them.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));
        // Hides a keyboard left open by whatever had focus in the activity before this dialog
        // opened.
        closeKeyboard();
        setupToolbar();
        // Rounded corners on search box
        LinearLayout searchIconContainer = (LinearLayout) view.findViewById(R.id.binnys_search_image_container);
        GradientDrawable shape = new GradientDrawable();
        // GradientDrawable takes x and y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so only the left corners are rounded and the icon box joins
        // the field on its right.
        float corners[] = new float[] {dpToPx(10), dpToPx(10), 0, 0, 0, 0, dpToPx(10), dpToPx(10)};
        shape.setCornerRadii(corners);
        shape.setColor(tableCellBackgroundColor);
        searchIconContainer.setBackground(shape);
        // Listener for search input
        final TextInputEditText searchInput = (TextInputEditText) view.findViewById(R.id.binnys_location_search);
        // Text and hint share the accent color, so a typed value and the hint look alike.
        searchInput.setTextColor(tableCellBackgroundColor);
        searchInput.setHintTextColor(tableCellBackgroundColor);
        // IME_ACTION_SEARCH shows a search key on the keyboard, which arrives in onEditorAction as
        // that action id.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setSingleLine(true);
        // Adjust the SoftInputMode when the keyboard is visible vs. non visible
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // ADJUST_PAN keeps the focused field visible above the keyboard; these modes
                    // are set on the host activity's window, not on the dialog's.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });
        // Listen for the keyboard hitting 'enter'
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is checked for null only after the IME action checks, so other actions,
                // which come with a null KeyEvent, are ignored.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // An empty entry only closes the keyboard; a non-empty one shows a fresh
                    // "Loading stores..." overlay and asks for every nearby store, so
                    // configureLocations adds no footer.
                    String searchTerms = v.getText().toString();
                    // make the call to find locations near the new address
                    if (searchTerms.length() > 0) {
                        mProgressViewController = new EAProgressViewController(getActivity());
                        mProgressViewController.setText("Loading stores...");
                        mProgressViewController.show();
                        // Parameters are URL, show-all flag, input type, then the address string
                        // that the task posts as the "address" field.
                        new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations", "true", "address", searchTerms);
                        // The field is cleared and unfocused right away, which also switches the
                        // activity back to ADJUST_NOTHING through the focus listener.
                        searchInput.getText().clear();
                        searchInput.clearFocus();
                    }
                    // close keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's content is an empty RelativeLayout that fills the window; the window gets
        // no title, a yellow background, full-screen size and a custom animation style.
        RelativeLayout baseView = new RelativeLayout(getActivity());
        baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(baseView);
        // getWindow can be null for a dialog not attached to a window, so the window settings are
        // skipped in that case.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            // setLayout runs after setContentView so the window is stretched to full screen rather
            // than wrapping the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    /**
     * Arguments are set through setArguments so the framework can restore them when it recreates
     * the fragment.
     */
    public static EABinnysStoreLocationModuleDialogFragment newInstance(Bundle b) {
        EABinnysStoreLocationModuleDialogFragment frag = new EABinnysStoreLocationModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onStart() {
        // Module id and class name are assigned before super.onStart(), so the superclass already
        // sees them during its own start logic.
        this.mModuleID = "93";
        this.mModuleClassName = "EABinnysStoreLocationModule";
        super.onStart();
    }

    /**
     * Callback called once the module data has been received.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        // This overlay is created but not shown; configureLocations dismisses it on success, and
        // the task's onPostExecute dismisses it only if it is visible.
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Loading stores...");
        // A null widget leaves apiUrl unset and sends no request, so the list stays empty.
        if (widget != null) {
            apiUrl = ((EABinnysStoreLocationModule) widget).getApiUrl();
            // If no home store was ever chosen this is null, and JSONObject.put with a null value
            // drops the key, so the fallback request body is just {}.
            fallbackZip = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysHomeStoreZip", null);
            // Get GPS coords
            double lat = mParentActivity.getUserLatitude();
            double lon = mParentActivity.getUserLongitude();
            // The parent activity reports -1 for an unknown coordinate; either one being -1
            // switches to the zip code request.
            if (lat != -1 && lon != -1) {
                // The "false" flag limits the list to the first seven stores and adds the show-all
                // footer.
                new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations", "false", "latlon", Double.toString(lat), Double.toString(lon));
            } else {
                // If not possible, do a call based on the home store's zip code
                new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations", "false", "address", fallbackZip);
            }
        }
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    /*
     * this method hides keyboard
     */
    private void closeKeyboard() {
        // Uses the window token of the activity's focused view; with nothing focused there is no
        // token and nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*
     * Callback for LocationGetNearbyLocations. Parses the JSON and displays when the response comes back. If a
     * user searched for a specific location or hit the footer of the list, we show all results. Otherwise, we only show
     * the 7 closest stores.
     */
    private void configureLocations(JSONObject resp, boolean showAllLocations) {
        // Clearing eventsMap throws away every cached event list, so after any reload each row
        // fetches its events again on first expand.
        locations.clear();
        eventsMap.clear();
        try {
            JSONArray stores = resp.getJSONArray("stores");
            // With the flag off, seven entries are read even if the reply has fewer; for 5 stores,
            // rows 0 to 4 are added, getJSONObject(5) throws a JSONException that is caught below,
            // and the list shows those 5.
            int amountOfStores = 7;
            if (showAllLocations == true) {
                amountOfStores = stores.length();
            }
            for (int i = 0; i < amountOfStores; i++) {
                JSONObject store = stores.getJSONObject(i);
                JSONObject address = store.getJSONObject("address");
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("name", address.getString("name"));
                // Both street lines are trimmed and joined with one space, so an empty street2
                // leaves a trailing space in the address.
                hm.put("address", address.getString("street1").trim() + " " + address.getString("street2").trim());
                hm.put("city", address.getString("city").trim());
                hm.put("state", address.getString("state").trim());
                hm.put("postalcode", address.getString("postalCode").trim());
                hm.put("phoneNumber", address.getString("phoneNumber").trim());
                hm.put("latitude", store.getString("latitude"));
                hm.put("longitude", store.getString("longitude"));
                // "#.#" keeps at most one decimal and drops a trailing zero, so 3.46 becomes "3.5"
                // and 2.0 becomes "2".
                DecimalFormat df = new DecimalFormat("#.#");
                hm.put("distance", df.format(store.getDouble("distance")));
                String storeId = store.getString("id");
                hm.put("id", storeId);
                locations.add(hm);
                // The id must be numeric: Integer.parseInt throws NumberFormatException, which the
                // JSONException handler below does not catch.
                eventsMap.put(Integer.parseInt(storeId), null);     // Events is initially null. This will be assigned later.
            }
        } catch (JSONException e1) {
            // A JSON error stops the loop but keeps the rows already added; each pass adds to both
            // collections together, so their sizes still match afterwards.
            Log.e("ERROR", e1.getMessage());
        }
        // catch the fact that we want to wait for all locations to be processed before showing the list
        if (locations.size() == eventsMap.size()) {
            final ListView lv = (ListView) view.findViewById(R.id.locations_list);
            // A new adapter is set on every reload; the layout id passed here is ignored by the
            // LocationsAdapter constructor.
            LocationsAdapter locationsAdapter = new LocationsAdapter(getContext(), R.layout.binnys_cart_item, locations);
            lv.setAdapter(locationsAdapter);

            // add the footer only if it's NOT the case that we just pulled up all locations
            if (showAllLocations == false) {
                final View footerView = LayoutInflater.from(getContext()).inflate(R.layout.binnys_storelist_footer, null);
                lv.addFooterView(footerView);
                // Show all locations when user taps the footer at the bottom
                footerView.setOnTouchListener(new View.OnTouchListener() {
                    private long startClickTime;
                    private static final int MAX_CLICK_DURATION = 1000;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                if (clickDuration < MAX_CLICK_DURATION) {
                                    mProgressViewController = new EAProgressViewController(getActivity());
                                    mProgressViewController.setText("Loading stores...");
                                    mProgressViewController.show();
                                    // Get GPS coords
                                    double lat = mParentActivity.getUserLatitude();
                                    double lon = mParentActivity.getUserLongitude();
                                    // Same coordinate-or-zip choice as dataReceived, but with
                                    // "true" so every store is listed.
                                    if (lat != -1 && lon != -1) {
                                        new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations", "true", "latlon", Double.toString(lat), Double.toString(lon));
                                    } else {
                                        // If not possible, do a call based on the home store's zip code
                                        new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations", "true", "address", fallbackZip);
                                    }
                                    // The footer is removed at once so it cannot be tapped again
                                    // while the full list loads.
                                    lv.removeFooterView(footerView);
                                }
                                break;
                        }
                        // Returning true consumes ACTION_DOWN, which is what makes the listener
                        // receive the matching ACTION_UP.
                        return true;
                    }
                });

            }
            lv.requestLayout();
        }
        // Unlike the tasks' callbacks, this closes the overlay whether or not it is visible,
        // including the one dataReceived created but never showed.
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /*
     * When user expands an event item, this makes the call to the server to pull in individual events for that
     * store.
     */
    private class GetStoreEvents extends AsyncTask<Object, Void, String> {
        /**
         * Both fields are set in doInBackground and read in onPostExecute; AsyncTask runs
         * onPostExecute after doInBackground returns, so the values are in place.
         */
        private int currStoreId;
        private LinearLayout containerLayout;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {
            String result = null;
            try {
                URL url = new URL((String) params[0]);
                currStoreId = Integer.parseInt((String) params[1]);
                containerLayout = (LinearLayout) params[2];
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                JSONObject jsonObject = new JSONObject();
                // The body is a JSON object with storeId as a number.
                jsonObject.put("storeId", currStoreId);
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();
                // Received JSON Response
                urlConnection.connect();
                try {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined with "\n", which is harmless for the JSON parser.
                    while ((line = bufferedReader.readLine()) != null)
                        sb.append(line).append("\n");
                    bufferedReader.close();
                    inputStream.close();
                    result = sb.toString();
                } finally {
                    // disconnect runs even when reading the reply throws.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, from a bad URL to a non-2xx status that makes getInputStream throw,
                // returns null so onPostExecute takes its error branch.
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // On failure a log entry is written, and the "Loading events..." controller, which
            // addEventsToStore closes on success, is closed here.
            if (response == null) {
                response = "THERE WAS AN ERROR";
                Log.i("INFO", response);
            } else {
                try {
                    Log.i("INFO", response);
                    JSONObject resp = new JSONObject(response);
                    // parseEvents runs here on the UI thread, so it and addEventsToStore may build
                    // views directly.
                    parseEvents(resp, currStoreId, containerLayout);
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
            // After a successful parse, addEventsToStore has already closed the overlay, so this
            // check matters mainly for the error and bad-JSON paths.
            if (mProgressViewController != null && mProgressViewController.isVisible()) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
    }

    /*
     * When user expands an event item, this parses the JSON and creates a map of events, then hands the display
     * over to addEventsToStore().
     */
    private void parseEvents(JSONObject resp, int currentStoreId, LinearLayout containerLayout) {
        try {
            JSONArray events = resp.getJSONArray("events");
            ArrayList<HashMap<String, String>> storeEvents = new ArrayList<HashMap<String, String>>();
            // Each event map is tagged with the store id it was fetched for.
            int storeId = currentStoreId;
            if (events.length() > 0) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("storeID", Integer.toString(storeId));
                    hm.put("name", event.getString("name"));
                    hm.put("description", event.getString("description"));
                    // Process start and end date/times into one string
                    String startDate = event.getString("eventDate");
                    String endDate = event.getString("endTime");
                    // Both strings need a space; without one indexOf returns -1, substring throws,
                    // the catch below logs it, the store's entry stays null and nothing is drawn,
                    // so the next expand fetches again.
                    String date1 = startDate.substring(0, startDate.indexOf(" ")); // Start date
                    String date2 = endDate.substring(0, endDate.indexOf(" "));   // End date
                    // Only the text after the last space is taken as the time, so any middle
                    // tokens are dropped.
                    String time1 = startDate.substring(startDate.lastIndexOf(" ") + 1);   // Start time
                    // Strip off leading 0 if present
                    if (time1.startsWith("0")) {
                        time1 = time1.substring(1);
                    }
                    String time2 = endDate.substring(endDate.lastIndexOf(" ") + 1);       // End time
                    // Strip off leading 0 if present
                    if (time2.startsWith("0")) {
                        time2 = time2.substring(1);
                    }
                    String dateString;
                    if (date1.equals(date2)) {
                        dateString = date1 + " " + time1 + " - " + time2;       // Start and End are on same date
                    } else {
                        dateString = date1 + " " + time1 + " - " + date2 + " " + time2; // Start and End are on diff dates
                    }
                    // Add to hashmap
                    hm.put("date", dateString);
                    storeEvents.add(hm);
                }
                // Replacing the null placeholder with the list makes later expands of this store
                // reuse it instead of calling the server.
                eventsMap.put(storeId, storeEvents);
            } else {
                // Insert an empty array list representing 0 events
                eventsMap.put(storeId, new ArrayList<HashMap<String, String>>());
            }
            // Draws into the container captured when the row was tapped; the id is turned back
            // into a string because addEventsToStore parses it again.
            addEventsToStore(containerLayout, Integer.toString(currentStoreId));
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }

    }

    /*
     * Adds the events of the given store to the container, or a placeholder when the store has none.
     */
    private void addEventsToStore(LinearLayout eventsContainer, String storeId) {
        // Callers reach this only after the store's entry has been set to a list, by parseEvents
        // or by the non-null branch in the row handlers.
        ArrayList<HashMap<String, String>> eventsForCurrentStore = eventsMap.get(Integer.parseInt(storeId));
        // Clearing first drops earlier content, including events drawn for another store when this
        // row was recycled.
        eventsContainer.removeAllViews();
        if (eventsForCurrentStore.size() > 0) {
            int count = 0;
            // The raw HashMap type makes get return Object, hence the String casts below.
            for (HashMap event : eventsForCurrentStore) {

                // Each event is a grey outer band with 15 dp bottom padding that wraps a bordered
                // inner box with 15 dp margins and padding.
                LinearLayout eventOuter = new LinearLayout(getContext());
                LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                eventOuter.setOrientation(LinearLayout.VERTICAL);
                eventOuter.setBackgroundColor(Color.parseColor("#e9e9e9"));
                eventOuter.setPadding(0, 0, 0, dpToPixels(15));
                eventOuter.setLayoutParams(outerParams);

                LinearLayout eventInner = new LinearLayout(getContext());
                LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                innerParams.setMargins(dpToPixels(15), dpToPixels(15), dpToPixels(15), 0);
                eventInner.setLayoutParams(innerParams);
                eventInner.setOrientation(LinearLayout.VERTICAL);
                eventInner.setPadding(dpToPixels(15), dpToPixels(15), dpToPixels(15), dpToPixels(15));
                eventInner.setBackgroundResource(R.drawable.cart_totals_box);

                TextView eventTitle = new TextView(getContext());
                LinearLayout.LayoutParams eventTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                eventTitle.setLayoutParams(eventTitleParams);
                eventTitle.setTextColor(Color.parseColor("#000000"));
                eventTitle.setTextSize(16);
                eventTitle.setTypeface(Typeface.DEFAULT_BOLD);
                eventTitle.setText((String) event.get("name"));
                eventInner.addView(eventTitle, 0);

                TextView eventDate = new TextView(getContext());
                LinearLayout.LayoutParams eventDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                eventDate.setLayoutParams(eventDateParams);
                // The date line uses the accent color while the title and description are black.
                eventDate.setTextColor(tableCellBackgroundColor);
                eventDate.setTextSize(16);
                eventDate.setText((String) event.get("date"));
                eventInner.addView(eventDate, 1);

                TextView eventDescription = new TextView(getContext());
                LinearLayout.LayoutParams eventDescriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                eventDescriptionParams.setMargins(0, dpToPixels(15), 0, 0);
                eventDescription.setLayoutParams(eventDescriptionParams);
                eventDescription.setTextColor(Color.parseColor("#000000"));
                eventDescription.setTextSize(16);
                // Test for HTML image tags
                String eventDescriptionString = (String) event.get("description");
                // Descriptions containing img tags get a URLImageParser as image getter, built
                // with the TextView it renders into; other descriptions are parsed without a
                // getter.
                if (eventDescriptionString.contains("<img")) {
                    URLImageParser urlImageParser = new URLImageParser(eventDescription, getContext());
                    Spanned htmlSpan = Html.fromHtml(eventDescriptionString, urlImageParser, null);
                    eventDescription.setText(htmlSpan);
                } else {
                    eventDescription.setText(Html.fromHtml((String) event.get("description")));
                }
                eventInner.addView(eventDescription, 2);
                eventOuter.addView(eventInner, 0);
                // The running count keeps events in the order the server sent them.
                eventsContainer.addView(eventOuter, count);
                // The container is hidden while rows are added and shown once after the loop.
                eventsContainer.setVisibility(View.GONE);
                count++;
            }
        } else {
            // Placeholder box with the same styling as an event, holding only the "No events for
            // this store" title.
            LinearLayout eventOuter = new LinearLayout(getContext());
            LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            eventOuter.setOrientation(LinearLayout.VERTICAL);
            eventOuter.setBackgroundColor(Color.parseColor("#e9e9e9"));
            eventOuter.setPadding(0, 0, 0, dpToPixels(15));
            eventOuter.setLayoutParams(outerParams);

            LinearLayout eventInner = new LinearLayout(getContext());
            LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            innerParams.setMargins(dpToPixels(15), dpToPixels(15), dpToPixels(15), 0);
            eventInner.setLayoutParams(innerParams);
            eventInner.setOrientation(LinearLayout.VERTICAL);
            eventInner.setPadding(dpToPixels(15), dpToPixels(15), dpToPixels(15), dpToPixels(15));
            eventInner.setBackgroundResource(R.drawable.cart_totals_box);

            TextView eventTitle = new TextView(getContext());
            LinearLayout.LayoutParams eventTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            eventTitle.setLayoutParams(eventTitleParams);
            eventTitle.setTextColor(Color.parseColor("#000000"));
            eventTitle.setTextSize(16);
            eventTitle.setTypeface(Typeface.DEFAULT_BOLD);
            eventTitle.setText("No events for this store");
            eventInner.addView(eventTitle, 0);

            eventOuter.addView(eventInner, 0);
            eventsContainer.addView(eventOuter);
        }
        // Shown here as well as by the row handlers, so the container is visible whichever path
        // called this.
        eventsContainer.setVisibility(View.VISIBLE);
        // Closes the "Loading events..." overlay if it is still up.
        if (mProgressViewController != null && mProgressViewController.isVisible() == true) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /*
     * Scale a value by the screen density
     */
    private int dpToPixels(int dp) {
        // Scales by the logical density and truncates: 15 dp is 30 px at density 2.0 and 22 px at
        // 1.5.
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /*
     * This is where the items are actually laid out. We set the currentStoreId here so that we can refer to it later.
     * We also send out the call to GetStoreEvents when the user is viewing events.
     */
    private class LocationsAdapter extends ArrayAdapter<HashMap<String, String>> {

        /**
         * Passes 0 as the resource id because getView always inflates its own row layout, so
         * ArrayAdapter's default row view is never built.
         */
        private LocationsAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> locations) {
            super(context, 0, locations);
        }

        /**
         * Rows are recycled through convertView, so every listener and visual state is set again
         * on each call for the current store.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflating with a null parent means the root's layout attributes from XML are not
                // applied.
                view = LayoutInflater.from(getContext()).inflate(R.layout.binnys_locations_list_item, null);
            }
            final HashMap<String, String> hm = getItem(position);
            TextView storeName = (TextView) view.findViewById(R.id.store_name);
            TextView storeAddress = (TextView) view.findViewById(R.id.store_address);
            TextView storeCityStateZip = (TextView) view.findViewById(R.id.store_citystatezip);
            TextView storeDistance = (TextView) view.findViewById(R.id.store_distance);
            ImageView storePhone = (ImageView) view.findViewById(R.id.call_location);
            ImageView storeLocate = (ImageView) view.findViewById(R.id.map_location);
            final ImageView storeSetHome = (ImageView) view.findViewById(R.id.set_home);
            LinearLayout viewEventsLayout = (LinearLayout) view.findViewById(R.id.view_events);
            final TextView viewEventsText = (TextView) view.findViewById(R.id.view_events_text);
            final ImageView viewEventsArrow = (ImageView) view.findViewById(R.id.view_events_arrow);
            viewEventsText.setTextColor(tableCellBackgroundColor);
            // Row fields are filled and listeners attached only when the item exists; otherwise
            // the recycled view keeps its old content.
            if (hm != null) {
                final String currentStore = hm.get("id");
                storeName.setText(hm.get("name"));
                storeAddress.setText(hm.get("address"));
                storeCityStateZip.setText(hm.get("city") + ", " + hm.get("state") + " " + hm.get("postalcode"));
                storeDistance.setText(hm.get("distance") + " miles");
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Read on every bind so the home icon reflects a choice saved after the list was
                // built.
                homeStoreId = settings.getInt("binnysHomeStoreId", -1);
                if (Integer.parseInt(currentStore) == homeStoreId) {
                    storeSetHome.setImageResource(R.drawable.binnys_home_selected);
                } else {
                    storeSetHome.setImageResource(R.drawable.binnys_home_unselected);
                }
                // Set home as the store the user has selected
                storeSetHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor;
                        editor = settings.edit();
                        editor.putInt("binnysHomeStoreId", Integer.parseInt(hm.get("id")));
                        editor.putString("binnysHomeStoreName", hm.get("name"));
                        editor.putString("binnysHomeStorePhone", hm.get("phoneNumber"));
                        editor.putString("binnysHomeStoreZip", hm.get("postalcode"));
                        // Setting a home store also sets it as the current store.
                        editor.putInt("binnysCurrentStoreId", Integer.parseInt(hm.get("id")));
                        editor.putString("binnysCurrentStoreName", hm.get("name"));
                        editor.putString("binnysCurrentStorePhone", hm.get("phoneNumber"));
                        editor.putString("binnysCurrentStoreZip", hm.get("postalcode"));
                        // apply writes asynchronously, but later reads through the same
                        // SharedPreferences object already see the new values.
                        editor.apply();
                        storeSetHome.setImageResource(R.drawable.binnys_home_selected);
                        // Update the toolbar and product listing page
                        homeStoreId = Integer.parseInt(hm.get("id")); // Update this since we are now home
                        currentStoreId = Integer.parseInt(hm.get("id"));    // When a user goes home, current becomes home
                        currentStoreName = hm.get("name");
                        currentStorePhone = hm.get("phoneNumber");
                        mParentActivity.setBinnysToolbarTitle(hm.get("name"));
                        // Needs a target fragment to have been set by whoever showed this dialog;
                        // invalidating the menu makes the activity redraw its options with the new
                        // store.
                        getTargetFragment().getActivity().supportInvalidateOptionsMenu();
                        // Only the store module fragment gets its product listing reloaded and its
                        // toolbar store name reset.
                        if (getTargetFragment() instanceof EABinnysStoreModuleFragment) {
                            EABinnysStoreModuleFragment frag = (EABinnysStoreModuleFragment) getTargetFragment();
                            frag.callGetProductListingData();
                            frag.resetStoreNameInToolbar();
                        }
                        dismiss();
                    }
                });
                // Locate store in GPS
                storeLocate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Locale.ENGLISH keeps a decimal point in the geo URI on devices whose
                        // locale uses commas; %f writes six decimals of the float-parsed
                        // coordinates.
                        final String uri = String.format(Locale.ENGLISH, "geo:%f,%f", Float.parseFloat(hm.get("latitude")), Float.parseFloat(hm.get("longitude")));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(mapIntent);
                    }
                });
                final LinearLayout eventsContainer = (LinearLayout) view.findViewById(R.id.events_container);
                final String currStore = currentStore;
                // Every bind collapses the container and resets the arrow, so a recycled row never
                // appears expanded with another store's events.
                eventsContainer.setVisibility(View.GONE);
                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_red_down);
                // Three states: not fetched shows the overlay, starts GetStoreEvents and expands
                // at once; fetched and collapsed redraws and expands; expanded collapses. The
                // arrow handler below repeats the same logic.
                viewEventsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses a 500 ms window instead of the 1000 ms used by the other buttons.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        ArrayList<HashMap<String, String>> eventsForCurrentStore = eventsMap.get(Integer.parseInt(currStore));
                        if (eventsForCurrentStore == null) {
                            mProgressViewController = new EAProgressViewController(getActivity());
                            mProgressViewController.setText("Loading events...");
                            mProgressViewController.show();
                            // The container is shown immediately and stays empty until
                            // GetStoreEvents fills it.
                            new GetStoreEvents().execute(apiUrl + "/locations/getStoreEvents", currStore, eventsContainer);
                            viewEventsText.setTextColor(Color.parseColor("#999999"));
                            viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                            eventsContainer.setVisibility(View.VISIBLE);
                        } else {
                            if (eventsContainer.getVisibility() == View.GONE) {
                                viewEventsText.setTextColor(Color.parseColor("#999999"));
                                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                                // A recycled row's container may hold another store's events.
                                addEventsToStore(eventsContainer, currStore);
                                eventsContainer.setVisibility(View.VISIBLE);
                            } else {
                                viewEventsText.setTextColor(tableCellBackgroundColor);
                                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_red_down);
                                eventsContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                viewEventsArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        ArrayList<HashMap<String, String>> eventsForCurrentStore = eventsMap.get(Integer.parseInt(currStore));
                        if (eventsForCurrentStore == null) {
                            mProgressViewController = new EAProgressViewController(getActivity());
                            mProgressViewController.setText("Loading events...");
                            mProgressViewController.show();
                            new GetStoreEvents().execute(apiUrl + "/locations/getStoreEvents", currStore, eventsContainer);
                            viewEventsText.setTextColor(Color.parseColor("#999999"));
                            viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                            eventsContainer.setVisibility(View.VISIBLE);
                        } else {
                            if (eventsContainer.getVisibility() == View.GONE) {
                                viewEventsText.setTextColor(Color.parseColor("#999999"));
                                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                                // A recycled row's container may hold another store's events.
                                addEventsToStore(eventsContainer, currStore);
                                eventsContainer.setVisibility(View.VISIBLE);
                            } else {
                                viewEventsText.setTextColor(tableCellBackgroundColor);
                                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_red_down);
                                eventsContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                // Initially set the view events text to the correct color based on whether the view is expanded
                if (viewEventsArrow.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.binnys_arrow_gray_up).getConstantState()) {
                    viewEventsText.setTextColor(Color.parseColor("#999999"));
                } else {
                    viewEventsText.setTextColor(tableCellBackgroundColor);
                }
                // Dial the store's phone number
                storePhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // Set next activity to dial the store number
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // Dashes are removed before dialing, so "12-34" becomes "tel:1234"; other
                        // characters pass through, and ACTION_DIAL only opens the dialer with the
                        // number filled in.
                        callIntent.setData(Uri.parse("tel:" + hm.get("phoneNumber").replace("-", "")));
                        startActivity(callIntent);
                    }
                });
                // A short tap on the row sets the store as the current store in SharedPreferences.
                view.setOnTouchListener(new View.OnTouchListener() {
                    private long startClickTime;
                    private static final int MAX_CLICK_DURATION = 1000;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                if (clickDuration < MAX_CLICK_DURATION) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor;
                                    editor = settings.edit();
                                    // Unlike the home icon, a row tap leaves the current-store zip
                                    // preference unchanged.
                                    editor.putInt("binnysCurrentStoreId", Integer.parseInt(hm.get("id")));
                                    editor.putString("binnysCurrentStoreName", hm.get("name"));
                                    editor.putString("binnysCurrentStorePhone", hm.get("phoneNumber"));
                                    editor.apply();
                                    currentStoreId = Integer.parseInt(hm.get("id"));    // This store is now the current one
                                    currentStoreName = hm.get("name");
                                    currentStorePhone = hm.get("phoneNumber");
                                    getTargetFragment().getActivity().supportInvalidateOptionsMenu();
                                    if (getTargetFragment() instanceof EABinnysStoreModuleFragment) {
                                        EABinnysStoreModuleFragment frag = (EABinnysStoreModuleFragment) getTargetFragment();
                                        frag.resetStoreNameInToolbar();
                                    }
                                    // Refreshes the visible page by notifying the adapter and then
                                    // moving to a neighbor and back: item 2 goes to 3 and back to
                                    // 2, while item 5 goes to 4 and back to 5.
                                    final NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.tablayout_viewpager);
                                    int currentItem = vp.getCurrentItem();
                                    int tempItem = currentItem + 1;
                                    if (currentItem == 5) {
                                        tempItem = 4;
                                    }
                                    vp.getAdapter().notifyDataSetChanged();
                                    vp.setCurrentItem(tempItem);
                                    vp.setCurrentItem(currentItem);
                                    EABinnysStoreLocationModuleDialogFragment.this.dismiss();
                                }
                        }
                        return true;
                    }
                });
            }
            return view;
        }
    }

    /*
     * This is the call to get the local stores based on the user's GPS coordinates, an address the user searched for,
     * or the home store's zip code. The callback here sends these responses to configureLocations()
     */
    private class LocationGetNearbyLocations extends AsyncTask<String, Void, String> {
        /**
         * Set from the "true" flag in doInBackground and read in onPostExecute to decide whether
         * configureLocations lists every store and skips the footer.
         */
        private boolean showAllLocations = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                URL url = new URL(params[0]);
                if (params[1].equals("true")) {
                    showAllLocations = true;
                }
                String inputType = params[2];
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Set JSON Object to send based on the input method we received
                JSONObject jsonObject = new JSONObject();
                // Any input type other than "address" is treated as coordinates and reads
                // params[3] and params[4], which are sent as strings.
                if (inputType.equals("address")) {
                    String address = params[3];
                    jsonObject.put("address", address);
                } else {
                    String lat = params[3];
                    String lon = params[4];
                    jsonObject.put("lat", lat);
                    jsonObject.put("lon", lon);
                }
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();
                // Received JSON Response
                urlConnection.connect();
                try {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                        sb.append(line).append("\n");
                    bufferedReader.close();
                    inputStream.close();
                    result = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // On failure the list stays as it was; the "Loading stores..." controller is closed
            // here, since configureLocations is not reached.
            if (response == null) {
                response = "THERE WAS AN ERROR";
                Log.i("INFO", response);
            } else {
                try {
                    JSONObject resp = new JSONObject(response);
                    // On success configureLocations rebuilds the list and closes the overlay
                    // itself.
                    configureLocations(resp, showAllLocations);
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
            // The overlay from dataReceived is never shown, so on that first load this check only
            // closes overlays started by search or the footer.
            if (mProgressViewController != null && mProgressViewController.isVisible()) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
    }

    /*
     * Convert dp to pixels using the horizontal dpi
     */
    public int dpToPx(int dp) {
        // Uses horizontal dpi rather than the logical density: with xdpi 320, 10 dp gives
        // Math.round(10 * 320 / 160) = 20 px.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /*
     * ActionBar customization
     */
    private void setupToolbar() {
        // The dialog draws its own bar, matched to the activity toolbar's current height and
        // tinted with the navigation bar color.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
        fakeToolbar.setBackgroundColor(navbarTintColor);
        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.binnys_fake_toolbar_title);
        // The title shows the current store name preference; when none is saved it is null and the
        // title shows no text.
        currentStoreName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysCurrentStoreName", null);
        fakeToolbarTitle.setText(currentStoreName);
        // ArrowView
        LinearLayout fakeToolbarTitleArrowContainer = (LinearLayout) view.findViewById(R.id.binnys_fake_toolbar_title_arrow_container);
        // The title arrow closes the dialog the same way the back button does, under the same 1000
        // ms debounce.
        fakeToolbarTitleArrowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
    }
}
