/*
 * Shows a fixed seven-page tab pager of module fragments: four pages of one store module class,
 * one account module page, and the host's messages and about modules. onCreate copies the saved
 * home store into the current-store preferences and has the adapter's setTabs build the seven page
 * bundles, taking the settings, messages and about modules out of the activity's module list; on
 * recreation the same setTabs runs over the saved page bundles. onCreateView wires the pager, tab
 * strip, colors and icons. Later page changes, menu preparation, back and home presses and camera
 * permission results each act on the child fragment found under the pager adapter's tag for the
 * current position. The instance is retained across configuration changes, so the activity
 * reference and the view-bound fields are refreshed each time a view is created.
 */
package com.solberen.android.easyapp.base.app;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.fragments.EABinnysAccountModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EABinnysStoreModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the back/home listener and passes those presses on to whichever page is current.
 */
public class EABinnysFragment extends Fragment implements EAOnBackOnHomeButtonListener {

    /**
     * Keys under which onSaveInstanceState stores what onCreate and onViewCreated read back; page
     * bundles are stored one per key, the list key followed by the index, e.g. binnyBundlesList0
     * to binnyBundlesList6 for the seven pages.
     */
    private static final String PARCEL_BASE_FRAGMENT_INDEX = "basefragindex";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH = "bundlesListSize";
    private static final String PARCEL_BASE_FRAGMENT_BINNY_BUNDLES_LENGTH = "binnyBundlesListSize";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES = "bundlesList";
    private static final String PARCEL_BASE_FRAGMENT_BINNY_BUNDLES = "binnyBundlesList";
    private static final String PARCEL_SETTINGS_MODULE = "settings";

    /**
     * Null until onCreateView runs, which is why the back, home, menu, save and page-jump methods
     * check it first.
     */
    private NonSwipeableViewPager mViewPager;
    /**
     * Page to jump to once the view exists; only values above zero move the pager, and it is
     * applied after any restored page, so it takes precedence.
     */
    private int mGoToPageWhenViewCreates = 0;
    /**
     * Settings module taken out of the module list by setTabs, or restored from saved state; it is
     * never a tab page and is used only when the Settings menu item is chosen.
     */
    private Bundle mSettingsBundle;
    /**
     * Messages and about modules remembered by setTabs; they become pages 5 and 6, or empty pages
     * when absent.
     */
    private Bundle messagesBundle;
    private Bundle aboutBundle;
    /**
     * The host activity seen through its interface; it supplies the module bundles, the current
     * virtual app's settings and the settings screen.
     */
    private EABaseActivityInterface mBaseActivityProvider;
    private TabLayoutPagerAdapter tabLayoutPagerAdapter;
    private TabLayout tabLayout;
    /**
     * Inactive and active tab icons keyed by page position. setTabs fills positions 0 to 5 in
     * both, so their size of six bounds the icon loops and page 6 never gets an inactive icon;
     * looking up position 6 in the active map gives null, which clears that tab's icon.
     */
    private HashMap<Integer, BitmapDrawable> tabIcons = new HashMap<>();
    private HashMap<Integer, BitmapDrawable> tabIconsActive = new HashMap<>();

    /**
     * Colors read from the app settings in onCreateView; zero until then.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;

    private final static int OPTIONS_SETTINGS_ID = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and onDestroy are skipped on a configuration
        // change, which is why the activity reference is fetched again in onCreateView.
        setRetainInstance(true);

        // Starts each session with the current store set to the saved home store; absent entries
        // give null strings and id -1, and putting a null string removes that current-store key.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String homeStoreName = sp.getString("binnysHomeStoreName", null);
        int homeStoreId = sp.getInt("binnysHomeStoreId", -1);
        String homePhone = sp.getString("binnysHomeStorePhone", null);
        String homeZip = sp.getString("binnysHomeStoreZip", null);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("binnysCurrentStoreId", homeStoreId);
        editor.putString("binnysCurrentStoreName", homeStoreName);
        editor.putString("binnysCurrentStorePhone", homePhone);
        editor.putString("binnysCurrentStoreZip", homeZip);
        editor.apply();

        mBaseActivityProvider = ((EABaseActivityInterface) getActivity());
        setHasOptionsMenu(true);

        int binnyBundleSize = 0;
        // Uses the child fragment manager because the pages are nested in this fragment; the page
        // lookups by tag later go through the same manager.
        tabLayoutPagerAdapter = new TabLayoutPagerAdapter(getChildFragmentManager());


        if(savedInstanceState == null) {
            // Fresh start: setTabs takes settings, messages and about out of the activity's module
            // list and builds the seven pages.
            ArrayList<Bundle> tabModules = mBaseActivityProvider.getModuleBundles();
            tabLayoutPagerAdapter.setTabs(tabModules);
        }
        else {
            // Recreated: the saved page bundles go back through setTabs, which builds the five
            // fixed pages anew and picks messages and about out of the saved list by class name.
            binnyBundleSize = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES_LENGTH);

            // A missing messages or about module was saved as null and is left out again.
            ArrayList<Bundle> bundles = new ArrayList<>();
            for(int i = 0; i < binnyBundleSize; i++) {
                Bundle savedBundle = savedInstanceState.getParcelable(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES + i);
                if(savedBundle != null)
                    bundles.add(savedBundle);
            }
            tabLayoutPagerAdapter.setTabs(bundles);
            // Settings is never among the saved pages, so it is restored on its own after setTabs.
            mSettingsBundle = savedInstanceState.getBundle(PARCEL_SETTINGS_MODULE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The retained instance outlives a rotated activity, so it takes the new one here.
        mBaseActivityProvider = ((EABaseActivityInterface) getActivity());

        // Three colors from the current virtual app's settings: the button color, the tint used
        // for page menu items, and the color for selected tab text.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        //inflate layout
        View view = inflater.inflate(R.layout.binnys_fragment_tablayout, container, false);

        //get the viewpager and redirect it to instance variable
        mViewPager = (NonSwipeableViewPager) view.findViewById(R.id.tablayout_viewpager);
        // Keeps up to five pages on each side of the current one alive, so from the middle page,
        // position 3, all seven stay created and switching tabs does not rebuild them.
        mViewPager.setOffscreenPageLimit(5);

        mViewPager.setAdapter(tabLayoutPagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tablayout_widget);

        tabLayout.setBackgroundResource(R.drawable.tablayout_border_top);
        // Unselected tabs use a fixed gray, the selected tab the table cell background color.
        tabLayout.setTabTextColors(Color.parseColor("#696969"), tableCellBackgroundColor);

        // Creates one tab per adapter page, titled by getPageTitle; the tabs must exist before the
        // icon and custom-view calls below, which fetch them by position.
        tabLayout.setupWithViewPager(mViewPager);
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and re-add
        // every current page.
        tabLayoutPagerAdapter.notifyDataSetChanged();

        // Gives tabs 0 to 5 their inactive icons; setPrimaryItem then swaps in the active icon for
        // the shown page.
        for(int i = 0; i < tabIcons.size(); i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons.get(new Integer(i)));
        }

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        // Tabs 5 and 6, the messages and about pages, lose their titles and show this small layout
        // instead.
        View smallView = LayoutInflater.from(getContext()).inflate(R.layout.binnys_last_tab, null);
        tabLayout.getTabAt(5).setText("").setCustomView(smallView);
        tabLayout.getTabAt(6).setText("").setCustomView(smallView);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        // Negative right margin of two-fifths of the screen width, integer division truncating
        // toward zero: a 1080 px screen gives -2160 / 5 = -432, and 1081 px gives -2162 / 5 = -432
        // too. The cast requires the tab strip's parent to be a LinearLayout.
        params.rightMargin = (-2 * width) / 5;
        tabLayout.setLayoutParams(params);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        //check if a state needs to be restored
        if(savedInstanceState != null) {
            // Page index saved by onSaveInstanceState; a bundle without it gives 0, the first
            // page.
            int previousPage = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_INDEX);
            mViewPager.setCurrentItem(previousPage);
        }
        //goToTheAdapterPosition
        if(mGoToPageWhenViewCreates > 0)
            mViewPager.setCurrentItem(mGoToPageWhenViewCreates);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Added on each view creation because a retained instance gets a new pager each time.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Invalidating makes onPrepareOptionsMenu rebuild the menu for the newly selected
                // page.
                getActivity().supportInvalidateOptionsMenu();
                // The adapter keeps no references to its fragments, so the page is found by the
                // tag FragmentPagerAdapter gives it: "android:switcher:", the pager id, a colon
                // and the position.
                EAUIFragment currentFragment = ((EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem()));
                currentFragment.onPageSelected();

                // Only pages with a non-empty fragment path update the icons here; setPrimaryItem
                // also updates them whenever the pager settles.
                if(currentFragment.getFragmentPath() != null && currentFragment.getFragmentPath().length() > 0) {
                    tabLayout.getTabAt(position).setIcon(tabIconsActive.get(new Integer(position)));

                    for(int i = 0; i < tabIcons.size(); i++) {
                        if(i != position)
                            tabLayout.getTabAt(i).setIcon(tabIcons.get(new Integer(i)));
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved separately because the settings module is never one of the pages.
        outState.putBundle(PARCEL_SETTINGS_MODULE, mSettingsBundle);

        // Before onCreateView there is no pager and no index is written; onViewCreated then reads
        // 0.
        if(mViewPager != null) {
            outState.putInt(PARCEL_BASE_FRAGMENT_INDEX, mViewPager.getCurrentItem());
        }


        // Writes the count, then each page bundle under its indexed key; null messages or about
        // entries are stored as null and skipped when read back.
        outState.putInt(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES_LENGTH, tabLayoutPagerAdapter.binnyBundles.size());
        for(int i = 0; i < tabLayoutPagerAdapter.binnyBundles.size(); i++)
            outState.putParcelable(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES + i, tabLayoutPagerAdapter.binnyBundles.get(i));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the current-store choice when the fragment is really destroyed; with the instance
        // retained this does not run on rotation, so the current store survives it.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("binnysCurrentStoreId");
        editor.remove("binnysCurrentStoreName");
        editor.remove("binnysCurrentStorePhone");
        editor.apply();
    }

    @Override
    public boolean onBackButtonPressed() {
        // With no view yet, or a current page that does not implement the listener, returns false
        // so the press is not consumed here.
        if(mViewPager != null) {
            EAUIFragment currentFragment = ((EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem()));
            if(currentFragment instanceof EAOnBackOnHomeButtonListener)
                return ((EAOnBackOnHomeButtonListener)currentFragment).onBackButtonPressed();
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clears earlier items so only the current page's items show; that page adds them tinted
        // with the navigation bar tint color.
        menu.clear();

        if(mViewPager != null) {
            EAUIFragment currentFragment = ((EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem()));
            if(currentFragment != null)
                currentFragment.addOptionsMenuItems(menu, navbarTintColor);
        }
    }

    @Override
    public boolean onHomeButtonPressed() {
        // Home is answered by the current page's back handler, the same as a back press.
        if(mViewPager != null) {
            EAUIFragment currentFragment = ((EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem()));
            if(currentFragment instanceof EAOnBackOnHomeButtonListener)
                return ((EAOnBackOnHomeButtonListener)currentFragment).onBackButtonPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches by title, ignoring case, rather than by id; the settings module from the module
        // list or saved state is used when there is one, otherwise a default settings bundle is
        // built.
        if(item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase("Settings")) {
            if(mSettingsBundle != null)
                mBaseActivityProvider.loadSettingsFragment(mSettingsBundle);
            else {
                Bundle settingsBundle = new Bundle();
                settingsBundle.putString("fragmentPath", "Settings");
                settingsBundle.putString("moduleClassName", "EASettingsModule");
                settingsBundle.putString("moduleIdentifier", "EASettingsModule509999");
                settingsBundle.putString("moduleID", "50");
                settingsBundle.putString("moduleTitle", "Settings");
                mBaseActivityProvider.loadSettingsFragment(settingsBundle);
            }
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    /**
     * Jumps without the scroll animation; does nothing before the view exists.
     */
    public void setCurrentPageToPosition(int position) {
        if(mViewPager != null) {
            mViewPager.setCurrentItem(position, false);
        }
    }

    /**
     * Inner class so it can use the outer fragment's tab strip, icon maps and module fields.
     * mBundles keeps the module list as given, while binnyBundles holds the seven pages indexed by
     * position.
     */
    public class TabLayoutPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Bundle> mBundles;
        private ArrayList<Bundle> binnyBundles = new ArrayList<>();

        public TabLayoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public TabLayout getTablayout() {
            return tabLayout;
        }

        @Override
        public int getCount() {
            // Fixed at seven to match the seven entries setTabs adds; getItem and getPageTitle
            // index binnyBundles by position, so a shorter list would throw
            // IndexOutOfBoundsException.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles come from each bundle's "moduleTitle"; a missing module has none.
            return binnyBundles != null && binnyBundles.get(position) != null ? binnyBundles.get(position).getString("moduleTitle") : "No Title";
        }

        @Override
        public Fragment getItem(int position) {
            // The class name is formed as "com.solberen.android.easyapp.modules.fragments." +
            // moduleClassName + "Fragment". For example, "EABinnysStoreModule" becomes
            // EABinnysStoreModuleFragment, which receives the bundle as its arguments.
            Fragment fragment = null;

            if(binnyBundles != null) {
                Bundle arguments = binnyBundles.get(position);

                // A null bundle, such as a missing messages or about module, yields an empty
                // page, since the pager needs a fragment at every position.
                if(arguments != null) {

                    String moduleName = arguments.getString("moduleClassName") + "Fragment";
                    moduleName = "com.solberen.android.easyapp.modules.fragments." + moduleName;

                    // Fragment.instantiate loads the class by name and gives it the bundle as
                    // arguments; a name that does not resolve to a fragment class makes it throw.
                    fragment = Fragment.instantiate(EABinnysFragment.this.getActivity(), moduleName, arguments);
                }
            }

            return fragment != null ? fragment : new Fragment();

        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page out of date on notifyDataSetChanged; FragmentPagerAdapter then
            // reattaches fragments it still finds by tag instead of calling getItem again.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Runs when the pager sets its shown page, including the first layout, so the shown
            // tab gets its active icon and tabs 0 to 5 otherwise get their inactive ones.
            super.setPrimaryItem(container, position, object);

            tabLayout.getTabAt(position).setIcon(tabIconsActive.get(new Integer(position)));

            for(int i = 0; i < tabIcons.size(); i++) {
                if(i != position)
                    tabLayout.getTabAt(i).setIcon(tabIcons.get(new Integer(i)));
            }
        }

        /**
         * Removes the settings module from the passed list itself and keeps it in mSettingsBundle,
         * and remembers messages and about; when a class appears more than once, the last match
         * wins. It must be called only once per adapter, since each call appends seven more pages.
         */
        public void setTabs(ArrayList<Bundle> bundles) {
            Bundle settingsModule = null;

            for(Bundle bundle : bundles) {
                String moduleClassName = bundle.getString("moduleClassName");
                if(moduleClassName != null && moduleClassName.equalsIgnoreCase("EASettingsModule")) {
                    settingsModule = bundle;
                }
                else if(moduleClassName.equalsIgnoreCase("EAMessagesModule")) {
                    System.out.println("found messages");
                    messagesBundle = bundle;
                }
                else  if(moduleClassName.equalsIgnoreCase("EAAboutUsModule")) {
                    System.out.println("found about");
                    aboutBundle = bundle;
                }
            }

            if(settingsModule != null) {
                bundles.remove(settingsModule);
                mSettingsBundle = settingsModule;
            }

            mBundles = bundles;

            // The five fixed pages differ in title, identifier and order; the four store pages
            // share one module class and module id, and the account page has its own.
            Bundle wineBundle = new Bundle();
            Bundle beerBundle = new Bundle();
            Bundle spiritsBundle = new Bundle();
            Bundle extrasBundle = new Bundle();
            Bundle accountBundle = new Bundle();

            wineBundle.putString("moduleClassName", "EABinnysStoreModule");
            spiritsBundle.putString("moduleClassName", "EABinnysStoreModule");
            beerBundle.putString("moduleClassName", "EABinnysStoreModule");
            extrasBundle.putString("moduleClassName", "EABinnysStoreModule");
            accountBundle.putString("moduleClassName", "EABinnysAccountModule");


            wineBundle.putString("moduleIdentifier", "EABinnysStoreModule930");
            spiritsBundle.putString("moduleIdentifier", "EABinnysStoreModule931");
            beerBundle.putString("moduleIdentifier", "EABinnysStoreModule932");
            extrasBundle.putString("moduleIdentifier", "EABinnysStoreModule933");
            accountBundle.putString("moduleIdentifier", "EABinnysAccountModule954");

            wineBundle.putString("moduleID", "93");
            spiritsBundle.putString("moduleID", "93");
            beerBundle.putString("moduleID", "93");
            extrasBundle.putString("moduleID", "93");
            accountBundle.putString("moduleID", "95");

            wineBundle.putString("moduleTitle", "wine");
            spiritsBundle.putString("moduleTitle", "spirits");
            beerBundle.putString("moduleTitle", "beer");
            extrasBundle.putString("moduleTitle", "extras");
            accountBundle.putString("moduleTitle", "account");

            wineBundle.putString("fragmentPath", "BinnysStore");
            spiritsBundle.putString("fragmentPath", "BinnysStore");
            beerBundle.putString("fragmentPath", "BinnysStore");
            extrasBundle.putString("fragmentPath", "BinnysStore");
            accountBundle.putString("fragmentPath", "BinnysAccount");

            // EAModuleOrder runs from 0 to 4, matching the positions at which the bundles are
            // added below.
            wineBundle.putString("EAModuleOrder", String.valueOf(0));
            spiritsBundle.putString("EAModuleOrder", String.valueOf(1));
            beerBundle.putString("EAModuleOrder", String.valueOf(2));
            extrasBundle.putString("EAModuleOrder", String.valueOf(3));
            accountBundle.putString("EAModuleOrder", String.valueOf(4));

            binnyBundles.add(wineBundle);
            binnyBundles.add(spiritsBundle);
            binnyBundles.add(beerBundle);
            binnyBundles.add(extrasBundle);
            binnyBundles.add(accountBundle);
            // These may be null if the module list had no messages or about module. They still
            // take positions 5 and 6, which getItem fills with an empty page.
            binnyBundles.add(messagesBundle);
            binnyBundles.add(aboutBundle);


            if(binnyBundles.size() > 0) {
                // Only the first page, wine, gets this flag.
                binnyBundles.get(0).putBoolean("mShouldUpdateAbsStyle", true);
            }

            // Icons are decoded here, so setTabs needs an attached context; positions 0 to 4 get
            // gray and red variants, and position 5 the same small image in both maps.
            tabIcons.put(0,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.wine_gray)));

            tabIcons.put(1,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.spirits_gray)));

            tabIcons.put(2,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.beer_gray)));

            tabIcons.put(3,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cigar_gray)));

            tabIcons.put(4,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.account_gray)));

            tabIcons.put(5,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tiny)));


            tabIconsActive.put(0,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.wine_red)));

            tabIconsActive.put(1,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.spirits_red)));

            tabIconsActive.put(2,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.beer_red)));

            tabIconsActive.put(3,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cigar_red)));

            tabIconsActive.put(4,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.account_red)));

            tabIconsActive.put(5,
                    new BitmapDrawable(getContext().getResources(),
                            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tiny)));
        }

    }

    /**
     * The one request code this fragment acts on; results for other codes are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 98;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                // On a grant, the current page starts its scan: position 4 is the account page,
                // and any other page is cast to the store page class.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Fragment currFrag = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
                    if(mViewPager.getCurrentItem() == 4 && currFrag != null) {
                        ((EABinnysAccountModuleFragment) currFrag).scanFromFragment();

                    } else if(currFrag != null) {
                        ((EABinnysStoreModuleFragment) currFrag).scanFromFragment();
                    }
                }
                break;
        }
    }
}
