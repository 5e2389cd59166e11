/*
 * Dismiss screen that makes the user shake the phone to stop the alarm, either a set number of
 * times or without pause for a set time, as the alarm settings choose. A WakeupShakeListener does
 * the counting. A ShakeDetector feeds it while the dismiss view shows, and the listener calls
 * stopShakeAndDismiss once the goal is met. In time mode mHandler ticks every 500 ms to refresh
 * the counter and notice when shaking has stopped, and leaving the dismiss view or destroying the
 * activity stops the detector and the ticks.
 */
package com.fentavo.acplus.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.ShakeDetector;

public class AlertWakeupShakeActivity extends AlertWakeupBaseActivity {
    /**
     * Used only as the what code of the 500 ms refresh message.
     */
    private static final int TIME = 15200;
    private TextView mWakeupInfo;
    private TextView mShakeInfo;
    /**
     * Set once the goal is met, so late shakes and ticks do nothing.
     */
    private boolean mIsDismissed;
    private ShakeDetector mShakeDetector;
    private int mThemeColor;
    private WakeupShakeListener mWakeupShakeListener;

    @Override
    protected int getLayoutId() {
        return R.layout.alarm_alert_wakeup_shake;
    }

    @Override
    protected void onDestroy() {
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
        mHandler.removeMessages(TIME);
        super.onDestroy();
    }

    @Override
    protected void updateWakeupLayout(ViewGroup wakeupLayout) {
        mIsDismissed = false;
        mThemeColor = getResources().getColor(mThemeFactory.getThemeColor());
        mWakeupInfo = (TextView) wakeupLayout.findViewById(R.id.wakeup_info);
        mWakeupInfo.setTextColor(mThemeColor);
        mShakeInfo = (TextView) wakeupLayout.findViewById(R.id.shake_info);
        mShakeInfo.setTextColor(mThemeColor);

        TextView title = (TextView) wakeupLayout.findViewById(R.id.shake_title);
        title.setTextColor(mThemeColor);
        ImageView icon = (ImageView) wakeupLayout.findViewById(R.id.shake_icon);
        icon.setImageDrawable(getResources().getDrawable(mThemeFactory.getActivityTheme().getResTheme().getShakeDrawableId()));

        Button back = (Button) wakeupLayout.findViewById(R.id.back_button);
        back.setTextColor(mThemeColor);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoButtonView(true);
            }
        });

        // alert type 12000 shakes for a time, any other for a count
        if (mAlarmSettings.alertType == 12000) {
            // alertTypeExt must parse as a number; in time mode the value is treated as
            // milliseconds.
            mWakeupShakeListener = new TimeShakeListener(this, Long.parseLong(mAlarmSettings.alertTypeExt));
        } else {
            mWakeupShakeListener = new CountShakeListener(this, Integer.parseInt(mAlarmSettings.alertTypeExt));
        }
        title.setText(mWakeupShakeListener.getShakeTitle());
        // Shows the starting progress, such as 0 / 20, before any shake.
        updateShakeInfo();
    }

    @Override
    protected void onShowButton() {
        // Shaking is only counted while the dismiss view shows.
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
        // Stops the refresh loop and runs one last check, which resets the time run if the last
        // shake was over a second ago and redraws the text.
        if (mWakeupShakeListener.needTimeSignal()) {
            mHandler.removeMessages(TIME);
            mWakeupShakeListener.timeChanged();
        }
    }

    @Override
    protected void onShowDismiss() {
        // Stops any earlier detector so only one feeds the listener.
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
        mShakeDetector = new ShakeDetector(this);
        mShakeDetector.setSensitivity(GeneralPreferences.getShakeSensitivity(this));
        mShakeDetector.start(mWakeupShakeListener);
        if (mWakeupShakeListener.needTimeSignal()) {
            mWakeupShakeListener.timeChanged();
            // Starts the 500 ms refresh loop; mHandler queues each following tick itself.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(TIME), 500);
        }
    }

    /**
     * Shake callbacks post their text update through runOnUiThread, so the update works even when
     * they are not called on the UI thread.
     */
    private void updateShakeInfoInUIThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateShakeInfo();
            }
        });
    }

    private void updateShakeInfo() {
        if (!mIsDismissed && mWakeupShakeListener != null) {
            mShakeInfo.setText(mWakeupShakeListener.getShakeInfo());
        }
    }

    /**
     * Counting strategy for one alert: it receives shakes, gives title and progress text, and says
     * whether it needs the periodic time signal.
     */
    private interface WakeupShakeListener extends ShakeDetector.ShakeListener {
        String getShakeInfo();
        String getShakeTitle();
        boolean needTimeSignal();
        void timeChanged();
    }

    /**
     * Marks the alert dismissed first, so shakes or ticks already queued are ignored, then stops
     * the ticks and the detector before dismissing.
     */
    private void stopShakeAndDismiss() {
        mIsDismissed = true;
        if (mWakeupShakeListener.needTimeSignal()) {
            mHandler.removeMessages(TIME);
        }
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
        dismiss();
    }

    /**
     * Counts shakes; the count is kept when the user goes back to the button view and returns.
     */
    private class CountShakeListener implements WakeupShakeListener {
        private int mShakeCount;
        private int mCurCount;
        private Context mContext;

        public CountShakeListener(Context context, int shakeCount) {
            mContext = context;
            mShakeCount = shakeCount;
            mCurCount = 0;
        }

        @Override
        public void onShake() {
            if (mIsDismissed) {
                return;
            }
            mCurCount++;
            // With a target of 20 the twentieth shake dismisses, and earlier ones show progress
            // such as 5 / 20.
            if (mCurCount >= mShakeCount) {
                stopShakeAndDismiss();
            } else {
                updateShakeInfoInUIThread();
            }
        }

        @Override
        public boolean needTimeSignal() {
            return false;
        }

        @Override
        public String getShakeInfo() {
            return mCurCount + " / " + mShakeCount;
        }

        @Override
        public String getShakeTitle() {
            return mContext.getString(R.string.label_shake_count);
        }

        @Override
        public void timeChanged() {
        }
    }

    /**
     * Requires unbroken shaking: a gap of a second or more between shakes restarts the time.
     */
    private class TimeShakeListener implements WakeupShakeListener {
        /**
         * Despite the name this holds milliseconds: it is compared with millisecond differences
         * and divided by 1000 for display.
         */
        private long mShakeSeconds;
        private long mLastShakeTime;
        private long mStartTime;
        private Context mContext;

        public TimeShakeListener(Context context, long shakeSeconds) {
            mContext = context;
            mShakeSeconds = shakeSeconds;
            mLastShakeTime = 0;
            mStartTime = 0;
        }

        @Override
        public void onShake() {
            if (mIsDismissed) {
                return;
            }
            long curTime = System.currentTimeMillis();
            // A gap of a second or more since the last shake clears mStartTime, so this shake
            // begins a new run. With 10000 ms and shakes every 200 ms from t0, the shake at
            // t0+10000 dismisses, while a 1.2 s pause at t0+5000 restarts the run from the next
            // shake.
            checkShakeTime(curTime);
            if (mStartTime == 0) {
                mStartTime = curTime;
            }
            if (curTime - mStartTime >= mShakeSeconds) { // dismiss
                stopShakeAndDismiss();
            } else { // update text view
                mLastShakeTime = curTime;
                updateShakeInfoInUIThread();
            }
        }

        /**
         * Synchronized because it is reached both from onShake and from the handler tick through
         * timeChanged.
         */
        public synchronized void checkShakeTime(long curTime) {
            if (curTime - mLastShakeTime >= 1000) {
                mStartTime = 0;
            }
        }

        @Override
        public boolean needTimeSignal() {
            return true;
        }

        @Override
        public String getShakeInfo() {
            long cur = 0;
            // Shows 0 while no run is in progress.
            if (mStartTime > 0) {
                cur = (System.currentTimeMillis() - mStartTime) / 1000;
            }
            String info = cur + " / " + (mShakeSeconds / 1000);
            return mContext.getString(R.string.summary_second_value, info);
        }

        @Override
        public String getShakeTitle() {
            return mContext.getString(R.string.label_shake_time);
        }

        @Override
        public void timeChanged() {
            if (mIsDismissed) {
                return;
            }
            // Ticks let the display drop back to 0 when shaking stops, even though no shake
            // arrives to reset it.
            checkShakeTime(System.currentTimeMillis());
            updateShakeInfo();
        }
    }

    /**
     * Each TIME message refreshes the listener and queues the next one 500 ms later; the loop runs
     * until removeMessages clears it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME:
                    if (mWakeupShakeListener != null) {
                        mWakeupShakeListener.timeChanged();
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIME), 500);
                    }
                    break;
            }
        }
    };
}
