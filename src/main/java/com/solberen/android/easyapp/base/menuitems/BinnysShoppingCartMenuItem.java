/*
 * Builds an action-bar cart entry whose view is an inflated layout holding a cart image and a
 * quantity badge. The constructor adds the item to the given menu and keeps it in a field.
 * setQuantity later finds the badge inside that same action view, so it can only run after the
 * constructor has set the view.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

public class BinnysShoppingCartMenuItem {
    private static final String TITLE = "Cart";
    /**
     * Kept so setQuantity can reach the action view that the constructor attached to this item.
     */
    private MenuItem item;

    public static class BinnysShoppingCartMenuItemListener implements View.OnClickListener {

        public interface BinnysShoppingCartMenuItemClickHandler {
            public EAStore getStore();
        }

        public BinnysShoppingCartMenuItemListener(
                BinnysShoppingCartMenuItemClickHandler handler,
                Class cartFragment, EAUIFragment parent) {
        }

        @Override
        public void onClick(View v) {

        }
    }


    public BinnysShoppingCartMenuItem(int luminance, Context context,
                                           BinnysShoppingCartMenuItemListener clickHandler,
                                           Menu menu) {
        item = menu.add(Menu.NONE, 0, Menu.NONE, TITLE);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setActionView(R.layout.binnys_shopping_cart_menu_item);
        // The listener goes on the image inside the action view, not on the menu item, because an
        // item with a custom action view does not deliver taps to a menu item click listener.
        item.getActionView().findViewById(R.id.binnysCartImage).setOnClickListener(clickHandler);
    }

    public void setQuantity(int quantity) {
        RelativeLayout badgeLayout = (RelativeLayout) item.getActionView();
        TextView tv = (TextView) badgeLayout.findViewById(R.id.binnysQtyCircle);


        tv.setText(String.valueOf(quantity));

        // Zero hides the badge with INVISIBLE rather than GONE, so it keeps its space and the cart
        // image does not shift. For example, 3 shows "3" and 0 shows nothing.
        if (quantity == 0) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }


    }
}
