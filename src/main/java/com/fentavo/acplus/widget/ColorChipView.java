/*
 * Paints its content area, the view's bounds less its padding, with one solid colour that setColor
 * stores in the paint. Each setColor call invalidates the view, so the next draw shows the new
 * colour.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A chip filled with one colour, given as a resolved ARGB value.
 */
public class ColorChipView extends View {

    /**
     * Until setColor is first called, the paint keeps its default colour, opaque black.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorChipView(Context context) {
        this(context, null);
    }

    public ColorChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom(), mPaint);
    }
}
