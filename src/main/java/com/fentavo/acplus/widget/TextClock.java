/*
 * Keeps a TextTime showing the current hour and minute by listening for the minute tick, time
 * change and time zone change broadcasts. The receiver is registered on attach, or on
 * setAlive(true) when already attached, and unregistered on detach or setAlive(false). Each
 * broadcast, attach and revival reads the clock again and passes hour of day and minute to
 * setTime.
 */
package com.fentavo.acplus.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * A TextTime that follows the current time while it is alive. Once setAlive(false) is called it
 * stops, and shows only what setTime gives it.
 */
public class TextClock extends TextTime {

    private boolean mAlive = true;
    /**
     * Keeps registering and unregistering paired, since attach and setAlive can both register;
     * Context.unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean mRegistered = false;

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public TextClock(Context context) {
        this(context, null);
    }

    public TextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateTime();
    }

    public void setAlive(boolean alive) {
        mAlive = alive;
        if (alive) {
            // A detached clock registers nothing here; onAttachedToWindow registers it later,
            // since mAlive is now true.
            if (isAttachedToWindow()) {
                registerReceiver();
            }
            updateTime();
        } else {
            unregisterReceiver();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A frozen clock keeps the time it was given.
        if (mAlive) {
            registerReceiver();
            updateTime();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceiver();
    }

    private void registerReceiver() {
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mTimeReceiver, filter);
            mRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (mRegistered) {
            getContext().unregisterReceiver(mTimeReceiver);
            mRegistered = false;
        }
    }

    private void updateTime() {
        Calendar now = Calendar.getInstance();
        setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }
}
