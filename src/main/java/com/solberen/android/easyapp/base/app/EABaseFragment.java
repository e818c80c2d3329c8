/*
 * Hosts a tab bar backed by a ViewPager whose pages are module fragments built from the activity's
 * module bundles. setBundles, run from onCreate, prepares the tab list once. It pulls out a
 * settings module for the options menu, inserts a More tab at index 4 when more than five modules
 * remain, moves the rest into an overflow list, and renders a gray and a colored icon for each
 * tab. The view lifecycle then binds the adapter, tints the bar, installs custom tab views and
 * keeps icons and text colors in step with the selected page. Slot 4 can be swapped between the
 * More page and an overflow module through setFourthFragment, and back and home presses return it
 * to More.
 */
package com.solberen.android.easyapp.base.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class EABaseFragment extends Fragment implements EAOnBackOnHomeButtonListener {
    /**
     * Saved-state keys; each bundle is stored under the list key plus its index, so the keys read
     * "bundlesList0", "bundlesList1" and so on.
     */
    private static final String PARCEL_BASE_FRAGMENT_INDEX = "basefragindex";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH = "bundlesListSize";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES = "bundlesList";
    private static final String PARCEL_SETTINGS_MODULE = "settings";

    /**
     * Item id given to the Settings entry in onPrepareOptionsMenu; selection is matched by title,
     * not by this id.
     */
    private static final int OPTIONS_SETTINGS_ID = 1;

    private EABaseActivityInterface mBaseActivityProvider;
    private ViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Page to jump to once the view exists; only values above zero are applied, after any restored
     * page.
     */
    private int mGoToPageWhenViewCreates = 0;
    /**
     * Settings module taken out of the tab list by setBundles, or restored from saved state;
     * handed to the activity when Settings is chosen.
     */
    private Bundle mSettingsBundle;

    private TabLayoutPagerAdapter tabLayoutPagerAdapter;
    /**
     * Set when a module has both icon and title "Shop"; homeIndex is then the index just before
     * that module, and homeIndex + 1 is the tab drawn with the built-in shop bag icon.
     */
    private boolean hasStore;
    private int homeIndex;
    /**
     * True once setBundles has inserted the More tab, which makes position 4 the swappable slot.
     */
    private boolean hasMore;
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;

    /**
     * Gray icons keyed by tab position, used for unselected tabs; tabIconsActive holds the same
     * icons in the button color for the selected tab.
     */
    private HashMap<Integer, BitmapDrawable> tabIcons = new HashMap<Integer, BitmapDrawable>();
    private HashMap<Integer, BitmapDrawable> tabIconsActive = new HashMap<Integer, BitmapDrawable>();
    /**
     * Modules that did not fit in the first five tabs; they are passed to the More page and looked
     * up by setFourthFragment.
     */
    private LinkedList<Bundle> bundlesPast4 = new LinkedList<Bundle>();
    /**
     * Class name of the module shown in slot 4; "EAMoreModule" means the More page itself, and any
     * other value means an overflow module is open there.
     */
    private String fragmentFourString = "EAMoreModule";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A retained fragment is attached again to each new activity, so the provider is taken here.
        mBaseActivityProvider = (EABaseActivityInterface)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the adapter, the icon maps and the overflow list across
        // activity recreation.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        // Both colors come from app-wide settings, which is why the module arguments are null;
        // they must be read before setBundles, which tints the icons with the button color.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));

        // Setup the adapter.
        tabLayoutPagerAdapter = new TabLayoutPagerAdapter(getChildFragmentManager());

        // A fresh start takes the bundles from the activity. Otherwise the list written by
        // onSaveInstanceState is read back, in index order, for as many entries as the stored
        // length.
        if (savedInstanceState == null) {
            ArrayList<Bundle> tabModules = mBaseActivityProvider.getModuleBundles();

            tabLayoutPagerAdapter.setBundles(tabModules);
        }
        else {
            int bundleSize = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH);
            ArrayList<Bundle> bundles = new ArrayList<>();

            for (int i = 0; i < bundleSize; i++) {
                bundles.add((Bundle)savedInstanceState.getParcelable(PARCEL_BASE_FRAGMENT_BUNDLES + i));
            }

            tabLayoutPagerAdapter.setBundles(bundles);
            mSettingsBundle = savedInstanceState.getBundle(PARCEL_SETTINGS_MODULE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tablayout, container, false);

        mViewPager = (ViewPager)view.findViewById(R.id.tablayout_viewpager);
        // One page on each side stays alive, so neighbouring module fragments are not rebuilt on
        // every swipe.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(tabLayoutPagerAdapter);

        tabLayout = (TabLayout)view.findViewById(R.id.tablayout_widget);

        Drawable borderTop = ResourcesCompat.getDrawable(getResources(), R.drawable.tablayout_border_top, null);

        // One specific physical app ID gets the border drawable multiplied by a fixed color
        // instead of the configured tint.
        if (this.mBaseActivityProvider.getPhysicalAppID().equals("2674")) {

            if (borderTop != null) {
                borderTop.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFE3D8"), PorterDuff.Mode.MULTIPLY));

                tabLayout.setBackground(borderTop);
            }
        }
        else {

            // A white tint would leave a multiply filter unchanged, so the plain border resource
            // is used directly.
            if (navbarTintColor == Color.WHITE) {
                tabLayout.setBackgroundResource(R.drawable.tablayout_border_top);
            }
            else {
                if (borderTop != null) {
                    borderTop.setColorFilter(new PorterDuffColorFilter(navbarTintColor, PorterDuff.Mode.MULTIPLY));

                    tabLayout.setBackground(borderTop);
                }
            }
        }
        // Unselected tab text is gray and selected text uses the configured button color.
        tabLayout.setTabTextColors(Color.parseColor("#B6B6B6"), this.navbarButtonColor);

        // setupWithViewPager creates one tab per page from getPageTitle; the loop below then
        // replaces each tab with the custom layout carrying the gray icon for its position.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayoutPagerAdapter.notifyDataSetChanged();

        for (int i = 0; i < tabLayout.getTabCount(); i ++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View v = tabLayoutPagerAdapter.getTabView(i);

            ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
            iv.setImageDrawable(tabIcons.get(i));

            TextView tv = (TextView) v.findViewById(R.id.tab_text);
            tv.setTextColor(Color.parseColor("#B6B6B6"));

            if (tab != null)
                tab.setCustomView(v);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The restored index is applied first, so a positive pending page wins when both are
        // present.
        if (savedInstanceState != null) {
            int previousPage = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_INDEX);

            mViewPager.setCurrentItem(previousPage);
        }

        if (mGoToPageWhenViewCreates > 0)
            mViewPager.setCurrentItem(mGoToPageWhenViewCreates);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is added here rather than in onCreateView; mViewPager must already be set
        // by that point.
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the options menu so onPrepareOptionsMenu can add the new page's own
                // items.
                getActivity().supportInvalidateOptionsMenu();

                // The tag has the form FragmentPagerAdapter gives its pages by default,
                // "android:switcher:<pager id>:<position>". Every page is cast to EAUIFragment, so
                // each module fragment must extend it.
                EAUIFragment currentFragment = (EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
                currentFragment.onPageSelected();

                // Only pages with a non-empty fragment path get their tab icon refreshed and are
                // reported to the screen tracker.
                if (currentFragment.getFragmentPath() != null && currentFragment.getFragmentPath().length() > 0) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);

                    if (tab != null) {
                        View v = tab.getCustomView();

                        if (v != null) {
                            ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
                            iv.setImageDrawable(tabIconsActive.get(position));

                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(Color.parseColor("#B6B6B6"));
                        }
                    }

                    for (int i = 0; i < tabIcons.size(); i ++) {
                        if (i != position) {
                            if (tabLayout != null && tabLayout.getTabAt(i) != null) {
                                TabLayout.Tab tab2 = tabLayout.getTabAt(i);

                                if (tab2 != null) {
                                    View v2 = tabLayoutPagerAdapter.getTabView(position);

                                    if (v2 != null) {
                                        ImageView iv = (ImageView) v2.findViewById(R.id.tab_icon);
                                        iv.setImageDrawable(tabIcons.get(i));

                                        TextView tv = (TextView) v2.findViewById(R.id.tab_text);
                                        tv.setTextColor(navbarButtonColor);
                                    }
                                }
                            }
                        }
                    }

                    mBaseActivityProvider.sendTrackerScreen(currentFragment.getFragmentPath());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle(PARCEL_SETTINGS_MODULE, mSettingsBundle);

        if (mViewPager != null)
            outState.putInt(PARCEL_BASE_FRAGMENT_INDEX, mViewPager.getCurrentItem());

        // The length is written first so onCreate knows how many indexed bundles to read back.
        outState.putInt(PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH, tabLayoutPagerAdapter.mBundles.size());
        for (int i = 0; i < tabLayoutPagerAdapter.mBundles.size(); i ++) {
            outState.putParcelable(PARCEL_BASE_FRAGMENT_BUNDLES + i, tabLayoutPagerAdapter.mBundles.get(i));
        }
    }

    /**
     * Inner adapter that reads and writes the outer fragment's fields, including tabLayout, the
     * icon maps, the overflow list and fragmentFourString.
     */
    public class TabLayoutPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Bundle> mBundles;
        /**
         * Fragment currently placed in slot 4, either the More page or an overflow module; getItem
         * returns it when an overflow module is showing.
         */
        private Fragment fourthFragment;

        private TabLayoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public TabLayout getTablayout() {
            return tabLayout;
        }

        /**
         * Inflates a new custom tab view with only the title set; callers fill in the icon and
         * text color.
         */
        public View getTabView(int position) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_customview, null);
            TextView tv = (TextView) v.findViewById(R.id.tab_text);

            tv.setText(this.mBundles.get(position).getString("moduleTitle"));

            return v;
        }

        @Override
        public int getCount() {
            return (this.mBundles != null) ? this.mBundles.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (this.mBundles != null) ? this.mBundles.get(position).getString("moduleTitle") : "No Title.";
        }

        /**
         * Class names follow "com.solberen.android.easyapp.modules.fragments." + moduleClassName +
         * "Fragment"; for example "EAMoreModule" gives EAMoreModuleFragment. Returns null when
         * there are no bundles or the bundle at the position is null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (this.mBundles != null) {
                Bundle bundle = this.mBundles.get(position);

                if (bundle != null) {
                    // In the More state, the More fragment is built with a copy of the overflow
                    // list as "extraBundles". That writes into the More bundle itself, so later
                    // rebuilds from mBundles.get(4) carry the list too. The home arrow is shown
                    // only while an overflow module fills the slot.
                    if (hasMore && position == 4) {
                        if (!fragmentFourString.equals("EAMoreModule")) {
                            mBaseActivityProvider.homeButtonShowArrow();

                            fragment = this.fourthFragment;
                        }
                        else {
                            bundle.putParcelableArrayList("extraBundles", new ArrayList<Bundle>(bundlesPast4));
                            String moduleClassName = "com.solberen.android.easyapp.modules.fragments." + bundle.getString("moduleClassName") + "Fragment";

                            this.fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, bundle);

                            mBaseActivityProvider.homeButtonHideArrow();

                            fragment = this.fourthFragment;
                        }
                    }
                    else {
                        String moduleClassName = "com.solberen.android.easyapp.modules.fragments." + bundle.getString("moduleClassName") + "Fragment";
                        fragment = Fragment.instantiate(getActivity(), moduleClassName, bundle);
                    }
                }
            }

            return fragment;
        }

        /**
         * POSITION_NONE makes the ViewPager drop a page and ask for it again. This happens for a
         * More fragment while slot 4 names an overflow module. On page 4 it also happens when the
         * fragment kind does not match fragmentFourString. Every other page is kept unchanged.
         */
        @Override
        public int getItemPosition(Object object) {
            for (Bundle b : bundlesPast4) {
                if (object instanceof EAMoreModuleFragment && fragmentFourString.equals(b.get("moduleClassName"))) {
                    return PagerAdapter.POSITION_NONE;
                }
            }

            if (hasMore && mViewPager.getCurrentItem() == 4 && !(object instanceof EAMoreModuleFragment) && fragmentFourString.equals("EAMoreModule")) {
                return PagerAdapter.POSITION_NONE;
            }
            if (hasMore && mViewPager.getCurrentItem() == 4 && object instanceof EAMoreModuleFragment && !fragmentFourString.equals("EAMoreModule")) {
                return PagerAdapter.POSITION_NONE;
            }

            return PagerAdapter.POSITION_UNCHANGED;
        }

        /**
         * Public entry for switching slot 4; the two-argument form can also pass an "extra" string
         * into a newly built module bundle.
         */
        public void setFourthFragment(String fourth) {
            setFourthFragment(fourth, null);
        }

        /**
         * fourthFragment must already exist, since each branch removes it first. Removing it from
         * the child manager makes FragmentPagerAdapter call getItem again, instead of reattaching
         * it, after notifyDataSetChanged.
         */
        private void setFourthFragment(String fourth, String extra) {
            fragmentFourString = fourth;
            String moduleClassName = "com.solberen.android.easyapp.modules.fragments." + fragmentFourString + "Fragment";

            // An overflow module is opened with its own bundle from bundlesPast4. The new fragment
            // gets onPageSelected directly because the page-change listener does not fire when the
            // pager is already on page 4.
            if (!fragmentFourString.equals("EAMoreModule")) {
                boolean found = false;

                for (Bundle b : bundlesPast4) {
                    String bundleClassName = b.getString("moduleClassName");

                    if (bundleClassName != null && bundleClassName.equals(fragmentFourString)) {
                        found = true;

                        getChildFragmentManager().beginTransaction().remove(fourthFragment).commitNow();
                        fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, b);

                        tabLayoutPagerAdapter.notifyDataSetChanged();
                        setCurrentPageToPosition(4);

                        ((EAUIFragment)fourthFragment).onPageSelected();

                        // After the data change, tabs may come back without a custom view; each
                        // such tab gets a fresh one with its gray icon, title and gray text.
                        for (int i = 0; i < tabLayout.getTabCount(); i ++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);

                            if (tab != null) {
                                View v = tab.getCustomView();

                                if (v == null) {
                                    v = LayoutInflater.from(getContext()).inflate(R.layout.tab_customview, null);

                                    ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
                                    iv.setImageDrawable(tabIcons.get(i));

                                    TextView tv = (TextView) v.findViewById(R.id.tab_text);
                                    tv.setText(mBundles.get(i).getString("moduleTitle"));
                                    tv.setTextColor(Color.parseColor("#B6B6B6"));

                                    tab.setCustomView(v);
                                }
                            }
                        }

                        break;
                    }
                }

                // A module not in the overflow list gets a bundle built from its name. For example
                // "EACartModule" gives title, icon and fragment path "Cart", and identifier
                // "EACartModule614".
                if (!found) {
                    getChildFragmentManager().beginTransaction().remove(fourthFragment).commit();
                    Bundle bundle = new Bundle();
                    bundle.putString("moduleClassName", fourth);
                    bundle.putString("moduleIdentifier", fourth + "614");
                    bundle.putString("moduleID", "61");
                    bundle.putString("moduleTitle", fourth.replace("EA", "").replace("Module", ""));
                    bundle.putString("moduleIcon", fourth.replace("EA", "").replace("Module", ""));
                    bundle.putString("fragmentPath", fourth.replace("EA", "").replace("Module", ""));
                    bundle.putString("EAModuleOrder", String.valueOf(4));

                    if (extra != null) {
                        bundle.putString("extra", extra);
                    }

                    fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, bundle);
                    tabLayoutPagerAdapter.notifyDataSetChanged();

                    ((EAUIFragment)fourthFragment).onPageSelected();
                    setCurrentPageToPosition(4);
                }
            }
            else {
                // Returning to the More page rebuilds it from the More bundle at index 4, which
                // still holds the "extraBundles" added by getItem.
                getChildFragmentManager().beginTransaction().remove(fourthFragment).commitNow();
                fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, mBundles.get(4));
                tabLayoutPagerAdapter.notifyDataSetChanged();

                ((EAUIFragment)fourthFragment).onPageSelected();

                for (int i = 0; i < tabLayout.getTabCount(); i ++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if (tab != null) {
                        View v = tab.getCustomView();

                        if (v == null) {
                            v = LayoutInflater.from(getContext()).inflate(R.layout.tab_customview, null);

                            ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
                            iv.setImageDrawable(tabIcons.get(i));

                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(Color.parseColor("#B6B6B6"));
                            tv.setText(mBundles.get(i).getString("moduleTitle"));

                            tab.setCustomView(v);
                        }
                    }
                }
            }
        }

        public boolean hasStore() {
            return hasStore;
        }

        /**
         * The list is changed in place. The first bundle is flagged for a style update, Settings
         * is removed, and the More bundle is inserted and the list trimmed to five.
         */
        public void setBundles(ArrayList<Bundle> bundles) {
            Bundle settingsModule = null;

            if (bundles.size() > 0)
                bundles.get(0).putBoolean("mShouldUpdateAbsStyle", true);

            int count = 0;
            for (Bundle module : bundles) {
                String className = module.getString("moduleClassName");
                String moduleTitle = module.getString("moduleTitle");
                String moduleIcon = module.getString("moduleIcon");

                // The matching module is only remembered here; it is removed after the loop so the
                // count stays aligned with the list while iterating.
                if (className != null && className.equalsIgnoreCase("EASettingsModule"))
                    settingsModule = module;

                if (moduleIcon != null && moduleIcon.equals("Shop")) {
                    if (moduleTitle != null && moduleTitle.equals("Shop")) {
                        hasStore = true;

                        homeIndex = (count - 1);
                    }
                }
                count ++;
            }

            if (hasStore) {
                bundles.get(homeIndex).putString("moduleTitle", "Home");
            }

            if (settingsModule != null) {
                bundles.remove(settingsModule);

                mSettingsBundle = settingsModule;
            }

            // Example with seven modules after Settings is removed: More is inserted at 4, which
            // gives eight. Entries 5 to 7, the original modules 4 to 6, are then moved to
            // bundlesPast4, leaving tabs 0 to 3 plus More.
            if (bundles.size() > 5) {
                hasMore = true;
                Bundle bundle = new Bundle();

                bundle.putString("moduleClassName", "EAMoreModule");
                // When no Shop module exists, homeIndex keeps its default of 0, so the More
                // identifier and ID come from the first module.
                bundle.putString("moduleIdentifier", "EAMoreModule" + bundles.get(homeIndex).getString("moduleID") + "4");
                bundle.putString("moduleID", bundles.get(homeIndex).getString("moduleID"));
                bundle.putString("moduleTitle", "More");
                bundle.putString("moduleIcon", "More");
                bundle.putString("fragmentPath", "More");
                bundle.putString("EAModuleOrder", String.valueOf(4));

                bundles.add(4, bundle);
            }

            if (hasMore) {
                int i = 5;
                // Always removes index 5, so each pass pulls the next overflow module forward
                // until exactly five tabs remain. Each moved bundle is marked as opened from More
                // and set to always show the home arrow.
                while(bundles.size() > 5) {
                    bundles.get(5).putString("fromMore", "true");
                    bundles.get(5).putBoolean("mAlwaysShowHomeArrow", true);

                    bundlesPast4.add(bundles.get(5));
                    bundles.remove(bundles.get(5));
                    i ++;
                }
            }

            this.mBundles = bundles;

            for (int i = 0; i < this.mBundles.size(); i ++) {
                // The condition picks the asset icon for every tab except the shop tab, which is
                // homeIndex + 1 when a store exists, and the More tab, which is 4 when More
                // exists.
                if ((hasStore && i != (homeIndex + 1) && hasMore && i != 4) || (hasStore && i != (homeIndex + 1) && !hasMore) || (!hasStore && !hasMore) || (!hasStore && hasMore && i != 4)) {
                    String smallPng = "icons/" + this.mBundles.get(i).getString("moduleIcon");

                    String medPng = smallPng.substring(0, smallPng.lastIndexOf(".")) + "@2x.png";
                    String largePng = smallPng.substring(0, smallPng.lastIndexOf(".")) + "@3x.png";

                    Bitmap iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(), largePng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());

                    if (iconBitmap == null) {
                        iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(), medPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());

                        if (iconBitmap == null) {
                            iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(), smallPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                        }
                    }

                    // Each icon becomes a two-tone black and white mask, and its black parts are
                    // then painted gray for the idle icon and in the button color for the active
                    // one.
                    Bitmap grayedBitmap = changeColor(makeBlack(iconBitmap), Color.parseColor("#B6B6B6"));
                    Bitmap coloredBitmap = changeColor(makeBlack(iconBitmap), navbarButtonColor);

                    BitmapDrawable iconBitmapDrawableGray = new BitmapDrawable(getContext().getResources(), grayedBitmap);
                    BitmapDrawable iconBitmapDrawableColored = new BitmapDrawable(getContext().getResources(), coloredBitmap);

                    tabIcons.put(i, iconBitmapDrawableGray);
                    tabIconsActive.put(i, iconBitmapDrawableColored);
                }
                else if (hasStore && i == (homeIndex + 1)) {
                    Bitmap iconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.shop_bag);

                    Bitmap grayedBitmap = changeColor(makeBlack(iconBitmap), Color.parseColor("#B6B6B6"));
                    Bitmap coloredBitmap = changeColor(makeBlack(iconBitmap), navbarButtonColor);

                    BitmapDrawable iconBitmapDrawableGray = new BitmapDrawable(getContext().getResources(), grayedBitmap);
                    BitmapDrawable iconBitmapDrawableColored = new BitmapDrawable(getContext().getResources(), coloredBitmap);

                    tabIcons.put(i, iconBitmapDrawableGray);
                    tabIconsActive.put(i, iconBitmapDrawableColored);
                }
                else if (hasMore && i == 4) {
                    Bitmap iconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.more);

                    Bitmap grayedBitmap = changeColor(makeBlack(iconBitmap), Color.parseColor("#B6B6B6"));
                    Bitmap coloredBitmap = changeColor(makeBlack(iconBitmap), navbarButtonColor);

                    BitmapDrawable iconBitmapDrawable = new BitmapDrawable(getContext().getResources(), grayedBitmap);
                    BitmapDrawable iconBitmapDrawableDark = new BitmapDrawable(getContext().getResources(), coloredBitmap);

                    tabIcons.put(i, iconBitmapDrawable);
                    tabIconsActive.put(i, iconBitmapDrawableDark);
                }
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            for (int i = 0; i < tabLayout.getTabCount(); i ++) {
                if (i != position) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if (tab != null) {
                        View v = tab.getCustomView();

                        if (v != null) {
                            ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
                            iv.setImageDrawable(tabIcons.get(i));

                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(Color.parseColor("#B6B6B6"));
                        }
                    }
                }
                else {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if (tab != null) {
                        View v = tab.getCustomView();

                        if (v != null) {
                            ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
                            iv.setImageDrawable(tabIconsActive.get(i));

                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(navbarButtonColor);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        boolean handled;

        if (hasMore && mViewPager.getCurrentItem() == 4 && !fragmentFourString.equals("EAMoreModule")) {
            tabLayoutPagerAdapter.setFourthFragment("EAMoreModule");
            handled = true;
        }
        else {
            EAUIFragment currentFragment = (EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            handled = false;

            if (currentFragment instanceof EAOnBackOnHomeButtonListener) {
                handled = ((EAOnBackOnHomeButtonListener)currentFragment).onBackButtonPressed();
            }
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clearing first stops Settings and page items from piling up, since this runs again after
        // each page change.
        menu.clear();

        // Settings is always one.
        menu.add(Menu.NONE, OPTIONS_SETTINGS_ID, Menu.NONE, "Settings");

        if (mViewPager != null) {
            EAUIFragment currentFragment = (EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());

            if (currentFragment != null) {
                currentFragment.addOptionsMenuItems(menu, navbarTintColor);
            }
        }
    }

    /**
     * Mirrors back handling; when the slot is not being returned to More, the current page
     * receives its onBackButtonPressed call, not a home-specific one.
     */
    @Override
    public boolean onHomeButtonPressed() {
        if (mViewPager != null) {
            if (hasMore && mViewPager.getCurrentItem() == 4 && !fragmentFourString.equals("EAMoreModule")) {
                tabLayoutPagerAdapter.setFourthFragment("EAMoreModule");

                return true;
            }
            else {
                EAUIFragment currentFragment = (EAUIFragment)getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());

                if (currentFragment instanceof EAOnBackOnHomeButtonListener) {
                    boolean handled = ((EAOnBackOnHomeButtonListener)currentFragment).onBackButtonPressed();

                    return handled;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is matched by its title, ignoring case. The stored settings bundle is used when
        // setBundles found one, and otherwise a default Settings bundle is built. Every item
        // returns true, consumed or not.
        if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase("Settings")) {
            if (mSettingsBundle != null) {
                mBaseActivityProvider.loadSettingsFragment(mSettingsBundle);
            }
            else {
                Bundle args = new Bundle();
                args.putString("fragmentPath", "Settings");
                args.putString("moduleClassName", "EASettingsModule");
                args.putString("moduleIdentifier", "EASettingsModule509999");
                args.putString("moduleID", "50");
                args.putString("moduleTitle", "Settings");

                mBaseActivityProvider.loadSettingsFragment(args);
            }
        }

        return true;
    }

    /**
     * Jumps without smooth scrolling; does nothing before the view is created.
     */
    public void setCurrentPageToPosition(int position) {
        if (mViewPager != null)
            mViewPager.setCurrentItem(position, false);
    }

    /**
     * Turns an image into a two-tone mask. Transparent pixels stay 0 because the output array
     * starts zeroed. Each other pixel becomes opaque white when its weighted luminance is above
     * 0.4, and opaque black otherwise. For example, pure green gives 0.7152 and becomes white,
     * while pure red gives 0.2126 and becomes black.
     */
    private Bitmap makeBlack(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] inpixels = new int[width*height];
        int[] oupixels = new int[width*height];

        src.getPixels(inpixels, 0, width, 0, 0, width, height);

        int A, R, G, B;
        float lum;

        int point = 0;
        for (int pix : inpixels) {
            // Alpha is only compared with zero, so the sign carried in by the arithmetic shift
            // does not change the result.
            A = (pix & 0xff000000) >> 24;

            if (A != 0) {
                R = (pix >> 16) & 0xff;
                G = (pix >>  8) & 0xff;
                B = (pix      ) & 0xff;
                lum = (0.2126f*R/255.0f) + (0.7152f*G/255.0f) + (0.0722f*B/255.0f);
                if (lum > 0.4) {
                    oupixels[point] = Color.WHITE;
                }
                else {
                    oupixels[point] = Color.BLACK;
                }
            }
            point ++;
        }

        bmOut.setPixels(oupixels,0,width,0,0,width,height);

        return bmOut;

    }

    /**
     * Replaces only pixels exactly equal to opaque black, leaving white and transparent pixels as
     * they are. It writes into the given bitmap, which must be mutable; the ARGB_8888 bitmap from
     * makeBlack is.
     */
    private Bitmap changeColor(Bitmap myBitmap, int color) {
        int [] allpixels = new int [myBitmap.getHeight() * myBitmap.getWidth()];
        myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++)
        {
            if (allpixels[i] == Color.BLACK)
            {
                allpixels[i] = color;
            }
        }

        myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        return myBitmap;
    }

}
