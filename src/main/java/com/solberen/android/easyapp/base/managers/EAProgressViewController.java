/*
 * Wraps one spinner ProgressDialog behind null-checked show, hide and dismiss calls. setText only
 * stores the message; show() applies it on every call, even when the dialog is already showing, so
 * a new text appears on the next show().
 */
package com.solberen.android.easyapp.base.managers;

import android.app.ProgressDialog;
import android.content.Context;

public class EAProgressViewController {

    private ProgressDialog progressDialog;
    private String defaultLoadingText;

    public EAProgressViewController(Context context){

        // With a null context no dialog is created; show(), hide() and dismissDialog() then do
        // nothing and isVisible() is false.
        if (context!=null)
            progressDialog = new ProgressDialog(context);

        defaultLoadingText = "Loading";
    }

    public void hide(){

        if (progressDialog != null && progressDialog.isShowing()){

            progressDialog.hide();
        }
    }

    public void show(){

        if (progressDialog != null) {

            progressDialog.setMessage(defaultLoadingText);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Taps outside the dialog do not cancel it.
            progressDialog.setCanceledOnTouchOutside(false);

            if (!progressDialog.isShowing()) {

                progressDialog.show();
            }
        }
    }

    public void setText(String customLoadingText) {

        defaultLoadingText = customLoadingText;
    }

    public boolean isVisible() {

        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Unlike hide(), this dismisses whether or not the dialog is showing.
     */
    public void dismissDialog() {

        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
