package com.fentavo.acplus.widget.swipeablelistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be slid sideways off the screen. A row slid past a quarter of the
 * list width is dismissed: it slides out, fades, stays translated and is reported through
 * OnItemSwipeListener. A shorter slide springs back.
 */
public class SwipeableListView extends ListView {

    private static final int ANIMATION_DURATION = 300;

    private boolean mEnableSwipe = false;
    private OnItemSwipeListener mOnItemSwipeListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The row under the finger since ACTION_DOWN, or null when that row cannot be swiped.
     */
    private View mSwipeView;
    private boolean mDragging = false;

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void enableSwipe(boolean enable) {
        mEnableSwipe = enable;
    }

    public void setOnItemSwipeListener(OnItemSwipeListener listener) {
        mOnItemSwipeListener = listener;
    }

    /**
     * Takes the gesture from the rows only once it is clearly sideways, so taps, long presses and
     * vertical scrolling stay with the rows and the list. The rows then get ACTION_CANCEL.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return startSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging && !startSwipe(ev)) {
            return super.onTouchEvent(ev);
        }
        float deltaX = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            mSwipeView.setTranslationX(deltaX);
            mSwipeView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / getWidth()));
            break;
        case MotionEvent.ACTION_UP:
            if (Math.abs(deltaX) > getWidth() / 4) {
                dismiss(mSwipeView, deltaX > 0);
            } else {
                mSwipeView.animate().translationX(0).alpha(1f).setDuration(ANIMATION_DURATION);
            }
            mDragging = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            mSwipeView.animate().translationX(0).alpha(1f).setDuration(ANIMATION_DURATION);
            mDragging = false;
            break;
        }
        return true;
    }

    /**
     * Follows the gesture until it turns into a swipe. Returns true once the list is dragging a
     * row.
     */
    private boolean startSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDragging = false;
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwipeView = mEnableSwipe && isEnabled() ? findSwipeableChild((int) mDownX, (int) mDownY) : null;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - mDownX);
            if (!mDragging && mSwipeView != null && dx > mTouchSlop
                    && dx > Math.abs(ev.getY() - mDownY)) {
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Ends the list's own press, long press and scroll tracking for this gesture.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            break;
        }
        return mDragging;
    }

    /**
     * Only adapter rows with a holder tag can be swiped; headers and footers cannot.
     */
    private View findSwipeableChild(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = getFirstVisiblePosition() + i;
                if (position >= getHeaderViewsCount()
                        && position < getCount() - getFooterViewsCount()
                        && child.getTag() != null) {
                    return child;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The row is left translated, so the adapters inflate a fresh row instead of reusing it.
     */
    private void dismiss(final View view, boolean toRight) {
        view.animate().translationX(toRight ? getWidth() : -getWidth()).alpha(0f)
                .setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnItemSwipeListener != null) {
                            mOnItemSwipeListener.onSwipe(view);
                        }
                    }
                });
    }

    public interface OnItemSwipeListener {
        void onSwipe(View view);
    }
}
