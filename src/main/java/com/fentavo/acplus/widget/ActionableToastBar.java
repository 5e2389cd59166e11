package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentavo.acplus.R;

/**
 * A bar at the bottom of a list that tells what just happened and offers one action, such as
 * undo. It starts hidden; show fades it in and hide fades it out.
 */
public class ActionableToastBar extends LinearLayout {

    private static final int ANIMATION_DURATION = 300;

    private final ImageView mDescriptionIcon;
    private final TextView mDescriptionText;
    private final TextView mActionButton;

    private ActionClickedListener mActionClickedListener;
    /**
     * Set as soon as hiding starts, so the many hide calls from list touches do nothing more.
     */
    private boolean mHidden = true;

    public ActionableToastBar(Context context) {
        this(context, null);
    }

    public ActionableToastBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundResource(R.color.black);
        }
        LayoutInflater.from(context).inflate(R.layout.actionable_toast_bar, this, true);
        mDescriptionIcon = (ImageView) findViewById(R.id.toast_description_icon);
        mDescriptionText = (TextView) findViewById(R.id.toast_description_text);
        mActionButton = (TextView) findViewById(R.id.toast_action);
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionClickedListener != null) {
                    mActionClickedListener.onActionClicked();
                }
                hide(true);
            }
        });
        setVisibility(GONE);
    }

    /**
     * @param descIconResId 0 shows no icon
     * @param replaceVisibleToast false keeps a bar that is already showing
     */
    public void show(ActionClickedListener listener, int descIconResId, CharSequence descText,
            boolean showActionIcon, int actionTextResId, boolean replaceVisibleToast) {
        if (!mHidden && !replaceVisibleToast) {
            return;
        }
        mHidden = false;
        mActionClickedListener = listener;

        mDescriptionIcon.setVisibility(descIconResId == 0 ? GONE : VISIBLE);
        if (descIconResId != 0) {
            mDescriptionIcon.setImageResource(descIconResId);
        }
        mDescriptionText.setText(descText);
        mActionButton.setText(actionTextResId);
        mActionButton.setCompoundDrawablesWithIntrinsicBounds(
                showActionIcon ? android.R.drawable.ic_menu_revert : 0, 0, 0, 0);

        animate().cancel();
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(ANIMATION_DURATION);
    }

    public void hide(boolean animate) {
        if (mHidden) {
            return;
        }
        mHidden = true;
        animate().cancel();
        if (animate) {
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            });
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * The event may come from another view, so the bar is hit-tested in screen coordinates.
     */
    public boolean isEventInToastBar(MotionEvent event) {
        if (!isShown()) {
            return false;
        }
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= xy[0] && x < xy[0] + getWidth() && y >= xy[1] && y < xy[1] + getHeight();
    }

    public interface ActionClickedListener {
        void onActionClicked();
    }
}
