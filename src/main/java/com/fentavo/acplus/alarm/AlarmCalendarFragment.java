/*
 * Shows alarms on a paged calendar of three days or a week, built from two CalendarView instances
 * stacked in one FrameLayout: the visible current view and a hidden next view waiting to take its
 * place. Moving to another range slides both views sideways and swaps them through setCurView,
 * which always prepares a fresh next view. A preference or specific-day-group change instead
 * rebuilds the current view from the next one. mCurDay holds the selected day at midnight and
 * survives recreation through saved state. Content observers and preference listeners drive
 * reloads, and while paused any rebuild is deferred through mViewRefreshFlag until onResume.
 */
package com.fentavo.acplus.alarm;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.specifiyday.PersonalGroupSettingsFragment;
import com.fentavo.acplus.specifiyday.SpecificDayGroupsColumns;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.ThemeDatePickerDialog;

import java.util.Calendar;

public class AlarmCalendarFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument key for the day to open on, in epoch milliseconds; it is read only when saved state
     * supplies no time.
     */
    public static final String DATE_EXTRAS = "daily.date.extras";

    protected final static String BUNDLE_KEY_RESTORE_TIME = "key_restore_time";

    /**
     * Selected day, kept at 00:00:00 local time; both the initial view and refreshCurView select
     * it.
     */
    private final Time mCurDay = new Time();

    private CalendarView mNextView;
    private CalendarView mCurView;
    private AlarmLoader mAlarmLoader;
    /**
     * Start of the day whose cell opened the context menu, or -1 when no cell was pressed. At -1,
     * context items fall through to the superclass.
     */
    private long mSelectedTime = -1;
    private FrameLayout mCalendarFrame;
    private LayoutInflater mInflater;
    /**
     * Starts true because views are not resumed until onResume. Observers and preference changes
     * check it to decide between acting now and deferring.
     */
    private boolean mPaused = true;
    /**
     * Observers built with this handler deliver onChange on the looper of the thread that created
     * the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * Set when a rebuild was requested while paused; onResume then calls refreshCurView instead of
     * a plain reload.
     */
    private boolean mViewRefreshFlag = false;

    private ActivityTheme mActivityTheme;


    public FrameLayout getCalendarFrame() {
        return mCalendarFrame;
    }

    public CalendarView getCurrentView() {
        return mCurView;
    }

    public CalendarView getNextView() {
        return mNextView;
    }

    public AlarmCalendarFragment() {
        initSelectedDay();
    }

    /**
     * Truncates now to midnight; normalize(true) recomputes the fields while ignoring the stored
     * DST flag.
     */
    private void initSelectedDay() {
        mCurDay.setToNow();
        mCurDay.hour = 0;
        mCurDay.minute = 0;
        mCurDay.second = 0;
        mCurDay.normalize(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied to the activity before super.onCreate, and the same theme later
        // supplies the action icons in onCreateOptionsMenu.
        mActivityTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme();
        getActivity().setTheme(mActivityTheme.getThemeResId());
        super.onCreate(savedInstanceState);
        long timeInMill = -1;
        // A saved time takes priority over the DATE_EXTRAS argument, and -1 in either means
        // absent. With neither, the constructor's today stays.
        if (savedInstanceState != null) {
            timeInMill = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_TIME, -1);
        }
        if (timeInMill == -1) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                timeInMill = bundle.getLong(DATE_EXTRAS, -1);
            }
        }
        if (timeInMill != -1) {
            // Any supplied time is truncated to its day, so 14:30 on a date becomes 00:00 on that
            // date.
            mCurDay.set(timeInMill);
            mCurDay.hour = 0;
            mCurDay.minute = 0;
            mCurDay.second = 0;
            mCurDay.normalize(true);
        }
        setHasOptionsMenu(true);
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP);
            bar.setSubtitle(null);
        }
        Context context = getActivity();
        // One loader is shared by every CalendarView this fragment makes; its background thread
        // runs only between onResume and onPause.
        mAlarmLoader = new AlarmLoader(context);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlarmPreferences.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        GeneralPreferences.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        // These observers also cover descendant URIs and stay registered until onDestroy, so
        // changes made while paused still reach them.
        context.getContentResolver().registerContentObserver(Alarm.CONTENT_URI, true, mAlarmObserver);
        context.getContentResolver().registerContentObserver(History.CONTENT_URI, true, mHistoryObserver);
        context.getContentResolver().registerContentObserver(SpecificDayGroupsColumns.CONTENT_URI, true, mSPDObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarm_calendar_fragment, null);
        mCalendarFrame = (FrameLayout) v.findViewById(R.id.calendarFrame);
        // The first view is visible and selects mCurDay; setCurView then adds a hidden next view.
        // The refresh flag is cleared because this view is already fresh.
        CalendarView view = makeCalendarView(true);
        view.setSelected(mCurDay);
        setCurView(view);
        mViewRefreshFlag = false;
        return v;
    }

    /**
     * @param curView The current view to set
     */
    public void setCurView(CalendarView curView) {
        // The previous view loses its context-menu registration and leaves the frame only when a
        // different view replaces it; only the current view raises day context menus.
        if (mCurView != null && curView != mCurView) {
            unregisterForContextMenu(mCurView);
            mCalendarFrame.removeView(mCurView);
        }
        if (curView != mCurView) {
            mCurView = curView;
            mCurView.updateTitle();
            // mCurDay follows the day the new current view has selected, not its page start.
            mCurDay.set(mCurView.getSelectedTimeInMillis());
            registerForContextMenu(mCurView);
        }
        // This runs even when curView is already current, so every call discards the old next view
        // and adds a new one.
        newNextView();
    }

    /**
     * Close next view And create a new next view to prepared
     *
     * @return The view created
     */
    public CalendarView newNextView() {
        // After a swap mNextView still points at the new current view, so it is removed only when
        // it differs; otherwise the visible view would be pulled out of the frame.
        if (mNextView != null && mCurView != mNextView) {
            mNextView.setVisibility(View.GONE);
            mCalendarFrame.removeView(mNextView);
        }
        mNextView = makeCalendarView(false);
        return mNextView;
    }

    /**
     * Make the calendar view
     *
     * @param visible true to show the view right away, otherwise false
     * @return The calendar view create
     */
    public CalendarView makeCalendarView(boolean visible) {
        // A day count of 3 picks the three-day layout, and every other value picks the weekly
        // layout.
        int days = AlarmPreferences.getDayCount(getActivity());
        CalendarView calendarView;
        if (days == 3) {
            calendarView = (CalendarView) mInflater.inflate(R.layout.calendar_3days_view, mCalendarFrame, false);
        } else {
            calendarView = (CalendarView) mInflater.inflate(R.layout.calendar_weekly_view, mCalendarFrame, false);
        }
        calendarView.initCalendarView(this, mAlarmLoader);
        if (!visible) {
            calendarView.setVisibility(View.GONE);
        }
        // Index 0 places the new view first among the frame's children, beneath any existing view
        // in drawing order.
        mCalendarFrame.addView(calendarView, 0);
        return calendarView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add(Menu.NONE, R.id.show_as_list, Menu.NONE, R.string.menu_show_as_list);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(mActivityTheme.getResTheme().getActionViewAsListDrawableId());

        item = menu.add(Menu.NONE, R.id.add_alarm, Menu.NONE, R.string.menu_add_alarm);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(mActivityTheme.getResTheme().getActionAddAlarmDrawableId());
        // The add item gets an AddAlarmActionProvider, which supplies its submenu of creation
        // actions and the limit checks that go with them.
        item.setActionProvider(new AddAlarmActionProvider(getActivity(), getFragmentManager(), mActivityTheme.getResTheme()));

        item = menu.add(Menu.NONE, R.id.goto_today, Menu.NONE, R.string.menu_goto_today);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(Menu.NONE, R.id.goto_date, Menu.NONE, R.string.menu_goto_date);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.show_as_list) {
            ((AllInOneActivity) getActivity()).switchAlarmFragment(AllInOneActivity.ALARM_LIST, 0L);
            return true;
        } else if (item.getItemId() == R.id.goto_today) {
            // Today keeps the current clock time; goTo only compares it with the visible range and
            // passes it to setSelected.
            Time today = new Time();
            today.set(System.currentTimeMillis());
            today.normalize(true);
            goTo(today);
            return true;
        } else if (item.getItemId() == R.id.goto_date) {
            showGotoDateDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without a pressed day cell the menu stays empty, and mSelectedTime is reset so a later
        // item selection is ignored here.
        if (mCurView == null || mCurView.getPressedDayView() == null) {
            mSelectedTime = -1;
            return;
        }
        DayView view = mCurView.getPressedDayView();
        String title = DateUtils.formatDateTime(getActivity(), view.getDateTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        menu.setHeaderTitle(title);
        getActivity().getMenuInflater().inflate(R.menu.calendar_day_menu, menu);
        mSelectedTime = view.getDateTime();
        // Three cases are decided by the day's start. Tomorrow or later hides clear_histories, and
        // today only retitles the add item. An earlier day, such as yesterday, keeps
        // clear_histories visible but hides set_spd_group and add_spd_alarm.
        if (mSelectedTime >= Utils.getTomorrow().getTimeInMillis()) {
            menu.findItem(R.id.clear_histories).setVisible(false);
        } else if (mSelectedTime >= Utils.getToday().getTimeInMillis()) {
            menu.findItem(R.id.add_spd_alarm).setTitle(R.string.menu_add_alarm);
        } else {
            menu.findItem(R.id.set_spd_group).setVisible(false);
            menu.findItem(R.id.add_spd_alarm).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (mSelectedTime == -1) {
            return super.onContextItemSelected(item);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mSelectedTime);
        if (item.getItemId() == R.id.set_spd_group) {
            setSpecificDaysGroup(calendar);
            return true;
        } else if (item.getItemId() == R.id.add_spd_alarm) {
            Context context = getActivity();
            // This applies the same item limit and type-11 count as AddAlarmActionProvider uses
            // for its single-alarm entry.
            int maxAlarm = VersionUtils.getAppFeatures(context).getMaxItemNum();
            if (maxAlarm > 0 && Alarm.getAlarmCount(context.getContentResolver(), 11) >= maxAlarm) {
                InfoDialogFragment.showInfo(context, getFragmentManager(), "max_alarm_item", context.getString(R.string.title_info), 0, null);
            } else {
                AlarmUtils.addSpecificDayAlarm(getActivity(), calendar);
            }
            return true;
        } else if (item.getItemId() == R.id.clear_histories) {
            AlarmUtils.deleteHistoryWithConfirmation(getActivity(), calendar);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setSpecificDaysGroup(Calendar calendar) {
        // Any dialog already shown under this tag is removed in the same transaction before the
        // new one is shown, so two cannot stack. The back-stack entry lets Back reverse the
        // transaction.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("SpecificDaySelectorFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        PersonalGroupSettingsFragment dialogFragment = PersonalGroupSettingsFragment.newInstance(calendar);
        dialogFragment.show(ft, "SpecificDaySelectorFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // This pairs with stopBackgroundThread in onPause, and the views reload only after the
        // thread is started.
        mAlarmLoader.startBackgroundThread();
        // A rebuild deferred while paused takes precedence. Otherwise the existing view reloads
        // and retitles, which also picks up the events eventsChanged cleared while paused.
        if (mViewRefreshFlag) {
            refreshCurView();
        } else {
            mCurView.reloadEvents();
            mCurView.updateTitle();
        }
        mCurView.handleOnResume();
        mNextView.handleOnResume();
        // mPaused flips only after both views have been resumed.
        mPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // normalize(false) returns the day in milliseconds, which onCreate reads back under the
        // same key.
        outState.putLong(BUNDLE_KEY_RESTORE_TIME, mCurDay.normalize(false));
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        mAlarmLoader.stopBackgroundThread();
        mCurView.handleOnPause();
        mNextView.handleOnPause();
        // Preference listeners are dropped early when the activity is finishing; onDestroy
        // unregisters them again along with the observers.
        if (getActivity().isFinishing()) {
            AlarmPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
            GeneralPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(mAlarmObserver);
        getActivity().getContentResolver().unregisterContentObserver(mHistoryObserver);
        getActivity().getContentResolver().unregisterContentObserver(mSPDObserver);
        AlarmPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        GeneralPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these keys trigger any work; every other key is ignored.
        if (key.equals("dayCount") || key.equals("calendarOrder")
                || key.equals("historyOrder")
                || key.equals("groupPriority")
                || key.equals("fixStartDay")
                || key.equals("historyPriority")
                || key.equals("historyPeriod")
                || key.equals("week_start")) {
            // The next view is rebuilt at once in both branches so it is made with the current day
            // count. Rebuilding the visible view waits for onResume when the fragment is paused.
            if (mPaused) {
                newNextView();
                mViewRefreshFlag = true;
            } else {
                newNextView();
                refreshCurView();
            }
        }
    }

    /**
     * Receive notify on alarm changed.
     */
    private final ContentObserver mAlarmObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Alarm and history changes both go through eventsChanged, which keeps the current
            // view but drops its cached events.
            eventsChanged();
        }
    };

    private final ContentObserver mHistoryObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            eventsChanged();
        }
    };

    /**
     * Receive notify on specific days group changed.
     */
    private final ContentObserver mSPDObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Specific-day group changes rebuild the whole current view rather than only reloading
            // its events.
            if (mPaused) {
                mViewRefreshFlag = true;
            } else {
                refreshCurView();
            }
        }
    };

    public void eventsChanged() {
        // This returns early before onCreateView has built the frame and first view. While paused
        // the cache is still cleared, and the reload is left to onResume's reloadEvents.
        if (mCalendarFrame == null || mCurView == null) {
            return;
        }
        mCurView.clearCachedEvents();
        if (!mPaused)
            mCurView.reloadEvents();
    }

    /**
     * Make current view be a new created view.
     */
    public void refreshCurView() {
        if (mCalendarFrame == null) {
            return;
        }
        // The hidden next view is reused as the replacement, and one is made if none exists.
        // setCurView then removes the old view and prepares another next view.
        if (mNextView == null) {
            mNextView = makeCalendarView(false);
        }
        mNextView.setVisibility(View.VISIBLE);
        // Selecting mCurDay on the new view keeps the same day shown after a rebuild.
        mNextView.setSelected(mCurDay);
        setCurView(mNextView);
        mCurView.reloadEvents();
        mViewRefreshFlag = false;
    }

    private void showGotoDateDialog() {
        // The listener reuses this captured Calendar, overwriting only its year, month and day of
        // month.
        final Calendar date = Utils.getToday();
        long currentTimeInMillis = date.getTimeInMillis();
        ThemeDatePickerDialog dialog = new ThemeDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int monthDay) {
                        date.set(Calendar.YEAR, year);
                        date.set(Calendar.MONTH, month);
                        date.set(Calendar.DAY_OF_MONTH, monthDay);
                        Time time = new Time();
                        time.set(date.getTimeInMillis());
                        time.normalize(true);
                        goTo(time);
                    }
                },
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        // Don't allow user to select a day > 1 year from today.
        dialog.getDatePicker().setMinDate(currentTimeInMillis - DateUtils.YEAR_IN_MILLIS);
        // The upper bound adds one day beyond a year, so the picker allows one day more ahead than
        // behind.
        dialog.getDatePicker().setMaxDate(currentTimeInMillis + DateUtils.YEAR_IN_MILLIS + DateUtils.DAY_IN_MILLIS);
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
    }

    /**
     * Go to a specified time.
     *
     * @param time the destination specified
     */
    public void goTo(Time time) {
        if (mCalendarFrame == null) {
            // No view yet; remember the day for when it is created.
            mCurDay.set(time);
            return;
        }
        // Zero means the time is already visible, so nothing happens, not even a change of
        // selection. A negative result slides the current view right and brings the next one in
        // from the left, and a positive result does the reverse.
        int compared = mCurView.compareToVisibleTimeRange(time);
        if (compared != 0) {
            mNextView.setVisibility(View.VISIBLE);
            mNextView.setSelected(time);
            final CalendarView movedView = mCurView;
            final CalendarView curView = mNextView;
            // Width and height are read once and stay fixed for both animations and the final
            // layout.
            final int width = mCalendarFrame.getWidth();
            final int height = mCalendarFrame.getHeight();
            TranslateAnimation a1, a2;
            if (compared < 0) {
                a1 = new TranslateAnimation(0, width, 0, 0);
                a2 = new TranslateAnimation(-width, 0, 0, 0);
            } else {
                a1 = new TranslateAnimation(0, -width, 0, 0);
                a2 = new TranslateAnimation(width, 0, 0, 0);
            }
            // Both slides run 400 ms, and fillAfter keeps each view at its end position until its
            // listener clears the animation.
            a1.setDuration(400);
            a1.setFillAfter(true);
            a1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The outgoing view is hidden when its slide ends; setCurView later removes it
                    // from the frame.
                    movedView.setAnimation(null);
                    movedView.setVisibility(View.GONE);
                }
            });
            a2.setDuration(400);
            a2.setFillAfter(true);
            a2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    curView.setAnimation(null);
                    curView.layout(0, 0, width, height);
                    // The swap happens only when the incoming slide ends, so mCurView and mCurDay
                    // still refer to the old view for those 400 ms.
                    setCurView(curView);
                    curView.reloadEvents();
                }
            });
            // The next view was GONE and so has not been laid out. Both views get explicit
            // full-frame bounds so the slides start from the correct place.
            movedView.layout(0, 0, width, height);
            movedView.startAnimation(a1);
            curView.layout(0, 0, width, height);
            curView.startAnimation(a2);
        }
    }
}
