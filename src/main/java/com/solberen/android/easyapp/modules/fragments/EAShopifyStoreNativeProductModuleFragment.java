/*
 * Shows one product as a full-screen dialog: onCreateView reads the store name, product and shop
 * from the arguments, styles the fake toolbar, shows the cart count, then builds the image strip,
 * variant spinner and quantity stepper. Add to Cart merges the chosen quantity into the static
 * cart held by EAShopifyStoreModule, stores that cart as JSON in the default shared preferences,
 * refreshes the count and asks the activity to redraw its options menu. When module data arrives,
 * dataReceived resizes the image strip and the image views already added. One shared timestamp
 * throttles the add, back and cart taps together.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeProductModule;
import com.google.gson.Gson;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.Image;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.shopify.buy.model.Shop;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Product page of the Native Checkout: the product's images, title and price, a choice of variant
 * and a quantity, and "Add to Cart", which puts them in the shared cart. The fake toolbar carries
 * a cart icon with the number of items in the cart; it opens the cart.
 */
public class EAShopifyStoreNativeProductModuleFragment extends EASingleSectionListViewDialogFragment {

    /**
     * Root view set in onCreateView; dataReceived and adjustCartQuantity do nothing while it is
     * still null.
     */
    private View view;
    private String mStoreName = null;
    /**
     * Null when the arguments carry no product, and then setupProduct is skipped, so the page
     * shows only the toolbar and cart count.
     */
    private Product mProduct;
    /**
     * Used only for the toolbar title, which falls back to mStoreName when the shop or its name is
     * null.
     */
    private Shop mShop;
    /**
     * Set only by selectVariant; it stays null for a product with no variants, and the add click
     * then returns without doing anything.
     */
    private ProductVariant mSelectedVariant;
    /**
     * Quantity the next add puts in the cart; the stepper keeps it at 1 or more, and each
     * successful add resets it to 1.
     */
    private int mQuantity = 1;
    /**
     * Shared by the add, back and cart listeners, so a tap on any of them within 1000 ms of the
     * last accepted tap is ignored; for example, back pressed 0.5 s after Add to Cart does
     * nothing.
     */
    private long mLastClickTime;
    /**
     * Both colours are read in onCreateView before styleFragment and the toolbar setup run, and
     * they stay 0 until then.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    /**
     * Kept so that each new add cancels the previous toast instead of queuing another one behind
     * it.
     */
    private Toast mToast;

    @Override
    public void onStart() {
        // Set before super.onStart, which loads this module's data with them.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeProductModule";
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAlwaysShowHomeArrowOverride = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        // These two colours come from the app-wide settings (null view-controller and module
        // identifiers), while the toolbar font colour is read with this module's identifiers.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        styleFragment(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            Gson gson = new Gson();
            // Both arrive as Gson JSON; the shop is "null" when the store tab had not loaded it.
            mProduct = gson.fromJson(bundle.getString("product"), Product.class);
            mShop = gson.fromJson(bundle.getString("shop"), Shop.class);
        }

        // The toolbar comes first so the back and cart buttons work even when no product was
        // passed.
        setupProductActionBar();
        adjustCartQuantity();
        if (mProduct != null) {
            setupProduct();
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return EAFullScreenDialogs.create(getActivity(), Color.YELLOW, R.style.BinnysPopupAnimation);
    }

    public static EAShopifyStoreNativeProductModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeProductModuleFragment frag = new EAShopifyStoreNativeProductModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    /**
     * The module's "product_image_size" is the height of the image strip in percent of the screen
     * height, and "product_image_ratio" the width of each image over its height. Unset or
     * non-numeric values keep the layout's size.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        if (widget == null || view == null) {
            return;
        }
        EAShopifyStoreNativeProductModule module = (EAShopifyStoreNativeProductModule) widget;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            // Percent of screen height; for example, "40" on a 1920 px tall screen gives 768 px.
            // The height is applied before the ratio is parsed, so a bad ratio still leaves the
            // new height in place.
            int height = (int) (metrics.heightPixels * Double.parseDouble(module.getImageHeightPercentage()) / 100);
            HorizontalScrollView imagesScroller = (HorizontalScrollView) view.findViewById(R.id.product_images_scroller);
            ViewGroup.LayoutParams scrollerParams = imagesScroller.getLayoutParams();
            scrollerParams.height = height;
            imagesScroller.setLayoutParams(scrollerParams);

            double ratio = Double.parseDouble(module.getImageRatio());
            // Capped at the screen width; for example, height 768 and ratio "1.5" give 1152, which
            // becomes 1080 on a 1080 px wide screen.
            int width = (int) Math.min(metrics.widthPixels, height * ratio);
            LinearLayout imagesContainer = (LinearLayout) view.findViewById(R.id.product_images_container);
            // Only the image views setupProduct has already added are resized; their width
            // otherwise stays the full screen width set there.
            for (int i = 0; i < imagesContainer.getChildCount(); i++) {
                View image = imagesContainer.getChildAt(i);
                image.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        } catch (NumberFormatException e) {
            Log.w("EA_LOGGING", "Product image size not set: " + e.getMessage());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.shopify_product;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    /**
     * Shows the cart's item count (the sum of its lines' quantities) on the toolbar's cart icon;
     * an empty cart hides the count. The cart screen calls this when it closes.
     */
    public void adjustCartQuantity() {
        if (view == null) {
            return;
        }
        int qty = 0;
        // The static cart is null until the first add, and the count then stays 0.
        if (EAShopifyStoreModule.nativeShopifyCart != null) {
            for (LineItem li : EAShopifyStoreModule.nativeShopifyCart.getLineItems()) {
                qty += li.getQuantity();
            }
        }
        TextView cartQuantity = (TextView) view.findViewById(R.id.product_cart_quantity);
        cartQuantity.setText(String.valueOf(qty));
        // INVISIBLE rather than GONE keeps the badge's space in the toolbar layout.
        cartQuantity.setVisibility(qty == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Adds quantity of the variant to the shared cart, on top of any already there (2 in the cart
     * plus 3 makes one line of 5), and saves the cart to the "nativeShopifyCart" preference.
     */
    static void addToCart(Context context, ProductVariant variant, int quantity) {
        // The first add on any screen creates the shared cart here.
        if (EAShopifyStoreModule.nativeShopifyCart == null) {
            EAShopifyStoreModule.nativeShopifyCart = new Cart();
        }
        Cart cart = EAShopifyStoreModule.nativeShopifyCart;
        int inCart = 0;
        // Finds the variant's current quantity by id; if several lines match, the last one wins.
        for (CartLineItem line : cart.getLineItems()) {
            if (line.getVariant().getId().equals(variant.getId())) {
                inCart = (int) line.getQuantity();
            }
        }
        // Sets the total rather than adding to it, which is why the existing quantity is read
        // first.
        cart.setVariantQuantity(variant, inCart + quantity);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes in the background; other screens keep reading the in-memory static cart.
        settings.edit().putString("nativeShopifyCart", new Gson().toJson(cart)).apply();
    }

    private void setupProduct() {
        TextView title = (TextView) view.findViewById(R.id.product_title);
        title.setText(mProduct.getTitle());

        // One image view per product image, filled in as the downloads finish.
        LinearLayout imagesContainer = (LinearLayout) view.findViewById(R.id.product_images_container);
        // Each image view starts at full screen width until dataReceived applies the module's size
        // settings.
        for (Image image : mProduct.getImages()) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imagesContainer.addView(imageView);
            // The thread-pool executor lets the images download in parallel instead of one after
            // another on the default serial executor.
            new ImageDownloaderTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.getSrc());
        }

        // A product with a single variant has nothing to choose, so the spinner is hidden.
        final List<ProductVariant> variants = mProduct.getVariants();
        Spinner variantSpinner = (Spinner) view.findViewById(R.id.product_variant_spinner);
        List<String> variantTitles = new ArrayList<>();
        for (ProductVariant variant : variants) {
            variantTitles.add(variant.getTitle());
        }
        variantSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, variantTitles));
        variantSpinner.setVisibility(variants.size() > 1 ? View.VISIBLE : View.GONE);
        // Keeps mSelectedVariant, the price and the button in step with the spinner's position.
        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                selectVariant(variants.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Selecting the first variant directly shows its price and button state at once; with no
        // variants nothing is selected and adding is ignored.
        if (!variants.isEmpty()) {
            selectVariant(variants.get(0));
        }

        final TextView quantityView = (TextView) view.findViewById(R.id.product_quantity);
        quantityView.setText(String.valueOf(mQuantity));
        view.findViewById(R.id.product_quantity_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuantity++;
                quantityView.setText(String.valueOf(mQuantity));
            }
        });
        // The quantity never goes below 1.
        view.findViewById(R.id.product_quantity_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mQuantity > 1) {
                    mQuantity--;
                    quantityView.setText(String.valueOf(mQuantity));
                }
            }
        });

        Button addToCartButton = (Button) view.findViewById(R.id.add_to_cart_button);
        addToCartButton.setBackgroundColor(navbarTintColor);
        addToCartButton.setTextColor(navbarButtonColor);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throttle shared with the toolbar buttons.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Repeats the check behind the disabled button, so a missing or sold-out variant
                // is never added.
                if (mSelectedVariant == null || !mSelectedVariant.isAvailable()) {
                    return;
                }

                addToCart(getContext(), mSelectedVariant, mQuantity);
                adjustCartQuantity();
                // The store tab's cart badge is drawn with its options menu.
                getActivity().supportInvalidateOptionsMenu();

                // Built before the reset below, so the message shows the quantity that was
                // actually added.
                String msg = getString(R.string.shopifyAddedToCart, mQuantity, mProduct.getTitle());
                if (mToast != null) { mToast.cancel(); }
                mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                mToast.show();

                // After an add the stepper starts again at 1.
                mQuantity = 1;
                quantityView.setText(String.valueOf(mQuantity));
            }
        });
    }

    /**
     * Shows the variant's price; a variant out of stock can't be added.
     */
    private void selectVariant(ProductVariant variant) {
        mSelectedVariant = variant;
        TextView price = (TextView) view.findViewById(R.id.product_price);
        price.setText(getString(R.string.shopifyCurrency, variant.getPrice()));
        Button addToCartButton = (Button) view.findViewById(R.id.add_to_cart_button);
        // A sold-out variant disables the button and changes its label; choosing an available one
        // enables it again.
        addToCartButton.setEnabled(variant.isAvailable());
        addToCartButton.setText(variant.isAvailable() ? R.string.shopifyAddToCart : R.string.shopifySoldOut);
    }

    private void setupProductActionBar() {
        View fakeBackButton = view.findViewById(R.id.fake_back_button);
        ImageView cartButton = (ImageView) view.findViewById(R.id.product_cart_button);

        // Unlike the bar colours, the title colour is looked up with this module's view-controller
        // and module identifiers.
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));
        EAFullScreenDialogs.styleFakeToolbar(view, getActivity(), navbarTintColor, fontColor,
                mShop != null && mShop.getName() != null ? mShop.getName() : mStoreName);
        // Dark bars get the white cart (and arrow), light bars the black ones.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            cartButton.setImageResource(R.drawable.icon_shoppingcart_dark);
        } else {
            cartButton.setImageResource(R.drawable.icon_shoppingcart_light);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same throttle as the other buttons, so a quick back tap right after adding
                // or opening the cart is dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });

        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                viewNativeCart();
            }
        });
    }

    /**
     * Opens the cart over this page; the cart calls adjustCartQuantity when it closes.
     */
    private void viewNativeCart() {
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        // The cart's path extends this page's path with "/cart"; with no path, none is passed.
        if (mFragmentPath != null)
            bundle.putString("fragmentPath", mFragmentPath + "/cart");
        bundle.putString("moduleClassName", mModuleClassName);
        bundle.putString("moduleIdentifier", mModuleIdentifier);
        // The module class, identifier, ID, cache flag and title are passed to the cart unchanged.
        bundle.putString("moduleID", mModuleID);
        bundle.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
        bundle.putString("moduleTitle", mModuleTitle);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeCartModuleFragment cartModuleFragment = EAShopifyStoreNativeCartModuleFragment.newInstance(bundle);
        // Registers this page as the cart's target, with request code 1, which gives the cart a
        // reference back to this fragment.
        cartModuleFragment.setTargetFragment(this, 1);
        cartModuleFragment.show(fm, "cart");
    }

    /**
     * Downloads one product image; a failed download leaves the view empty.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference, so a pending download does not keep the image view alive once the
         * dialog is gone.
         */
        private final WeakReference<ImageView> imageViewReference;

        public ImageDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Returns null when the data can't be decoded as an image; any exception also ends
                // in null after a warning is logged.
                return BitmapFactory.decodeStream(new URL(params[0]).openStream());
            } catch (Exception e) {
                Log.w("ImageDownloader", "Error downloading image from " + params[0]);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            // The bitmap is applied only if the task was not cancelled, the view still exists and
            // the download produced an image.
            if (!isCancelled() && imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
