/*
 * Runs the wake-up alert screen, which swaps between a button view and a dismiss view that a
 * subclass fills in. Pressing stop moves to the dismiss view and mutes the alarm by broadcast for
 * MUTE_SEC seconds. The mute button counts down once a second through mHandler. Going back to the
 * button view, or the countdown running out, broadcasts a replay. Which view is showing is saved
 * in the instance state and restored in updateLayout, and subclasses give the layout, fill the
 * wake-up view and react to each switch through onShowButton and onShowDismiss.
 */
package com.fentavo.acplus.alarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;

public abstract class AlertWakeupBaseActivity extends AlertButtonActivity {
    /**
     * Used only as the what code of mHandler's tick message, not as a duration.
     */
    private static final int MUTE_TIME = 15100;
    /**
     * Length of a mute in seconds, and the number shown on the mute button before a countdown
     * starts.
     */
    private static final int MUTE_SEC = 30;
    /**
     * Bundle key for isDismissLayout, written in onSaveInstanceState and read back in
     * updateLayout.
     */
    public static final String CURRENT_LAYOUT = "current_layout";

    private View mButtonLayout;
    private ViewGroup mWakeupLayout;
    private Button mMuteButton;
    /**
     * True while the dismiss view is showing; it decides which view updateLayout restores and
     * whether pause and resume send volume broadcasts.
     */
    private boolean isDismissLayout;
    /**
     * Wall-clock start of the running mute in milliseconds; 0 means no mute is counting down.
     */
    private long mMuteStartTime;
    protected ThemeFactory mThemeFactory;

    @Override
    protected void onResume() {
        super.onResume();
        // Stays muted across pause and resume while the mute countdown runs on the dismiss view.
        // onPause replays the alarm so it can be heard while this activity is in the background.
        if (isDismissLayout && mMuteStartTime > 0) {
            sendVolumeBroadcast("com.fentavo.acplus.ALARM_VOLUME_MUTE");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isDismissLayout) {
            sendVolumeBroadcast("com.fentavo.acplus.ALARM_VOLUME_REPLAY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CURRENT_LAYOUT, isDismissLayout);
    }

    @Override
    protected boolean supportOtherDismiss() {
        return false;
    }

    @Override
    protected boolean supportRotateView() {
        return false;
    }

    @Override
    protected void updateLayout(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only the view choice is restored; mMuteStartTime is 0 in a new instance, so
            // restoring the dismiss view begins a fresh 30 second mute.
            isDismissLayout = savedInstanceState.getBoolean(CURRENT_LAYOUT);
        }
        mThemeFactory = ThemeUtils.getCurrentThemeFactory(this);

        View baseLayout = LayoutInflater.from(this).inflate(getLayoutId(), null);
        // Hides the status bar and dims the system bars so the alert fills the screen.
        baseLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(baseLayout);

        int backgroundColor = getResources().getColor(mThemeFactory.getActivityTheme().getFullScreenBackgroundColorId());
        mWakeupLayout = (ViewGroup) baseLayout.findViewById(R.id.wakeup_layout);
        mButtonLayout = baseLayout.findViewById(R.id.button_layout);
        mWakeupLayout.setBackgroundColor(backgroundColor);
        mButtonLayout.setBackgroundColor(backgroundColor);

        mMuteButton = (Button) baseLayout.findViewById(R.id.mute_button);
        mMuteButton.setText(getString(R.string.label_mute, String.valueOf(MUTE_SEC)));
        mMuteButton.setBackgroundResource(mThemeFactory.getActivityTheme().getResTheme().getRectSolidButtonBackgroundResId());

        // Both views are filled before either is chosen, because gotoDismissView and
        // gotoButtonView call the subclass hooks, which may rely on the wake-up view being set up.
        updateButtonView(mButtonLayout);
        updateWakeupLayout(mWakeupLayout);

        // No animation here, since the views are being shown for the first time.
        if (isDismissLayout) {
            gotoDismissView(false);
        } else {
            gotoButtonView(false);
        }

        mMuteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mute();
            }
        });
    }

    @Override
    protected void pressStopButton() {
        // The stop button does not end the alarm here; it opens the dismiss view, which mutes the
        // sound while the dismiss task is done.
        gotoDismissView(true);
    }

    protected abstract int getLayoutId();

    protected abstract void updateWakeupLayout(ViewGroup wakeupLayout);

    protected abstract void onShowButton();

    protected abstract void onShowDismiss();

    protected void gotoDismissView(boolean animation) {
        // Hides the button view by shrinking it horizontally over 125 ms, then, when that ends,
        // grows the wake-up view from zero width over 225 ms.
        if (animation) {
            ObjectAnimator animatorHide = ObjectAnimator.ofFloat(mButtonLayout, View.SCALE_X, 1.0f, 0.0f);
            animatorHide.setInterpolator(new AccelerateInterpolator());
            animatorHide.setDuration(125);
            animatorHide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mButtonLayout.setVisibility(View.GONE);
                    mWakeupLayout.setScaleX(0.0f);
                    mWakeupLayout.setVisibility(View.VISIBLE);
                    ObjectAnimator animatorShow = ObjectAnimator.ofFloat(mWakeupLayout, View.SCALE_X, 0.0f, 1.0f);
                    animatorShow.setInterpolator(new DecelerateInterpolator());
                    animatorShow.setDuration(225);
                    animatorShow.start();
                }
            });
            animatorHide.start();
        } else {
            mWakeupLayout.setVisibility(View.VISIBLE);
            mWakeupLayout.setScaleX(1.0f);
            mButtonLayout.setVisibility(View.GONE);
        }
        // State, mute and hook run at once, without waiting for the animation to finish.
        isDismissLayout = true;
        mute();
        onShowDismiss();
    }

    protected void gotoButtonView(boolean animation) {
        if (animation) {
            ObjectAnimator animatorHide = ObjectAnimator.ofFloat(mWakeupLayout, View.SCALE_X, 1.0f, 0.0f);
            animatorHide.setInterpolator(new AccelerateInterpolator());
            animatorHide.setDuration(125);
            animatorHide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mWakeupLayout.setVisibility(View.GONE);
                    mButtonLayout.setScaleX(0.0f);
                    mButtonLayout.setVisibility(View.VISIBLE);
                    ObjectAnimator animatorShow = ObjectAnimator.ofFloat(mButtonLayout, View.SCALE_X, 0.0f, 1.0f);
                    animatorShow.setInterpolator(new DecelerateInterpolator());
                    animatorShow.setDuration(225);
                    animatorShow.start();
                }
            });
            animatorHide.start();
        } else {
            mButtonLayout.setVisibility(View.VISIBLE);
            mButtonLayout.setScaleX(1.0f);
            mWakeupLayout.setVisibility(View.GONE);
        }
        isDismissLayout = false;
        // Going back ends any mute, so the alarm is heard again and the mute button is enabled.
        replay();
        onShowButton();
    }

    private void sendVolumeBroadcast(String action) {
        Intent broadcast = new Intent(action);
        // Tags the broadcast with the id of mInstance, the alarm instance on screen.
        broadcast.putExtra("com.fentavo.acplus.ALARM_VOLUME_EXTRA", mInstance.id);
        sendBroadcast(broadcast);
    }

    private void mute() {
        sendVolumeBroadcast("com.fentavo.acplus.ALARM_VOLUME_MUTE");
        // Stays disabled until replay, so the button can't restart a running mute.
        mMuteButton.setEnabled(false);
        // Only the first call starts the clock; a later call while muted keeps the same end time.
        if (mMuteStartTime == 0) {
            mMuteStartTime = System.currentTimeMillis();
        }
        adjustMuteTime();
    }

    private void replay() {
        sendVolumeBroadcast("com.fentavo.acplus.ALARM_VOLUME_REPLAY");
        mMuteButton.setEnabled(true);
        // Drops any pending tick so the countdown stops updating the button.
        mHandler.removeMessages(MUTE_TIME);
        // Resets the label to the full count only if a countdown had changed it.
        if (mMuteStartTime > 0) {
            mMuteButton.setText(getString(R.string.label_mute, String.valueOf(MUTE_SEC)));
        }
        mMuteStartTime = 0;
    }

    /**
     * Updates the countdown label and schedules the next tick for the next whole second after
     * mMuteStartTime. For example, if the mute started at T and this runs at T+2300, secs is 2,
     * the next tick is at T+3000 (700 ms away) and the button shows 28. Once 30 seconds have
     * passed it replays instead.
     */
    private void adjustMuteTime() {
        long curTime = System.currentTimeMillis();
        long secs = (curTime - mMuteStartTime) / 1000;
        if (secs >= MUTE_SEC) {
            replay();
        } else {
            long updateTime = mMuteStartTime + (secs + 1) * 1000;
            long delay = updateTime - curTime;
            if (delay < 0) {
                delay = 0;
            }
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MUTE_TIME), delay);
            secs = MUTE_SEC - secs;
            String text = String.valueOf(secs);
            // Pads one-digit counts with a space so the label keeps its width, so 5 shows as ' 5'.
            if (secs < 10) {
                text = " " + text;
            }
            mMuteButton.setText(getString(R.string.label_mute, text));
        }
    }

    /**
     * Each MUTE_TIME message recomputes the countdown, which queues the next one until replay
     * removes them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MUTE_TIME:
                    adjustMuteTime();
                    break;
            }
        }
    };
}
