package com.fentavo.acplus.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Lays out buttons and texts over a circle drawn by one of its children: the side buttons on the
 * lower arc, a text below the centre and an optional label near the top. The positions are set
 * through the children's margins, measured from the circle view.
 */
public class CircleButtonsLayout extends FrameLayout {

    private int mCircleViewId;
    private int mLeftButtonId;
    private int mRightButtonId;
    private int mCenterTextId;
    private int mLabelId;
    private int mLabelTextId;
    private float mLeftButtonPadding;
    private float mRightButtonPadding;

    public CircleButtonsLayout(Context context) {
        this(context, null);
    }

    public CircleButtonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param leftPadDimenId dimension by which the left button moves out from the circle
     * @param labelId 0 when there is no label
     */
    public void setCircleTimerViewIds(int circleViewId, int leftBtnId, int rightBtnId,
            int centerTextId, int leftPadDimenId, int rightPadDimenId, int labelId,
            int labelTextId) {
        mCircleViewId = circleViewId;
        mLeftButtonId = leftBtnId;
        mRightButtonId = rightBtnId;
        mCenterTextId = centerTextId;
        mLabelId = labelId;
        mLabelTextId = labelTextId;

        Resources res = getResources();
        mLeftButtonPadding = res.getDimension(leftPadDimenId);
        mRightButtonPadding = res.getDimension(rightPadDimenId);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass sizes the circle view; the second applies the margins taken from it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (remeasureViews()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean remeasureViews() {
        View circle = mCircleViewId == 0 ? null : findViewById(mCircleViewId);
        if (circle == null) {
            return false;
        }
        int frameWidth = circle.getMeasuredWidth();
        int frameHeight = circle.getMeasuredHeight();
        int diam = Math.min(frameWidth, frameHeight);
        // The space between the circle and the edges of the circle view.
        int sideOffset = (frameWidth - diam) / 2;
        int verticalOffset = (frameHeight - diam) / 2;

        // INVISIBLE buttons are placed too, so they keep their space.
        placeSideButton(findViewById(mLeftButtonId), Gravity.LEFT,
                (int) Math.max(0, sideOffset - mLeftButtonPadding), verticalOffset);
        placeSideButton(findViewById(mRightButtonId), Gravity.RIGHT,
                (int) Math.max(0, sideOffset - mRightButtonPadding), verticalOffset);
        View center = findViewById(mCenterTextId);
        if (center != null) {
            LayoutParams lp = (LayoutParams) center.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            lp.topMargin = diam / 4;
        }
        View label = mLabelId == 0 ? null : findViewById(mLabelId);
        if (label != null) {
            LayoutParams lp = (LayoutParams) label.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.topMargin = verticalOffset + diam / 6;
            // The label may be as wide as the circle's chord at its top edge.
            TextView labelText = (TextView) findViewById(mLabelTextId);
            if (labelText != null) {
                int r = diam / 2;
                int y = r - diam / 6;
                labelText.setMaxWidth((int) (2 * Math.sqrt((double) r * r - (double) y * y)));
            }
        }
        return true;
    }

    private static void placeSideButton(View button, int side, int sideMargin, int bottomMargin) {
        if (button != null) {
            LayoutParams lp = (LayoutParams) button.getLayoutParams();
            lp.gravity = Gravity.BOTTOM | side;
            lp.leftMargin = side == Gravity.LEFT ? sideMargin : 0;
            lp.rightMargin = side == Gravity.RIGHT ? sideMargin : 0;
            lp.bottomMargin = bottomMargin;
        }
    }
}
