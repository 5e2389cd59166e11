/*
 * Shows the alarms, instances and history of one day in a DailyView placed inside a frame. From
 * there the user can step between days, add alarms and run per-item context actions. Two
 * DailyViews exist at once: the visible current view and a hidden spare. goTo dates the spare,
 * slides both views, then setCurView promotes the spare and newNextView inflates a fresh one.
 * mDate follows the shown day and is restored from saved state or arguments. Content observers
 * reload the list only while the fragment is resumed, and the AlarmLoader background thread runs
 * between onResume and onPause.
 */
package com.fentavo.acplus.alarm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.specifiyday.SpecificDayGroupsColumns;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.ThemeDatePickerDialog;

import java.util.Calendar;

/**
 * Relies on AllInOneActivity as its host for the home action and on AlarmUtils for every
 * data-changing action.
 */
public class AlarmDailyFragment extends Fragment {


    /**
     * Argument key holding the day to open, in milliseconds; onCreate reads it only when no saved
     * instance state supplied a date.
     */
    public static final String DATE_EXTRAS = "daily.date.extras";
    /**
     * Key used to store the day that the calendar is on
     */
    private static final String KEY_DATE = "daily.date";
    /**
     * One Calendar instance that is mutated in place rather than replaced. setCurView copies the
     * current view's date into it, and onSaveInstanceState persists it.
     */
    private final Calendar mDate;
    private FrameLayout mCalendarFrame;
    /**
     * mCurView is the visible day; mNextView is the hidden spare that goTo animates in.
     */
    private DailyView mCurView;
    private DailyView mNextView;
    private LayoutInflater mInflater;
    private AlarmLoader mAlarmLoader;
    /**
     * Starts true so that the observers ignore changes until the first onResume, and onPause sets
     * it again.
     */
    private boolean mPaused = true;

    private ProgressDialog mProgressDialog;

    /**
     * Created on the thread that constructs the fragment; all three observers deliver onChange
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * An alarm change also closes any open progress dialog before reloading the list.
     */
    private final ContentObserver mAlarmObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mPaused) {
                dismissProgressDialog();
                loadAlarms();
            }
        }
    };

    private final ContentObserver mHistoryObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mPaused) {
                loadAlarms();
            }
        }
    };
    /**
     * Specific-day group changes can alter the header, so this observer refreshes the title as
     * well as the list.
     */
    private final ContentObserver mSPDObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mPaused) {
                loadAlarms();
                mCurView.updateTitle();
            }
        }
    };


    public FrameLayout getCalendarFrame() {
        return mCalendarFrame;
    }
    public DailyView getNextView() {
        return mNextView;
    }
    public DailyView getCurView() {
        return mCurView;
    }
    public Calendar getDate() {
        return mDate;
    }



    public AlarmDailyFragment() {
        // Start in today's date
        mDate = Utils.getToday();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applies the current theme to the activity before super.onCreate and before any of this
        // fragment's views are inflated.
        getActivity().setTheme(ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme().getThemeResId());

        super.onCreate(savedInstanceState);
        // -1 means no date was given. The saved state is checked first, so a restored date
        // overrides the creation argument.
        long millis = -1;
        if (savedInstanceState != null) {
            millis = savedInstanceState.getLong(KEY_DATE, -1);
        }
        if (millis == -1) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                millis = arguments.getLong(DATE_EXTRAS, -1);
            }
        }
        // Truncates the date to midnight; for example, 14:37:12.500 on a given day becomes
        // 00:00:00.000 of the same day.
        if (millis != -1) {
            mDate.setTimeInMillis(millis);
            mDate.set(Calendar.HOUR_OF_DAY, 0);
            mDate.set(Calendar.MINUTE, 0);
            mDate.set(Calendar.SECOND, 0);
            mDate.set(Calendar.MILLISECOND, 0);
        }

        setHasOptionsMenu(true);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }

        Context context = getActivity();
        // One loader is shared by every DailyView that makeDailyView creates.
        mAlarmLoader = new AlarmLoader(context);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Registered with notifyForDescendants set to true, so changes to child URIs also fire.
        // All three observers are unregistered in onDestroy.
        context.getContentResolver().registerContentObserver(Alarm.CONTENT_URI, true, mAlarmObserver);
        context.getContentResolver().registerContentObserver(History.CONTENT_URI, true, mHistoryObserver);
        context.getContentResolver().registerContentObserver(SpecificDayGroupsColumns.CONTENT_URI, true, mSPDObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarm_calendar_fragment, null);
        mCalendarFrame = (FrameLayout) v.findViewById(R.id.calendarFrame);
        // The first view is visible and dated mDate. setCurView then creates the hidden spare, so
        // both views exist before onResume.
        DailyView dailyView = makeDailyView(true);
        dailyView.setDate(mDate.getTimeInMillis());
        setCurView(dailyView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader thread is started before the first reload, and mPaused is cleared last, so
        // observer reloads happen only while the thread is running.
        mAlarmLoader.startBackgroundThread();
        loadAlarms();
        mCurView.updateTitle();
        mPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        // mPaused is set before the thread stops, so observers stop reloading first.
        mAlarmLoader.stopBackgroundThread();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it takes priority over the DATE_EXTRAS argument.
        outState.putLong(KEY_DATE, mDate.getTimeInMillis());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(mAlarmObserver);
        getActivity().getContentResolver().unregisterContentObserver(mHistoryObserver);
        getActivity().getContentResolver().unregisterContentObserver(mSPDObserver);
        // Closes any spinner that is still showing so that it does not outlive the fragment.
        dismissProgressDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever earlier inflaters added, leaving only this fragment's three items.
        menu.clear();
        MenuItem item = menu.add(0, R.id.add_alarm, 0, R.string.menu_add_alarm);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme().getResTheme().getActionAddAlarmDrawableId());
        item = menu.add(0, R.id.goto_today, 0, R.string.menu_goto_today);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, R.id.goto_date, 0, R.string.menu_goto_date);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns to the calendar fragment and passes the day currently shown.
        if ((item.getItemId() == android.R.id.home)) {
            ((AllInOneActivity) getActivity()).switchAlarmFragment(AllInOneActivity.ALARM_CALENDAR, mDate.getTimeInMillis());
            return true;
        } else if ((item.getItemId() == R.id.goto_today)) {
            goTo(Utils.getToday().getTimeInMillis());
            return true;
        } else if ((item.getItemId() == R.id.goto_date)) {
            showGotoDateDialog();
            return true;
        }else if ((item.getItemId() == R.id.add_alarm)) {
            Context context = getActivity();
            // A limit of 0 or less means no limit, so the alarm is added directly. Otherwise the
            // count from getAlarmCount, called with the argument 11, is compared first; for
            // example, with a limit of 10 and a count of 10, an info dialog is shown instead.
            int maxItem = VersionUtils.getAppFeatures(context).getMaxItemNum();
            if (maxItem > 0) {
                int count = Alarm.getAlarmCount(context.getContentResolver(), 11);
                if (count >= maxItem) {
                    InfoDialogFragment.showInfo(context, getFragmentManager(), "max_alarm_item",
                            context.getString(R.string.title_info), 0, null);
                } else {
                    AlarmUtils.addSpecificDayAlarm(getActivity(), mDate);
                }
            } else {
                AlarmUtils.addSpecificDayAlarm(getActivity(), mDate);
            }


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps the long-pressed list position to the current view's item; for a null item, the
        // base class handles the selection.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AlarmLoader.AlarmInfo alarmInfo = mCurView.getContextMenuItem(acmi.position);
        if (alarmInfo == null) {
            return super.onContextItemSelected(item);
        }
        // Each action applies only to its own kind of item: history rows, alarm groups (neither an
        // instance nor history), or instances. A kind mismatch falls through to super.
        if ((item.getItemId() == R.id.delete_alarm_history) && alarmInfo.isHistory()) {
            AlarmUtils.deleteHistoryWithConfirmation(getActivity(),
                    alarmInfo.getHistory(), false);
            return true;
        } else if ((item.getItemId() == R.id.delete_alarm_all_history) && alarmInfo.isHistory()) {
            AlarmUtils.deleteHistoryWithConfirmation(getActivity(),
                    alarmInfo.getHistory(), true);
            return true;
        } else if ((item.getItemId() == R.id.delete_alarm_group) &&
                (!alarmInfo.isAlarmInstance() && !alarmInfo.isHistory())) {
            AlarmUtils.deleteAlarmGroupWithConfirmation(getActivity(),
                    alarmInfo.getAlarm(), false);
            return true;
        } else if ((item.getItemId() == R.id.delete_group_alarm) &&
                (!alarmInfo.isAlarmInstance() && !alarmInfo.isHistory())) {
            AlarmUtils.deleteAlarmGroupWithConfirmation(getActivity(),
                    alarmInfo.getAlarm(), true);
            return true;
        } else if ((item.getItemId() == R.id.add_alarm) &&
                (!alarmInfo.isAlarmInstance() && !alarmInfo.isHistory())) {
            Context context = getActivity();
            // Uses the per-alarm instance limit, counted for this alarm's id, with the same rule
            // that a limit of 0 or less means unlimited.
            int maxItem = VersionUtils.getAppFeatures(context).getMaxInstanceNum();
            if (maxItem > 0) {
                int count = AlarmInstance.getInstanceCount(context.getContentResolver(),
                        alarmInfo.getAlarm().id, null);
                if (count >= maxItem) {
                    InfoDialogFragment.showInfo(context, getFragmentManager(), "max_alarm_instance",
                            context.getString(R.string.title_info), 0, null);
                } else {
                    AlarmUtils.addAlarm(getActivity(), alarmInfo.getAlarm());
                }
            } else {
                AlarmUtils.addAlarm(getActivity(), alarmInfo.getAlarm());
            }
            return true;
        } else if ((item.getItemId() == R.id.delete_alarm) && alarmInfo.isAlarmInstance()) {
            AlarmUtils.deleteInstanceWithConfirmation(getActivity(),
                    alarmInfo.getAlarm(),alarmInfo.getInstance());
            return true;
        } else if ((item.getItemId() == R.id.add_event) &&
                (!alarmInfo.isAlarmInstance() && !alarmInfo.isHistory())) {
            AlarmUtils.startAddEventActivity(getActivity(), alarmInfo.getAlarm(), mDate);
            return true;
        } else if ((item.getItemId() == R.id.sync_calendar) &&
                (!alarmInfo.isAlarmInstance() && !alarmInfo.isHistory())) {
            AlarmUtils.refreshCalendarWithConfirmation(getActivity(), alarmInfo.getAlarm());
            return true;
        } else if ((item.getItemId() == R.id.delete_event) && alarmInfo.isAlarmInstance()) {
            // The two runnables show the spinner and dismiss it around the event deletion.
            AlarmUtils.deleteEventWithConfirmation(getActivity(),
                    alarmInfo.getAlarm(), alarmInfo.getInstance(), new Runnable() {

                @Override
                public void run() {
                    showProgressDialog();
                }

            }, new Runnable() {

                @Override
                public void run() {
                    dismissProgressDialog();
                }

            });
            return true;
        } else if ((item.getItemId() == R.id.action_paste_settings)) {
            // For an instance, the parent alarm is passed with the instance id; for an alarm
            // group, null is passed with the alarm's own id. Copy below follows the same pattern.
            if (alarmInfo.isAlarmInstance()) {
                pasteItemSettings(alarmInfo.getAlarm(),
                        new long[]{alarmInfo.getInstance().id});
            } else {
                pasteItemSettings(null,
                        new long[]{alarmInfo.getAlarm().id});
            }
            return true;
        } else if ((item.getItemId() == R.id.action_copy_settings)) {
            if (alarmInfo.isAlarmInstance()) {
                AlarmUtils.copyAlarmSettings(getActivity(),
                        alarmInfo.getAlarm(), alarmInfo.getInstance().id);
            } else {
                AlarmUtils.copyAlarmSettings(getActivity(),
                        null,
                        alarmInfo.getAlarm().id);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Does nothing for null or empty ids, or when no settings have been copied. Otherwise it asks
     * for confirmation. Only the positive button pastes, and either button dismisses the dialog.
     */
    protected void pasteItemSettings(final Alarm parentItem, final long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        if (AlarmUtils.hasCopiedSettings()) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            Resources res = getActivity().getResources();
            String msg = res.getString(R.string.alarm_settings_paste_confirmation);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AlarmUtils.pasteAlarmSettings(getActivity(), parentItem, ids);
                    }
                    dialog.dismiss();
                }
            };
            AlertDialog dialog = builder.setCancelable(true).
                        setTitle(R.string.title_paste).setMessage(msg).
                        setNegativeButton(res.getString(android.R.string.cancel), buttonListener).
                        setPositiveButton(res.getString(android.R.string.ok), buttonListener).show();
                WidgetUtils.brandAlertDialog(dialog);
        }
    }

    /**
     * Removes the old current view from the frame and refreshes the title only when the view
     * actually changes. It syncs mDate from the view's date when that date is non-null, and always
     * rebuilds the spare.
     */
    public void setCurView(DailyView dailyView) {
        if (mCurView != null && dailyView != mCurView) {
            mCalendarFrame.removeView(mCurView);
        }
        if (dailyView != mCurView) {
            mCurView = dailyView;
            mCurView.updateTitle();
        }
        if (mCurView.getDate() != null) {
            mDate.setTimeInMillis(mCurView.getDate().getTimeInMillis());
        }
        newNextView();
    }

    /**
     * After goTo promotes the spare, mNextView equals mCurView, so it is kept in the frame rather
     * than removed, and only the reference moves to the new spare.
     */
    public DailyView newNextView() {
        if (mNextView != null && mCurView != mNextView) {
            mNextView.setVisibility(View.GONE);
            mCalendarFrame.removeView(mNextView);
        }
        mNextView = makeDailyView(false);
        return mNextView;
    }


    private DailyView makeDailyView(boolean visibility) {
        // Inflated without attaching, then added below at index 0, which puts the new view first
        // in the frame's child order and so drawn beneath the existing views.
        DailyView dailyView = (DailyView) mInflater.inflate(R.layout.daily_view, mCalendarFrame, false);
        dailyView.initDailyView(this, mAlarmLoader);
        if (!visibility) {
            dailyView.setVisibility(View.GONE);
        }
        mCalendarFrame.addView(dailyView, 0);
        return dailyView;
    }

    private void loadAlarms() {
        if (mCurView != null) {
            mCurView.reloadAlarms();
        }
    }

    private void showGotoDateDialog() {
        // Today's date is both the picker's starting date and the basis for its bounds.
        final Calendar date = Utils.getToday();
        final long now = date.getTimeInMillis();
        DatePickerDialog dialog;
        dialog = new ThemeDatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int monthDay) {
                        date.set(Calendar.YEAR, year);
                        date.set(Calendar.MONTH, month);
                        date.set(Calendar.DAY_OF_MONTH, monthDay);
                        goTo(date.getTimeInMillis());
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

            // Allow 364 days back and 365 days forward
            dialog.getDatePicker().setMinDate(now - 86400000L * 364);
            // 86,400,000 ms is one day, so the range is now minus 364 days to now plus 365 days.
            dialog.getDatePicker().setMaxDate(now + 86400000L * 364  + 86400000L);


        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.show();
    }

    private void goTo(long time) {
        // Before onCreateView there are no views to animate, so only mDate is updated.
        if (mCalendarFrame == null) {
            // The view hasn't been set yet, just save the time.
            mDate.setTimeInMillis(time);
            return;
        }

        final DailyView curView = mCurView;
            // A result of 0 means the day is already shown; a negative value means an earlier day
            // and a positive value a later one.
            long visibleTimeRange = curView.compareToVisibleTimeRange(time);
            if (visibleTimeRange == 0) {
                // We are already displaying the day, don't change views.
                return;
            }

        final DailyView nextView = mNextView;
        nextView.setVisibility(View.VISIBLE);
        nextView.setDate(time);

        final DailyView movedView = nextView;

        final int width = mCalendarFrame.getWidth();
        final int height = mCalendarFrame.getHeight();

        TranslateAnimation inAnimation;
        TranslateAnimation outAnimation;
        // Going back, the current view slides from 0 to width and the incoming view from -width to
        // 0; going forward is the mirror image. For example, with a width of 1080 going back, the
        // current view moves 0→1080 and the incoming view moves -1080→0.
        if (visibleTimeRange < 0) {
            // Going back in time
            inAnimation = new TranslateAnimation(0, width, 0, 0);
            outAnimation = new TranslateAnimation(-width, 0, 0, 0);
        } else {
            inAnimation = new TranslateAnimation(0, -width, 0, 0);
            outAnimation = new TranslateAnimation(width, 0, 0, 0);
        }
        // Both slides last 400 ms and fill after, so each view stays at its end position until the
        // listeners take over.
        inAnimation.setDuration(400);
        inAnimation.setFillAfter(true);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Clears the finished animation and hides the old view. It stays in the frame
                // until setCurView removes it.
                curView.setAnimation(null);
                curView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        outAnimation.setDuration(400);
        outAnimation.setFillAfter(true);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Lays the incoming view out at the frame's size, then promotes it. setCurView
                // syncs mDate and builds a fresh spare, and the reload fetches alarms for the new
                // date.
                movedView.setAnimation(null);
                movedView.layout(0, 0, width, height);
                setCurView(movedView);
                movedView.reloadAlarms();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // Both views get the frame's bounds before animating, because the spare has only just been
        // made visible.
        curView.layout(0, 0, width, height);
        curView.startAnimation(inAnimation);
        movedView.layout(0, 0, width, height);
        movedView.startAnimation(outAnimation);
    }

    protected void showProgressDialog() {
        // Non-cancelable spinner. Each call creates a new dialog and replaces the reference held
        // in mProgressDialog.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.progress_wait));
        mProgressDialog.show();
    }

    /**
     * Safe to call when no dialog exists. The reference is cleared on success and on failure, and
     * any exception from dismiss is logged rather than thrown.
     */
    protected void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            mProgressDialog = null;
            Log.e("ProgressDialog dismiss error.", e);
        }
    }

}
