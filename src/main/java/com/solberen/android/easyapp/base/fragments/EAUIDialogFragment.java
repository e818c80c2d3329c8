/*
 * Base dialog fragment that loads a module's settings from its argument bundle on first creation,
 * or from saved state on recreation, and writes them back when state is saved. It inflates the
 * subclass's layout and gives it a tiled background image. onPageSelected colours the action bar
 * and sets its logo. Both look up their values in the current virtual app's settings, keyed by a
 * view-controller identifier taken from the class name and by the module identifier. onCreate must
 * run before onCreateView or onPageSelected, since both read the parent activity and identifiers
 * it sets.
 */
package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.exceptions.EAException;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;

/**
 * Subclasses supply getLayoutId and may add toolbar items through addOptionsMenuItems; errors go
 * through handleException.
 */
public abstract class EAUIDialogFragment extends DialogFragment {

	/**
	 * Bundle keys shared by the argument bundle and the saved-state bundle, so both branches of
	 * onCreate read the same names.
	 */
	public static final String PARCEL_FRAGMENT_PATH = "fragmentPath";
	public static final String PARCEL_MODULE_CLASS_NAME = "moduleClassName";
	public static final String PARCEL_MODULE_ID = "moduleID";
	public static final String PARCEL_MODULE_IDENTIFIER = "moduleIdentifier";
	public static final String PARCEL_MODULE_NETWORK_CACHE_ENABLED = "moduleNetworkCacheEnabled";
	public static final String PARCEL_MODULE_TITLE = "moduleTitle";
	public static final String PARCEL_MODULE_ICON = "moduleIcon";
	public static final String PARCEL_CONTENT_LAYOUT_ID = "contentLayoutID";
	public static final String PARCEL_SHOULD_UPDATED_ABS_STYLE = "mShouldUpdateAbsStyle";

	public static final String PARCEL_DATA = "data";

	/**
	 * The root view for the fragment.
	 */

	private View contentView;

	/**
	 * The path to where the fragment was used from.
	 */
	protected String mFragmentPath;
	public String getFragmentPath() {
		return mFragmentPath;
	}
	public String getModuleIdentifier() {
		return mModuleIdentifier;
	}

	/**
	 * The class name of the module
	 */

	protected String mModuleClassName;
	protected String mModuleID;
	protected String mModuleIdentifier;
	protected String mModuleIcon;
	protected String mViewControllerIdentifier;
	/**
	 * Read only from the arguments and never saved, so after recreation from saved state it keeps
	 * its default of false.
	 */
	private Boolean mShouldUpdateAbsStyle = false;
	protected EABaseActivityInterface mParentActivity;

	/**
	 * Whether this module is currently set to be cached in the network manager
	 */

	protected Boolean mModuleNetworkCacheEnabled;

	/**
	 * The presentation title for the module
	 */

	protected String mModuleTitle;

	/*
	 *
	 * -- LIFECYCLE EVENTS --
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The hosting activity must implement EABaseActivityInterface, or this cast throws; every
		// settings lookup below goes through it.
		mParentActivity = (EABaseActivityInterface) getActivity();


		// The VC identifier is the simple class name with "Fragment" replaced by "ViewController"
		String className = this.getClass().getName();
		// Keeps the text after the last dot, e.g. com.example.NewsFragment becomes NewsFragment,
		// then NewsViewController; replace changes every occurrence of "Fragment".
		className = className.substring(className.lastIndexOf('.')+1);
		className = className.replace("Fragment", "ViewController");
		mViewControllerIdentifier = className;

		// Restore parcelable elements needed for most of the fragments
		if (savedInstanceState == null)
		{
			// Read form arguments directly
			Bundle argBundle = this.getArguments();
			// With no saved state the arguments must have been set, since getArguments is used
			// without a null check.
			this.mFragmentPath = argBundle.getString(PARCEL_FRAGMENT_PATH);
			this.mModuleClassName = argBundle.getString(PARCEL_MODULE_CLASS_NAME);
			this.mModuleID = argBundle.getString(PARCEL_MODULE_ID);
			this.mModuleIdentifier = argBundle.getString(PARCEL_MODULE_IDENTIFIER);
			// getBoolean returns false for a missing key, so this field is never left null before
			// onSaveInstanceState unboxes it.
			this.mModuleNetworkCacheEnabled = argBundle.getBoolean(PARCEL_MODULE_NETWORK_CACHE_ENABLED);
			this.mModuleTitle = argBundle.getString(PARCEL_MODULE_TITLE);
			this.mShouldUpdateAbsStyle = argBundle.getBoolean(PARCEL_SHOULD_UPDATED_ABS_STYLE);
			this.mModuleIcon = argBundle.getString(PARCEL_MODULE_ICON);
		}
		else
		{
			// Read form from save
			this.mFragmentPath = savedInstanceState.getString(PARCEL_FRAGMENT_PATH);
			this.mModuleClassName = savedInstanceState.getString(PARCEL_MODULE_CLASS_NAME);
			this.mModuleID = savedInstanceState.getString(PARCEL_MODULE_ID);
			this.mModuleIdentifier = savedInstanceState.getString(PARCEL_MODULE_IDENTIFIER);
			this.mModuleNetworkCacheEnabled = savedInstanceState.getBoolean(PARCEL_MODULE_NETWORK_CACHE_ENABLED);
			this.mModuleTitle = savedInstanceState.getString(PARCEL_MODULE_TITLE);
			this.mModuleIcon = savedInstanceState.getString(PARCEL_MODULE_ICON);
		}

		// Styles the action bar as soon as the fragment is created when the caller asked for it;
		// on recreation the flag stays false, so this is skipped.
		if(this.mShouldUpdateAbsStyle) {
			onPageSelected();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false: the container only supplies layout parameters and the framework
		// attaches the view itself.
		this.contentView = inflater.inflate(this.getLayoutId(), container, false);
		// Runs after onCreate, so the identifiers used to look up the background are already set.
		styleFragment(this.contentView);
		return this.contentView;

	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putString(PARCEL_FRAGMENT_PATH, this.mFragmentPath);
		outState.putString(PARCEL_MODULE_CLASS_NAME, this.mModuleClassName);
		outState.putString(PARCEL_MODULE_ID, this.mModuleID);
		outState.putString(PARCEL_MODULE_IDENTIFIER, this.mModuleIdentifier);
		outState.putBoolean(PARCEL_MODULE_NETWORK_CACHE_ENABLED, this.mModuleNetworkCacheEnabled);
		outState.putString(PARCEL_MODULE_TITLE, this.mModuleTitle);
		outState.putString(PARCEL_MODULE_ICON, this.mModuleIcon);


	}

	/*
	 *
	 * -- FRAGMENT PUBLIC METHODS --
	 */

	/**
	 * Sub-classes implement this method to set the layout ID.
	 */

	public abstract int getLayoutId();

	/**
	 * Updates the action bar color and logo from the module's app settings.
	 */

	public void onPageSelected() {


		// Get nav bar color from app settings
		int navigationBarColor = EAVirtualApp.getColorFromAppSetting(
				mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
						mViewControllerIdentifier,
						mModuleIdentifier,
						"EANavigationBarTintColor"));


		// Set color and icon
		mParentActivity.setActionBarBackgroundColor(navigationBarColor);
		// The logo name is built from the module's title-view setting with the shared asset
		// prefix.
		mParentActivity.homeButtonHideArrow();
		String iconName = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
				mViewControllerIdentifier,
				mModuleIdentifier,
				"EANavigationBarTitleView");

		iconName = "apps/<va>/" + iconName;
		int idx = iconName.indexOf('.');
		// Inserts "1024" before the first dot, which lies in the setting since the prefix has
		// none, e.g. logo.png becomes apps/<va>/logo1024.png.
		iconName = iconName.substring(0,idx)+"1024"+iconName.substring(idx);
		mParentActivity.setActionBarLogo(iconName);
		Log.v("EA_SCREENSHOT", "Loaded: "+this.mModuleClassName);

		// Only for this physical app ID, the toolbar title is set from a stored store name, which
		// is null if none was saved.
		if(mParentActivity.getPhysicalAppID().equals("2669"))	{
			SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			String storeName = _prefs.getString("binnysCurrentStoreName",null);
			mParentActivity.setBinnysToolbarTitle(storeName);
		}



	}

	/**
	 * If the current fragment contains menu action item, it should implement to add it to the toolbar
	 * @param menu the menu oblect to insert menu items into
	 * @param calculatedNavigationBarColor
	 */

	public void addOptionsMenuItems(Menu menu, int calculatedNavigationBarColor) {}

	@SuppressLint("NewApi")
	public void styleFragment(View view) {
		// The application must be an EABaseApplication to supply the asset manager.
		EAAssetManager assetManger = ((EABaseApplication) this.getActivity().getApplication()).getAssetManager();
		String bgName = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
						mViewControllerIdentifier,
						mModuleIdentifier,
						"EAViewControllerBackground");

		bgName = "apps/<va>/" + bgName;

		// Loads the background named by the module's setting, relative to the activity's root
		// resource directory and the current virtual app.
		Bitmap  mainBackgroundBitmap = assetManger.getImageFileAsBitmap(
				this.getActivity(),
				mParentActivity.getRootResourceDirectory(),
				bgName,
				mParentActivity.getCurrentVirtualApp().getVirtualAppID());

		BitmapDrawable bpDrawable = new BitmapDrawable(mainBackgroundBitmap);
		// REPEAT on both axes tiles the bitmap across the whole view instead of stretching it.
		bpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		view.setBackgroundDrawable(bpDrawable);
	}

	/*
	 *
	 * -- FRAGMENT PROTECTED METHODS --
	 */

	protected void handleException(EAException exception) {

		Log.w("EA_LOGGING", "EAUIFragment.HandleNetworkingError: " + exception.getMessage());
		// The toast needs a context, so it is shown only while the fragment is attached; the
		// warning is always logged.
		if (this.getActivity() != null) Toast.makeText(this.getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();

	}


}
