/*
 * Each download call starts its own DownloadTask, which fetches and decodes the URL off the main
 * thread and then, back on the main thread, caches the bitmap under cacheKey and hands it to the
 * view. The view is held only weakly, so a screen that has closed gets nothing. The row position
 * decides which corners are rounded before the image is shown.
 */
package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.solberen.android.easyapp.EAConstants;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Downloads an image in the background, keeps it in the networking manager's image cache and
 * shows it, with the row's rounded corners, in the image view if that is still on screen.
 */
public class ImageDownloader {

    public void download(Context context, String cacheKey, String url, ImageView imageView,
                         RoundedImageView.RowPosition rowPosition, EANetworkingManager networkingManager) {
        // The URL goes to the task as its only argument and is read back as urls[0].
        new DownloadTask(context, cacheKey, imageView, rowPosition, networkingManager).execute(url);
    }

    private static class DownloadTask extends AsyncTask<String, Void, Bitmap> {

        private final Context mContext;
        private final String mCacheKey;
        /**
         * A weak reference keeps a pending download from holding a closed screen's view in memory;
         * get() then returns null and the bitmap is only cached.
         */
        private final WeakReference<ImageView> mImageView;
        private final RoundedImageView.RowPosition mRowPosition;
        private final EANetworkingManager mNetworkingManager;

        DownloadTask(Context context, String cacheKey, ImageView imageView,
                     RoundedImageView.RowPosition rowPosition, EANetworkingManager networkingManager) {
            mContext = context;
            mCacheKey = cacheKey;
            mImageView = new WeakReference<>(imageView);
            mRowPosition = rowPosition;
            mNetworkingManager = networkingManager;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream()) {
                // decodeStream gives null for data it cannot decode, so a bad image ends up in the
                // same place as a failed download.
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.d(EAConstants.EA_LOG_TAG, "Image download failed: " + urls[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On failure nothing is cached and the view keeps whatever it showed before.
            if (bitmap == null) {
                return;
            }
            if (mCacheKey != null) {
                // The cache keeps the unrounded bitmap, so one cached image can later be shown at
                // any row position; rounding happens at each display.
                mNetworkingManager.getImageMemoryCache().put(mCacheKey, bitmap);
            }
            ImageView imageView = mImageView.get();
            if (imageView != null) {
                // MIDDLE is skipped because getRoundedCornerBitmap squares off both halves for it,
                // which would just copy the image unchanged.
                if (mRowPosition != RoundedImageView.RowPosition.MIDDLE) {
                    bitmap = RoundedImageView.getRoundedCornerBitmap(mContext, bitmap, mRowPosition);
                }
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
