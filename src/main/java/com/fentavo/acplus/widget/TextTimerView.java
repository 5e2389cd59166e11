/*
 * Shows timer text that can act as a round virtual button. When registerVirtualButtonAction is
 * called, it picks either a touch listener that tests touches against a circle inscribed in the
 * view or, with accessibility on, a plain click listener. Press state recolors this text and an
 * optional description view from registerStopTextView, switching between a theme color and a fixed
 * gray. Touch handling only acts while setVirtualButtonEnabled(true) is in force.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeUtils;

public class TextTimerView extends TextView {
    private final AccessibilityManager mAccessibilityManager;
    private final int mNormalColor;
    private final int mPressedColor;

    private boolean mVirtualButtonEnabled = false;
    private TextView mDescriptionTextView;

    public TextTimerView(Context context) {
        this(context, null);
    }

    public TextTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAccessibilityManager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        final Resources resources = context.getResources();
        // The normal color comes from the current circle timer theme; the pressed color is fixed.
        mNormalColor = resources.getColor(ThemeUtils.getCurrentThemeFactory(context)
                .getCircleTimerTheme().getTextNormalColor());
        mPressedColor = resources.getColor(R.color.clock_gray);
    }

    /**
     * Enable/Disable the defined virtual button.
     */
    public void setVirtualButtonEnabled(boolean enable) {
        mVirtualButtonEnabled = enable;
    }

    private void virtualButtonPressed(boolean pressed) {
        setTextColor(pressed ? mPressedColor : mNormalColor);
        if (mDescriptionTextView != null) {
            mDescriptionTextView.setTextColor(pressed ? mPressedColor : mNormalColor);
        }
    }

    private boolean withinVirtualButtonBounds(float xCoord, float yCoord) {
        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;
        // The button is the circle inscribed in the view, centered on it with half the shorter
        // side as its radius. For a 200 by 100 view the center is (100, 50) and the radius is 50,
        // so a touch at (140, 50) is 40 away and inside, while (160, 50) is 60 away and outside.
        int radius = Math.min(getWidth(), getHeight()) / 2;
        double distance =
            Math.sqrt(Math.pow(centerX - xCoord, 2) + Math.pow(centerY - yCoord, 2));
        return distance < radius;
    }


    /**
     * This method registers virtualButtonRunnable action with the defined virtual button in the
     * view for touch or click interactions according to the current accessibility mode.
     *
     * @param virtualButtonRunnable The action Runnable to register with the defined virtual
     * button.
     */
    public void registerVirtualButtonAction(final Runnable virtualButtonRunnable) {
        // Accessibility is checked only here, so a later change in its state takes effect at the
        // next registration.
        if (!mAccessibilityManager.isEnabled()) {
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mVirtualButtonEnabled) {
                        final int action = event.getAction();
                        switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // A press outside the circle is not consumed, so the event goes on to
                            // default handling.
                            if (withinVirtualButtonBounds(event.getX(), event.getY())) {
                                virtualButtonPressed(true);
                                return true;
                            }
                            virtualButtonPressed(false);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            virtualButtonPressed(false);
                            return true;
                        // The action runs on release only if the finger is still inside the
                        // circle, so dragging out of it drops the tap.
                        case MotionEvent.ACTION_UP:
                            virtualButtonPressed(false);
                            if (withinVirtualButtonBounds(event.getX(), event.getY())) {
                                virtualButtonRunnable.run();
                            }
                            return true;
                        case MotionEvent.ACTION_OUTSIDE:
                            virtualButtonPressed(false);
                        default:
                            break;
                        }
                    }
                    // When the button is disabled or the event was not consumed above, returning
                    // false keeps the view's normal touch handling.
                    return false;
                }
            });
        } else {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    virtualButtonRunnable.run();
                }
            });
        }
    }
    
    public void registerStopTextView(TextView textView) {
        mDescriptionTextView = textView;
        mDescriptionTextView.setTextColor(mNormalColor);
    }
}
