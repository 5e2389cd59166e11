/*
 * Keeps the list of countdown timers and a six-digit keypad for making new ones. Every button
 * edits one TimerObj and passes it to saveTimer, which stores it and calls
 * TimerReceiver.updateTimers. The preference listener then posts mRefresh, and refreshTimers
 * rebuilds mTimers and the item views in the same order, so updateTimes can pair them by index.
 * From onResume until onPause, mTick redraws the remaining times. onCreateView sets mPrefs, the
 * theme and the views, and these must exist before onResume registers the listener and starts the
 * tick.
 */
package com.fentavo.acplus.timer;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentavo.acplus.LabelDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.widget.TextTimerView;

import java.util.ArrayList;

/**
 * The Timer tab: a keypad sets a new timer, and each timer starts, pauses, gets a minute more,
 * resets, takes a label or is deleted. The stored timers are the only state: every change is
 * written to the default preferences and the list is rebuilt from them.
 */
public class TimerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Period of mTick in ms. Ten redraws a second keep the whole-second display at most about 100
     * ms behind a real change of second.
     */
    private static final long TICK_INTERVAL = 100L;

    /**
     * Default preferences. This is the same store that TimerObj and TimerReceiver read the timers
     * from.
     */
    private SharedPreferences mPrefs;
    /**
     * Colors and icons of the current theme, read once each time the view is created.
     */
    private CircleTimerTheme mCircleTimerTheme;
    /**
     * Timers as last read by refreshTimers, in id order. Entry i belongs to child i of mTimerList.
     */
    private final ArrayList<TimerObj> mTimers = new ArrayList<TimerObj>();

    /**
     * Keypad panel. A start hides it, the new button toggles it, and refreshTimers shows it
     * whenever no timer is stored.
     */
    private View mSetupView;
    private TextView mSetupTime;
    private LinearLayout mTimerList;
    /** Up to six digits, read from the right as seconds, minutes and hours. */
    private String mInput = "";

    /**
     * Bound to the looper of the thread that creates the fragment, so the tick and the refresh run
     * there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Posts itself again after every run, so once onResume posts it, it keeps running until
     * onPause removes it.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            mHandler.postDelayed(this, TICK_INTERVAL);
        }
    };

    /**
     * One shared Runnable, so a burst of preference changes can be folded into a single rebuild.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refreshTimers();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timer_fragment, container, false);
        // Preferences and theme are read before the views because the colors and listeners below
        // use them.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mCircleTimerTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getCircleTimerTheme();

        mSetupView = view.findViewById(R.id.timer_setup);
        mSetupTime = (TextView) view.findViewById(R.id.timer_setup_time);
        mSetupTime.setTextColor(getResources().getColor(mCircleTimerTheme.getCircleTimerColor()));
        mTimerList = (LinearLayout) view.findViewById(R.id.timer_list);

        // Every key of the keypad is a digit button whose text is its digit.
        ViewGroup keypad = (ViewGroup) view.findViewById(R.id.timer_keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keypad.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input is capped at six digits, and further presses are ignored. Pressing 1,
                    // 3, 0 gives "130", shown as 00:01:30.
                    if (mInput.length() < 6) {
                        // Each digit enters on the right and shifts the others left: "130" and
                        // then 5 gives "1305", which is 00:13:05.
                        mInput += ((Button) v).getText();
                        updateSetupTime();
                    }
                }
            });
        }

        setButton(view, R.id.timer_backspace, mCircleTimerTheme.getBackspaceDrawableResId(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace on empty input does nothing. Otherwise it drops the rightmost digit,
                // so "1305" goes back to "130".
                if (mInput.length() > 0) {
                    mInput = mInput.substring(0, mInput.length() - 1);
                    updateSetupTime();
                }
            }
        });

        view.findViewById(R.id.timer_setup_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] time = getSetupTime();
                // Fields are not capped at 59. "009999" gives (0*60+99)*60+99 = 6039 s, which is
                // 6039000 ms.
                long length = ((time[0] * 60L + time[1]) * 60L + time[2]) * 1000L;
                // Empty or all-zero input starts nothing, and the keypad stays open.
                if (length == 0) {
                    return;
                }
                // The new id is one above the largest stored id, or 0 with no timers. For ids 0
                // and 3 the new id is 4, and freed ids below the largest are not reused.
                int timerId = 0;
                for (TimerObj timer : mTimers) {
                    timerId = Math.max(timerId, timer.mTimerId + 1);
                }
                TimerObj timer = new TimerObj(timerId, length);
                // The timer is started before it is saved, so its first write already has
                // STATE_RUNNING and its start time.
                timer.start();
                mInput = "";
                updateSetupTime();
                mSetupView.setVisibility(View.GONE);
                // The list is not touched here. The write fires onSharedPreferenceChanged, which
                // rebuilds it.
                saveTimer(timer);
            }
        });

        setButton(view, R.id.timer_new, mCircleTimerTheme.getNewDrawableResId(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetupView.setVisibility(mSetupView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // Draws whatever mInput holds, which lasts across new views of the same fragment instance.
        updateSetupTime();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before the refresh, so no write after this point is missed.
        // Changes made while paused are picked up only by this refresh.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        refreshTimers();
        // Starts the tick loop, which runs until onPause removes it.
        mHandler.post(mTick);
    }

    @Override
    public void onPause() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mHandler.removeCallbacks(mTick);
        // A rebuild posted before the pause is dropped too, so refreshTimers does not run while
        // the fragment is paused.
        mHandler.removeCallbacks(mRefresh);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // TimerObj's keys all start with "timer". One write changes several of them, so the list
        // is rebuilt once after them.
        if (key != null && key.startsWith("timer")) {
            // Each changed key arrives as its own call. Removing any pending rebuild before
            // posting leaves just one rebuild for a single write.
            mHandler.removeCallbacks(mRefresh);
            mHandler.post(mRefresh);
        }
    }

    private void saveTimer(TimerObj timer) {
        // The timer is written first because TimerReceiver.updateTimers reads the timers back from
        // the preferences to set the alarm and notifications.
        timer.writeToSharedPref(mPrefs);
        TimerReceiver.updateTimers(getActivity());
    }

    /**
     * Hours, minutes and seconds of the keypad input.
     */
    private int[] getSetupTime() {
        // Pads the input on the left to six digits, then splits it into pairs: "130" becomes
        // "000130", which is 0 h, 1 min and 30 s. This needs mInput to be at most six digits,
        // which the keypad keeps.
        String digits = "000000".substring(mInput.length()) + mInput;
        return new int[] { Integer.parseInt(digits.substring(0, 2)), Integer.parseInt(digits.substring(2, 4)),
                Integer.parseInt(digits.substring(4, 6)) };
    }

    private void updateSetupTime() {
        int[] time = getSetupTime();
        mSetupTime.setText(getString(R.string.timer_setup_format, time[0], time[1], time[2]));
    }

    /**
     * Sets a themed icon and a click listener on the ImageButton with that id under parent.
     */
    private static void setButton(View parent, int id, int drawableResId, View.OnClickListener listener) {
        ImageButton button = (ImageButton) parent.findViewById(id);
        button.setImageResource(drawableResId);
        button.setOnClickListener(listener);
    }

    private void refreshTimers() {
        // Cleared first because getTimersFromSharedPrefs appends to the list.
        mTimers.clear();
        TimerObj.getTimersFromSharedPrefs(mPrefs, mTimers);
        // Every item is rebuilt, so each listener below holds the TimerObj from this read.
        mTimerList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final TimerObj timer : mTimers) {
            View item = inflater.inflate(R.layout.timer_item, mTimerList, false);
            ((TextView) item.findViewById(R.id.timer_label)).setText(timer.mLabel);

            TextView state = (TextView) item.findViewById(R.id.timer_state);
            // Running shows the stop text and time's up shows the time's-up text. Stopped and
            // reset timers show the start text.
            state.setText(timer.mState == TimerObj.STATE_RUNNING ? R.string.timer_stop
                    : timer.mState == TimerObj.STATE_TIMESUP ? R.string.timer_times_up : R.string.timer_start);
            TextTimerView time = (TextTimerView) item.findViewById(R.id.timer_time);
            time.setTextColor(getResources().getColor(mCircleTimerTheme.getTextNormalColor()));
            time.registerStopTextView(state);
            time.setVirtualButtonEnabled(true);
            time.registerVirtualButtonAction(new Runnable() {
                @Override
                public void run() {
                    // A tap moves the timer on: a running timer pauses, a time's-up timer goes
                    // back to its set length, and any other state starts from its time left.
                    if (timer.mState == TimerObj.STATE_RUNNING) {
                        timer.pause();
                    } else if (timer.mState == TimerObj.STATE_TIMESUP) {
                        timer.reset();
                    } else {
                        timer.start();
                    }
                    saveTimer(timer);
                }
            });

            setButton(item, R.id.timer_plus_one, mCircleTimerTheme.getPlusoneDrawableResId(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a timer whose time is up, addMinute also restarts it, so it runs one
                    // minute.
                    timer.addMinute();
                    saveTimer(timer);
                }
            });
            setButton(item, R.id.timer_reset, mCircleTimerTheme.getResetDrawableResId(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timer.reset();
                    saveTimer(timer);
                }
            });
            setButton(item, R.id.timer_label_button, mCircleTimerTheme.getLabelDrawableResId(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens with the current label, and a label that is set is stored through
                    // saveTimer.
                    LabelDialogFragment.newInstance(null, timer.mLabel, null, true,
                            new LabelDialogFragment.LabelDialogListener() {
                                @Override
                                public void onDialogLabelSet(Parcelable tag, String label) {
                                    timer.mLabel = label;
                                    saveTimer(timer);
                                }
                            }).show(getFragmentManager(), "label_dialog");
                }
            });
            setButton(item, R.id.timer_delete, mCircleTimerTheme.getDeleteDrawableResId(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion removes the id from the stored list, and the change rebuilds the
                    // list without this timer. updateTimers then reschedules from the timers that
                    // remain.
                    timer.deleteFromSharedPref(mPrefs);
                    TimerReceiver.updateTimers(getActivity());
                }
            });
            mTimerList.addView(item);
        }
        // With no timers left, the keypad opens so a new timer can be set.
        if (mTimers.isEmpty()) {
            mSetupView.setVisibility(View.VISIBLE);
        }
        // Draws the times at once instead of waiting up to one tick.
        updateTimes();
    }

    private void updateTimes() {
        for (int i = 0; i < mTimers.size(); i++) {
            // Child i must be the item for timer i, as refreshTimers builds them. For example,
            // 1001 ms left gives (1001+999)/1000 = 2, shown as 00:02, and 0 or less shows 00:00.
            TextView time = (TextView) mTimerList.getChildAt(i).findViewById(R.id.timer_time);
            // Whole seconds are rounded up, so a running timer shows 00:00 only at its end.
            time.setText(DateUtils.formatElapsedTime((Math.max(0, mTimers.get(i).getTimeLeft()) + 999) / 1000));
        }
    }
}
