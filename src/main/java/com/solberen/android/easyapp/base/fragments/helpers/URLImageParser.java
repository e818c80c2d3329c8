package com.solberen.android.easyapp.base.fragments.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the images of HTML text shown in a TextView: each image starts empty, is downloaded in
 * the background, and the text view is redrawn with it once it has arrived.
 */
public class URLImageParser implements Html.ImageGetter {

    private final TextView mTextView;
    private final Context mContext;

    public URLImageParser(TextView textView, Context context) {
        mTextView = textView;
        mContext = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        URLDrawable drawable = new URLDrawable();
        // The download runs off the main thread, so getDrawable returns at once with a drawable
        // that draws nothing and has empty bounds.
        new ImageTask(drawable).execute(source);
        return drawable;
    }

    /** A drawable that shows the downloaded image once there is one. */
    private static class URLDrawable extends BitmapDrawable {
        private Drawable mDrawable;

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable != null) {
                // Draws nothing until the image has arrived.
                mDrawable.draw(canvas);
            }
        }
    }

    private class ImageTask extends AsyncTask<String, Void, Drawable> {
        private final URLDrawable mUrlDrawable;

        ImageTask(URLDrawable urlDrawable) {
            mUrlDrawable = urlDrawable;
        }

        @Override
        protected Drawable doInBackground(String... sources) {
            // The stream is closed in every case. Any failure gives null, and the image stays
            // empty.
            try (InputStream in = new URL(sources[0]).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result == null) {
                return;
            }
            result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
            // The text view makes room for an image by the placeholder's bounds, so they take the
            // image's size.
            mUrlDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
            mUrlDrawable.mDrawable = result;
            // setting the text again makes the text view lay out the image at its real size
            mTextView.setText(mTextView.getText());
        }
    }
}
