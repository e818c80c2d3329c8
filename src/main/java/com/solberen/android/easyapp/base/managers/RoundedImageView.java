package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rounds the corners of a row's image that lie on the outside of a grouped list: the top
 * corners for the first row, the bottom ones for the last, all four for a single row.
 */
public class RoundedImageView {

    public enum RowPosition {TOP, MIDDLE, BOTTOM, ONLY}

    private static final float CORNER_RADIUS_DP = 8f;

    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, RowPosition position) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The radius is in pixels: 8 dp at density 2.0 gives 16 px.
        float radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, width, height);

        // This first draws the opaque mask: a rectangle with all four corners rounded.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // square off the corners that are not on the outside of the group
        if (position == RowPosition.TOP || position == RowPosition.MIDDLE) {
            // Filling the lower half squares the bottom corners, leaving only the top ones round.
            canvas.drawRect(0, height / 2f, width, height, paint);
        }
        if (position == RowPosition.BOTTOM || position == RowPosition.MIDDLE) {
            canvas.drawRect(0, 0, width, height / 2f, paint);
        }

        // The transfer mode is set only after the mask is drawn. SRC_IN then keeps the bitmap's
        // pixels only where the mask is opaque, which cuts the rounded corners out.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
