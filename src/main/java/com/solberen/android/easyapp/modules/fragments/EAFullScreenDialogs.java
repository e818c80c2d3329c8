package com.solberen.android.easyapp.modules.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

/**
 * What the full-screen dialog pages of this package share: a window filling the screen, and the
 * fake toolbar at the top of their layouts, coloured like the app's navigation bar.
 */
final class EAFullScreenDialogs {

    private EAFullScreenDialogs() {
    }

    /** A dialog without title filling the screen, on the given background, with the given window animation. */
    static Dialog create(Activity activity, int backgroundColor, int animationStyle) {
        // An empty root that fills the screen, so the dialog has full-size content before its
        // window is sized.
        RelativeLayout root = new RelativeLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(activity);
        // Android requires FEATURE_NO_TITLE to be requested before setContentView, or it throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            // Makes the window fill the screen instead of wrapping its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Takes effect when the window is shown, so it must be set before show().
            dialog.getWindow().getAttributes().windowAnimations = animationStyle;
        }
        return dialog;
    }

    /**
     * Styles the fake toolbar of view: the bar colour (a white bar gets a bottom border instead),
     * the title and its colour, the height of the activity's toolbar, and a white back arrow on
     * dark bars, a black one on light bars. The caller sets what the buttons do.
     */
    static void styleFakeToolbar(View view, Activity activity, int navbarTintColor, int fontColor, CharSequence title) {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);

        // Exact match only: pure opaque white gets a bottom border so the bar stays visible on a
        // white page; any other colour, even near-white, fills the bar.
        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(title);

        // The activity must contain a Toolbar with id toolbar. Before that toolbar is laid out its
        // height is 0, and the fake bar gets height 0 too.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbar.getHeight();
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        // A luminance of 130 or less counts as dark and gets the white arrow; anything brighter
        // gets the black arrow.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }
    }
}
