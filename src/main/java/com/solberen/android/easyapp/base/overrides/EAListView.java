package com.solberen.android.easyapp.base.overrides;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list that grows to the height of all its rows, so that it can sit in a scrolling page; the
 * height is measured again whenever the number of rows differs from the one last measured.
 */
public class EAListView extends ListView {

    private int mOldCount = 0;

    public EAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setting a value different from the row count forces the height to be measured again on the
     * next draw.
     */
    public void setOldCount(int oldCount) {
        mOldCount = oldCount;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // This needs at least one laid-out row to take its height from. An empty list keeps its
        // current height.
        if (getCount() != mOldCount && getChildCount() > 0) {
            mOldCount = getCount();
            ViewGroup.LayoutParams params = getLayoutParams();
            // Every row is taken to be as tall as the first. For example, 5 rows of 48 px with 1
            // px dividers give 5 × (48 + 1) = 245 px.
            params.height = getCount() * (getChildAt(0).getHeight() + getDividerHeight());
            // setLayoutParams asks for a new layout. The count check above keeps the next draw
            // from repeating it.
            setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
