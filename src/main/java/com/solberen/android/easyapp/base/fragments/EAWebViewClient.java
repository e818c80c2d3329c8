/*
 * WebView client that shows a progress view while a page loads and hides it when loading finishes.
 * It reports each link the user follows to the activity's screen tracker. Dial, email and audio
 * links go to a chooser of outside apps, and PDF links open in an embedded viewer. It cancels
 * every SSL error after logging it.
 */
package com.solberen.android.easyapp.base.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;

public class EAWebViewClient extends WebViewClient {

    public AppCompatActivity mActivity;
    public EAProgressViewController mProgressViewController;
    public WebView mWebView;
    private String mFragmentHostPath = null;

    /**
     * The activity must also implement EABaseActivityInterface, since shouldOverrideUrlLoading
     * casts it to send tracking.
     */
    public EAWebViewClient(String fragmentHostPath, AppCompatActivity activity, EAProgressViewController progressViewController, WebView webView) {

        mActivity = activity;
        mProgressViewController = progressViewController;
        mWebView = webView;
        mFragmentHostPath = fragmentHostPath;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Paired with show in onPageStarted, so the progress view covers each load.
        mProgressViewController.hide();
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        mProgressViewController.show();

    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Defers to the default handling, so key events stay with the WebView.
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL is tracked as the host path plus the URL; returning false lets the WebView
        // load it normally.
        boolean intercepted = false;

        // Send analytics tracking:
        ((EABaseActivityInterface) mActivity).sendTrackerScreen(mFragmentHostPath + "/" + url);

        if (url.startsWith("tel:")) {


            // Calling a number.
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            // The chooser lets the user pick a dialer; ACTION_DIAL fills in the number without
            // placing the call.
            mActivity.startActivity(Intent.createChooser(intent, "Call"));

            intercepted = true;
        } else if (url.startsWith("mailto:")) {

            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mActivity.startActivity(Intent.createChooser(intent, "Send Email"));

            intercepted = true;
        } else if (url.endsWith(".pdf")) {

            // Open the PDF in the Google Docs viewer
            mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);

            // Returning true stops the WebView loading the raw PDF, because the viewer URL was
            // loaded in its place.
            intercepted = true;
        } else if (url.endsWith(".mp3")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Setting the audio MIME type lets the chooser offer players for the stream.
            intent.setDataAndType(Uri.parse(url), "audio/*");
            mActivity.startActivity(Intent.createChooser(intent, "Listen"));

            intercepted = true;
        }

        return intercepted;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors are only logged; the progress view is left to onPageFinished.
        Log.e("WebViewClient", "Description" + description);
        Log.e("WebViewClient", "Failing Url" + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Log the SSL error and cancel the load
        switch (error.getPrimaryError()) {
            // Each case, including default, calls cancel, so no load with a certificate error
            // continues; the cases differ only in the log tag.
            case SslError.SSL_UNTRUSTED: {
                Log.v("Certificate untrusted.", error.toString());
                handler.cancel();
                break;
            }
            case SslError.SSL_EXPIRED: {
                Log.v("Certificate expired.", error.toString());
                handler.cancel();
                break;
            }
            case SslError.SSL_IDMISMATCH: {
                Log.v("Certif. ID mismatched.", error.toString());
                handler.cancel();
                break;
            }
            case SslError.SSL_DATE_INVALID: {
                Log.v("Certif. date invalid.", error.toString());
                handler.cancel();
                break;
            }
            case SslError.SSL_INVALID: {
                Log.v("Certificate is invalid.", error.toString());
                handler.cancel();
                break;
            }
            default: {
                Log.v("SSLError", error.toString());
                handler.cancel();
                break;
            }
        }
    }

}
