package com.solberen.android.easyapp.base.fragments.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {

  private int old_count = 0;
  private ViewGroup.LayoutParams params;

  public ExpandedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The height is recomputed only when the item count changes, so a redraw with the same count
    // does not trigger another layout pass.
    if(getCount() != old_count)
    {
      old_count = getCount();
      params = getLayoutParams();
      /* if count is 0, there are no views */
      /* i.e. empty list view */
      View row = getChildAt(0);
      // A list laid out empty has height 0 and so no rows when its items come: the first row is
      // then measured from the adapter.
      if (old_count > 0 && row == null) {
        row = getAdapter().getView(0, null, this);
        row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      }
      params.height = getCount() * (old_count > 0 ? row.getMeasuredHeight() : 0);
      setLayoutParams(params);
    }
    // The new layout params take effect on a later layout pass, so this frame is still drawn at
    // the previous height.
    super.onDraw(canvas);
  }
}
