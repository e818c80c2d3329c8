package com.solberen.android.easyapp.base.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
 * Base fragment for a module screen; it reads module metadata from its arguments or saved state
 * and styles its root view from the module's app settings.
 */
public abstract class EAUIFragment extends Fragment {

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
	 * Set only from the arguments and never saved, so after recreation it stays false.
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
		// The host activity must implement EABaseActivityInterface, or this cast throws
		// ClassCastException.
		mParentActivity = (EABaseActivityInterface) getActivity();


		// The VC identifier is the simple class name with "Fragment" replaced by "ViewController"
		String className = this.getClass().getName();
		// For example, a.b.MapFragment becomes "MapViewController"; every "Fragment" in the simple
		// name is replaced.
		className = className.substring(className.lastIndexOf('.')+1);
		className = className.replace("Fragment", "ViewController");
		mViewControllerIdentifier = className;

		// Restore parcelable elements needed for most of the fragments
		if (savedInstanceState == null)
		{
			// Read form arguments directly
			Bundle argBundle = this.getArguments();
			// On first creation the arguments bundle must be present, since a null bundle throws
			// NullPointerException here.
			this.mFragmentPath = argBundle.getString(PARCEL_FRAGMENT_PATH);
			this.mModuleClassName = argBundle.getString(PARCEL_MODULE_CLASS_NAME);
			this.mModuleID = argBundle.getString(PARCEL_MODULE_ID);
			this.mModuleIdentifier = argBundle.getString(PARCEL_MODULE_IDENTIFIER);
			// getBoolean returns false for a missing key, which keeps this field non-null for the
			// putBoolean in onSaveInstanceState.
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

		// This runs only when the arguments request it on first creation, because a restored
		// instance sees false.
		if(this.mShouldUpdateAbsStyle) {
			onPageSelected();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is not attached to the container; styleFragment depends on the
		// identifiers that onCreate set.
		this.contentView = inflater.inflate(this.getLayoutId(), container, false);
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
		// Any key written here must also be read in the saved-state branch of onCreate, or its
		// value is lost on recreation.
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
		// For example, "title.png" becomes "apps/<va>/title1024.png", with "1024" placed before
		// the first dot.
		mParentActivity.homeButtonHideArrow();
		String iconName = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
				mViewControllerIdentifier,
				mModuleIdentifier,
				"EANavigationBarTitleView");

		iconName = "apps/<va>/" + iconName;
		// A name with no dot (or no setting) gets "1024" at its end.
		int idx = iconName.indexOf('.');
		if (idx < 0) {
			idx = iconName.length();
		}
		iconName = iconName.substring(0,idx)+"1024"+iconName.substring(idx);
		mParentActivity.setActionBarLogo(iconName);
		Log.v("EA_SCREENSHOT", "Loaded: "+this.mModuleClassName);

		// The toolbar title is taken from preferences only for physical app ID "2669"; it is null
		// if nothing was stored.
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

	/**
	 * Assumes an attached activity and a set mParentActivity; neither is checked.
	 */
	@SuppressLint("NewApi")
	public void styleFragment(View view) {
		EAAssetManager assetManger = ((EABaseApplication) this.getActivity().getApplication()).getAssetManager();
		String bgName = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
						mViewControllerIdentifier,
						mModuleIdentifier,
						"EAViewControllerBackground");

		bgName = "apps/<va>/" + bgName;

		Bitmap  mainBackgroundBitmap = assetManger.getImageFileAsBitmap(
				this.getActivity(),
				mParentActivity.getRootResourceDirectory(),
				bgName,
				mParentActivity.getCurrentVirtualApp().getVirtualAppID());

		// The bitmap repeats on both axes to fill the view.
		BitmapDrawable bpDrawable = new BitmapDrawable(mainBackgroundBitmap);
		bpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		view.setBackgroundDrawable(bpDrawable);
	}

	/*
	 *
	 * -- FRAGMENT PROTECTED METHODS --
	 */

	protected void handleException(EAException exception) {

		Log.w("EA_LOGGING", "EAUIFragment.HandleNetworkingError: " + exception.getMessage());
		// Skips the toast when the fragment is not attached; the message is still logged.
		if (this.getActivity() != null) Toast.makeText(this.getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();

	}


}
