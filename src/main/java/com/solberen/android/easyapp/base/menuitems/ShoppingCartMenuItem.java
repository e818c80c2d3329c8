/*
 * Adds a Cart action that opens a cart fragment for a URL supplied by a handler. The constructor
 * adds the item only when getCartUrl returns non-null; otherwise getItem returns null. On click,
 * the listener writes the URL, the order tracking processors, the store and an optional script
 * format into the parent fragment's own arguments. It then asks the hosting activity, cast to
 * EABaseActivityInterface, to load the cart fragment class. An empty URL passes the constructor's
 * check but is caught at click time, where a toast is shown instead.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.helpers.EAOrderTrackingProcessors;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

public class ShoppingCartMenuItem extends EAOptionsMenuBaseItem {
    private static final String TITLE = "Cart";
    private static final String ERROR_MSG = "Error: Cart URL could not be resolved.";
    /**
     * Public key for the script format, so the cart fragment can read it back from its arguments.
     */
    public static final String PARCEL_JAVASCRIPT_FORMAT = "mJavaScriptFormat";
    private MenuItem item;

    public static class ShoppingCartMenuItemListener implements MenuItem.OnMenuItemClickListener {

        public interface ShoppingCartMenuItemClickHandler {
            public String getCartUrl();
            
            public EAStore getStore();
            
            /* Returns processors required to track orders */
            public EAOrderTrackingProcessors getOrderTrackingProcessors();
            
            public String getJavaScriptFormat();
        }


        public ShoppingCartMenuItemListener(ShoppingCartMenuItemClickHandler handler,
                Class cartFragment, String cartArgsName, EAUIFragment parent) {
            mHandler = handler;
            mCartArgsName = cartArgsName;
            mCartFragment = cartFragment;
            mParent = parent;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mHandler.getCartUrl() != null && mHandler.getCartUrl().length() != 0) {
                // The parent's own arguments Bundle is changed in place, so the parent must have
                // been given arguments, and these keys stay in it after the cart opens.
                Bundle args = mParent.getArguments();
                args.putString(mCartArgsName, mHandler.getCartUrl());
                // Appends to the existing path: a parent at "/Home" gives "/Home/Cart". Because
                // the same Bundle is reused, each later click appends "/Cart" again.
                args.putString("fragmentPath", args.getString("fragmentPath")
                        + "/Cart");
                args.putParcelable("EAOrderTrackingProcessors",
                        mHandler.getOrderTrackingProcessors());
                args.putParcelable("storeApiStuff", mHandler.getStore());
                // The key is written only when a format exists, so the cart fragment must cope
                // with it being absent.
                if(mHandler.getJavaScriptFormat() != null) {
                    args.putString(PARCEL_JAVASCRIPT_FORMAT, mHandler.getJavaScriptFormat());
                }
                // The cast and the load sit inside the try, so a failure is logged and the click
                // is still reported as handled.
                try {
                    ((EABaseActivityInterface) mParent.getActivity()).loadFragment(mParent,
                            mCartFragment.getName(), null, args, 0, 0, true);
                } catch (Exception e) {
                    Log.e("EA_LOGGING", "Could not create Cart Fragment with class path"
                            + args.getString("fragmentPath") + "/MapView");
                }
            } else {
                // Reached when the URL is null or empty; no fragment is loaded.
                Toast.makeText(mParent.getActivity(), ERROR_MSG, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        private ShoppingCartMenuItemClickHandler mHandler;
        private String mCartArgsName;
        private Class mCartFragment;
        private EAUIFragment mParent;
    }


    public ShoppingCartMenuItem(int backgroundColor, Context context,
                                    ShoppingCartMenuItemListener clickHandler,
                                    Menu menu) {
        // Only null is checked here. An empty URL still adds the item and is handled by the toast
        // on click.
        if (clickHandler.mHandler.getCartUrl() != null) {
            item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, TITLE);
            item.setIcon(new EAOptionsMenuItemIcon(context, R.drawable.icon_shoppingcart_dark,
                    R.drawable.icon_shoppingcart_light).getIconAgainstIcon(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(clickHandler);
        }
    }

    /**
     * Returns null when the constructor did not add the item because the cart URL was null.
     */
    public MenuItem getItem() {
        return item;
    }
}
