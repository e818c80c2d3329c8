// Stand-in for Google Maps (com.google.android.gms.maps), written for this project: the Maps SDK
// is not served by the package registries this build uses. There are no map tiles: the view draws
// its markers as dots with their titles, placed by latitude and longitude inside its bounds.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * A view showing a map with markers.
 */
public class MapView extends View {

    private static final int PADDING = 48;

    private final GoogleMap mMap = new GoogleMap(this);
    private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        mDotPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(28);
    }

    /**
     * Hands the map to the callback on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here; the real getMapAsync must be called from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /**
     * These do nothing here; the real MapView needs each lifecycle call forwarded to it from its
     * host.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    void addMarker(Marker marker) {
        mMarkers.add(marker);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMarkers.isEmpty()) {
            return;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (Marker marker : mMarkers) {
            minLat = Math.min(minLat, marker.getPosition().latitude);
            maxLat = Math.max(maxLat, marker.getPosition().latitude);
            minLng = Math.min(minLng, marker.getPosition().longitude);
            maxLng = Math.max(maxLng, marker.getPosition().longitude);
        }
        float width = Math.max(1, getWidth() - 2 * PADDING);
        float height = Math.max(1, getHeight() - 2 * PADDING);
        for (Marker marker : mMarkers) {
            // a single position (or a line of them) sits in the middle of its flat axis
            float x = PADDING + (maxLng > minLng
                    ? (float) ((marker.getPosition().longitude - minLng) / (maxLng - minLng)) * width : width / 2);
            float y = PADDING + (maxLat > minLat
                    ? (float) ((maxLat - marker.getPosition().latitude) / (maxLat - minLat)) * height : height / 2);
            canvas.drawCircle(x, y, 12, mDotPaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 16, y + 10, mTextPaint);
            }
        }
    }
}
