package com.fentavo.acplus.widget.swipeablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The clickable body of a swipeable row. The list moves the row root around it, so this view
 * needs nothing beyond LinearLayout.
 */
public class SwipeLayout extends LinearLayout {

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
