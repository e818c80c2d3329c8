/*
 * Shows the notification and cache settings screen: it fetches a settings item from the server,
 * and lets the user register or unregister for GCM push notifications, open notification
 * preferences, clear memory caches, and email the device ID. onStart requests the data only while
 * mData is null, and dataReceived stores it and rebuilds the toolbar menu so the email item
 * appears. The register button is disabled while a request is in flight and re-enabled by
 * enableRegisterButton, which didRegister, didUnregister and onStart call. mData is saved in the
 * instance state so that a recreated fragment skips the fetch.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.gcm.PreferencesActivity;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EASettingsItem;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// The Settings module fragment class
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class EASettingsModuleFragment extends EAUIFragment
    implements View.OnClickListener, EAWdgetDataJsonResponseCallback
{
    /////////////////////////////////////////////////////////////////////////////
    // Constant Declarations
    //
    /////////////////////////////////////////////////////////////////////////////
    private static final String                  EA_SETTINGS_REGISTER_BUTTON_TEXT = "Register for Notifications";
    /**
     * These texts are set in code rather than taken from the layout; enableRegisterButton switches
     * between the register and unregister texts to match the registration state.
     */
    private static final String                  EA_SETTINGS_UNREGISTER_BUTTON_TEXT = "Unregister for Notifications";
    private static final String                  EA_SETTINGS_PREFERENCES_BUTTON_TEXT = "Notification Preferences";

    /////////////////////////////////////////////////////////////////////////////
    // Private Variables
    //
    /////////////////////////////////////////////////////////////////////////////
    private int                         navbarButtonColor = 0;
    private int                         navbarTintColor = 0;

    /**
     * The settings item from the server, or null until it arrives or is restored from the saved
     * state; onStart, the menu and the email action all check it for null.
     */
    private EASettingsItem              mData;
    private Button                      mRegisterButton;
    private Button                      mPreferencesButton;
    private Button                      mClearCacheButton;
    /**
     * Shows progress text while a registration or unregistration is pending; didRegister and
     * didUnregister clear it.
     */
    private TextView                    mStatusText;
    /**
     * Holds the formatted device token only while registered, so an empty text means not
     * registered to the email action.
     */
    private TextView                    mDeviceIdText;

    /////////////////////////////////////////////////////////////////////////////
    // EAWdgetDataJsonResponseCallback Methods
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void dataReceived(EAWidget widget)
    {
        // Data is taken only once: a widget that arrives while mData is still null fills it.
        if(widget != null && mData == null)
        {
            // The first child of the widget is cast to the settings item, so the server response
            // must put an EASettingsItem first.
            mData = (EASettingsItem)widget.getChildren().get(0);

            // Rebuild the toolbar menu so that it gets the "Email Device ID" item.
            if(getActivity() != null) {getActivity().supportInvalidateOptionsMenu();}
        }
        else
        {
            mData = null;

            if(getActivity() != null) {Toast.makeText(getActivity(), "Failed to retrieve Settings data.", Toast.LENGTH_LONG).show();}
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // didRegister/didUnregister
    //
    /////////////////////////////////////////////////////////////////////////////
    public void didRegister()
    {
        //Allow the button to be clicked again
        enableRegisterButton();

        // Clear the text so the user does not get confused
        mStatusText.setText("");
    }

    /**
     * Called once an unregistration has finished, and does the same work as didRegister.
     */
    public void didUnregister()
    {
        // Allow the button to be clicked again
        enableRegisterButton();

        mStatusText.setText("");
    }

    /////////////////////////////////////////////////////////////////////////////
    // enableRegisterButton
    //
    // Description: Change the Registration button's text to "Register" or "Unregister"
    //              appropriately.
    //
    /////////////////////////////////////////////////////////////////////////////
    public void enableRegisterButton()
    {
        // Both the button text and the device ID text come from the notification manager's stored
        // state, so a stale state there shows the wrong action.
        if(mParentActivity.getNotificationManager().getRegistered(getActivity()))
        {
            mRegisterButton.setText(EA_SETTINGS_UNREGISTER_BUTTON_TEXT);
            mPreferencesButton.setEnabled(true);
            // The deviceToken string resource is used as a format pattern, with the GCM
            // registration ID filled in.
            String txt = String.format(getString(R.string.deviceToken), GCMRegistrar.getRegistrationId(getActivity()));
            mDeviceIdText.setText(txt);

        }
        else
        {
            mRegisterButton.setText(EA_SETTINGS_REGISTER_BUTTON_TEXT);
            // Preferences only apply to a registered device, so the button is greyed out
            // otherwise.
            mPreferencesButton.setEnabled(false);

            mDeviceIdText.setText("");
        }

        // Enable the Register button so it can be clicked
        mRegisterButton.setEnabled(true);
    }

    /////////////////////////////////////////////////////////////////////////////
    // onClick
    //
    // Description: The main click handler for buttons on this fragment.
    //              The register button will register and unregister based on the
    //              current registration state.
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v)
    {
        // One listener serves all three buttons, which are told apart by view ID; clicks from any
        // other view are ignored.
        if (v.getId() == R.id.register_button)
        {
            handleRegisterButtonClicked();
        }
        else if(v.getId() == R.id.preferences_button)
        {
            Intent settingsIntent = new Intent(getActivity(), PreferencesActivity.class);
            // A fixed extra is passed to PreferencesActivity under the key mParentAppID.
            settingsIntent.putExtra("mParentAppID", "mParentAppName");
            startActivity(settingsIntent);
        }
        else if(v.getId() == R.id.clearcache_button)
        {
            // The button is disabled after one press, so the caches are cleared once per press.
            mParentActivity.getNetworkingManager().clearMemoryCaches(getActivity());
            mClearCacheButton.setEnabled(false);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // getLayoutId
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public int getLayoutId() {return R.layout.settings;}

    /////////////////////////////////////////////////////////////////////////////
    // onCreate
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With the restored data, onStart sees a non-null mData and skips the network request.
        if (savedInstanceState != null) {mData = savedInstanceState.getParcelable("data");}
    }

    /////////////////////////////////////////////////////////////////////////////
    // onCreateOptionsMenu
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Items added earlier by the base class or by the activity are removed, so that this
        // screen shows only its own item.
        menu.clear();

        // The menu item is only added when settings data is already present when the menu is
        // built; dataReceived rebuilds the menu when the data arrives.
        if(mData != null)
        {
            // Shown as an action when the toolbar has room, and otherwise placed in the overflow
            // menu.
            menu.add("Email Device ID").
                    setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // The device ID text is only filled in while registered, so nothing
                            // happens when the device is not registered or the data is missing.
                            if(mData != null && !mDeviceIdText.getText().toString().equals(""))
                            {
                                /////////////////////////////////////////////////////////
                                // Email Intent Stuff
                                /////////////////////////////////////////////////////////
                                ArrayList<String> emails = new ArrayList<>();
                                // Only the addresses that the settings item supplies are added, so
                                // the list holds zero, one or two recipients.
                                if(mData.getEmailOne() != null) {emails.add(mData.getEmailOne());}
                                if(mData.getEmailTwo() != null) {emails.add(mData.getEmailTwo());}
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("plain/text");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails.toArray(new String[2]));
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device ID");
                                // The body is the full text shown on screen, which is the
                                // formatted deviceToken string and not only the raw registration
                                // ID.
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDeviceIdText.getText());
                                getActivity().startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
                                /////////////////////////////////////////////////////////
                            }

                            // Returning false does not consume the click, so the framework still
                            // passes it on to the usual option item handling.
                            return false;
                        }
                    }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // addOptionsMenuItems
    //
    // Description: EABaseMain builds the toolbar menu of a page opened over the tabs
    //              through this method, so it adds the item of onCreateOptionsMenu.
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void addOptionsMenuItems(Menu menu, int maxColor) {onCreateOptionsMenu(menu, null);}

    /////////////////////////////////////////////////////////////////////////////
    // onCreateView
    //
    // Description: A call back method for a fragment lifecycle, called by the OS
    //              when it wants "to have the fragment instantiate its user interface
    //              view.""
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // The widgets below are looked up in the view returned by the base class, so getLayoutId
        // must name a layout that contains these IDs.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Hide the soft keyboard
        View currView = getActivity().getCurrentFocus();
        if(currView != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes any soft keyboard left open by the screen that had focus before this one.
            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);
        }

        /////////////////////////////////////////////////////////////
        // Get the app settings
        /////////////////////////////////////////////////////////////
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        // These two lookups pass null identifiers, while the body text color below passes this
        // module's own identifiers.
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));

        /////////////////////////////////////////////////////////////
        // Get access to the widgets
        /////////////////////////////////////////////////////////////
        mRegisterButton = (Button)view.findViewById(R.id.register_button);
        mPreferencesButton = (Button)view.findViewById(R.id.preferences_button);
        mClearCacheButton = (Button)view.findViewById(R.id.clearcache_button);
        mStatusText = (TextView)view.findViewById(R.id.status_textview);
        mDeviceIdText = (TextView) view.findViewById(R.id.deviceid_textview);
        // Lets a long device token scroll inside the text view instead of being cut off.
        mDeviceIdText.setMovementMethod(new ScrollingMovementMethod());

        /////////////////////////////////////////////////////////////
        // Set up some listeners
        /////////////////////////////////////////////////////////////
        mClearCacheButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mPreferencesButton.setOnClickListener(this);

        /////////////////////////////////////////////////////////////
        // Set button and text colors
        /////////////////////////////////////////////////////////////
        mClearCacheButton.setBackgroundColor(navbarTintColor);
        mRegisterButton.setBackgroundColor(navbarTintColor);
        mPreferencesButton.setBackgroundColor(navbarTintColor);
        mClearCacheButton.setTextColor(navbarButtonColor);
        mRegisterButton.setTextColor(navbarButtonColor);
        mPreferencesButton.setTextColor(navbarButtonColor);

        int textColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAViewControllerBodyTextColor"));
        mStatusText.setTextColor(textColor);
        mDeviceIdText.setTextColor(textColor);
        // The register button's text is not set here, because enableRegisterButton in onStart sets
        // it from the registration state.
        mPreferencesButton.setText(EA_SETTINGS_PREFERENCES_BUTTON_TEXT);

        /////////////////////////////////////////////////////////////
        // Set the title of the settings bar
        /////////////////////////////////////////////////////////////
        setSettingsActionBar();

        ////////////////////////////////////////////////////////////
        // Finish it
        ////////////////////////////////////////////////////////////
        return view;
    }

    /////////////////////////////////////////////////////////////////////////////
    // onSaveInstanceState
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // mData may be null here, so a recreated fragment that never received data fetches it
        // again in onStart.
        super.onSaveInstanceState(outState);

        // Save the data so it isn't refetched
        outState.putParcelable("data", mData);
    }

    /////////////////////////////////////////////////////////////////////////////
    // onStart
    //
    // Description: A call back method for a fragment lifecycle, called by the OS
    //              "When the Fragment is visible to the user."
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart()
    {
        // onStart runs each time the fragment becomes visible, so the fetch is retried on every
        // start until data arrives.
        super.onStart();

        if(mData == null)
        {
            // Create the URL
            String appID = mParentActivity.getCurrentVirtualApp().getVirtualAppID();
            // The URL is built from the app ID and this module's ID, and the response is parsed
            // into a model class named by mModuleClassName in the models package; this fragment is
            // the callback, so the result arrives in dataReceived.
            String urlString = EAUtils.createUrl(getActivity().getApplicationContext(), appID, mModuleID);

            // Create the model object name
            String moduleDataObjectName = "com.solberen.android.easyapp.modules.models." + mModuleClassName;

            // Fetch it from the server
            mParentActivity.getNetworkingManager().requestDataAsString(getActivity(), urlString, moduleDataObjectName, this, mModuleNetworkCacheEnabled, getUserVisibleHint());
        }

        // Update registration button's label
        enableRegisterButton();
    }

    /////////////////////////////////////////////////////////////////////////////
    // handleRegisterButtonClicked
    //
    // Description: The main button is pushed!
    //
    /////////////////////////////////////////////////////////////////////////////
    private void handleRegisterButtonClicked()
    {
        // Disallow the register button from being clicked again.
        mRegisterButton.setEnabled(false);

        // Perform Register or Unregister
        if(mParentActivity.getNotificationManager().getRegistered(getActivity()))
        {
            // The status text and the disabled button stay as they are until didUnregister, or the
            // next onStart, calls enableRegisterButton.
            GCMRegistrar.unregister(getActivity());
            String txt = String.format(getString(R.string.disablingNotifications));
            mStatusText.setText(txt);
            // The preference is written at once, before GCM confirms the change, so it records the
            // user's choice rather than the confirmed state.
            setNotificationsEnabledPreference(false);
        }
        else
        {
            // The literal string is passed to GCM as the sender ID for registration.
            GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
            String txt = String.format(getString(R.string.enablingNotifications));
            mStatusText.setText(txt);
            setNotificationsEnabledPreference(true);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // setNotificationsEnabledPreference
    //
    // Description: Stores a boolean value with the key notificationsEnabled that will let us know
    //              whether notifications have been enabled or not when pressing the remote notification button
    //
    /////////////////////////////////////////////////////////////////////////////
    private void setNotificationsEnabledPreference(Boolean state)
    {
        // The preference lives in the default shared preferences, so other code reads it under the
        // key notificationsEnabled.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("notificationsEnabled", state);
        // apply commits to memory at once and writes to disk in the background, so the click
        // handler does not block.
        editor.apply();
    }

    /////////////////////////////////////////////////////////////////////////////
    // setSettingsActionBar
    //
    // Description: Sets the toolbar title to "Settings"
    //
    /////////////////////////////////////////////////////////////////////////////
    private void setSettingsActionBar()
    {
        // Set the action bar for the settings screen
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        // The title color comes from a module-specific setting, and the background reuses
        // navbarTintColor from onCreateView.
        mParentActivity.setActionBarTitleColor(fontColor);
        mParentActivity.setActionBarBackgroundColor(navbarTintColor);
        mParentActivity.homeButtonShowArrow();
        mParentActivity.setToolbarTitle("Settings");
    }
}
