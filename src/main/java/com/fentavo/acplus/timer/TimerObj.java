package com.fentavo.acplus.timer;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * One countdown timer, kept in the default shared preferences under the keys below plus the id.
 * Start times are elapsedRealtime values, so they mean nothing after a reboot.
 */
public class TimerObj {
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_TIMESUP = 3;
    public static final int STATE_RESTART = 4;

    private static final String PREF_TIMER_ID = "timer_id_";
    private static final String PREF_START_TIME = "timer_start_time_";
    private static final String PREF_TIME_LEFT = "timer_time_left_";
    private static final String PREF_ORIGINAL_TIME = "timer_original_timet_";
    private static final String PREF_SETUP_TIME = "timer_setup_timet_";
    private static final String PREF_STATE = "timer_state_";
    private static final String PREF_LABEL = "timer_label_";
    private static final String PREF_DELETE_AFTER_USE = "delete_after_use_";
    private static final String PREF_TIMERS_LIST = "timers_list";

    public int mTimerId;
    /** elapsedRealtime of the last start. */
    public long mStartTime;
    /** Time left at mStartTime while running, otherwise the time left now. */
    public long mTimeLeft;
    /** The set length plus the minutes added to it. */
    public long mOriginalLength;
    /** The length the user set; a reset goes back to it. */
    public long mSetupLength;
    public int mState;
    public String mLabel;
    public boolean mDeleteAfterUse;

    private TimerObj(int timerId) {
        mTimerId = timerId;
    }

    public TimerObj(int timerId, long length) {
        this(timerId);
        mSetupLength = length;
        mLabel = "";
        reset();
    }

    public long getTimeLeft() {
        if (mState == STATE_RUNNING) {
            return mTimeLeft - (SystemClock.elapsedRealtime() - mStartTime);
        }
        return mTimeLeft;
    }

    /**
     * The elapsedRealtime at which a running timer reaches zero.
     */
    public long getTimesupTime() {
        return mStartTime + mTimeLeft;
    }

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
        mState = STATE_RUNNING;
    }

    public void pause() {
        mTimeLeft = getTimeLeft();
        mState = STATE_STOPPED;
    }

    public void reset() {
        mState = STATE_RESTART;
        mStartTime = 0;
        mTimeLeft = mOriginalLength = mSetupLength;
    }

    /**
     * A timer whose time is up starts again with the added minute.
     */
    public void addMinute() {
        if (mState == STATE_TIMESUP) {
            mTimeLeft = 0;
            start();
        }
        mTimeLeft += 60000L;
        mOriginalLength += 60000L;
    }

    public void writeToSharedPref(SharedPreferences prefs) {
        String id = Integer.toString(mTimerId);
        // The set from getStringSet must not be changed in place.
        Set<String> timersList = new HashSet<String>(prefs.getStringSet(PREF_TIMERS_LIST, new HashSet<String>()));
        timersList.add(id);
        prefs.edit()
                .putInt(PREF_TIMER_ID + id, mTimerId)
                .putLong(PREF_START_TIME + id, mStartTime)
                .putLong(PREF_TIME_LEFT + id, mTimeLeft)
                .putLong(PREF_ORIGINAL_TIME + id, mOriginalLength)
                .putLong(PREF_SETUP_TIME + id, mSetupLength)
                .putInt(PREF_STATE + id, mState)
                .putString(PREF_LABEL + id, mLabel)
                .putBoolean(PREF_DELETE_AFTER_USE + id, mDeleteAfterUse)
                .putStringSet(PREF_TIMERS_LIST, timersList)
                .apply();
    }

    private void readFromSharedPref(SharedPreferences prefs) {
        String id = Integer.toString(mTimerId);
        mStartTime = prefs.getLong(PREF_START_TIME + id, 0);
        mTimeLeft = prefs.getLong(PREF_TIME_LEFT + id, 0);
        mOriginalLength = prefs.getLong(PREF_ORIGINAL_TIME + id, 0);
        mSetupLength = prefs.getLong(PREF_SETUP_TIME + id, 0);
        mState = prefs.getInt(PREF_STATE + id, STATE_RESTART);
        mLabel = prefs.getString(PREF_LABEL + id, "");
        mDeleteAfterUse = prefs.getBoolean(PREF_DELETE_AFTER_USE + id, false);
    }

    public void deleteFromSharedPref(SharedPreferences prefs) {
        String id = Integer.toString(mTimerId);
        Set<String> timersList = new HashSet<String>(prefs.getStringSet(PREF_TIMERS_LIST, new HashSet<String>()));
        timersList.remove(id);
        prefs.edit()
                .remove(PREF_TIMER_ID + id)
                .remove(PREF_START_TIME + id)
                .remove(PREF_TIME_LEFT + id)
                .remove(PREF_ORIGINAL_TIME + id)
                .remove(PREF_SETUP_TIME + id)
                .remove(PREF_STATE + id)
                .remove(PREF_LABEL + id)
                .remove(PREF_DELETE_AFTER_USE + id)
                .putStringSet(PREF_TIMERS_LIST, timersList)
                .apply();
    }

    /**
     * Adds every stored timer to timers, in id order.
     */
    public static void getTimersFromSharedPrefs(SharedPreferences prefs, ArrayList<TimerObj> timers) {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (String id : prefs.getStringSet(PREF_TIMERS_LIST, new HashSet<String>())) {
            ids.add(Integer.valueOf(id));
        }
        for (int id : ids) {
            TimerObj timer = new TimerObj(id);
            timer.readFromSharedPref(prefs);
            timers.add(timer);
        }
    }

    /**
     * After a reboot no start time holds, so every timer goes back to its set length.
     */
    public static void resetTimersInSharedPrefs(SharedPreferences prefs) {
        ArrayList<TimerObj> timers = new ArrayList<TimerObj>();
        getTimersFromSharedPrefs(prefs, timers);
        for (TimerObj timer : timers) {
            timer.reset();
            timer.writeToSharedPref(prefs);
        }
    }
}
