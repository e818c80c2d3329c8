/*
 * Builds an action-bar cart entry that uses a custom layout holding a cart image and a quantity
 * badge. The constructor picks the cart image from the background's luminance. It keeps the added
 * item so setQuantity can later update the badge inside the same action view.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

public class EANativeCartMenuItem {
    private static final String TITLE = "Cart";
    /**
     * Set in the constructor and read by setQuantity to find the badge.
     */
    private MenuItem item;

    public static class EANativeCartMenuItemListener implements View.OnClickListener {

        public interface EANativeCartMenuItemClickHandler {
            public EAStore getStore();
        }


        public EANativeCartMenuItemListener(
                EANativeCartMenuItemClickHandler handler,
                Class cartFragment, EAUIFragment parent) {
        }

        @Override
        public void onClick(View v) {

        }
    }


    public EANativeCartMenuItem(int backgroundColor, Context context,
                                    EANativeCartMenuItemListener clickHandler,
                                    Menu menu) {
        item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, TITLE);
        // The icon is chosen for the background color, but once an action view is set the action
        // bar draws that view instead of the icon.
        item.setIcon(new EAOptionsMenuItemIcon(context, R.drawable.icon_shoppingcart_dark,
                R.drawable.icon_shoppingcart_light).getIconAgainstIcon(backgroundColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item.setActionView(R.layout.shopping_cart_menu_item);
        // Swap the cart image depending on the background luminance
        if (EAUtils.calculateLuminanceOfAColor(backgroundColor) <= 130.0) {
        // Runs only when the luminance is 130 or below. For example, a color computing to 120
        // swaps in the dark drawable, while one at 200 keeps the layout's own image.
        RelativeLayout badgeLayout = (RelativeLayout) item.getActionView();
        ImageView iv = (ImageView) badgeLayout.findViewById(R.id.nativeCartImage);
        iv.setImageResource(R.drawable.icon_shoppingcart_dark);
        }
        // Taps are caught on the image, because an item with a custom action view does not trigger
        // a menu item click listener.
        item.getActionView().findViewById(R.id.nativeCartImage).setOnClickListener(clickHandler);
    }

    public void setQuantity(int quantity) {
        RelativeLayout badgeLayout = (RelativeLayout) item.getActionView();
        TextView tv = (TextView) badgeLayout.findViewById(R.id.qtyCircle);


        tv.setText(String.valueOf(quantity));

        // Zero hides the badge with INVISIBLE, which keeps its layout space. Any other value,
        // including a negative one, is shown as text.
        if (quantity == 0) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }


    }
}
