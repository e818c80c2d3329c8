/*
 * Shows a "More" tab that lists extra modules passed in the fragment arguments and, for store
 * module "61" with advanced checkout, adds a customer account area built on the Shopify Buy SDK.
 * onCreateView inflates the layout, opens a progress dialog, reads theme colors and works out the
 * usable screen size; dataReceived then picks the plain list path or the store path. On the store
 * path a BuyClient is built, a customer token saved in SharedPreferences as Gson JSON is checked
 * and renewed, and the screen is drawn either signed in (greeting, sign out, account rows) or
 * signed out (sign in and create account buttons). setImage starts the header image download and
 * closes the progress dialog.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.superfragments.EAIntegratedStoreModuleFragment;
import com.solberen.android.easyapp.modules.models.EAIntegratedStoreModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EAMoreModuleFragment extends EAIntegratedStoreModuleFragment {

    /**
     * Extra module entries from the "extraBundles" argument; each row reads "moduleTitle" and
     * either "moduleClassName" or "ShopifyAccountType".
     */
    private List<Bundle> bundlesPast4 = null;
    /**
     * Set in dataReceived; populateList reads it to decide whether to hide the header image and
     * close the dialog itself.
     */
    private boolean isAdvancedCheckout;
    /**
     * Shop name from the widget plus ".myshopify.com", used as the BuyClient shop domain.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    private String moreImageUrl;
    /**
     * The three colors stay 0 until onCreateView reads them from the app settings.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * screenHeight is the display height minus toolbar, status bar and tab bar, so proportional
     * sizes below refer to the visible content area.
     */
    private int screenWidth;
    private int screenHeight;
    private EAProgressViewController mProgressViewController;
    private RelativeLayout buttonsContainer;
    private LinearLayout greetingSignoutContainer;
    private ImageView moreImage;
    private View view;
    private BuyClient buyClient;
    /**
     * Holds the current customer token; replaced when loaded from preferences and again when
     * renewal succeeds.
     */
    private CustomerToken token;
    /**
     * Application name given to the BuyClient; a saved "mStoreName" preference replaces this
     * default.
     */
    private String mStoreName = "shopify";
    private Customer customer;
    /**
     * The activity's tab ViewPager; non-account rows swap its fourth page.
     */
    private ViewPager vp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater
                .inflate(getLayoutId(), container, false);

        // Hides any keyboard left open by the previous screen before this one shows.
        View focusedView = getActivity().getCurrentFocus();
        if(focusedView!=null){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // The dialog is closed later by setImage, by populateList on the non-store path, or by
        // dataReceived when the fragment has no activity.
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Loading...");
        mProgressViewController.show();

        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        // Example: a 1920 px display with a 168 px toolbar, 72 px status bar and 144 px tab bar
        // gives screenHeight 1920 - 168 - 72 - 144 = 1536.
        vp = (ViewPager)getActivity().findViewById(R.id.tablayout_viewpager);
        Toolbar t = (Toolbar)getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = t.getHeight();
        TabLayout tl = (TabLayout)getActivity().findViewById(R.id.tablayout_widget);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenHeight = metrics.heightPixels - toolbarHeight - getStatusBarHeight() - tl.getHeight();
        screenWidth = metrics.widthPixels;

        buttonsContainer = (RelativeLayout)view.findViewById(R.id.account_buttons_container);
        greetingSignoutContainer = (LinearLayout)view.findViewById(R.id.account_name_signout_container);

        Bundle args = getArguments();
        if (args != null) {
            bundlesPast4 = args.getParcelableArrayList("extraBundles");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the keyboard hidden whenever the fragment comes back to the foreground.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    /**
     * Contributes no items to the options menu.
     */
    @Override
    public void addOptionsMenuItems(Menu menu, int color) {

    }

    @Override
    public void dataReceived(EAWidget widget) {
        // With no activity attached the screen cannot be built, so only the progress dialog is
        // closed.
        if (getActivity() != null) {
            if (widget != null) {
                // Only module "61" with advanced checkout takes the store path. Every other case
                // just lists the extra modules, and populateList then closes the progress dialog.
                isAdvancedCheckout = mModuleID.equals("61") && ((EAIntegratedStoreModule) widget).getAdvancedCheckoutStatus();
                if (isAdvancedCheckout) {
                    // Example: a shop value of "acme" gives the domain "acme.myshopify.com".
                    SHOP_BASE = ((EAIntegratedStoreModule) widget).getShop() + ".myshopify.com";
                    API_KEY = ((EAIntegratedStoreModule) widget).getApiKey();
                    APP_ID = ((EAIntegratedStoreModule) widget).getAppId();
                    moreImageUrl = ((EAIntegratedStoreModule) widget).getMoreImageUrl();
                    initializeBuyClient();
                } else {
                    populateList();
                }

            }
        } else {
            if (mProgressViewController != null){
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
    }

    private void initializeBuyClient() {
        // A stored "mStoreName" overrides the default application name before the client is built.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs.contains("mStoreName")) {
            mStoreName = prefs.getString("mStoreName", null);
        }

        // The client must exist before checkForCustomer, which calls it for token renewal and
        // customer lookup.
        buyClient = new BuyClientBuilder().shopDomain(SHOP_BASE).apiKey(API_KEY).appId(APP_ID).applicationName(mStoreName).build();

        checkForCustomer();
    }

    @Override
    public int getLayoutId() {
        return R.layout.more;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates; at 480 dpi, 10 dp becomes 3.0
     * × 10 = 30 px.
     */
    public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * dp);
        return px;
    }

    /**
     * Draws the signed-out state: two rounded buttons in the tint color, opening the login and
     * create account dialogs.
     */
    private void configureButtons() {
        Button button1 = (Button)view.findViewById(R.id.sign_in);
        Button button2 = (Button)view.findViewById(R.id.create_account);
        // One drawable is shared by both buttons, so both get the same 10 dp corners and tint
        // fill.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(convertDpToPixel(10, getContext()));
        shape.setColor(navbarTintColor);
        button1.setBackground(shape);
        button2.setBackground(shape);
        // A tint with luminance 80 or less counts as dark and gets white text; brighter tints get
        // black text.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 80) {
            button1.setTextColor(Color.WHITE);
            button2.setTextColor(Color.WHITE);
        } else {
            button1.setTextColor(Color.BLACK);
            button2.setTextColor(Color.BLACK);
        }
        // Each button is 40% of the width and 10% of the usable height; with 1080 × 1536 that is
        // 432 × 153 px. Create account sits at the right edge, sign in at the left by default.
        RelativeLayout.LayoutParams createAccountButtonParams = new RelativeLayout.LayoutParams((int)(screenWidth * .4), (int)(screenHeight * .1));;
        createAccountButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button2.setLayoutParams(createAccountButtonParams);

        RelativeLayout.LayoutParams button1Params = new RelativeLayout.LayoutParams((int)(screenWidth * .4), (int)(screenHeight * .1));;
        button1.setLayoutParams(button1Params);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateAccountModule();
            }
        });
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginModule();
            }
        });
        // Only one of the two account areas is visible at a time; configureGreetingSignout does
        // the reverse.
        buttonsContainer.setVisibility(View.VISIBLE);
        greetingSignoutContainer.setVisibility(View.GONE);

        RelativeLayout.LayoutParams buttonsContainerParams = (RelativeLayout.LayoutParams)buttonsContainer.getLayoutParams();

        // 90% width with a 5% left margin centers the container; at 1080 px that is 54 + 972 + 54.
        // The top margin is 30% of the usable height.
        buttonsContainerParams.width = (int)(screenWidth * .9);
        int heightMargin = (int)(screenHeight * .3);
        int widthMargin = (int)(screenWidth * .05);
        buttonsContainerParams.setMargins(widthMargin, heightMargin, 0, 0);
        buttonsContainer.setLayoutParams(buttonsContainerParams);
    }

    private void setImage() {
        // The header image takes 60% of the usable height and the full width.
        int imageContainerHeight = (int) (screenHeight * 0.6);
        moreImage = (ImageView)this.view.findViewById(R.id.more_image);
        RelativeLayout.LayoutParams moreImageParams = (RelativeLayout.LayoutParams)moreImage.getLayoutParams();
        moreImageParams.height = imageContainerHeight;
        moreImageParams.width = screenWidth;
        moreImage.setLayoutParams(moreImageParams);
        // With no URL a plain color fills the image area: the table cell color, or the navbar
        // button color when the cell color equals the tint.
        if (moreImageUrl != null && moreImageUrl.length() > 0) {
            new ImageDownloaderTask(moreImage).execute(moreImageUrl);
        } else {
            if (tableCellBackgroundColor != navbarTintColor){
                moreImage.setBackgroundColor(tableCellBackgroundColor);
            } else {
                moreImage.setBackgroundColor(navbarButtonColor);
            }
        }
        // The dialog closes as soon as the download starts, without waiting for the bitmap.
        if (mProgressViewController != null){
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /**
     * Lists the extra modules and sizes the ListView to the full height of its rows.
     */
    private void populateList() {
        ListView listView = (ListView)this.view.findViewById(R.id.more_list_view);

        MoreItemsAdapter moreItemAdapter = new MoreItemsAdapter(getContext(), R.layout.more_line_item, bundlesPast4);
        listView.setAdapter(moreItemAdapter);
        int totalHeight = 0;
        // Each row is built fresh and measured unconstrained; the list height is the sum plus
        // dividers between rows. Five rows of 120 px with 2 px dividers give 600 + 2 × 4 = 608 px.
        for (int i = 0; i < moreItemAdapter.getCount(); i++) {
            View listItem = moreItemAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams pars = listView.getLayoutParams();
        pars.height = totalHeight + (listView.getDividerHeight() * (moreItemAdapter.getCount() - 1));
        listView.setLayoutParams(pars);
        listView.requestLayout();
        // Without the store path (module "61" with advanced checkout) there is no header image, so
        // it is hidden and the dialog is closed here, because setImage will not run.
        if(!isAdvancedCheckout) {
            this.moreImage = (ImageView) view.findViewById(R.id.more_image);
            moreImage.setVisibility(View.GONE);
            if (mProgressViewController != null){
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
        }
    }

    /**
     * getView inflates each row itself, so the superclass gets 0 as its resource id.
     */
    private class MoreItemsAdapter extends ArrayAdapter<Bundle> {

        private MoreItemsAdapter(Context context, int textViewResourceId, List<Bundle> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused; only a missing one is inflated.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.more_line_item, null);
            }

            final Bundle item = getItem(position);

            if (item != null) {
                TextView moreLineText = (TextView)view.findViewById(R.id.more_line_item_text);

                if (moreLineText != null) {
                    moreLineText.setText(item.getString("moduleTitle"));

                    // Account rows are tinted: the table cell color when the tint is white,
                    // otherwise the tint, with text white or black by the same luminance test of
                    // 80.
                    if (item.containsKey("ShopifyAccountType")) {
                        int cellBackground = 0;
                        if (navbarTintColor == Color.WHITE){
                            cellBackground = tableCellBackgroundColor;
                        } else {
                            cellBackground = navbarTintColor;
                        }

                        view.setBackgroundColor(cellBackground);
                        if (EAUtils.calculateLuminanceOfAColor(cellBackground) <= 80) {
                            moreLineText.setTextColor(Color.WHITE);
                        } else {
                            moreLineText.setTextColor(Color.BLACK);
                        }
                    }

                    // The click is bound to the title text, not the whole row.
                    moreLineText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EABaseFragment.TabLayoutPagerAdapter adapter = (EABaseFragment.TabLayoutPagerAdapter)vp.getAdapter();
                            // Account rows open the account dialog with their type under "extra";
                            // other rows replace the pager's fourth page by class name.
                            if (item.containsKey("ShopifyAccountType")) {
                                Bundle accountBundle = new Bundle();
                                accountBundle.putString("extra", item.getString("ShopifyAccountType"));
                                openAccountModule(accountBundle);
                            } else {
                                adapter.setFourthFragment(item.getString("moduleClassName"));
                            }
                        }
                    });
                }
            }

            return view;
        }
    }

    /**
     * Chooses signed-in or signed-out drawing from the saved token; setImage runs last in every
     * branch so the dialog closes after the layout is set.
     */
    public void checkForCustomer() {
        token = getTokenFromSharedPreferences();
        if (token != null) {
            Date expiration = token.getExpiresAt();
            Date now = new Date();
            // Only a token whose expiry lies after now is renewed; an expired token goes straight
            // to the signed-out layout.
            if (expiration.compareTo(now) > 0){
                buyClient.setCustomerToken(token);
                buyClient.renewCustomer(new Callback<CustomerToken>() {
                    @Override
                    public void success(CustomerToken customerToken) {
                        // The renewed token replaces the stored one before the signed-in screen is
                        // drawn.
                        token = customerToken;
                        saveCustomerToken(token);
                        populateListSignedIn();
                        configureGreetingSignout();
                        setImage();
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        // A failed renewal falls back to the signed-out layout, like a missing
                        // token.
                        System.out.println(error.getMessage());
                        populateList();
                        configureButtons();
                        setImage();
                    }
                });
            } else {
                populateList();
                configureButtons();
                setImage();
            }

        } else {
            populateList();
            configureButtons();
            setImage();
        }
    }

    /**
     * Builds the signed-in list: the extra modules followed by three account rows, each tagged
     * with a "ShopifyAccountType" value passed on to the account dialog.
     */
    private void populateListSignedIn() {
        LinkedList<Bundle> bundlesPast4PlusCustomerItems = new LinkedList<>();
        Bundle orderStatusBundle = new Bundle();
        Bundle changeProfileInfoBundle = new Bundle();
        Bundle changePasswordBundle = new Bundle();
        orderStatusBundle.putString("moduleClassName", "EAShopifyStoreNativeAccountModule");
        orderStatusBundle.putString("moduleTitle", "Order Status");
        orderStatusBundle.putString("ShopifyAccountType", "orderStatus");
        changeProfileInfoBundle.putString("moduleClassName", "EAShopifyStoreNativeAccountModule");
        changeProfileInfoBundle.putString("moduleTitle", "Change Profile Info");
        changeProfileInfoBundle.putString("ShopifyAccountType", "changeProfileInfo");
        changePasswordBundle.putString("moduleClassName", "EAShopifyStoreNativeAccountModule");
        changePasswordBundle.putString("moduleTitle", "Change Password");
        changePasswordBundle.putString("ShopifyAccountType", "changePassword");
        bundlesPast4PlusCustomerItems.addAll(bundlesPast4);
        bundlesPast4PlusCustomerItems.add(orderStatusBundle);
        bundlesPast4PlusCustomerItems.add(changeProfileInfoBundle);
        bundlesPast4PlusCustomerItems.add(changePasswordBundle);
        ListView listView = (ListView)this.view.findViewById(R.id.more_list_view);

        MoreItemsAdapter moreItemAdapter = new MoreItemsAdapter(getContext(), R.layout.more_line_item, bundlesPast4PlusCustomerItems);
        listView.setAdapter(moreItemAdapter);
        int totalHeight = 0;
        // Same height measurement as populateList, now over the longer list.
        for (int i = 0; i < moreItemAdapter.getCount(); i++) {
            View listItem = moreItemAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams pars = listView.getLayoutParams();
        pars.height = totalHeight + (listView.getDividerHeight() * (moreItemAdapter.getCount() - 1));
        listView.setLayoutParams(pars);
        listView.requestLayout();
        final ScrollView scrollView = (ScrollView)this.view.findViewById(R.id.more_scroll_view);
        // Posted so the scroll to the top runs after the resized list has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0,0);
            }
        });
    }

    /**
     * Draws the signed-in state: a greeting and an underlined sign out link in the tint color, in
     * place of the buttons.
     */
    private void configureGreetingSignout() {
        buttonsContainer.setVisibility(View.GONE);
        greetingSignoutContainer.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams greetingSignoutParams = (RelativeLayout.LayoutParams)greetingSignoutContainer.getLayoutParams();
        greetingSignoutParams.width = (int)(screenWidth * .9);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The top margin depends on the raw display height: under 750 px it is 10%, between 750
        // and 1500 px 15%, otherwise 20%, exactly 750 included. A 1920 px display with usable
        // height 1536 gets 307 px.
        int heightMargin = (int)(screenHeight * .2);
        if (metrics.heightPixels < 750) {
            heightMargin = (int)(screenHeight * .1);
        } else if (metrics.heightPixels> 750 && metrics.heightPixels < 1500) {
            heightMargin = (int)(screenHeight * .15);
        }
        int widthMargin = (int)(screenWidth * .05);
        greetingSignoutParams.setMargins(widthMargin, heightMargin, 0, 0);
        greetingSignoutContainer.setLayoutParams(greetingSignoutParams);
        final TextView greeting = (TextView)this.view.findViewById(R.id.account_greeting);
        final TextView signOut = (TextView)this.view.findViewById(R.id.account_signout);
        greeting.setTextColor(navbarTintColor);
        signOut.setTextColor(navbarTintColor);
        signOut.setPaintFlags(signOut.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A successful logout removes the stored "customerToken" and "customer" entries
                // and redraws the signed-out layout; a failure only prints the message.
                buyClient.logoutCustomer(new Callback<Void>() {
                    @Override
                    public void success(Void aVoid) {
                        deleteCustomerTokenFromSharedPreferences();
                        resetMoreModuleFragment();
                    }
                    @Override
                    public void failure(BuyClientError error) {
                        System.out.println("Logout failed!" + error.getMessage());
                    }
                });
            }
        });
        // The greeting fills in asynchronously as "Hi <first name>!", or a generic welcome string
        // if the lookup fails.
        buyClient.getCustomer(new Callback<Customer>() {
            @Override
            public void success(Customer customer1) {
                customer = customer1;
                String greetingText = "Hi " + customer.getFirstName() + "!";
                greeting.setText(greetingText);
            }
            @Override
            public void failure(BuyClientError error) {
                greeting.setText(getString(R.string.shopifyLoginWelcomeNoName));
            }
        });
    }

    /**
     * Runs on the background thread of ImageDownloaderTask; decodes the whole stream, then scales
     * so the longer side is 500 px.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            URL aURL = new URL(url);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeStream(aURL.openStream(),null,opts);
            if (b != null) {
                b = scaleBitmap(b, 500, true);
            }

            // Any exception, or a stream that does not decode, yields null.
            if (b != null) return b;
        } catch (final Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            Log.w("ImageDownloader", "Error downloading image from " + url);
        }

        return null;
    }

    /**
     * Fits the longer side to maxImageSize, scaling up or down with aspect kept. 2000 × 1000 gives
     * ratio min(0.25, 0.5) = 0.25, so 500 × 250; 200 × 100 gives ratio 2.5, also 500 × 250.
     */
    public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize,
                                     boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    /**
     * Holds the ImageView weakly so a pending download does not keep the view alive; the result is
     * applied on the main thread.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task applies nothing; a null bitmap also leaves whatever background the
            // view already has.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Looks up the system "status_bar_height" dimension; returns 0 if the resource id is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Stores the token as Gson JSON under "customerToken"; apply writes it in the background.
     */
    private void saveCustomerToken(CustomerToken customerToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // Serialize an object to json
        String json = gson.toJson(customerToken);
        editor.putString("customerToken", json);
        editor.apply();
    }

    /**
     * Also assigns the token field; an empty stored string counts as no token and returns null.
     */
    private CustomerToken getTokenFromSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();
        if(prefs.contains("customerToken")) {
            String customerTokenInJSONString = prefs.getString("customerToken", "");
            if (customerTokenInJSONString.length() > 0) {
                // Deserialize to CustomerToken
                Type type = new TypeToken<CustomerToken>() {
                }.getType();
                token = gson.fromJson(customerTokenInJSONString, type);
                return token;
            }
        }
        return null;
    }

    /**
     * Removes both the token and the "customer" key.
     */
    private void deleteCustomerTokenFromSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("customerToken");
        editor.remove("customer");

        editor.apply();
    }

    /**
     * Redraws the signed-out list and buttons after logout; the header image set earlier stays as
     * it is.
     */
    private void resetMoreModuleFragment() {
        populateList();
        configureButtons();
    }

    /**
     * Shows the create account dialog with an empty bundle, with this fragment set as its target
     * under request code 1.
     */
    public void openCreateAccountModule() {
        Bundle bundle = new Bundle();
        FragmentManager fm = getFragmentManager();
        EAShopifyStoreNativeCreateAccountModuleFragment createAccountModuleFragment = EAShopifyStoreNativeCreateAccountModuleFragment.newInstance(bundle);
        createAccountModuleFragment.setTargetFragment(EAMoreModuleFragment.this, 1);
        createAccountModuleFragment.show(fm, "createAccount");
    }

    private void openLoginModule() {
        Bundle bundle = new Bundle();
        FragmentManager fm = getFragmentManager();
        EAShopifyStoreNativeLoginAccountModuleFragment loginAccountModuleFragment = EAShopifyStoreNativeLoginAccountModuleFragment.newInstance(bundle);
        loginAccountModuleFragment.setTargetFragment(EAMoreModuleFragment.this, 1);
        loginAccountModuleFragment.show(fm, "loginAccount");
    }

    /**
     * The bundle carries the account type under "extra", as set by the row click in
     * MoreItemsAdapter.
     */
    public void openAccountModule(Bundle bundle) {
        FragmentManager fm = getFragmentManager();
        EAShopifyStoreNativeAccountModuleFragment accountModuleFragment = EAShopifyStoreNativeAccountModuleFragment.newInstance(bundle);
        accountModuleFragment.setTargetFragment(EAMoreModuleFragment.this, 1);
        accountModuleFragment.show(fm, "account");
    }
}
