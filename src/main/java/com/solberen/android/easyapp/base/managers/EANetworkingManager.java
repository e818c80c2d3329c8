package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.interfaces.EAWdgetDataJsonResponseCallback;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The HTTP client is static and shared by all instances, while each instance owns its own image
 * and JSON memory caches.
 */
public class EANetworkingManager {

    private static AsyncHttpClient sClient = new AsyncHttpClient();

    private LruCache<String, Bitmap> mImageMemoryCache;
    private LruCache<String, String> mJSONMemoryCache;

    public EANetworkingManager(Context context) {

        // Get the maximum memory of this VM in kilobytes
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the storage for the image cache
        final int cacheSize = maxMemory / 8;

        // Each image counts its size in kilobytes against the limit
        mImageMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        // Use 1/16th of our storage for the JSON cache, it should be much less in bytes
        mJSONMemoryCache = new LruCache<String, String>(cacheSize/2);
    }

    /**
     * Retrieves the current image memory cache for this application
     * @return The LRUCache for the memory space allocated for this module
     */
    public LruCache<String, Bitmap> getImageMemoryCache() {

        return mImageMemoryCache;
    }

    /**
     * Retrieves the current JSON data memory cache for this application
     * @return The LRUCache for the memory space allocated for this module
     */
    public LruCache<String, String> getJSONMemoryCache() {

        return mJSONMemoryCache;
    }

    /**
     * Creates a key for a given Image URL
     * @param requestUrl The module data request URL
     * @return A String key of at most 62 alphanumeric characters, or null for an empty URL
     */
    public static String getImageKey(String requestUrl) {

        String keyName = null;

        if (requestUrl != null && requestUrl.length() > 0) {

            // reduce key to alpha numeric and max 62 characters
            keyName = requestUrl.toLowerCase(Locale.US).replaceAll("[^A-Za-z0-9]", "");

            // Only the last 62 characters are kept because the end of a URL usually holds the
            // distinguishing file name; two URLs that differ only earlier can therefore share a
            // key.
            if (keyName.length() > 62) {

                keyName = keyName.substring(keyName.length() - 62);
            }
        }

        return keyName;
    }

    /**
     * Submits a request from a url to the server to be handled by the interface callback provided
     * @param callback The callback to handle the results from the request
     * @param requestUrl The url to request the Post Data from
     */
    public static void submitRequest(final EANetworkingManagerPostCallback callback, String requestUrl) {

        // The assert is skipped unless assertions are enabled at runtime, so a null URL reaches
        // the client.
        assert requestUrl != null;

        // With no callback the request is never sent.
        if (callback != null) {

            sClient.get(requestUrl, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    if (callback != null) {
                        // instantly return post response as string in callback
                        callback.receivedPostResponseAsString(new String(response));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                    // On failure the callback is not invoked; only the response body is logged.
                    if (response != null) {
                        Log.d("EA_LOGGING", new String(response));
                    }
                }
            });
        }
    }

    public void clearMemoryCaches(Context context) {

        mImageMemoryCache.evictAll();
        mJSONMemoryCache.evictAll();

        Log.d("EA_LOGGING", "Cleared memory caches");
    }

    public String getJSONKey(String requestUrl) {

        String key = null;

        // if we have a valid request URL, create a key from that
        if (requestUrl != null && requestUrl.length() > 0) {

            // The key starts one character after the last "module", so "a/module7" gives "odule7".
            // If "module" is absent, lastIndexOf returns -1 and the key is the whole URL.
            key = requestUrl.substring(requestUrl.lastIndexOf("module")+1);
        }

        return key;
    }

    /**
     * Requests and downloads data from an online source in a background thread.
     * @param context The activity context
     * @param requestUrl The data source URL
     * @param imageView The image view that will display the downloaded content
     * @param cachingEnabled Turns any caching on or off for the request
     */
    public void requestDataAsImage(Context context, String requestUrl, ImageView imageView, boolean cachingEnabled) {

        // MIDDLE means the image is used without rounded corners.
        requestDataAsImage(context, requestUrl, imageView, cachingEnabled, RoundedImageView.RowPosition.MIDDLE);
    }

    /**
     * Requests and downloads data from an online source in a background thread.
     * @param context The activity context
     * @param requestUrl The data source URL
     * @param imageView The image view that will display the downloaded content
     * @param cachingEnabled Turns any caching on or off for the request
     * @param rowCorner Determines if the image will have a rounder corner according the the position of the current row in the list view
     */
    public void requestDataAsImage(Context context, String requestUrl, ImageView imageView, boolean cachingEnabled, RoundedImageView.RowPosition rowCorner) {

        // need to be extremely careful when using Application context, use Activity instead
        if (context instanceof EABaseApplication) {

            throw new RuntimeException("Should not use Application Context");
        }

        // Bitmaps are wrapped in a WeakReference, so a recycled or cleared bitmap is detected and
        // downloaded again instead of being shown.
        WeakReference<Bitmap> imageBitmap;

        String key = getImageKey(requestUrl);

        // if caching is enabled and the cache returned something not-null, remove image from weak reference into
        // imageBitmap, if it has been garbage collected, then ignore this condition and download it again
        if (cachingEnabled && key != null && (imageBitmap = new WeakReference<Bitmap>(mImageMemoryCache.get(key))) != null &&
                imageBitmap.get() != null && !imageBitmap.get().isRecycled()) {

            Log.d("EA_LOGGING", "Pulled image from memory cache: "+ requestUrl);

            // A rounded copy is made on every call, so the cached bitmap stays square and can be
            // reused for any row position.
            if(rowCorner != RoundedImageView.RowPosition.MIDDLE)
            {
                Bitmap roundedCorner = RoundedImageView.getRoundedCornerBitmap(context, imageBitmap.get(),rowCorner);
                imageBitmap = new WeakReference<Bitmap>(roundedCorner);
            }

            // ignore exception if we cannot set bitmap
            try {

                imageView.setImageBitmap(imageBitmap.get());

            } catch (RuntimeException e) { }

            return;
        }

        // has internet connectivity? proceed
        if (EAUtils.deviceHasInternetConnection(context)) {

            // private class to handle background thread download
            ImageDownloader imageDL = new ImageDownloader();
            Log.d("EA_LOGGING", "Downloaded new image from " + requestUrl);
            imageDL.download(context, key, requestUrl, imageView, rowCorner, this);
        }
    }

    /**
     * Downloads data asynchronously (asyncHTTP) as a JSON body string that can be then parsed into a widget data object
     * @param context The activity context
     * @param requestUrl The URL from which to make the data request
     * @param moduleDataObjectName The class name of the widget data class to parse the response into
     * @param jsonCallback A callback that will return the parsed result
     * @param cachingEnabled Turns reading from the memory cache on or off for the request
     * @param fragmentIsVisible Determines if the fragment is visible on the screen
     */
    public void requestDataAsString(final Context context, String requestUrl, final String moduleDataObjectName, final EAWdgetDataJsonResponseCallback jsonCallback, boolean cachingEnabled, final boolean fragmentIsVisible) {

        // need to be extremely careful when using Application context, use Activity instead
        if (context instanceof EABaseApplication) {

            // Here the Application-context check throws IllegalArgumentException, while the image
            // path throws RuntimeException.
            throw new IllegalArgumentException("Should not use Application Context");
        }

        final String key = getJSONKey(requestUrl);
        String cachedJson;

        // if caching is enabled and there's a key
        if (cachingEnabled && key != null) {

            // if cache returned something not-null, parse the cached JSON
            if ((cachedJson = mJSONMemoryCache.get(key)) != null) {

                Log.d("EA_LOGGING", "Pulled JSON from cache " + requestUrl);

                // run the async object mapper task
                new JsonResponseHandler(moduleDataObjectName, jsonCallback).execute(cachedJson);

                return;
            }
        }

        // has internet connectivity? proceed
        if (EAUtils.deviceHasInternetConnection(context)) {

            Log.d("EA_LOGGING", "Made download request for JSON from " + requestUrl);

            sClient.get(requestUrl, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // An empty or null body is ignored silently, and the callback is never called.
                    if (response != null && response.length > 0) {

                        if (key != null && response != null) {
                            // The raw JSON is cached before parsing, so a body that later fails to
                            // map is still served from the cache on the next request.
                            mJSONMemoryCache.put(key, new String(response));
                            JsonResponseHandler responseHandlerTask = new JsonResponseHandler(moduleDataObjectName, jsonCallback);
                            // Only this path sets the context, so the onPreExecute check never
                            // sees one on the cache-hit path.
                            responseHandlerTask.context = context;
                            responseHandlerTask.execute(new String(response));
                        }
                        else {
                            Toast.makeText(context, "Error retrieving data, please retry.", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    if (errorResponse != null) {
                        Log.d("EA_LOGGING", new String(errorResponse));
                    }
                }
            });

        } else {

            // Without connectivity the callback is not called either; only a toast is shown.
            Toast.makeText(context, "Remote data not available due to internet connectivity issues", Toast.LENGTH_LONG).show();
        }
    }

    class JsonResponseHandler extends AsyncTask<String, Void, EAWidget> {

        private String modelObjectName;
        private Context context;
        private EAWdgetDataJsonResponseCallback callback;

        public JsonResponseHandler(String modelObjectName, EAWdgetDataJsonResponseCallback callback) {

            this.modelObjectName = modelObjectName;
            this.callback = callback;
        }

        /**
         * Maps the JSON string into an instance of the named widget class
         */
        @Override
        protected EAWidget doInBackground(String... params) {

            // A null or empty string skips parsing, and the callback receives null.
            if (params[0] != null && params[0].length() > 0) {

                // tell mapper to ignore extra response fields
                ObjectMapper objectMapper = new ObjectMapper();
                // Unknown JSON fields are ignored, so extra server fields do not break mapping.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                try {

                    // representation object mapped from json string response
                    EAWidget result = (EAWidget) objectMapper.readValue(params[0], Class.forName(modelObjectName));

                    // update module data per specific rules defined for each module
                    result.updateData();

                    return result;

                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Any parse, mapping or class-loading failure ends up here, so dataReceived gets null.
            return null;
        }

        @Override
        protected void onPostExecute(EAWidget result) {

            // Runs on the UI thread, and callback must not be null.
            callback.dataReceived(result);
        }

        @Override
        protected void onPreExecute() {

            if (context instanceof EABaseApplication) {

                throw new RuntimeException("Should not use base application context.");
            }
        }
    }
}
