/*
 * Keeps no stopwatch state in fields: the start time, the time counted before it, the state and
 * the laps are read from and written to the default preferences each time, and getElapsedTime
 * combines them, also for StopwatchService. A tap on the time view toggles running and stopped,
 * the lap button appends the current total and reset clears the keys; each action then calls
 * refresh. Between onResume and onPause the Handler reposts mTick every TICK_INTERVAL ms to redraw
 * the time.
 */
package com.fentavo.acplus.stopwatch;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.TextTimerView;

/**
 * The StopWatch tab: the time starts and stops with a tap, takes laps while running and resets
 * while stopped. Its state lives in the default preferences, so it runs on while the tab is gone.
 */
public class StopwatchFragment extends Fragment {
    /** elapsedRealtime of the last start. */
    public static final String PREF_START_TIME = "sw_start_time";
    /** The time counted before the last start. */
    public static final String PREF_ACCUM_TIME = "sw_accum_time";
    /**
     * Holds one of the STATE_ constants; a missing key reads as STATE_RESET everywhere.
     */
    public static final String PREF_STATE = "sw_state";
    /** The total time of each lap, comma separated, oldest first. */
    public static final String PREF_LAPS = "sw_laps";

    public static final int STATE_RESET = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;

    /**
     * Redraw period in milliseconds, about twenty frames a second.
     */
    private static final long TICK_INTERVAL = 50L;

    private SharedPreferences mPrefs;
    private TextTimerView mTime;
    private TextView mState;
    private View mLap;
    private View mReset;
    private TextView mLaps;

    private final Handler mHandler = new Handler();

    /**
     * Reposts itself after each redraw until onPause removes it.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTime.setText(formatTime(getElapsedTime(mPrefs)));
            mHandler.postDelayed(this, TICK_INTERVAL);
        }
    };

    public static long getElapsedTime(SharedPreferences prefs) {
        long time = prefs.getLong(PREF_ACCUM_TIME, 0);
        if (prefs.getInt(PREF_STATE, STATE_RESET) == STATE_RUNNING) {
            // Example: accumulated 5000, started at elapsedRealtime 100000, now 103500, gives
            // 8500. elapsedRealtime keeps counting through deep sleep, so the time runs on while
            // the device sleeps.
            time += SystemClock.elapsedRealtime() - prefs.getLong(PREF_START_TIME, 0);
        }
        return time;
    }

    private static String formatTime(long time) {
        // Example: 83456 ms gives "01:23" from the seconds and ".45" from the hundredths.
        return DateUtils.formatElapsedTime(time / 1000) + String.format(".%02d", time % 1000 / 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stopwatch_fragment, container, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CircleTimerTheme circleTimerTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getCircleTimerTheme();

        mState = (TextView) view.findViewById(R.id.stopwatch_state);
        mTime = (TextTimerView) view.findViewById(R.id.stopwatch_time);
        mTime.setTextColor(getResources().getColor(circleTimerTheme.getTextNormalColor()));
        mTime.registerStopTextView(mState);
        mTime.setVirtualButtonEnabled(true);
        mTime.registerVirtualButtonAction(new Runnable() {
            @Override
            public void run() {
                // Stopping folds the running span into the accumulated time; starting only records
                // a new start and keeps it, so stop and start pairs add up.
                if (mPrefs.getInt(PREF_STATE, STATE_RESET) == STATE_RUNNING) {
                    mPrefs.edit().putLong(PREF_ACCUM_TIME, getElapsedTime(mPrefs))
                            .putInt(PREF_STATE, STATE_STOPPED).apply();
                } else {
                    mPrefs.edit().putLong(PREF_START_TIME, SystemClock.elapsedRealtime())
                            .putInt(PREF_STATE, STATE_RUNNING).apply();
                }
                refresh();
            }
        });

        ImageButton lap = (ImageButton) view.findViewById(R.id.stopwatch_lap);
        lap.setImageResource(circleTimerTheme.getLapDrawableResId());
        lap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String laps = mPrefs.getString(PREF_LAPS, "");
                // Totals are stored, not lap lengths: "1200" at 3000 ms becomes "1200,3000".
                mPrefs.edit().putString(PREF_LAPS, (laps.length() == 0 ? "" : laps + ",") + getElapsedTime(mPrefs))
                        .apply();
                refresh();
            }
        });
        mLap = lap;

        ImageButton reset = (ImageButton) view.findViewById(R.id.stopwatch_reset);
        reset.setImageResource(circleTimerTheme.getRefreshDrawableResId());
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is only visible while stopped, as refresh sets it.
                Utils.clearSwSharedPref(mPrefs);
                refresh();
            }
        });
        mReset = reset;

        mLaps = (TextView) view.findViewById(R.id.stopwatch_laps);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // refresh fixes the buttons and laps first; posting starts the tick at once rather than
        // after one interval.
        mHandler.post(mTick);
    }

    @Override
    public void onPause() {
        // Stopping the tick before super keeps it from touching the views once the fragment is
        // paused.
        mHandler.removeCallbacks(mTick);
        super.onPause();
    }

    private void refresh() {
        int state = mPrefs.getInt(PREF_STATE, STATE_RESET);
        mState.setText(state == STATE_RUNNING ? R.string.timer_stop : R.string.timer_start);
        // INVISIBLE rather than GONE keeps the layout stable as the buttons come and go.
        mLap.setVisibility(state == STATE_RUNNING ? View.VISIBLE : View.INVISIBLE);
        mReset.setVisibility(state == STATE_STOPPED ? View.VISIBLE : View.INVISIBLE);
        mTime.setText(formatTime(getElapsedTime(mPrefs)));

        // The newest lap comes first; each line shows the lap's own time and the total.
        String laps = mPrefs.getString(PREF_LAPS, "");
        String[] totals = laps.length() == 0 ? new String[0] : laps.split(",");
        StringBuilder text = new StringBuilder();
        for (int i = totals.length - 1; i >= 0; i--) {
            long total = Long.parseLong(totals[i]);
            // Example: "1200,3000" gives lap 2 as 1800 with total 3000, then lap 1 as 1200 with
            // total 1200.
            long lapTime = total - (i > 0 ? Long.parseLong(totals[i - 1]) : 0);
            text.append(getString(R.string.stopwatch_lap_format, i + 1, formatTime(lapTime), formatTime(total)))
                    .append('\n');
        }
        mLaps.setText(text);
    }
}
